/*
 * Runs the launch screen and routes the user onward. It picks the server base address, clears the
 * default Realm store, starts loading categories, and shows the logo and a terms text with two
 * links. On Android 7.0 and later a network callback, removed in onDestroy, switches between the
 * splash and no-connection layouts as connectivity changes, and reloads categories when it
 * returns. The start button opens onboarding on the first run and MainActivity afterwards. A
 * signed-in user with network goes straight to MainActivity, and an offline button opens
 * MainActivity with an offline mode extra.
 */
package com.landador.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.PictureDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.landador.app.Constants;
import com.landador.app.R;
import com.landador.app.utils.CustomTypefaceSpan;
import com.landador.app.utils.FetchCategories;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.svg.GlideApp;
import com.landador.app.utils.svg.SvgSoftwareLayerSetter;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import io.realm.Realm;

import timber.log.Timber;

import unnamed.FirstCguLinkSpan;
import unnamed.SecondCguLinkSpan;

public class SplashActivity extends FragmentActivity {
  public SharedPreferences prefs;
  public Realm realm;
  public ConnectivityManager connectivityManager;
  public boolean networkAvailable;
  /**
   * Both flags start false in the constructor, so they are never null before onCreate reads the
   * stored values.
   */
  public Boolean stagingEnabled, customEnabled;

  public SplashActivity(){
    customEnabled = stagingEnabled = false;
  }

  /**
   * NetworkCallback methods are invoked off the main thread, which is why each view change below
   * is posted with runOnUiThread.
   */
  public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
    @Override
    public void onAvailable(@NonNull final Network network) {
      super.onAvailable(network);
      Timber.e("onAvailable connection");
      runOnUiThread(() -> {
        UtilsView.setStatusBarColor(SplashActivity.this, R.color.colorPrimary);
        // Categories load again on every regained connection, on top of the load done in onCreate.
        new FetchCategories(getApplicationContext()).load();
        findViewById(R.id.no_wifi_container).setVisibility(View.GONE);
        findViewById(R.id.splash_container).setVisibility(View.VISIBLE);
      });
    }

    @Override
    public void onLost(@NonNull final Network network) {
      super.onLost(network);
      // here you know that you lost connectivity
      runOnUiThread(() -> {
        UtilsView.setStatusBarColor(SplashActivity.this, R.color.white);
        findViewById(R.id.no_wifi_container).setVisibility(View.VISIBLE);
        findViewById(R.id.splash_container).setVisibility(View.GONE);
      });
      Timber.e("losing active connection");
    }

    @Override
    public void onUnavailable() {
      super.onUnavailable();
      Timber.e("Unavailable connection");
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);
    // The first layout comes from this one-time check; after that only the network callback
    // switches layouts.
    networkAvailable = Utils.isNetworkAvailable(getApplicationContext());
    Timber.d("isNetworkAvailable %s", networkAvailable);
    if (networkAvailable) {
      UtilsView.setStatusBarColor(this, R.color.colorPrimary);
      findViewById(R.id.no_wifi_container).setVisibility(View.GONE);
      findViewById(R.id.splash_container).setVisibility(View.VISIBLE);
    }else{
      UtilsView.setStatusBarColor(this, R.color.white);
      findViewById(R.id.no_wifi_container).setVisibility(View.VISIBLE);
      findViewById(R.id.splash_container).setVisibility(View.GONE);
    }

    // Restore preferences
     prefs = getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
     realm = Realm.getDefaultInstance();

    // Realm Cache clearing
    realm.beginTransaction();
    // Every launch deletes all objects in the default Realm inside one transaction, so nothing
    // cached there by an earlier session survives.
    realm.deleteAll();
    realm.commitTransaction();

    connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    // registerDefaultNetworkCallback exists only from API 24, so older devices get no live
    // connectivity updates; onDestroy repeats the same check before unregistering.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      //noinspection ConstantConditions
      connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    // 1 - Logging firebase analytics
    Bundle bundle = new Bundle();
    bundle.putString("scene_name", "login");
    FirebaseAnalytics.getInstance(this).logEvent("scene_view", bundle);

    // 2 - Restore preferences for local server testing
    stagingEnabled = prefs.getBoolean("STAGING", false);
    customEnabled = prefs.getBoolean("CUSTOM", false);
    // Saved custom IP and port replace the Constants defaults only when stored values exist, and
    // this runs before URL_BASE is built from them.
    Constants.URL_CUSTOM_IP = prefs.getString("URL_CUSTOM_IP", Constants.URL_CUSTOM_IP);
    Constants.URL_CUSTOM_PORT = prefs.getString("URL_CUSTOM_PORT", Constants.URL_CUSTOM_PORT);

