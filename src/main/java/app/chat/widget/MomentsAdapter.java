/*
 * A RecyclerView adapter that serves five different lists, chosen by an integer kind fixed at
 * construction, with the behaviour supplied by a matching owner object. Kind 0 joins several
 * sub-adapters into one list: it maps each global position to a wrapper and a local position,
 * translates view types between global and local numbering, and forwards binding and lifecycle
 * callbacks to the sub-adapter that owns the holder. Kinds 1 and 2 build contact rows for a
 * contact panel and a group-member picker from lists held by their owners. Kind 3 shows a single
 * item, and every other kind renders a moments feed framed by a header row and a trailing status
 * row. Each overridden method switches on kind and casts owner to the matching type.
 */
package app.chat.widget;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Preconditions;
import androidx.recyclerview.widget.RecyclerView;

import cn.cyvenor.qingchat.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.chat.ActionClickListener3;
import app.chat.ActionClickListener5;
import app.chat.ApiClient;
import app.chat.ChatHomeView;
import app.chat.ChatUtils;
import app.chat.ChatViewHolder;
import app.chat.CircleImageView;
import app.chat.GroupCreateDialog;
import app.chat.ItemViewHolder;
import app.chat.ItemViewHolder2;
import app.chat.ListViewHolder;
import app.chat.MessageItemClick;
import app.chat.MomentRunnable;
import app.chat.MomentsView;
import app.chat.ContactsPanel;
import app.chat.DeferredActionTask;

import lookup.ViewTypeLookup;
import app.capture.TaskDispatcher;

import org.json.JSONObject;

/**
 * Adapter whose behaviour depends on {@code kind}: 0 concatenates sub-adapters,
 * 1 to 4 back the contact panel, group creation, home and moments lists.
 */
