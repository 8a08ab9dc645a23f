/*
 * A clickable text span that opens the privacy policy link in whatever app handles ACTION_VIEW,
 * starting it from the splash activity.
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
 * Clickable second link of the splash screen's terms sentence: opens the privacy policy in the
 * browser.
 */
public class SecondCguLinkSpan extends ClickableSpan {

    public final SplashActivity activity;

    public SecondCguLinkSpan(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull View widget) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The link comes from a string resource and is parsed into a Uri, so changing the resource
        // changes the page that opens.
        intent.setData(Uri.parse(activity.getString(R.string.general_privacy_policy_link)));
        activity.startActivity(intent);
    }
}
