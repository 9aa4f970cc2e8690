/*
 * Routes a one-argument callback to GroupInfoPage according to kind: kinds 0 and 2 pass a Boolean
 * to togglePreference, kind 1 sends a PATCH with the showNames preference, and kind 3 and every
 * higher kind show a confirmation whose accept step runs a GroupActionTask for a member object.
 */
package app.chat;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class GroupActionConsumer
implements Consumer
{
    public final GroupInfoPage controller;
    public final int kind;

    public GroupActionConsumer(GroupInfoPage groupMembersController, int kind)
    {
        this.kind = kind;
        controller = groupMembersController;
    }

    @Override
    public void accept(Object object)
    {
        switch (kind)
        {
        case 0: 
            // Kinds 0 and 2 forward the same Boolean and differ only in the first flag passed to
            // togglePreference.
            controller.togglePreference(false, (Boolean)object);
            break;
        case 1: 
            // Key and Boolean value are paired in this array for ApiClient.jsonOf to build the
            // request body.
            Object[] values = {"showNames", (Boolean)object};
            StringBuilder builder = new StringBuilder("/chat/groups/");
            // The path is assembled from the prefix, the group id and the preferences suffix;
            // GroupActionRunnable kind 0 handles the reply.
            controller.sendPatch("PATCH", ChatUtils.concat(builder, controller.groupId, "/preferences"),
                    ApiClient.jsonOf(values), new GroupActionRunnable(controller, 0));
            break;
        case 2: 
            controller.togglePreference(true, (Boolean)object);
            break;
        case 3: 
            JSONObject member = (JSONObject)object;
            String removeTitle = "\u79fb\u9664 " + GroupInfoPage.displayName(member) + "\uff1f";
            controller.confirm(removeTitle, "\u5bf9\u65b9\u5c06\u79bb\u5f00\u6b64\u7fa4\u804a\u3002",
                    new GroupActionTask(controller, member, 2));
            break;
        // Kinds 4 and above land here and must receive a JSONObject; the task uses kind 0.
        default:
            JSONObject newOwner = (JSONObject)object;
            String transferTitle = "\u8f6c\u8ba9\u7ed9 " + GroupInfoPage.displayName(newOwner) + "\uff1f";
            controller.confirm(transferTitle, "\u8f6c\u8ba9\u540e\u4f60\u5c06\u6210\u4e3a\u666e\u901a\u6210\u5458\u3002",
                    new GroupActionTask(controller, newOwner, 0));
            break;
        }
    }
}
