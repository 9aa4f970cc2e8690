/*
 * Receives JSON results for a MomentsView composer dialog and applies them according to mode. Mode
 * 0 applies limits from a settings response, mode 1 adds uploaded files, and any other mode
 * completes a publish. Every branch first checks that the view is alive and that this dialog is
 * still the view's editDialog and still showing. Results that arrive after the dialog closed or
 * was replaced are therefore dropped.
 */
package app.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.InputFilter;
import android.widget.Toast;

import org.json.JSONObject;

public final class PublishCallback implements JsonCallback {
    public final int mode;
    public final MomentsView composer;
    public final AlertDialog dialog;

    public PublishCallback(MomentsView ui, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.composer = ui;
        this.dialog = dialog;
    }

    @Override
    public final void onResult(JSONObject res, Exception error) {
        int max;
        switch (mode) {
            case 0:
                MomentsView ui = composer;
                Dialog activeDialog = dialog;
                if (ui.isAlive() && ui.editDialog == activeDialog && activeDialog.isShowing()) {
                    if (error != null) {
                        ui.onError(error);
                        // Only this branch dismisses the dialog on error; in the other modes an
                        // error leaves it open.
                        activeDialog.dismiss();
                        return;
                    }
                    // The value is clamped to 0..9, so imagesMax 12 gives 9, -3 gives 0, and a
                    // missing key gives 9.
                    ui.maxImages = Math.max(0, Math.min(9, res.optInt("imagesMax", 9)));
                    android.widget.EditText input = ui.bodyInput;
                    // Clamped to 0..2000 and applied as the input's only filter, so textMax 5000
                    // allows 2000 characters, and a missing key also gives 2000.
                    max = Math.max(0, Math.min(2000, res.optInt("textMax", 2000)));
                    InputFilter[] lengthFilters = new InputFilter[] {new InputFilter.LengthFilter(max)};
                    input.setFilters(lengthFilters);
                    // optBoolean yields false when "publish" is absent.
                    ui.loaded = res.optBoolean("publish");
                    ui.paused = true;
                    ui.updateUi();
                }
                break;
            case 1:
                MomentsView ui2 = composer;
                Dialog compDialog = dialog;
                if (ui2.isAlive() && compDialog == ui2.editDialog && compDialog.isShowing()) {
                    // The uploading flag and the button label are reset before the error check, so
                    // both failure and success restore them.
                    ui2.uploading = false;
                    ui2.updateUi();
                    ui2.addPhotoButton.setText("添加照片");
                    if (error != null) {
                        ui2.onError(error);
                    } else {
                        java.util.ArrayList<JSONObject> fileList = MomentsView.toObjectList(res.optJSONArray("files"));
                        // New files are appended, so images selected earlier stay in the list.
                        ui2.selectedImages.addAll(fileList);
                        ui2.renderImages();
                        // A response can carry files and an "error" text together; the files are
                        // still added, and the text is shown as a long toast.
                        if (!res.optString("error").isEmpty()) {
                            Toast.makeText(ui2.activity, res.optString("error"), 1).show();
                        }
                    }
                    break;
                }
                break;
            default:
                MomentsView ui3 = composer;
                Dialog postDialog = dialog;
                if (ui3.isAlive() && postDialog == ui3.editDialog && postDialog.isShowing()) {
                    ui3.publishing = false;
                    ui3.updateUi();
                    if (error != null) {
                        ui3.onError(error);
                    } else {
                        // On success the dialog closes, the view switches to tab 0 and reloads
                        // moments with true, then shows a short toast.
                        postDialog.dismiss();
                        ui3.selectedTab = 0;
                        ui3.loadMoments(true);
                        Toast.makeText(ui3.activity, "已发布", 0).show();
                    }
                }
                break;
        }
    }
}
