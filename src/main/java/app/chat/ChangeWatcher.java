/*
 * One TextWatcher type shared by many screens, where mode, fixed at construction, decides how
 * target is cast and what each edit triggers. Most modes pass onTextChanged to a single refresh or
 * filter method on the target. A few also store the text, debounce work through a Handler, or
 * switch view visibility. afterTextChanged acts only in mode 2, re-rendering emoji spans in the
 * edited EditText, and beforeTextChanged does nothing. A target of the wrong type for its mode
 * fails with ClassCastException on the first edit.
 */
package app.chat;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.capture.TaskDispatcher;
import cn.cyvenor.qingchat.MainActivity;
import cn.cyvenor.qingchat.NativeChatActivity;
import app.media.Releasable;

import java.util.Locale;
import java.util.function.Consumer;

public final class ChangeWatcher implements TextWatcher {

    /**
     * This value selects the branch in both onTextChanged and afterTextChanged. It must be paired
     * with a target of the type that branch casts to.
     */
    public final int mode;
    /**
     * The object the chosen branch acts on. Its type depends on mode, and mode 13 unwraps it a
     * second time.
     */
    public final Object target;

    public ChangeWatcher(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (mode) {
            case 0: {
                FriendAddView controller = (FriendAddView) target;
                // Every edit bumps the generation, re-enables the search button and clears shown
                // results. resultContainer and statusText may be null.
                controller.searchSeq++;
                controller.searchButton.setEnabled(true);
                ViewGroup results = controller.resultContainer;
                if (results != null) {
                    results.removeAllViews();
                }
                TextView hint = controller.statusText;
                if (hint != null) {
                    hint.setText("输入完整手机号或期聊号，搜索后发送好友申请。");
                }
                return;
            }
            case 1: {
                ChatArchivePanel filter = (ChatArchivePanel) target;
                Handler handler = filter.mainHandler;
                TaskDispatcher task = filter.pendingTask;
                // This is a debounce. Removing the pending task before re-posting means only the
                // last edit within 300 ms runs it. generation still changes on every keystroke.
                handler.removeCallbacks(task);
                filter.generation++;
                handler.postDelayed(task, 300L);
                return;
            }
            // Mode 2 does its work in afterTextChanged, once the Editable holds the finished
            // change.
            case 2:
                return;
            // Mode 3 ignores the text and just runs the target again.
            case 3:
                ((JsonResultRunnable) target).run();
                return;
            case 4:
                ((BlockListPage) target).render();
                return;
            case 5:
                ((ContactsPanel) target).rebuildList();
                return;
            case 6:
                ((GroupCreateDialog) target).filterContacts();
                return;
            case 7:
                ((EmojiPickerView) target).refresh();
                return;
            case 8:
                ((ForwardDialog) target).applyFilter();
                return;
            case 9:
                ((GroupListPanel) target).refreshList();
                return;
            case 10: {
                HelpScreen help = (HelpScreen) target;
                // The query is stored trimmed and lowercased with Locale.ROOT, so matching does
                // not depend on the device language. For example, "  Login " becomes "login".
                help.query = s.toString().trim().toLowerCase(Locale.ROOT);
                help.refreshFaqList();
                return;
            }
            case 11: {
                MainActivity activity = (MainActivity) target;
                TextView status = activity.statusText;
                if (status != null) {
                    status.setText("");
                }
                // The shown status is cleared before the send-code button refreshes for the typed
                // number.
                activity.updateResendButton();
                return;
            }
            case 12:
                ((MomentsView) target).updateUi();
                return;
            case 13: {
                // Mode 13 branches again on the Releasable's own mode. Value 7 switches the send
                // and more buttons, and any other value saves a draft; both cast the Releasable's
                // target to NativeChatActivity.
                Releasable watcher = (Releasable) target;
                String text = s.toString();
                switch (watcher.mode) {
                    case 7: {
                        NativeChatActivity activity = (NativeChatActivity) watcher.target;
                        View sendButton = (Button) watcher.primary;
                        View moreButton = (FrameLayout) watcher.secondary;
                        // Whitespace-only text does not count as typing, and voice mode never
                        // does. The send button therefore appears only for real text in text mode.
                        boolean typing = !activity.voiceMode && !text.trim().isEmpty();
                        ComposingIndicator sender = activity.composingIndicator;
                        // When composingIndicator is null, only the buttons change.
                        if (sender != null) {
                            sender.setState(typing ? "typing" : "idle");
                        }
                        // The send and more buttons are set opposite to each other, so after every
                        // edit exactly one of them is visible.
                        sendButton.setVisibility(typing ? View.VISIBLE : View.GONE);
                        moreButton.setVisibility(typing ? View.GONE : View.VISIBLE);
                        break;
                    }
                    default: {
                        NativeChatActivity activity = (NativeChatActivity) watcher.target;
                        String key = (String) watcher.primary;
                        Runnable saveTask = (Runnable) watcher.secondary;
                        // The draft map takes the text on every keystroke, but the save task is
                        // re-posted 500 ms after the latest edit. A burst of typing therefore runs
                        // one save.
                        activity.drafts.put(key, text);
                        Handler handler = activity.uiHandler;
                        handler.removeCallbacks(saveTask);
                        handler.postDelayed(saveTask, 500L);
                        break;
                    }
                }
                return;
            }
            case 14:
                ((FriendRequestsPanel) target).render();
                return;
            case 15:
                ((ContactLabelsPage) target).renderLabels();
                return;
            // The consumer gets the full text, untrimmed.
            case 16:
                ((Consumer<String>) target).accept(s.toString());
                return;
            // Any mode not matched above is the trade price field. The raw text is stored as
            // priceText before the trade fields are recomputed from it.
            default: {
                TradePanel panel = (TradePanel) target;
                panel.priceText = s.toString();
                panel.refreshTradeFields();
                return;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every mode other than 2 does nothing after the change.
        switch (mode) {
            case 0:
            case 1:
                break;
            case 2: {
                EditText field = (EditText) target;
                // This runs on the live Editable after the change is applied, passing the field's
                // context and current text size.
                EmojiRenderer.replaceEmojiSpans(field.getContext(), s, field.getTextSize());
                break;
            }
            default:
        }
    }

    private void charStubA(int start, int count, int after, CharSequence s) { }

    private void charStubB(int start, int count, int after, CharSequence s) { }

    private void charStubC(int start, int count, int after, CharSequence s) { }

    private void charStubD(int start, int count, int after, CharSequence s) { }

    private void charStubE(int start, int count, int after, CharSequence s) { }

    private void charStubF(int start, int count, int after, CharSequence s) { }

    private void charStubG(int start, int count, int after, CharSequence s) { }

    private void charStubH(int start, int count, int after, CharSequence s) { }

    private void charStubI(int start, int count, int after, CharSequence s) { }

    private void charStubJ(int start, int count, int after, CharSequence s) { }

    private void charStubK(int start, int count, int after, CharSequence s) { }

    private void charStubL(int start, int count, int after, CharSequence s) { }

    private void charStubM(int start, int count, int after, CharSequence s) { }

    private void charStubN(int start, int count, int after, CharSequence s) { }

    private void charStubO(int start, int count, int after, CharSequence s) { }

    private void charStubP(int start, int count, int after, CharSequence s) { }

    private void charStubQ(int start, int count, int after, CharSequence s) { }

    private void charStubR(int start, int before, int count, CharSequence s) { }

    private void charStubS(int start, int before, int count, CharSequence s) { }

    private void editableStubA(Editable s) { }

    private void editableStubB(Editable s) { }

    private void editableStubC(Editable s) { }

    private void editableStubD(Editable s) { }

    private void editableStubE(Editable s) { }

    private void editableStubF(Editable s) { }

    private void editableStubG(Editable s) { }

    private void editableStubH(Editable s) { }

    private void editableStubI(Editable s) { }

    private void editableStubJ(Editable s) { }

    private void editableStubK(Editable s) { }

    private void editableStubL(Editable s) { }

    private void editableStubM(Editable s) { }

    private void editableStubN(Editable s) { }

    private void editableStubO(Editable s) { }

    private void editableStubP(Editable s) { }

    private void editableStubQ(Editable s) { }
}
