/*
 * showPopupWindow inflates the report layout into a full-screen focusable popup and wires the
 * reason buttons to the message field and the send button to ReportRepository. The request runs as
 * the popup is dismissed, so the reply goes to a new ReportListener that holds only the activity.
 * popupWindow keeps the most recent popup, and each call replaces it.
 */
package com.landador.app.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.landador.app.R;
import com.landador.app.repositories.report.ReportRepository;
import com.landador.app.requests.DataObjectListener;

import timber.log.Timber;

/**
 * Full-screen popup to report a place, event, post or campaign. The checked reason is sent as the
 * description; the "other" reason also sends the typed message. The server's reply is shown in a
 * toast, an error in the generic dialog.
 */
public class ReportPopUp {

    public PopupWindow popupWindow;

    public ReportPopUp() {
    }

    /**
     * itemId is the reported item, parentId its place ("" when it has none) and type one of
     * "place", "event", "post" or "campaign".
     */
    public void showPopupWindow(View anchor, String itemId, String parentId, String type, Activity activity) {
        // No parent is given, so the root's layout params are dropped; the popup's own width and
        // height size it.
        View layout = LayoutInflater.from(activity).inflate(R.layout.report_popup, null);
        RadioGroup reasons = layout.findViewById(R.id.report_reasons);
        EditText messageInput = layout.findViewById(R.id.report_message);

        // Focusable, so the message field can take the keyboard.
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setElevation(5.0f);

        // Registered before the default check below, so that check already hides the message
        // field.
        reasons.setOnCheckedChangeListener((group, checkedId) ->
                messageInput.setVisibility(checkedId == R.id.report_reason_other ? View.VISIBLE : View.GONE));
        // A radio group cannot be unchecked by tapping, so with this default the send button finds
        // a checked id.
        reasons.check(R.id.report_reason_spam);

        layout.findViewById(R.id.report_cancel).setOnClickListener(v -> popupWindow.dismiss());
        layout.findViewById(R.id.report_send).setOnClickListener(v -> {
            int checkedId = reasons.getCheckedRadioButtonId();
            // The description is the visible label of the checked button, not its id.
            String description = ((RadioButton) layout.findViewById(checkedId)).getText().toString();
            ReportListener listener = new ReportListener(activity);
            // ReportRepository passes its arguments on in ReportRequests' order: reported id,
            // place id, type, description (and the message for "other").
            ReportRepository repository = new ReportRepository(activity);
            if (checkedId == R.id.report_reason_other) {
                repository.sendOther(itemId, parentId, type, description, messageInput.getText().toString(), listener);
            } else {
                repository.send(itemId, parentId, type, description, listener);
            }
            // The message field may hold the keyboard, so the keyboard is hidden before the popup
            // goes.
            UtilsView.hideSoftKeyboard(activity);
            popupWindow.dismiss();
        });

        // The anchor only supplies the window token; the popup is centred on screen with no
        // offset.
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    /**
     * Shows the server's message on success and the generic error dialog on failure.
     */
    public static class ReportListener implements DataObjectListener<String> {

        public final Activity activity;

        public ReportListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(String message) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(String error) {
            Timber.e(error);
            // The error text is only logged; the user sees the generic dialog, not the server's
            // wording.
            ErrorMessage.display(activity);
        }
    }
}
