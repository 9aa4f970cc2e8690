/*
 * With kind 0 the owner is a SettlementDialog: the list is rebuilt from the result's summary
 * object, or replaced by a retry button. With any other kind the owner is a MomentsView: a page of
 * items is merged into its list, skipping ids already present. The version field carries the day
 * count for settlements and the selected tab for moments.
 */
package app.chat;

import android.view.ViewGroup;

import app.chat.widget.MomentsAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Response handler for a settlement summary dialog or a moments list.
 * Results are applied only while the request token and mode still match the owner's current state.
 */
public final class LoadCallback implements JsonCallback {
    public final int kind;
    public final Object owner;
    public final int token;
    public final int version;

    public LoadCallback(Object owner, int token, int version, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.token = token;
        this.version = version;
    }

    @Override
    public final void onResult(JSONObject result, Exception error) {
        switch (kind) {
            case 0: {
                final SettlementDialog owner = (SettlementDialog) this.owner;
                ViewGroup listLayout = owner.listLayout;
                int requestSeq = owner.requestSeq;
                // A newer request or a closed dialog makes this result stale, so nothing on screen
                // changes.
                if (this.token != requestSeq) return;
                if (!owner.dialog.isShowing()) return;
                listLayout.removeAllViews();
                // A null result or a missing summary object is handled the same way as an error.
                JSONObject data = result == null ? null : result.optJSONObject("summary");
                int days = version;
                if (error != null || data == null) {
                    // The retry button reuses the same day count through OffsetRunnable kind 0.
                    listLayout.addView(owner.context.makeButton("加载失败，点击重试", new OffsetRunnable(owner, days, 0)));
                    return;
                }
                owner.showSummary(data, result, days);
                return;
            }
            default: {
                final MomentsView owner = (MomentsView) this.owner;
                ArrayList moments = owner.moments;
                MomentsAdapter adapter = owner.adapter;
                // The result is dropped if the view is gone, a newer load has started, or the user
                // changed tabs since the request.
                if (!owner.isAlive() || this.token != owner.generation || this.version != owner.selectedTab) return;
                // Cleared on both failure and success, before the branches split.
                owner.loadingMoments = false;
                if (error != null) {
                    owner.pendingQuery = "加载失败，点击重试";
                    adapter.notifyDataSetChanged();
                    owner.onError.accept(error);
                    return;
                }
                // Collects the ids already listed so only unseen items are appended; for example,
                // existing a, b plus page b, c adds only c.
                HashSet identifiers = new HashSet<>();
                Iterator current = moments.iterator();
                while (current.hasNext()) {
                    identifiers.add(((JSONObject) current.next()).optString("id"));
                }
                Iterator page = MomentsView.toObjectList(result.optJSONArray("items")).iterator();
                while (page.hasNext()) {
                    JSONObject item = (JSONObject) page.next();
                    if (identifiers.add(item.optString("id"))) moments.add(item);
                }
                owner.listEnd = true;
                // Tab 2 never reports more pages, whatever the response says.
                owner.hasMore = owner.selectedTab != 2 && result.optBoolean("hasMore");
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }
}
