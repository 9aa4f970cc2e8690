/*
 * Subclasses JPush's JCommonService unchanged, giving the app its own service class.
 */
package cn.cyvenor.qingchat;

import cn.jpush.android.service.JCommonService;

public final class QingJCommonService extends JCommonService {}
