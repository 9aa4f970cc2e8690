/*
 * Dispatches a click to one of four actions chosen by kind: dismiss a dialog and then run one
 * action from an array, drive the emoji picker toolbar, or store index in a shared one-element int
 * array and rerun a renderer. The fields are set once by a constructor. onClick casts target and
 * payload to the types its kind expects, so a non-null value of the wrong type throws
 * ClassCastException at click time.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * 多用途点击处理器，按 kind 区分字段含义：
 * 0=(AlertDialog,Runnable[],int)，1=(EmojiPickerView,Runnable,int)，2=(int[],SelectionUpdater,int)，3=(int[],JsonResultRunnable,int)。
 */
public final class ClickHandler implements android.view.View.OnClickListener {
  public final int kind;
  public final Object target;
  public final Object payload;
  public final int index;

  /**
   * Builds a kind-0 handler, where index picks which entry of actions runs.
   */
  public ClickHandler(AlertDialog dialog, Runnable[] actions, int index) {
    kind = 0;
    target = dialog;
    payload = actions;
    this.index = index;
  }

  @Override
  public final void onClick(android.view.View v) {
    switch (kind) {
      case 0:
        AlertDialog dialog = (AlertDialog) target;
        Runnable[] actions = (Runnable[]) payload;
        // The dialog is dismissed before the action runs, so the action always runs after the
        // dialog is gone.
        dialog.dismiss();
        // index must lie within actions; otherwise this throws after the dialog is already
        // dismissed.
        actions[index].run();
        return;
      case 1:
        EmojiPickerView picker = (EmojiPickerView) target;
        Runnable backspace = (Runnable) payload;
        EditText search = picker.searchBox;
        // Toolbar index 4 runs backspace and 0 toggles the search box. Index 1 selects "all", 2
        // selects "hearts", and any other value, such as 3, selects "gestures".
        if (index == 4) {
          backspace.run();
        } else if (index == 0) {
          search.setVisibility(search.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else {
          picker.selectedCategory = index == 1 ? "all" : index == 2 ? "hearts" : "gestures";
          // Switching category clears and hides the search box before the picker refreshes.
          search.setText("");
          search.setVisibility(View.GONE);
          picker.refresh();
        }
        return;
      case 2:
        int[] copySelected = (int[]) target;
        SelectionUpdater renderCopyRows = (SelectionUpdater) payload;
        // The choice is written into slot 0 of the shared array before the rerender, so
        // renderCopyRows already sees it when it runs.
        copySelected[0] = index;
        renderCopyRows.run();
        return;
      // Every kind other than 0, 1 and 2 lands here and treats target as the robot selection
      // array.
      default:
        int[] robotSelected = (int[]) target;
        JsonResultRunnable renderRobotRows = (JsonResultRunnable) payload;
        robotSelected[0] = index;
        renderRobotRows.run();
        return;
    }
  }

  /**
   * Constructor for kinds 1 to 3. Because payload is typed Runnable here, kinds 2 and 3 need an
   * object that is both a Runnable and a SelectionUpdater or JsonResultRunnable.
   */
  public ClickHandler(Object target, int index, Runnable payload, int kind) {
    this.kind = kind;
    this.target = target;
    this.index = index;
    this.payload = payload;
  }
}
