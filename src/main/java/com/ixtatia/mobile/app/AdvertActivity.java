/*
 * Shows an advert page in a WebView under a toolbar tinted with the station colour saved in the
 * "stationSettings" preferences. onCreate reads the colour and station name, takes the "adUrl"
 * extra, configures the WebView and its two clients, then loads the URL. Once loading reaches 90
 * the chrome client fades the progress view and invalidates the options menu. That makes
 * onCreateOptionsMenu run again and enable the back and forward icons from the WebView history,
 * which onOptionsItemSelected then uses for navigation.
 */
package com.ixtatia.mobile.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.util.Bridge;

public class AdvertActivity extends AppCompatActivity {
    /**
     * Set in onCreate and read later by the menu callbacks and onDestroy, so they must not be used
     * before onCreate has run.
     */
    WebView webView;
    View webProgress;
    Context ctx;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advert);

        ctx = this;

        Toolbar toolBar = (Toolbar) findViewById(R.id.ad_toolbar);

        toolBar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolBar);

        final ActionBar bar = getSupportActionBar();

        bar.setDisplayHomeAsUpEnabled(true);
        // Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences settings = getSharedPreferences("stationSettings", 0);
        String radiocolour = settings.getString("radiocolour", null);
        String stationname = settings.getString("stationName", null);
        settings.getString("logo", null);

        ColorDrawable bgcolour;
        // With no saved colour the bar falls back to black; a saved value such as "#FF0000" gives
        // a red bar.
        if (radiocolour != null) {
            bgcolour = new ColorDrawable(Color.parseColor(radiocolour));
        } else {
            bgcolour = new ColorDrawable(Color.parseColor("#000000"));
        }

        bar.setBackgroundDrawable(bgcolour);
        bar.setDisplayShowTitleEnabled(true);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(stationname);

        // Stays empty only when there are no extras at all; if extras exist without an "adUrl"
        // key, getString returns null.
        String adUrl = "";

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            adUrl = extras.getString("adUrl");
        }

        progressBar = (ProgressBar) findViewById(R.id.adDialogProgress);
        progressBar.setMax(100);
        progressBar.setIndeterminate(false);


        webView = (WebView) findViewById(R.id.adDialogWebView2);

        // Progress bar
        webProgress = findViewById(R.id.webProgress2);

        WebSettings webSettings = webView.getSettings();
        // Appends a suffix to the default agent, for example "... ixtatia-android-23" on API 23,
        // which loaded pages see in the User-Agent header.
        webSettings.setUserAgentString(
                webSettings.getUserAgentString() + " " + "ixtatia-android-" + Build.VERSION.SDK_INT);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        // Context.getDir names the private directory "app_appCache" inside the app data folder.
        webSettings.setAppCachePath(getApplicationContext().getDir("appCache", MODE_PRIVATE).getPath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // The geolocation database is kept per station, with spaces stripped; a station named "My
        // Radio" uses filesDir + "/MyRadio".
        webSettings.setGeolocationDatabasePath(ctx.getFilesDir().getPath() + '/' + stationname.replace(" ", ""));
        webSettings.setGeolocationEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true stops the WebView from loading the URL, and false lets it load
                // normally. So http and https pages stay in the view, while schemes such as "tel:"
                // or "market:" are handed to another app. If no app accepts the intent, the link
                // is only logged and still not loaded here.
                if (!url.startsWith("http")) {

                    Intent act = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    act.addCategory(Intent.CATEGORY_BROWSABLE);
                    try {
                        startActivity(act);
                        overridePendingTransition(R.anim.slide_in_up, R.anim.scale_out);
                    } catch (ActivityNotFoundException e) {
                        Log.w("AdView", "No app for " + url);
                    }

                    return true;
                }

                return false;
            }
        });


        webView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
                Log.i("AdView", "Progress: " + progress);
                // Progress runs from 0 to 100; below 90 the indicator is shown, and from 90 up it
                // fades out over the platform's medium animation time.
                if (progress < 90) {
                    webProgress.setVisibility(View.VISIBLE);
                } else {
                    int mediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
                    webProgress.animate().setDuration(mediumAnimTime).alpha(0)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    webProgress.setVisibility(View.GONE);
                                    // Alpha is reset after hiding so that the next load, which
                                    // only sets VISIBLE, shows the indicator fully opaque again.
                                    webProgress.setAlpha(1);
                                }
                            });

                    // Makes the framework call onCreateOptionsMenu again, so the back and forward
                    // items reflect the new history.
                    supportInvalidateOptionsMenu();
                }
            }

            public void onReceivedTitle(WebView view, String pageTitle) {
                // The page title replaces the station name set in onCreate.
                bar.setTitle(view.getTitle());
            }

            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Passes the origin and the WebView's callback on, so the grant or denial is
                // reported through that callback.
                Bridge.askLocationPermission(ctx, null, origin, callback);
            }

        });

        webView.loadUrl(adUrl);

    }

    public void onDestroy() {
        super.onDestroy();
        // Releases the WebView's internal resources once the activity is gone.
        webView.destroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_advert, menu);
        // Enabled items get full alpha 255, and disabled ones are dimmed to 100 of 255.
        menu.findItem(R.id.menu_back).setEnabled(webView.canGoBack())
                                     .getIcon().setAlpha(webView.canGoBack() ? 255 : 100);
        menu.findItem(R.id.menu_forward).setEnabled(webView.canGoForward())
                                        .getIcon().setAlpha(webView.canGoForward() ? 255 : 100);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_down);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_back:
                // With empty history the tap does nothing but is still reported as handled.
                if (webView.canGoBack())
                    webView.goBack();

                handled = true;
                break;
            case R.id.menu_forward:
                if (webView.canGoForward())
                    webView.goForward();

                handled = true;
                break;
            // Close and the toolbar up arrow share one path: navigateUpTo returns to MainActivity
            // and finishes this activity.
            case R.id.menu_close:
            case android.R.id.home:
                Intent upIntent = new Intent(getApplicationContext(), MainActivity.class);
                NavUtils.navigateUpTo(this, upIntent);
                handled = true;
                break;
            case R.id.menu_refresh:
                webView.reload();
                handled = true;
                break;
            default:
                // Unknown items go to the superclass, which decides whether they count as handled.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
