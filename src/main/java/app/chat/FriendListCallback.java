/*
 * Handles two server replies for the block-list page, chosen by kind. Kind 0 turns a user list
 * into a pick dialog of users not already on the page; any other kind finishes a list change by
 * reloading or by reporting the error. Both give up silently once the page stops being
 * interactive.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FriendListCallback implements JsonCallback {
    public final int kind;
    public final BlockListPage helper;

    public FriendListCallback(BlockListPage helper, int kind) {
        this.kind = kind;
        this.helper = helper;
    }

    @Override
    public final void onResult(JSONObject response, Exception error) {
        switch (kind) {
            case 0 -> {
                BlockListPage page = helper;
                Activity activity = page.activity;
                // A reply that arrives after the page stops being interactive is dropped before
                // any dialog is built.
                if (!page.isInteractive()) {
                    return;
                }
                if (error != null) {
                    page.onResult.accept(error);
                    return;
                }
                ArrayList<JSONObject> candidates = new ArrayList<>();
                JSONArray users = response.optJSONArray("users");
                HashSet<String> existing = new HashSet<>();
                // Ids already in page.friends go into a set, so each returned user is checked in
                // constant time instead of by rescanning the list.
                for (Object friend : page.friends) {
                    existing.add(((JSONObject) friend).optString("id"));
                }
                if (users != null) {
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject user = users.optJSONObject(i);
                        // Null entries and users already present are skipped; e.g. users [a, b, c]
                        // with a already listed leaves [b, c].
                        if (user != null && !existing.contains(user.optString("id"))) {
                            candidates.add(user);
                        }
                    }
                }
                if (candidates.isEmpty()) {
                    page.showDialog(new AlertDialog.Builder(activity)
                            .setTitle("添加好友")
                            .setMessage("暂无可添加的好友。陌生用户可在其资料页加入黑名单。")
                            .setPositiveButton("知道了", null)
                            .create());
                    return;
                }
                // names[i] labels candidates.get(i), and the same list goes to the listener, so a
                // tapped index can be mapped back to its user.
                String[] names = new String[candidates.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = ChatUtils.getDisplayName(candidates.get(i));
                }
                // chatOnly changes only the title here; the same candidates are offered either
                // way.
                page.showDialog(new AlertDialog.Builder(activity)
                        .setTitle(page.chatOnly ? "选择仅聊天好友" : "选择要拉黑的好友")
                        .setItems(names, new DialogChoiceListener(page, candidates, 2))
                        .setNegativeButton("取消", null)
                        .create());
            }

            default -> {
                BlockListPage page = helper;
                if (!page.isInteractive()) {
                    return;
                }
                // loading is cleared on both outcomes.
                page.loading = false;
                if (error != null) {
                    // On failure the current list is redrawn and the error goes to onResult; on
                    // success onDone runs before the list is fetched again.
                    page.render();
                    page.onResult.accept(error);
                } else {
                    page.onDone.run();
                    page.reload();
                }
            }
        }
    }
}
