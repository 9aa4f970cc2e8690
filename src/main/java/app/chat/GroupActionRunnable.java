/*
 * Carries out one group-info page action by code: refreshing, closing, searching history, editing
 * the title or nickname, handling the invite code, opening owner management, and removing a
 * member. Some actions chain: code 5 confirms into 9, and code 10 passes code 11 as its
 * completion, which lands in the default close-and-route branch.
 */
package app.chat;

import android.app.AlertDialog;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;

public final class GroupActionRunnable implements Runnable {
    public final int action;
    public final GroupInfoPage groupPage;

    public GroupActionRunnable(GroupInfoPage groupPage, int action) {
        this.action = action;
        this.groupPage = groupPage;
    }

    @Override
    public final void run() {
        GroupInfoPage page = groupPage;
        switch (action) {
            case 0 -> page.refreshGroup();

            case 1 -> {
                // The page closes before the router runs; code 1 and every unlisted code share
                // this path.
                page.close();
                page.router.run();
            }

            case 2 -> {
                EditText keyword = page.newEditText(100, InputType.TYPE_CLASS_TEXT,
                        "搜索消息或文件名");
                page.showEditDialog("查找聊天记录", keyword, null,
                        new GroupEditTask(page, keyword, 0));
            }

            // 2^53 - 1: the largest integer exactly representable as a JSON number
            case 3 -> page.loadMessages(true, "", 9007199254740991L);

            case 4 -> page.editTitle(false);

            case 5 -> {
                // Only an owner who can also edit may regenerate the code; anyone else is told to
                // ask the owner.
                if (!page.isOwner() || !page.canEdit()) {
                    page.showInfo("群二维码", "请向群主获取邀请二维码。");
                } else {
                    // Confirming runs code 9, which sends the invite request.
                    page.confirm("生成群二维码？",
                            "新二维码有效期为7天，生成后旧邀请二维码会失效。",
                            new GroupActionRunnable(page, 9));
                }
            }

            case 6 -> {
                page.editTitle(true);
            }

            case 7 -> {
                // Members get an explanation only; owners get a two-item menu handled by
                // DialogClickListener kind 6.
                if (!page.isOwner()) {
                    page.showInfo("群管理", "你当前是群成员，群主负责成员移除、群主转让和解散群聊。");
                } else {
                    page.showDialog(new AlertDialog.Builder(page.activity)
                            .setTitle("群管理")
                            .setItems(new String[]{"转让群主", "解散群聊"},
                                    new DialogClickListener(6, page))
                            .setNegativeButton("取消", null)
                            .create());
                }
            }

            case 8 -> {
                EditText nickname = page.newEditText(30, InputType.TYPE_CLASS_TEXT,
                        "群昵称（最多30字）");
                // The field is prefilled from selfMember so the edit starts from the current group
                // nickname.
                nickname.setText(ApiClient.optStringOrEmpty("nickname", page.selfMember));
                page.showEditDialog("我在群里的昵称", nickname, null,
                        new GroupEditTask(page, nickname, 1));
            }

            case 9 -> {
                StringBuilder path = new StringBuilder("/chat/groups/");
                // POSTs to /chat/groups/{groupId}/invite with the body from ApiClient.jsonOf();
                // ClassInitTask kind 9 is the completion.
                page.sendPatch("POST",
                        ChatUtils.concat(path, page.groupId, "/invite"),
                        ApiClient.jsonOf(), new ClassInitTask(9));
            }

            // The user id is URL-encoded as a path segment and the group id is not; on completion
            // code 11 runs, which closes the page and runs the router.
            case 10 -> page.sendPatch("DELETE",
                    "/chat/groups/" + page.groupId + "/members/" + Uri.encode(page.userId),
                    null, new GroupActionRunnable(page, 11));

            default -> {
                page.close();
                page.router.run();
            }
        }
    }
}
