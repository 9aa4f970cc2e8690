/*
 * Runs one of four unrelated deferred jobs, picked by kind, with untyped fields cast to whatever
 * that job needs. Kind 0 downloads and checks an app update package, then posts the install step.
 * Kinds 1 and 2 update chat state on the activity. The default kind marks one tab as selected. The
 * generation value is checked against the owner's current counter so that stale jobs do not apply
 * their results, except in the default kind, where it is the chosen tab value.
 */
package app.chat;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.media.TaskRunnable;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class DownloadTask implements Runnable {
    /**
     * Sets both the branch and the types that owner, payload, extra and extraTwo are cast to.
     */
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final int generation;
    public final Object extra;
    public final Object extraTwo;

    public DownloadTask(Object owner, Object payload, int generation, Object extra, Object extraTwo, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.generation = generation;
        this.extra = extra;
        this.extraTwo = extraTwo;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                AppUpdateManager manager = (AppUpdateManager) owner;
                UpdateInfo info = (UpdateInfo) payload;
                int gen = generation;
                ProgressBar bar = (ProgressBar) extra;
                TextView statusLabel = (TextView) extraTwo;
                try {
                    File updateDir = new File(manager.activity.getCacheDir(), "updates");
                    if (!updateDir.isDirectory() && !updateDir.mkdirs()) {
                        throw new IOException("无法创建下载目录");
                    }
                    // The version code and hash in the name give each package its own cache file;
                    // any partial length already on disk counts toward the space check.
                    File file1 = new File(updateDir, "QingChat-" + info.versionCode + "-" + info.sha256 + ".apk");
                    File[] files = updateDir.listFiles();
                    if (files != null) {
                        // Remove other cached packages older than seven days
                        for (File file2 : files) {
                            if (!file2.equals(file1) && file2.lastModified() < System.currentTimeMillis() - 604800000L) {
                                file2.delete();
                            }
                        }
                    }
                    // Require the remaining download size plus 16 MiB of headroom
                    if (updateDir.getUsableSpace() < Math.max(0L, info.byteSize - file1.length()) + 16777216L) {
                        // For example, a 50 MiB package with 20 MiB already on disk needs 30 + 16
                        // = 46 MiB free.
                        throw new IOException("手机存储空间不足，请清理后重试");
                    }
                    // Order matters: download, verify the signature, confirm the generation is
                    // still current, then post the install step. An exception at any point posts a
                    // retry for this generation instead.
                    ChatUtils.downloadPackage(file1, info.byteSize, info.sha256, new UpdateDownloadListener(gen, manager, info), new UpdateGenerationCheck(gen, manager), new SurfaceConsumerFunction(manager, gen, info, bar, statusLabel));
                    manager.verifyApkSignature(file1, info);
                    manager.ensureCurrent(gen);
                    manager.postIfCurrent(gen, new TaskRunnable(manager, file1, info, 3));
                } catch (Exception ex) {
                    manager.postIfCurrent(gen, new RetryDownloadTask(1, manager, info));
                }
                return;
            }
            case 1: {
                NativeChatActivity activity = (NativeChatActivity) owner;
                String userId = (String) payload;
                String conversationKey = (String) extra;
                String draft = (String) extraTwo;
                // The draft is restored only for the same user and session generation, when the
                // conversation has no saved draft and the input is still empty, so text typed in
                // the meantime is never overwritten.
                if (userId.equals(activity.currentUserId()) && activity.sessionGeneration == generation && activity.inputField != null && !activity.drafts.containsKey(conversationKey) && activity.inputField.length() == 0) {
                    activity.inputField.setText(draft);
                }
                return;
            }
            case 2: {
                NativeChatActivity activity = (NativeChatActivity) owner;
                String key = (String) payload;
                String userId = (String) extra;
                ArrayList items = (ArrayList) extraTwo;
                HashMap cache = activity.pendingMessages;
                // Removed before the checks so the key can be fetched again even when this result
                // is thrown away.
                activity.fetchingIds.remove(key);
                // The result is dropped if the request is stale, the user has changed, the
                // activity is gone, the key is already cached, or the list is empty.
                if (generation != activity.requestGeneration || !userId.equals(activity.currentUserId()) || activity.isDestroyed() || cache.containsKey(key) || items.isEmpty()) {
                    return;
                }
                cache.put(key, activity.messageCache.filterHiddenMessages(key, items));
                return;
            }
            default: {
                TradeGameView view = (TradeGameView) owner;
                int[] selected = (int[]) payload;
                int[] indices = (int[]) extra;
                LinearLayout tabRow = (LinearLayout) extraTwo;
                // Here generation holds the chosen tab value; with indices {0,2,5} and generation
                // 2, only child 1 is marked selected.
                selected[0] = generation;
                for (int i = 0; i < indices.length; i++) {
                    view.setTabSelected((LinearLayout) tabRow.getChildAt(i), indices[i] == generation);
                }
                return;
            }
        }
    }
}
