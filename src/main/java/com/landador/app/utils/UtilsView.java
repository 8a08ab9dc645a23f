/*
 * Stateless helpers called with a root view or an activity. Several work over the same ids:
 * enableLoader and disableLoader switch the header's icon, progress bar and button, and
 * handleStandardMessage fills the panel through handleEmptyData. setupUI attaches listeners that
 * call hideSoftKeyboard, and both setupUI and setAllEditTextEnabled recurse depth-first into every
 * ViewGroup.
 */
package com.landador.app.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.landador.app.R;

import java.util.List;

/**
 * Static view helpers shared by the screens: keyboard, status bar, the empty/error panel
 * (R.id.empty_data and its children), the header loader, menus and dialogs.
 */
public class UtilsView {

    /**
     * Makes every view of the tree except the text fields hide the keyboard when touched, so that
     * a tap outside a field closes it. The touch is not consumed.
     */
    public static void setupUI(View view, Activity activity) {
        // Text fields are skipped so that touching one still lets the keyboard open.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                hideSoftKeyboard(activity);
                // Returning false lets the view's own click and scroll handling still receive the
                // touch.
                return false;
            });
        }
        // A ViewGroup gets the listener and its children are walked too, so fields nested at any
        // depth are found.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupUI(group.getChildAt(i), activity);
            }
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token belongs to the whole window, so the keyboard closes whichever
        // field has focus.
        inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Shows the keyboard for the field that has or will get the focus.
     */
    public static void showKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's state, so calling this while the keyboard is
        // already showing closes it.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Fills and shows the empty-state panel of root: image, title, message (hidden when empty),
     * the action button R.id.empty_data_button with actionText (hidden when hideAction) and the
     * retry button R.id.empty_data_button_retry (shown when showRetry). The callers set the
     * buttons' click listeners.
     */
    public static void handleEmptyData(View root, Drawable image, String title, String message, String actionText,
                                       boolean hideAction, boolean showRetry) {
        root.findViewById(R.id.empty_data).setVisibility(View.VISIBLE);
        ((ImageView) root.findViewById(R.id.empty_data_image)).setImageDrawable(image);
        ((TextView) root.findViewById(R.id.empty_data_title)).setText(title);

        TextView messageView = root.findViewById(R.id.empty_data_message);
        messageView.setText(message);
        // An empty or null message hides the view, which leaves no blank line under the title.
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);

        TextView actionButton = root.findViewById(R.id.empty_data_button);
        actionButton.setText(actionText);
        actionButton.setVisibility(hideAction ? View.GONE : View.VISIBLE);

        // Each call sets the retry button's visibility afresh, so a panel reused after a retry
        // does not keep the old state.
        root.findViewById(R.id.empty_data_button_retry).setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }

    /**
     * The generic error panel: the empty-state panel with the generic error title and no action,
     * with the retry button when showRetry. The resources are taken from root, as the screen may
     * already be detached from its activity when an error arrives.
     */
    public static void handleStandardMessage(View root, Activity activity, boolean showRetry) {
        Context context = root.getContext();
        // With an empty message and hideAction true, only the image, the title and, when asked
        // for, the retry button appear.
        handleEmptyData(root, ContextCompat.getDrawable(context, R.drawable.broken_egg),
                context.getString(R.string.errors_generic_title), "", "", true, showRetry);
    }

    /**
     * Swaps the header's save icon for the progress indicator and disables the button, so that a
     * form cannot be sent twice. disableLoader undoes it.
     */
    public static void enableLoader(View root) {
        root.findViewById(R.id.header_right_icon).setVisibility(View.GONE);
        root.findViewById(R.id.progress_valid).setVisibility(View.VISIBLE);
        root.findViewById(R.id.header_right_layout).setEnabled(false);
    }

    public static void disableLoader(View root) {
        // Sets the same three views in reverse; calling it without enableLoader first just shows
        // the icon and enables the button.
        root.findViewById(R.id.progress_valid).setVisibility(View.GONE);
        root.findViewById(R.id.header_right_icon).setVisibility(View.VISIBLE);
        root.findViewById(R.id.header_right_layout).setEnabled(true);
    }

    /**
     * Enables or disables every text field of the tree.
     */
    public static void setAllEditTextEnabled(View view, boolean enabled) {
        if (view instanceof EditText) {
            view.setEnabled(enabled);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setAllEditTextEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * colorRes is a colour resource id, e.g. R.color.white.
     */
    public static void setStatusBarColor(Activity activity, int colorRes) {
        // Passing a colour value instead of a resource id throws Resources.NotFoundException from
        // getColor.
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }

    /**
     * After a permission was denied for good it can only be granted in the app's system settings:
     * item 0 opens them, item 1 closes the dialog.
     */
    public static void showSettingsDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.permission_settings_title));
        String[] items = {activity.getString(R.string.permission_accept), activity.getString(R.string.permission_cancel)};
        // item is the index into items, so the order of that array decides which choice opens the
        // settings.
        builder.setItems(items, (dialog, item) -> {
            if (item == 0) {
                // The package URI opens this app's own details page.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            }
            // Dismissed for either choice, after startActivity when the settings were chosen.
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Shows menuRes as a popup anchored on anchor and returns it; the caller sets the item click
     * listener.
     */
    public static PopupMenu showMenu(View anchor, Activity activity, int menuRes) {
        PopupMenu popupMenu = new PopupMenu(activity, anchor);
        popupMenu.getMenuInflater().inflate(menuRes, popupMenu.getMenu());
        popupMenu.show();
        // Returned after show; an item listener set on it afterwards still receives the clicks,
        // which come later.
        return popupMenu;
    }

    /**
     * Returns a copy of bitmap cropped to the circle inscribed in it (transparent outside).
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        // The output is the same size as the source, so a non-square bitmap keeps transparent
        // areas. For 200 x 100, the circle has radius 50 at (100, 50), and the strips beyond it on
        // both sides stay empty.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
        // The circle's colour does not matter; only the area it covers is used as the mask.
        canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, radius, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Source and destination are the same rectangle, so nothing is scaled.
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Whether the process named packageName is running in the foreground (a screen of it is shown
     * to the user).
     */
    public static boolean isAppOnForeground(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            // When no processes are listed, the app counts as not in the foreground.
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
