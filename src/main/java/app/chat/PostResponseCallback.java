/*
 * Handles replies to post requests made from MomentsView, with kind choosing the follow-up: kind 0
 * removes item from moments, kind 1 replaces the feed with one returned post and marks the
 * reminder read, and other kinds swap an updated post into place. Each kind does nothing once
 * feed.isAlive() is false and sends a non-null error to feed.onError, so response is read only on
 * success.
 */
package app.chat;

import java.util.ArrayList;

import org.json.JSONObject;

public final class PostResponseCallback
implements JsonCallback
{
    public final int kind;
    public final MomentsView feed;
    public final JSONObject item;

    public PostResponseCallback(MomentsView feed, JSONObject item, int kind)
    {
        this.kind = kind;
        this.feed = feed;
        this.item = item;
    }

    @Override
    public void onResult(JSONObject response, Exception error)
    {
        switch (kind)
        {
        case 0:
            {
                if (feed.isAlive())
                {
                    if (error != null)
                    {
                        feed.onError(error);
                    } else
                    {
                        // ItemFilter kind 1, built around item, decides which entries are dropped;
                        // the whole list is then refreshed.
                        feed.moments.removeIf(new ItemFilter(1, item));
                        feed.adapter.notifyDataSetChanged();
                    }
                }
                return;
            }
        case 1:
            {
                ArrayList moments = feed.moments;
                if (feed.isAlive())
                {
                    if (error != null)
                    {
                        feed.onError(error);
                    } else
                    {
                        JSONObject post = response.optJSONObject("post");
                        if (post != null)
                        {
                            // Show only the reminded post, then mark the reminder as read.
                            feed.selectedTab = 0;
                            // Besides replacing the list, this bumps generation, clears
                            // loadingMoments and sets hasMore false and listEnd true, leaving the
                            // single post as the complete feed.
                            feed.generation++;
                            feed.loadingMoments = false;
                            moments.clear();
                            moments.add(post);
                            feed.hasMore = false;
                            feed.listEnd = true;
                            feed.adapter.notifyDataSetChanged();
                            // The reminder id comes from item, not from the returned post.
                            feed.api.post("POST", "/chat/moment-reminders/" + item.optString("id") + "/read",
                                    ApiClient.jsonOf(), new EmptyResultCallback(2));
                        }
                    }
                }
                return;
            }
        default:
            {
                ArrayList moments = feed.moments;
                if (feed.isAlive())
                {
                    if (error != null)
                    {
                        feed.onError(error);
                    } else
                    {
                        JSONObject post = response.optJSONObject("post");
                        if (post != null)
                        {
                            // Ids are compared as strings; only the first match is replaced.
                            for (int i = 0; i < moments.size(); i++)
                            {
                                if (((JSONObject)moments.get(i)).optString("id").equals(item.optString("id")))
                                {
                                    moments.set(i, post);
                                    // Adapter positions are offset by one from list indexes:
                                    // moment 0 is notified at position 1.
                                    feed.adapter.notifyItemRangeChanged(i + 1, 1);
                                    return;
                                }
                            }
                            // No matching id leaves the list unchanged.
                            return;
                        }
                    }
                }
                return;
            }
        }
    }
}
