/*
 * Runs deferred actions on an economic calendar view, chosen by mode. The modes toggle expansion,
 * rebuild only while attached and visible, reload saved event ids and the reminder flag from the
 * fetcher, or rebuild unconditionally. Modes 1 and the default set lastMonth to an empty string
 * before buildContent.
 */
package app.chat;

import android.view.View;

import java.util.HashSet;
import java.util.Iterator;

public final class StateRunnable implements Runnable {
    public final int mode;
    public final EconomicCalendarView owner;

    public StateRunnable(EconomicCalendarView owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                EconomicCalendarView view = owner;
                view.expanded = !view.expanded;
                view.buildContent();
                return;
            case 1:
                // The rebuild is skipped when the view is detached or its window is not visible,
                // and lastMonth is left untouched.
                if (owner.attached && owner.getWindowVisibility() == View.VISIBLE) {
                    owner.lastMonth = "";
                    owner.buildContent();
                }
                return;
            case 2:
                final EconomicCalendarView view1 = owner;
                // visibleIds is emptied and then refilled from the merged set, so ids that are no
                // longer saved drop out.
                view1.visibleIds.clear();
                HashSet<String> saved = new HashSet<>();
                // Keys look like "calendar.saved.<id>"; substring(15) strips the prefix.
                Iterator<String> storedKeys = view1.fetcher.favorites.keys();
                while (storedKeys.hasNext()) {
                    String key = storedKeys.next();
                    // Only stored keys that read true count; for example, calendar.saved.42
                    // reading true adds 42.
                    if (key.startsWith("calendar.saved.") && view1.fetcher.getBooleanValue(key)) {
                        saved.add(key.substring(15));
                    }
                }
                // Pending values override the stored ones.
                Iterator<String> pendingKeys = view1.fetcher.pending.keys();
                while (pendingKeys.hasNext()) {
                    String key = pendingKeys.next();
                    if (key.startsWith("calendar.saved.")) {
                        boolean enabled = view1.fetcher.getBooleanValue(key);
                        String eventId = key.substring(15);
                        // A pending key that reads false removes an id that the stored loop added.
                        if (enabled) {
                            saved.add(eventId);
                            continue;
                        }
                        saved.remove(eventId);
                    }
                }
                view1.visibleIds.addAll(saved);
                // reminderEnabled is reloaded here as well, so the view's reminder state follows
                // the fetcher.
                view1.reminderEnabled = view1.fetcher.getBooleanValue("calendar.remind");
                view1.buildContent();
                return;
            default:
                EconomicCalendarView view2 = owner;
                view2.lastMonth = "";
                view2.buildContent();
                return;
        }
    }
}
