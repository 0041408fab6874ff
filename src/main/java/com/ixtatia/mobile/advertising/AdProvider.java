/*
 * Shows banner ads in a WebView and full-screen preroll adverts for one activity. The constructor
 * finds the banner WebView, hides the separate custom banner view and configures the WebView so it
 * becomes visible only at full load progress and any link navigation opens AdvertActivity.
 * showInterstitial handles only "image" prerolls: it picks a phone or tablet image by screen
 * diagonal, then launchPreroll builds a dialog with an optional skip button, a clickable image and
 * optional audio. Preroll completion is announced by a broadcast whose extras mark playback as
 * stopped. The lifecycle methods do nothing.
 */
package com.ixtatia.mobile.advertising;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.AdvertActivity;
import com.ixtatia.mobile.interfaces.AdInterface;
import com.ixtatia.mobile.service.StreamerConstants;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

public class AdProvider implements AdInterface {

    private String TAG = "GMAdProvider";
    /**
     * Supplies the views, window manager and broadcast sender; its layout must contain both
     * adWebView and custom_banner_ad, or the constructor fails on a null view.
     */
    final Activity act;
    WebView bannerView;

    public AdProvider(Activity act) {
        this.act = act;
        this.bannerView = (WebView) act.findViewById(R.id.adWebView);

        Log.i(TAG, "Activity is " + this.act);
        Log.i(TAG, "Banner View is " + this.bannerView);

        // custom ad banners not used
        act.findViewById(R.id.custom_banner_ad).setVisibility(View.GONE);

        // Initialize banner
        this.initBanner();

    }