public final class MomentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Its runtime type depends on kind: ProfileRefresh for 0, ContactsPanel for 1,
     * GroupCreateDialog for 2, ChatHomeView for 3, and MomentsView for any other value. Every
     * method casts it without checking, so kind and owner must match.
     */
    public final int kind;
    /**
     * For kind 0 the array constructor creates this itself as a ProfileRefresh bound to this
     * adapter; the two-argument constructor stores whatever it is given.
     */
    public final Object owner;

    /**
     * Stores kind and owner without checking that they match, so a mismatched pair fails only
     * later, with a ClassCastException in the first method that casts owner.
     */
    public MomentsAdapter(int kind, Object owner) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Builds a kind-0 adapter that joins the given adapters in array order. Each adapter gets its
     * own wrapper, and every wrapper shares the controller's view-type storage and stable-id
     * lookup. An adapter instance that appears twice in the array is added only once. After the
     * loop, stable ids are turned on unless the controller's stableIdMode is 1.
     */
    public MomentsAdapter(RecyclerView.Adapter[] adapters) {
        super();
        this.kind = 0;
        List list = Arrays.asList(adapters);
        // The controller must exist before the loop, because each iteration reads its wrapper
        // list, its storage and its attached views.
        this.owner = new ProfileRefresh(this);
        Iterator iterator = list.iterator();
        while (true) {
            boolean hasNext = iterator.hasNext();
            if (!hasNext) {
                break;
            }
            RecyclerView.Adapter adapter = (RecyclerView.Adapter) iterator.next();
            ProfileRefresh controller = (ProfileRefresh) this.owner;
            ArrayList wrappers = controller.wrappers;
            // insertAt is the current wrapper count, so every new wrapper goes at the end and the
            // array order is kept.
            int insertAt = wrappers.size();
            if (insertAt < 0 || insertAt > wrappers.size()) {
                throw new IndexOutOfBoundsException("Index must be between 0 and " + wrappers.size() + ". Given:" + insertAt);
            }
            // In stable-id mode 1, sub-adapter ids are ignored and only a warning is logged. Any
            // other mode requires every sub-adapter to report stable ids, and a sub-adapter that
            // does not makes checkArgument throw IllegalArgumentException.
            if (controller.stableIdMode != 1) {
                Preconditions.checkArgument(adapter.hasStableIds(), "All sub adapters must have stable ids when stable id mode is ISOLATED_STABLE_IDS or SHARED_STABLE_IDS");
            } else if (adapter.hasStableIds()) {
                Log.w("ConcatAdapter", "Stable ids in the adapter will be ignored as the ConcatAdapter is configured not to have stable ids");
            }
            int existingIndex = -1;
            // Looks for the same adapter instance, compared by reference, among the wrappers that
            // come before insertAt. If it is found, the adapter is skipped, so a given instance is
            // wrapped at most once.
            for (int index = 0; index < insertAt; index += 1) {
                if (((ActionCallback) wrappers.get(index)).adapter == adapter) {
                    existingIndex = index;
                    break;
                }
            }
            ActionCallback existing = existingIndex == -1 ? null : ((ActionCallback) wrappers.get(existingIndex));
            if (existing != null) {
                continue;
            }
            ActionCallback wrapper = new ActionCallback(adapter, controller, controller.viewTypeStorage, controller.stableIdConfig.stableIdLookup);
            wrappers.add(insertAt, wrapper);
            ArrayList attachedViews = controller.attachedViews;
            // Any RecyclerView already recorded, and not yet collected, is announced to the new
            // sub-adapter, so it receives the same attach callbacks as the adapters added before
            // it.
            for (int index = 0, count = attachedViews.size(); index < count; index += 1) {
                RecyclerView recyclerView = (RecyclerView) ((WeakReference) attachedViews.get(index)).get();
                if (recyclerView != null) {
                    adapter.onAttachedToRecyclerView(recyclerView);
                }
            }
            // An insert is announced only when the wrapper starts with items. It begins at the
            // wrapper's global offset; for example, with earlier wrappers holding 3 and 4 items, a
            // new 5-item wrapper reports an insert of 5 items at position 7.
            if (wrapper.cachedItemCount > 0) {
                controller.parent.notifyItemRangeInserted(controller.offsetOf(wrapper), wrapper.cachedItemCount);
            }
            controller.updateRestorationPolicy();
        }
        boolean stableIds = true;
        if (((ProfileRefresh) this.owner).stableIdMode == 1) {
            stableIds = false;
        }
        // setHasStableIds cannot change once observers are registered, so the check runs before
        // the call.
        if (hasObservers()) {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
        }
        setHasStableIds(stableIds);

    }

    private final void bindHolder(RecyclerView.ViewHolder holder, int position) {}

    @Override
    public final int getItemCount() {
        switch(this.kind) {
            case 0: {
                Iterator iterator = ((ProfileRefresh)this.owner).wrappers.iterator();
                int count = 0;
                while(iterator.hasNext()) {
                    count += ((ActionCallback)iterator.next()).cachedItemCount;
                }

                return count;
            }
            case 1: {
                return ((ContactsPanel)this.owner).rows.size();
            }
            case 2: {
                return ((GroupCreateDialog)this.owner).filteredContacts.size();
            }
            case 3: {
                return 1;
            }
        }

        return ((MomentsView)this.owner).moments.size() + 2;
    }

    @Override
    public long getItemId(int position) {
        switch(this.kind) {
            case 0: {
                ProfileRefresh controller = (ProfileRefresh)this.owner;
                // findWrapper resolves a global position to the owning wrapper and the position
                // inside it. The local values are read first, and only then is the result cleared
                // and stored back as reusablePosition, the same sequence used by the other kind-0
                // lookups.
                WrapperPosition found = controller.findWrapper(position);
                ActionCallback wrapper = found.wrapper;
                int localPosition = found.localPosition;
                long itemId = wrapper.adapter.getItemId(localPosition);
                found.inUse = false;
                found.wrapper = null;
                found.localPosition = -1;
                controller.reusablePosition = found;
                return itemId;
            }
            default: {
                return super.getItemId(position);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        switch(this.kind) {
            case 0: {
                ProfileRefresh controller = (ProfileRefresh)this.owner;
                WrapperPosition found = controller.findWrapper(position);
                ActionCallback wrapper = found.wrapper;
                int localPosition = found.localPosition;
                ViewTypeLookup lookup = wrapper.viewTypeLookup;
                int localType = wrapper.adapter.getItemViewType(localPosition);
                SparseIntArray localToGlobal = (SparseIntArray)lookup.localToGlobal;
                // A local type already seen by this wrapper reuses its recorded global type, so
                // one sub-adapter type always maps to one global type.
                int index = localToGlobal.indexOfKey(localType);
                int globalType;
                if(index > -1) {
                    globalType = localToGlobal.valueAt(index);
                }
                else {
                    // first time this local type is seen: allocate a new global type
                    CallRef storage = (CallRef)lookup.storage;
                    ActionCallback lookupWrapper = (ActionCallback)lookup.wrapper;
                    // Every wrapper shares a single storage counter, so two sub-adapters that both
                    // use local type 0 still get different global types. For example, with
                    // nextViewType at 5, the first gets 5 and the second gets 6.
                    globalType = storage.nextViewType;
                    storage.nextViewType = globalType + 1;
                    ((SparseArray)storage.globalTypes).put(globalType, lookupWrapper);
                    localToGlobal.put(localType, globalType);
                    ((SparseIntArray)lookup.globalToLocal).put(globalType, localType);
                }

                found.inUse = false;
                found.wrapper = null;
                found.localPosition = -1;
                controller.reusablePosition = found;
                return globalType;
            }
            case 1: {
                ArrayList rows = ((ContactsPanel)this.owner).rows;
                // The position-0 check runs before the JSON check, so the first row is treated as
                // the header whatever object it holds. For rows [header, "A", contact, "B"], the
                // types are 0, 1, 2 and 3.
                if(position == 0) {
                    return 0;
                }

                if((rows.get(position) instanceof JSONObject)) {
                    return 2;
                }

                return position == rows.size() - 1 ? 3 : 1;
            }
            case 2: {
                return !(((GroupCreateDialog)this.owner).filteredContacts.get(position) instanceof String)
                        ? 1 : 0;
            }
        }

        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch(this.kind) {
            case 0: {
                ProfileRefresh controller = (ProfileRefresh)this.owner;
                WrapperPosition found = controller.findWrapper(position);
                // The holder is recorded against its wrapper at bind time. The recycle,
                // recycle-failure, attach and detach callbacks later use this record to reach the
                // right sub-adapter.
                controller.holderWrappers.put(holder, found.wrapper);
                ActionCallback wrapper = found.wrapper;
                int localPosition = found.localPosition;
                // bindViewHolder is used instead of calling onBindViewHolder directly, so the
                // sub-adapter receives the holder through RecyclerView's public binding entry
                // point with its local position.
                wrapper.adapter.bindViewHolder(holder, localPosition);
                found.inUse = false;
                found.wrapper = null;
                found.localPosition = -1;
                controller.reusablePosition = found;
                return;
            }
            case 1: {
                ListViewHolder viewHolder = (ListViewHolder)holder;
                ContactsPanel panel = (ContactsPanel)this.owner;
                ArrayList rows = panel.rows;
                View itemView = viewHolder.itemView;
                // Fresh layout params, with width set to MATCH_PARENT (-1) and height to
                // WRAP_CONTENT (-2), are set on every bind. This resets the margins of a recycled
                // view before type 1 rows add their own.
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(-1, -2);
                itemView.setLayoutParams(layoutParams);
                // Only type 1 text rows get side margins. The rounded background that
                // onCreateViewHolder gives that type then sits inset from the list edges.
                if(this.getItemViewType(position) == 1) {
                    ViewGroup.MarginLayoutParams margins = (RecyclerView.LayoutParams)itemView.getLayoutParams();
                    margins.leftMargin = panel.dp(18);
                    margins.rightMargin = panel.dp(26);
                }

                int type = this.getItemViewType(position);
                switch(type) {
                    case 0: {
                        ((ViewGroup)itemView).removeAllViews();
                        LinearLayout header = new LinearLayout(panel.getContext());
                        header.setOrientation(1);
                        header.setPadding(panel.dp(18), panel.dp(4), panel.dp(34), panel.dp(20));

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                        // The header holds two entry rows, built by createEntryRow with the ranges
                        // (0, 3) and (3, 5). The second row is pushed 14dp below the first.
                        header.addView(panel.createEntryRow(0, 3), params);

                        params = new LinearLayout.LayoutParams(-1, -2);
                        params.topMargin = panel.dp(14);
                        header.addView(panel.createEntryRow(3, 5), params);

                        ((ViewGroup)itemView).addView(header);
                        return;
                    }
                    case 2: {
                        JSONObject contact = (JSONObject)rows.get(position);
                        // This relies on the layout built for type 2 in onCreateViewHolder: the
                        // outer item's first child is the row, and inside it come the avatar, the
                        // name and the status, in that order.
                        ViewGroup row = (LinearLayout)((LinearLayout)itemView).getChildAt(0);
                        ImageView avatar = (ImageView)row.getChildAt(0);
                        panel.imageLoader.loadSmall(avatar, ApiClient.optStringOrEmpty("image", contact), contact.optString("id"));
                        ((TextView)row.getChildAt(1)).setText(ChatUtils.getDisplayName(contact));
                        // Online state is looked up by the contact's id in peerStatus. A missing
                        // entry leaves presence null, which gives the offline colour and whatever
                        // status text getOnlineStatusText returns for null.
                        JSONObject presence = (JSONObject)panel.peerStatus.get(contact.optString("id"));
                        TextView status = (TextView)row.getChildAt(2);
                        status.setText(ChatUtils.getOnlineStatusText(presence));
                        int statusColor = presence != null && presence.optBoolean("online") ? -16755385 : -8812912;
                        status.setTextColor(statusColor);
                        itemView.setContentDescription(ChatUtils.getDisplayName(contact) + "，" + ChatUtils.getOnlineStatusText(presence) + "，查看资料");
                        itemView.setFocusable(true);
                        // Opening the profile goes through ActionClickListener5 with this adapter,
                        // the contact and action code 8.
                        itemView.setOnClickListener(new ActionClickListener5(this, contact, 8));
                        return;
                    }
                    default: {
                        // Types 1 and 3, along with any other type that reaches this branch, use
                        // the TextView that onCreateViewHolder creates in its last branch, and the
                        // row's value is cast to String.
                        TextView text = (TextView)itemView;
                        text.setText((String)rows.get(position));
                        ActionClickListener3 listener;
                        // Only the last row is clickable, and only while errorMessage is not
                        // empty. Every other text row gets a null listener so a recycled view does
                        // not keep an old one.
                        if(type == 3 && !panel.errorMessage.isEmpty()) {
                            listener = new ActionClickListener3(5, this);
                        }
                        else {
                            listener = null;
                        }

                        itemView.setOnClickListener(listener);
                    }
                }

                return;
            }
            case 2: {
                // Each bind empties the row and removes its click listener first. Without this, a
                // recycled contact row would keep its children and its listener when reused as a
                // section header.
                LinearLayout row = (LinearLayout)((ItemViewHolder2)holder).itemView;
                row.removeAllViews();
                GroupCreateDialog dialog = (GroupCreateDialog)this.owner;
                ArrayList contacts = dialog.filteredContacts;
                AbstractMap selected = dialog.selected;
                Object item = contacts.get(position);
                row.setOnClickListener(null);
                // A String item is a section header: it gets a short 24dp row with one label and
                // no listener.
                if ((item instanceof String)) {
                    row.setPadding(dialog.dp(20.0F), 0, 0, 0);
                    row.setBackground(dialog.rounded(-985867, 6));
                    row.setLayoutParams(new RecyclerView.LayoutParams(-1, dialog.dp(24.0F)));
                    row.addView(dialog.text(13, -8549992, (String)item));
                    return;
                }

                JSONObject contact = (JSONObject)item;
                String id = contact.optString("id");
                row.setPadding(dialog.dp(18.0F), 0, dialog.dp(2.0F), 0);
                row.setBackgroundColor(-1);
                row.setLayoutParams(new RecyclerView.LayoutParams(-1, dialog.dp(60.0F)));
                // The selection state is read from the selected map by contact id. It controls the
                // check mark, the circle's fill and stroke colours, and the suffix of the
                // accessibility description.
                TextView check = dialog.text(19, -1, selected.containsKey(id) ? "✓" : "");
                check.setGravity(Gravity.CENTER);
                GradientDrawable circle = dialog.rounded(selected.containsKey(id) ? -16749735 : -1, 30);
                circle.setStroke(dialog.dp(1.0F), !selected.containsKey(id) ? -7168603 : -16749735);
                check.setBackground(circle);
                row.addView(check, new LinearLayout.LayoutParams(dialog.dp(23.0F), dialog.dp(23.0F)));
                LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dialog.dp(42.0F), dialog.dp(42.0F));
                avatarParams.setMargins(dialog.dp(12.0F), 0, dialog.dp(14.0F), 0);
                row.addView(dialog.avatar(contact), avatarParams);
                TextView name = dialog.text(17, -15654089, ChatUtils.getDisplayName(contact));
                name.setSingleLine();
                name.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(name, new LinearLayout.LayoutParams(0, -2, 1.0F));
                StringBuilder description = new StringBuilder();
                description.append(ChatUtils.getDisplayName(contact));
                String state;
                if (selected.containsKey(id)) {
                    state = "，已选择";
                } else {
                    state = "，未选择";
                }

                description.append(state);
                row.setContentDescription(description.toString());
                // Tapping a contact passes its id to ActionClickListener5 with action code 11. The
                // row's new state shows only after a later rebind.
                row.setOnClickListener(new ActionClickListener5(this, id, 11));
                return;

            }
            case 3: {
                // The home kind's single row gets all of its content from the ItemViewHolder
                // created for it, so nothing is bound here.
                return;
            }
            default: {
                ViewGroup container = (FrameLayout)((ChatViewHolder)holder).itemView;
                MomentsView moments = (MomentsView)this.owner;
                // Images loaded into the old views are cleared before those views are removed,
                // because this container is reused for header, post and status rows.
                moments.clearImages(container);
                Activity activity = moments.activity;
                ArrayList posts = moments.moments;
                container.removeAllViews();
                if(position == 0) {
                    LinearLayout header = moments.createColumn();
                    FrameLayout cover = new FrameLayout(activity);
                    ImageView coverImage = new ImageView(activity);
                    coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    coverImage.setImageResource(R.drawable.moments_cover);
                    cover.addView(coverImage, new FrameLayout.LayoutParams(-1, moments.dp(176)));
                    // The header shows author when one is set, and config otherwise. The name and
                    // avatar come from that object.
                    JSONObject user = moments.author != null ? moments.author : moments.config;
                    View avatar = moments.avatarView(user, user.optString("id"), 66);
                    avatar.setPadding(0, 0, 0, 0);
                    FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(moments.dp(70), moments.dp(70), 8388693);
                    avatarParams.rightMargin = moments.dp(16);
                    cover.addView(avatar, avatarParams);
                    header.addView(cover, new LinearLayout.LayoutParams(-1, moments.dp(188)));
                    TextView name = moments.createText(16, -16754871, user.optString("name"));
                    name.setTypeface(null, 1);
                    name.setGravity(8388613);
                    name.setPadding(moments.dp(18), moments.dp(2), moments.dp(18), 0);
                    header.addView(name);
                    TextView bio = moments.createText(13, -8484453, "期聊 — 让交流更有价值，让交易更有方向。");
                    bio.setGravity(8388613);
                    bio.setPadding(moments.dp(18), moments.dp(4), moments.dp(18), moments.dp(8));
                    header.addView(bio);
                    // With an author set, the fixed bio text is replaced by the author's bio and
                    // no tabs are shown. Without one, three tabs are drawn.
                    if(moments.author != null) {
                        bio.setText(ApiClient.optStringOrEmpty("bio", moments.author));
                        moments.addDivider(header);
                    }
                    else {
                        LinearLayout tabs = moments.horizontalLayout();
                        String[] titles = new String[]{"全部动态", "我的动态", "消息通知"};
                        for(int tab = 0; tab < 3; ++tab) {
                            LinearLayout column = moments.createColumn();
                            String title = titles[tab];
                            // Each tab title runs a DeferredActionTask built with the tab index
                            // and action code 2. The selected tab is drawn bold, in the accent
                            // colour, with a coloured underline; the other tabs get colour 0,
                            // which is fully transparent in ARGB.
                            DeferredActionTask action = new DeferredActionTask(moments, tab, 2);
                            TextView titleView = moments.linkText(title, action);
                            titleView.setTextColor(tab == moments.selectedTab ? -16754871 : -8484453);
                            titleView.setTypeface(null, tab == moments.selectedTab ? 1 : 0);
                            column.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
                            View indicator = new View(activity);
                            indicator.setBackgroundColor(tab == moments.selectedTab ? -16754871 : 0);
                            LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(-1, moments.dp(2));
                            indicatorParams.setMargins(moments.dp(28), 0, moments.dp(28), 0);
                            column.addView(indicator, indicatorParams);
                            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, -2, 1f);
                            tabs.addView(column, columnParams);
                        }

                        header.addView(tabs);
                        moments.addDivider(header);
                    }

                    container.addView(header);
                }
                else if(position <= posts.size()) {
                    JSONObject moment = (JSONObject)posts.get(position - 1);
                    LinearLayout card = moments.createColumn();
                    card.setPadding(moments.dp(18), moments.dp(14), moments.dp(18), 0);
                    // On tab 2 each post is shown as a compact mention card, with a body of at
                    // most three lines and a single link to open the post, instead of the full
                    // card.
                    if(moments.selectedTab == 2) {
                        TextView mention = moments.createText(16, -16754871, moment.optString("name") + " 提醒你看动态");
                        card.addView(mention);
                        TextView body = moments.createText(15, -15324367, moment.optString("body"));
                        body.setMaxLines(3);
                        body.setEllipsize(TextUtils.TruncateAt.END);
                        card.addView(body);
                        // created_at is passed directly to new Date(long), so it is read as epoch
                        // milliseconds. A missing field gives 0 from optLong.
                        long createdAt = moment.optLong("created_at");
                        TextView time = moments.createText(12, -8484453, new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(new Date(createdAt)));
                        card.addView(time);
                        card.addView(moments.linkText("查看动态", new MomentRunnable(moments, moment, 0)));
                        moments.addDivider(card);
                    }
                    else {
                        LinearLayout top = moments.horizontalLayout();
                        top.setGravity(Gravity.TOP);
                        View ownerAvatar = moments.avatarView(moment, moment.optString("owner_id"), 40);
                        top.addView(ownerAvatar);
                        LinearLayout content = moments.createColumn();
                        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(0, -2, 1f);
                        contentParams.leftMargin = moments.dp(12);
                        top.addView(content, contentParams);
                        card.addView(top);
                        LinearLayout titleRow = moments.horizontalLayout();
                        TextView author = moments.createText(15, -16754871, moment.optString("name"));
                        author.setTypeface(null, 1);
                        LinearLayout.LayoutParams authorParams = new LinearLayout.LayoutParams(0, -2, 1f);
                        titleRow.addView(author, authorParams);
                        // The "···" button is given a fixed 48dp square with no padding, so it has
                        // a full-size touch area even though its text is small.
                        TextView more = moments.linkText("···", new MomentRunnable(moments, moment, 1));
                        more.setContentDescription("动态更多操作");
                        more.setMinimumWidth(moments.dp(48));
                        more.setMinimumHeight(moments.dp(48));
                        more.setPadding(0, 0, 0, 0);
                        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(moments.dp(48), moments.dp(48));
                        titleRow.addView(more, moreParams);
                        content.addView(titleRow);
                        long createdAt = moment.optLong("created_at");
                        TextView time = moments.createText(12, -8484453, new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(new Date(createdAt)));
                        content.addView(time);
                        // The body view is added only when the body text is non-empty, so an
                        // image-only post has no blank gap.
                        if(!moment.optString("body").isEmpty()) {
                            TextView body = moments.createText(16, -15195617, moment.optString("body"));
                            body.setPadding(0, moments.dp(8), 0, moments.dp(7));
                            content.addView(body);
                        }

                        // images are laid out in rows of three
                        ArrayList images = MomentsView.toObjectList(moment.optJSONArray("images"));
                        int start = 0;
                        // Each outer pass builds one row from images start to start + 2. With 5
                        // images, the first row holds images 0 to 2 and the second holds images 3
                        // and 4.
                        while(start < images.size()) {
                            LinearLayout imageRow = moments.horizontalLayout();
                            int index = start;
                            while(index < Math.min(start + 3, images.size())) {
                                JSONObject image = (JSONObject)images.get(index);
                                CircleImageView photo = new CircleImageView(activity, false);
                                photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                GradientDrawable placeholder = new GradientDrawable();
                                placeholder.setColor(-1182736);
                                placeholder.setCornerRadius(((float)moments.dp(6)));
                                photo.setBackground(placeholder);
                                moments.imageLoader.loadThumbnail(photo, MomentsView.momentImagePath(image));
                                photo.setContentDescription("查看动态照片 " + (index + 1));
                                photo.setOnClickListener(new MessageItemClick(moments, image, 1));
                                // A single image gets a 170dp tall cell that spans the whole row.
                                // With more than one image, each cell is 96dp tall and a third of
                                // the row wide.
                                LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(0, images.size() == 1 ? moments.dp(170) : moments.dp(96), 1f);
                                photoParams.setMargins(0, 0, moments.dp(3), moments.dp(3));
                                imageRow.addView(photo, photoParams);
                                ++index;
                            }

                            if(images.size() > 1) {
                                // pad an incomplete row so the photos keep their width
                                for(index = Math.min(start + 3, images.size()); index < start + 3; ++index) {
                                    View filler = new View(activity);
                                    LinearLayout.LayoutParams fillerParams = new LinearLayout.LayoutParams(0, moments.dp(96), 1f);
                                    imageRow.addView(filler, fillerParams);
                                }
                            }

                            content.addView(imageRow);
                            start += 3;
                        }

                        LinearLayout footer = moments.horizontalLayout();
                        // Emptiness is tested on optStringOrEmpty, but the text shown comes from
                        // optString. The location symbol is added only for a non-empty value.
                        String location = ApiClient.optStringOrEmpty("location", moment);
                        TextView locationView = moments.createText(12, -8484453, location.isEmpty() ? "" : "⌖ " + moment.optString("location"));
                        locationView.setMaxLines(1);
                        locationView.setEllipsize(TextUtils.TruncateAt.END);
                        LinearLayout.LayoutParams locationParams = new LinearLayout.LayoutParams(0, -2, 1f);
                        footer.addView(locationView, locationParams);
                        // The liked flag picks the icon, the accessibility label and the active
                        // state of the like button. Both buttons send their own MomentRunnable
                        // action code, 2 for like and 3 for comment.
                        View button = moments.actionButton(moment.optBoolean("liked") ? "heartFilled" : "heart", moment.optInt("likeCount"), moment.optBoolean("liked") ? "取消点赞" : "点赞", moment.optBoolean("liked"), new MomentRunnable(moments, moment, 2));
                        footer.addView(button);
                        button = moments.actionButton("message", moment.optInt("commentCount"), "评论", false, new MomentRunnable(moments, moment, 3));
                        footer.addView(button);
                        content.addView(footer);
                        ArrayList likes = MomentsView.toObjectList(moment.optJSONArray("likes"));
                        ArrayList comments = MomentsView.toObjectList(moment.optJSONArray("comments"));
                        // The shaded feedback box is added only when there is at least one like or
                        // one comment. A divider separates the likes line from the comments only
                        // when both are present.
                        if(!likes.isEmpty() || !comments.isEmpty()) {
                            LinearLayout feedback = moments.createColumn();
                            GradientDrawable feedbackBackground = ChatUtils.solidDrawable(-985357);
                            feedbackBackground.setCornerRadius(((float)moments.dp(5)));
                            feedback.setBackground(feedbackBackground);
                            feedback.setPadding(moments.dp(10), moments.dp(8), moments.dp(10), moments.dp(8));
                            if(!likes.isEmpty()) {
                                ArrayList<String> names = new ArrayList<>();
                                Iterator likeIterator = likes.iterator();
                                while(likeIterator.hasNext()) {
                                    names.add(((JSONObject)likeIterator.next()).optString("name"));
                                }

                                TextView likesView = moments.createText(13, -16754871, "♥ " + String.join("、", names));
                                feedback.addView(likesView);
                            }

                            if(!likes.isEmpty() && !comments.isEmpty()) {
                                moments.addDivider(feedback);
                            }

                            Iterator commentIterator = comments.iterator();
                            while(commentIterator.hasNext()) {
                                JSONObject comment = (JSONObject)commentIterator.next();
                                TextView commentView = moments.createText(13, -15324367, comment.optString("name") + "：" + comment.optString("body"));
                                commentView.setPadding(0, moments.dp(5), 0, 0);
                                feedback.addView(commentView);
                            }

                            // The link to all comments is added only when commentsMore is true,
                            // and only inside the feedback box, so a post with no likes or
                            // comments never shows it.
                            if(moment.optBoolean("commentsMore")) {
                                MomentRunnable showAll = new MomentRunnable(moments, moment, 4);
                                TextView showAllView = moments.linkText("查看全部评论", showAll);
                                feedback.addView(showAllView);
                            }

                            content.addView(feedback);
                        }

                        card.addView(new View(activity), new LinearLayout.LayoutParams(-1, moments.dp(12)));
                        moments.addDivider(card);
                    }

                    container.addView(card);
                }
                else {
                    // The status text is chosen in this order. A non-empty pendingQuery wins. Next
                    // comes a loading message while loadingMoments is set. Then a tap-to-load
                    // prompt until listEnd is set. Then, for an empty list, a message that depends
                    // on the tab and on whether an author is set. Finally, "load more" or "all
                    // shown" depending on hasMore.
                    TextView status = moments.linkText(moments.pendingQuery.isEmpty() ? (moments.loadingMoments ? "正在加载…" : (!moments.listEnd ? "点击加载动态" : (posts.isEmpty() ? (moments.selectedTab == 2 ? "暂无未读的 @ 提醒" : (moments.author != null ? "暂无对你可见的动态" : "暂无动态，分享你的第一条生活记录吧")) : (moments.hasMore ? "加载更多" : "已显示全部 · 点击刷新")))) : moments.pendingQuery, new TaskDispatcher(19, this));
                    container.addView(status);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ListViewHolder listHolder;
        switch(this.kind) {
            case 0: {
                ProfileRefresh controller = (ProfileRefresh)this.owner;
                // The global type is looked up in the shared storage to find its wrapper. A type
                // that was never handed out by getItemViewType throws IllegalArgumentException.
                ActionCallback wrapper = (ActionCallback)((SparseArray)controller.viewTypeStorage.globalTypes).get(viewType);
                if(wrapper == null) {
                    throw new IllegalArgumentException(ChatUtils.concat(viewType, "Cannot find the wrapper for global view type "));
                }

                ViewTypeLookup lookup = wrapper.viewTypeLookup;
                SparseIntArray globalToLocal = (SparseIntArray)lookup.globalToLocal;
                int index = globalToLocal.indexOfKey(viewType);
                if(index >= 0) {
                    // The sub-adapter creates its holder with its own local type, recovered from
                    // the reverse map filled when the global type was allocated.
                    return wrapper.adapter.onCreateViewHolder(parent, globalToLocal.valueAt(index));
                }

                StringBuilder message = ChatUtils.builderOf(viewType, "requested global type ", " does not belong to the adapter:");
                message.append(((ActionCallback)lookup.wrapper).adapter);
                throw new IllegalStateException(message.toString());
            }
            case 1: {
                ContactsPanel panel = (ContactsPanel)this.owner;
                if(viewType == 0) {
                    // The header holder is an empty FrameLayout; onBindViewHolder fills it and
                    // sets its layout params.
                    listHolder = new ListViewHolder(new FrameLayout(panel.getContext()));
                }
                else if(viewType == 2) {
                    // The contact row is built as item, then row, then avatar, name and status.
                    // The bind and recycle code reach these views by child index, so the order
                    // must not change.
                    LinearLayout item = new LinearLayout(panel.getContext());
                    item.setOrientation(1);
                    item.setPadding(panel.dp(21), 0, panel.dp(28), 0);
                    item.setBackgroundColor(-1);
                    LinearLayout row = new LinearLayout(panel.getContext());
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(0, panel.dp(4), 0, panel.dp(4));
                    row.setMinimumHeight(panel.dp(46));
                    ImageView avatar = new CircleImageView(panel.getContext(), false);
                    avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    row.addView(avatar, new LinearLayout.LayoutParams(panel.dp(38), panel.dp(38)));
                    TextView name = panel.createLabel(15, -15718858, "");
                    name.setTypeface(null, 1);
                    name.setMaxLines(1);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    name.setPadding(panel.dp(14), 0, 0, 0);
                    ChatUtils.addWeighted(1f, 0, -2, row, name);
                    TextView status = panel.createLabel(10, -8812912, "");
                    status.setMaxLines(1);
                    row.addView(status, new LinearLayout.LayoutParams(-2, -2));
                    item.addView(row);
                    View divider = new View(panel.getContext());
                    divider.setBackgroundColor(-1511953);
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, panel.dp(1));
                    dividerParams.leftMargin = panel.dp(60);
                    item.addView(divider, dividerParams);
                    return new ListViewHolder(item);
                }
                else {
                    // Type 1 gets 13sp text with 3dp vertical padding on a rounded background.
                    // Every other text type, including the last row (type 3), gets 12sp centred
                    // text with 18dp padding.
                    TextView text = panel.createLabel((viewType == 1 ? 13 : 12), -8812912, "");
                    int topPadding = viewType == 1 ? 3 : 18;
                    int bottomPadding = viewType == 1 ? 3 : 18;
                    text.setPadding(panel.dp(21), panel.dp(topPadding), panel.dp(12), panel.dp(bottomPadding));
                    if(viewType == 1) {
                        text.setBackground(panel.roundedBackground(-920331, 6));
                    }
                    else {
                        text.setGravity(Gravity.CENTER);
                    }

                    listHolder = new ListViewHolder(text);
                }

                return listHolder;
            }
            case 2: {
                // The group dialog builds the row. onBindViewHolder clears and refills it on every
                // bind.
                LinearLayout row = ((GroupCreateDialog)this.owner).row();
                return new ItemViewHolder2(row);
            }
            case 3: {
                return new ItemViewHolder(((ChatHomeView)this.owner));
            }
        }

        // Moments rows share a single container type that fills the list width. onBindViewHolder
        // decides on each bind whether it becomes a header, a post or a status row.
        ViewGroup container = new FrameLayout(((MomentsView)this.owner).activity);
        ViewGroup.LayoutParams containerParams = new RecyclerView.LayoutParams(-1, -2);
        container.setLayoutParams(containerParams);
        return new ChatViewHolder(container);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        switch(this.kind) {
            case 0: {
                ProfileRefresh controller = (ProfileRefresh)this.owner;
                IdentityHashMap holderWrappers = controller.holderWrappers;
                // holderWrappers is an IdentityHashMap, so holders are matched by reference. A
                // holder that was never bound through kind 0 throws IllegalStateException.
                ActionCallback wrapper = (ActionCallback)holderWrappers.get(holder);
                if(wrapper == null) {
                    StringBuilder message = new StringBuilder("Cannot find wrapper for ");
                    message.append(holder);
                    message.append(", seems like it is not bound by this adapter: ");
                    message.append(controller);
                    throw new IllegalStateException(message.toString());
                }

                // The sub-adapter's answer is kept and the holder's mapping is dropped, so the
                // record does not outlive the holder's use by this adapter.
                boolean result = wrapper.adapter.onFailedToRecycleView(holder);
                holderWrappers.remove(holder);
                return result;
            }
            default: {
                return super.onFailedToRecycleView(holder);
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        switch(this.kind) {
            case 0: {
                ((ProfileRefresh)this.owner).wrapperOf(holder).adapter.onViewAttachedToWindow(holder);
                return;
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        switch(this.kind) {
            case 0: {
                ((ProfileRefresh)this.owner).wrapperOf(holder).adapter.onViewDetachedFromWindow(holder);
                return;
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        switch(this.kind) {
            case 0: {
                ProfileRefresh controller = (ProfileRefresh)this.owner;
                IdentityHashMap holderWrappers = controller.holderWrappers;
                ActionCallback wrapper = (ActionCallback)holderWrappers.get(holder);
                if(wrapper == null) {
                    StringBuilder message = new StringBuilder("Cannot find wrapper for ");
                    message.append(holder);
                    message.append(", seems like it is not bound by this adapter: ");
                    message.append(controller);
                    throw new IllegalStateException(message.toString());
                }

                // The sub-adapter handles the recycle before the mapping is removed. The next bind
                // records the holder again against whichever wrapper then owns it.
                wrapper.adapter.onViewRecycled(holder);
                holderWrappers.remove(holder);
                return;
            }
            case 1: {
                View itemView = ((ListViewHolder)holder).itemView;
                // Of the holders this kind creates, only contact rows have a LinearLayout item
                // view. Header rows (FrameLayout) and text rows (TextView) are skipped.
                if((itemView instanceof LinearLayout)) {
                    ViewGroup row = (LinearLayout)((LinearLayout)itemView).getChildAt(0);
                    ((ContactsPanel)this.owner).imageLoader.loadThumbnail(((ImageView)row.getChildAt(0)), "");
                }

                return;
            }
            case 4: {
                ((MomentsView)this.owner).clearImages(((ChatViewHolder)holder).itemView);
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        switch(this.kind) {
            case 0: {
                ProfileRefresh controller = (ProfileRefresh)this.owner;
                ArrayList attachedViews = controller.attachedViews;
                // The same RecyclerView is recorded only once, compared by reference. The list
                // holds WeakReferences, so keeping the record does not stop the view from being
                // garbage-collected.
                for(int index = 0, count = attachedViews.size(); index < count; ++index) {
                    if(((WeakReference)attachedViews.get(index)).get() == recyclerView) {
                        return;
                    }
                }

                attachedViews.add(new WeakReference(recyclerView));
                ArrayList wrappers = controller.wrappers;
                // Each current sub-adapter is told about the new RecyclerView. The array
                // constructor does the same for adapters added after attachment.
                for(int index = 0, count = wrappers.size(); index < count; ++index) {
                    ((ActionCallback)wrappers.get(index)).adapter.onAttachedToRecyclerView(recyclerView);
                }

                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        switch(this.kind) {
            case 0: {
                ProfileRefresh controller = (ProfileRefresh)this.owner;
                ArrayList attachedViews = controller.attachedViews;
                // The list is scanned backwards so that removing an entry does not shift entries
                // not yet visited. Cleared references found along the way are removed too, until
                // the matching view is found.
                for(int index = attachedViews.size() - 1; index >= 0; --index) {
                    WeakReference reference = (WeakReference)attachedViews.get(index);
                    if(reference.get() == null) {
                        attachedViews.remove(index);
                    }
                    else if(reference.get() == recyclerView) {
                        attachedViews.remove(index);
                        break;
                    }
                }

                ArrayList wrappers = controller.wrappers;
                // Every sub-adapter is told about the detach, whether or not the view was found in
                // the list.
                for(int index = 0, count = wrappers.size(); index < count; ++index) {
                    ((ActionCallback)wrappers.get(index)).adapter.onDetachedFromRecyclerView(recyclerView);
                }

                return;
            }
            default: {
                return;
            }
        }
    }

}
