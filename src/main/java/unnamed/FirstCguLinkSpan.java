/*
 * Span set on part of the splash screen's terms text. A tap turns the link string resource into an
 * ACTION_VIEW intent started from the splash activity.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.landador.app.R;
import com.landador.app.activities.SplashActivity;

/**
 * Clickable first link of the splash screen's terms sentence: opens the terms of use in the
 * browser.
 */
public class FirstCguLinkSpan extends ClickableSpan {

    public final SplashActivity activity;

    public FirstCguLinkSpan(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull View widget) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The address is a string resource, read through the same activity that then starts the
        // intent.
        intent.setData(Uri.parse(activity.getString(R.string.general_terms_link)));
        activity.startActivity(intent);
    }
}
