/*
 * Shows a modal alert dialog with a title, a message and an OK button; the overloads fill in the
 * title and message from string resources.
 */
package com.landador.app.utils;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.landador.app.R;

public class ErrorMessage {
    public static void display(Context context, String title, String description) {
        // Not cancelable, so back or a tap outside won't close it; only the OK button dismisses
        // it.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(description)
                .setCancelable(false)
                .setNeutralButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss()).show();
    }

    public static void display(Context context) {
        display(context, context.getString(R.string.errors_generic_title), context.getString(R.string.errors_generic_title));
    }

    public static void display(Context context, String description) {
        display(context, context.getString(R.string.title_ops), description);
    }
}
