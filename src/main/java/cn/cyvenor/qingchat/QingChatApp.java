/*
 * At startup, syncs the device through UserSession when saved prefs name a non-empty owner.
 */
package cn.cyvenor.qingchat;

import android.app.Application;

import app.chat.UserSession;

public final class QingChatApp extends Application {
    @Override public final void onCreate() { super.onCreate(); if (!UserSession.prefs(this).getString("owner", "").isEmpty()) UserSession.syncDevice(this); }
}