    // 3 - Overriding default server URL
    if (stagingEnabled) {
      Constants.URL_BASE = "https://api-staging.service.example/";
    } else if (customEnabled) {
      // The custom base uses plain HTTP, with the IP and port joined by a colon and ending in a
      // slash.
      Constants.URL_BASE = "http://" + Constants.URL_CUSTOM_IP + ":" + Constants.URL_CUSTOM_PORT + "/";
    } else {
      Constants.URL_BASE = "https://api.service.example/";
      // Save preferences for local server testing
      if (Constants.URL_BASE.contains("stag")) prefs.edit().putBoolean("STAGING", true).apply();
      else prefs.edit().putBoolean("STAGING", false).apply();
      // The CUSTOM flag is stored from whether the chosen base contains the custom IP, just as
      // STAGING is stored from whether it contains "stag".
      if (Constants.URL_BASE.contains(Constants.URL_CUSTOM_IP))
        prefs.edit().putBoolean("CUSTOM", true).apply();
      else prefs.edit().putBoolean("CUSTOM", false).apply();
      prefs.edit().putString("URL_CUSTOM_IP", Constants.URL_CUSTOM_IP).apply();
      prefs.edit().putString("URL_CUSTOM_PORT", Constants.URL_CUSTOM_PORT).apply();
    }
    Timber.e("URL_BASE %s", Constants.URL_BASE);

    //4 - Load categories
    new FetchCategories(getApplicationContext()).load();

    //5 - Adding app logo to splash screen
    GlideApp.with(this)
        .as(PictureDrawable.class)
        .transition(DrawableTransitionOptions.withCrossFade())
        .listener(new SvgSoftwareLayerSetter())
        .load(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.logo))
        .into((ImageView) findViewById(R.id.landador_logo));

    //6 - Hiding the softKeyboard
    UtilsView.hideSoftKeyboard(this);

    //7 - CGUText Styling
    TextView cguText = findViewById(R.id.cgu_text);
    // Two separate span objects are needed, because setting the same span object again on a
    // Spannable moves it rather than adding a second range.
    CustomTypefaceSpan cgu4TypefaceSpan = new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.sf_ui_display_semibold));
    CustomTypefaceSpan cgu2TypefaceSpan = new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.sf_ui_display_semibold));

    SpannableStringBuilder spannable = new SpannableStringBuilder(getString(R.string.cgu1));
    spannable.append(" " + getString(R.string.cgu2));
    // The start index is the full length minus the appended word's length, so the span covers the
    // word but not the space before it; e.g. a 10-character cgu1 plus a space plus a 5-character
    // cgu2 gives length 16 and a span from 11 to 16.
    spannable.setSpan(cgu2TypefaceSpan, spannable.length() - getString(R.string.cgu2).length(), spannable.length(), 0);
    final ClickableSpan firstLinkSpan = new FirstCguLinkSpan(this);
    // The link span shares the typeface span's range, so the semibold words are exactly the
    // tappable ones.
    spannable.setSpan(firstLinkSpan, spannable.length() - getString(R.string.cgu2).length(), spannable.length(), 0);

    spannable.append(" " + getString(R.string.cgu3));
    spannable.append(" " + getString(R.string.cgu4));
    spannable.setSpan(cgu4TypefaceSpan, spannable.length() - getString(R.string.cgu4).length(), spannable.length(), 0);
    final ClickableSpan secondLinkSpan = new SecondCguLinkSpan(this);
    spannable.setSpan(secondLinkSpan, spannable.length() - getString(R.string.cgu4).length(), spannable.length(), 0);

    // LinkMovementMethod passes taps on to the clickable spans; without it the links would not
    // respond.
    cguText.setMovementMethod(LinkMovementMethod.getInstance());
    cguText.setText(spannable, TextView.BufferType.SPANNABLE);


    //8 - Getting the first time run flag
    boolean firstTime = prefs.getBoolean("firstTime", true);
    // firstTime is read once here and captured by the start-button handler, so that handler uses
    // the value from launch.
    Timber.e("first time : %s", firstTime);

    //12 - Start your App here
    findViewById(R.id.start_btn).setOnClickListener(view -> {
      if (firstTime) {
        // The flag is cleared before leaving, so only the first press ever reaches PagerActivity.
        prefs.edit().putBoolean("firstTime", false).apply();
        startActivity(new Intent(SplashActivity.this, PagerActivity.class));
      } else {
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
      }
      // finish removes the splash from the back stack on both branches.
      finish();
    });


    //9 - Directly on home if the user is already signed in
    if (FirebaseAuth.getInstance().getCurrentUser() != null && networkAvailable) {
      startActivity(new Intent(SplashActivity.this, MainActivity.class));
      finish();
    }

    //10 - Start your App without network
    findViewById(R.id.offline_qr_connect).setOnClickListener(view -> {
      Intent intent = new Intent(SplashActivity.this, MainActivity.class);
      // Only this offline path adds the mode extra; the start-button and signed-in paths open
      // MainActivity without it.
      intent.putExtra("mode", "offline");
      startActivity(intent);
      finish();
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // Uses the same API check as registration, so unregister is only called on versions where
      // the callback was registered.
      connectivityManager.unregisterNetworkCallback(networkCallback);
    }
  }
}