    @Override
    public void showBanner() {
        // The chrome client set in initBanner hides the view again while any page is below full
        // progress, so this visibility holds only once loading completes.
        this.bannerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBanner() {
        this.bannerView.setVisibility(View.GONE);
    }

    @Override
    public void requestNewBanner(String adZone) {
        // isShown is false when the view or any ancestor is not visible, so a hidden banner
        // ignores the request and the zone URL is dropped.
        if (this.bannerView.isShown()) {
            this.bannerView.loadUrl(adZone);
        }
    }

    @Override
    public void showInterstitial(final JSONObject preroll) throws JSONException {
        // Any type other than "image" is ignored; a missing "type" key throws JSONException.
        if (preroll.getString("type").contentEquals("image")) {
            String prImage;
            String prTarget;
            String prBackground;
            Boolean prSkip;
            String prAudio;

            //Calculate whether we are on a phone or tablet so we can show the correct image
            DisplayMetrics dm = new DisplayMetrics();
            this.act.getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Diagonal in inches from pixels over dpi per axis: 1080x1920 at 420 dpi gives 2.571
            // and 4.571, squares summing to 27.51, root 5.24, so the phone image is chosen.
            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
            double screenInches = Math.sqrt(x + y); // Screen diagonal in inches
            if (screenInches >= 7) {
                prImage = preroll.getString("tablet-image-url");
            } else {
                prImage = preroll.getString("phone-image-url");
            }

            // Background falls back to black, and a missing audio URL becomes null, which selects
            // the silent path in launchPreroll; missing click-url or show-skip throws before any
            // dialog is built.
            prBackground = preroll.optString("background-colour", "#000000");
            prAudio = preroll.optString("audio-url", null);
            prTarget = preroll.getString("click-url");
            prSkip = preroll.getBoolean("show-skip");

            this.launchPreroll(prImage, prTarget, prAudio, prSkip, prBackground);
        }
    }

    @Override
    public void resume() {
    }

    @Override
    public void start() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void finish() {
    }

    private void launchPreroll(final String imageUrl, final String clickUrl, final String audioUrl, final Boolean skippable, String prColour) {
        Crashlytics.log("launchPhotoPreroll. imageUrl: " + imageUrl + ". clickUrl: " + clickUrl + ". audioUrl: " + audioUrl + ". Skippable: " + skippable);

        // Set up dialog
        final Dialog photoPreroll = new Dialog(this.act, R.style.FullScreenDialog);
        photoPreroll.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse.
        photoPreroll.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(prColour)));
        photoPreroll.setContentView(R.layout.activity_avpreroll);
        // A non-skippable preroll cannot be cancelled by back or an outside touch, and the key
        // listener below also dismisses on back only when skippable.
        photoPreroll.setCancelable(skippable);
        photoPreroll.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Boolean keyHandled = false;
                Log.e(TAG, "PRESSED");
                if ((keyCode == KeyEvent.KEYCODE_BACK) && skippable) {
                    dialog.dismiss();
                    keyHandled = true;
                }
                return keyHandled;
            }
        });

        // Skip button
        if (skippable) {
            Button skipButton = (Button) photoPreroll.findViewById(R.id.skipPreroll);
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photoPreroll.dismiss();
                }
            });
        }

        //If the preroll includes an image, show it
        if ((imageUrl != null) && imageUrl.length() > 0) {
            // Image view
            final ImageView avImage = (ImageView) photoPreroll.findViewById(R.id.avImage);

            Crashlytics.log("Preroll - Setting image preroll image, using url: " + imageUrl);


            // Simple targets are used to get the image once it has downloaded
            Glide.with(this.act.getApplicationContext())
                    .load(imageUrl)
                    .asBitmap()
                    .fitCenter()
                    .into(new SimpleTarget<Bitmap>(800, 800) {
                        @Override
                        public void onResourceReady(Bitmap prerollBitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            Crashlytics.log("Preroll - Got preroll image");
                            avImage.setImageBitmap(prerollBitmap);
                            avImage.setVisibility(View.VISIBLE);
                        }
                    });

            // Tapping the image opens the click URL in AdvertActivity and closes the dialog.
            avImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(act, AdvertActivity.class);
                    i.putExtra("adUrl", clickUrl);
                    act.startActivity(i);
                    act.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                    photoPreroll.dismiss();
                }
            });


            // Change visibility
            // TODO We are doing this twice. Make better.
            avImage.setVisibility(View.VISIBLE);
        }

        // Load the audio and play if enabled
        if (audioUrl != null) {
            // With audio, the dialog is shown only once the player is prepared, so the image
            // appears together with the sound.
            final FFmpegMediaPlayer prerollPlayer = new FFmpegMediaPlayer();
            prerollPlayer.reset();
            try {
                // If opening the source throws, the player is released and completion is broadcast
                // at once, so the dialog is never shown.
                prerollPlayer.setDataSource(audioUrl);
                prerollPlayer.prepareAsync();
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                // Audio that cannot be opened ends the preroll at once, so the live stream starts
                e.printStackTrace();
                prerollPlayer.release();
                sendBroadcastIntent(new Intent(".playstatechanged").putExtra("event", StreamerConstants.EVENT_PREROLL_COMPLETE), audioUrl);
            }

            prerollPlayer.setOnPreparedListener(new FFmpegMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(FFmpegMediaPlayer mp) {
                    // The dialog needs a live activity window, so once the activity is finishing
                    // the preroll is released unplayed
                    if (act.isFinishing()) {
                        mp.release();
                        return;
                    }
                    mp.start();// Show dialog
                    photoPreroll.show();
                }
            });

            // Pre roll audio has finished
            prerollPlayer.setOnCompletionListener(new FFmpegMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(FFmpegMediaPlayer mp) {
                    sendBroadcastIntent(new Intent(".playstatechanged").putExtra("event", StreamerConstants.EVENT_PREROLL_COMPLETE), audioUrl);
                    mp.reset();
                    mp.release();
                    photoPreroll.dismiss();
                    Crashlytics.log("Pre roll has completed, start playing the main player.");
                }
            });

            // if there's no audio, and the activity isn't being destroyed, start the dialog
        } else if (!act.isFinishing()) {
            photoPreroll.show();

            sendBroadcastIntent(new Intent(".playstatechanged").putExtra("event", StreamerConstants.EVENT_PREROLL_COMPLETE), audioUrl);

            // if not skippable, dismiss the dialog after 5 seconds
            if (!skippable) {
                // new Handler() binds to the calling thread's looper, so this path must run on a
                // thread that has one, such as the UI thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        photoPreroll.dismiss();
                    }
                }, 5000); // Millisecond
            }
        }
    }

    /**
     * Every preroll-complete broadcast passes through here: all playback flags are set false and a
     * null audio URL becomes an empty string, so receivers always get a String for currentStream.
     */
    private void sendBroadcastIntent(Intent intent, String audioUrl) {
        intent.putExtra("isPlaying", false);
        intent.putExtra("isBuffering", false);
        intent.putExtra("isPaused", false);
        intent.putExtra("isOnDemand", false);
        intent.putExtra("isSeeking", false);
        if (audioUrl == null || audioUrl.equals("")) {
            audioUrl = "";
        }
        intent.putExtra("currentStream", audioUrl);

        this.act.sendBroadcast(intent);
    }


    // Initialize banner settings
    private void initBanner() {
        // set some options on the WebView
        this.bannerView.setHorizontalScrollBarEnabled(false);
        this.bannerView.setVerticalScrollBarEnabled(false);
        // Returning true only for ACTION_MOVE consumes drags so the banner cannot scroll, while
        // taps still reach the WebView.
        this.bannerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        // Visibility follows load progress: any value under 100 hides the banner and 100 shows it,
        // so a reload hides the banner until it finishes.
        this.bannerView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    view.setVisibility(View.VISIBLE);
                    Log.w(TAG, "Ad view > 90");
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        });

        this.bannerView.setWebViewClient(new WebViewClient() {

            // Returning true stops the WebView navigating itself, so every followed link opens
            // AdvertActivity; URLs passed to loadUrl in requestNewBanner do not reach this
            // callback.
            @Override
            public boolean shouldOverrideUrlLoading(WebView bannerView, String url) {
                Crashlytics.log("Opening ad: " + url + ", in external browser");
                showBannerDialog(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView bannerView, int errorId, String description, String failingUrl) {
                Crashlytics.log("Ad view received error, hide it.");
                bannerView.setVisibility(View.GONE);
            }
        });

        this.bannerView.getSettings().setJavaScriptEnabled(true);
    }

    // When user clicks banner, show the URL in the advert activity
    private void showBannerDialog(String adClickUrl) {
        // Opens AdvertActivity rather than a dialog, passing the URL as the "adUrl" extra and
        // sliding it up with a scale-out exit animation.
        Intent i = new Intent(act, AdvertActivity.class);
        i.putExtra("adUrl", adClickUrl);
        act.startActivity(i);
        act.overridePendingTransition(R.anim.slide_in_up, R.anim.scale_out);
    }
}
