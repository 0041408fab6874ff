/*
 * Hosts a radio station's web app in a WebView and drives live and on-demand audio through a bound
 * streaming service. Startup checks the network and builds the drawer and WebView. It may then ask
 * about notifications, and a background task fetches the station JSON. That task styles the
 * toolbar, drawer, widget and splash, then either auto-plays or shows a preroll. Play requests go
 * through startPlaying, which calls the service or records a pending request that
 * onServiceConnected replays later. The service reports its state back by broadcast, and page
 * scripts reach the app through a JavaScript bridge whose callAPI dispatches on a "call" field.
 */
package com.ixtatia.mobile.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.integration.okhttp.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.adapter.NavigationListAdapter;
import com.ixtatia.mobile.advertising.AdCustom;
import com.ixtatia.mobile.advertising.AdProvider;
import com.ixtatia.mobile.entity.NavItem;
import com.ixtatia.mobile.entity.Station;
import com.ixtatia.mobile.entity.StationRepository;
import com.ixtatia.mobile.interfaces.AdInterface;
import com.ixtatia.mobile.notification.RegisterFirebaseTokenUtil;
import com.ixtatia.mobile.retrofit.AiirRetrofitClient;
import com.ixtatia.mobile.retrofit.model.RadioInfo;
import com.ixtatia.mobile.service.Streamer;
import com.ixtatia.mobile.service.StreamerConstants;
import com.ixtatia.mobile.service.StreamingNotificationManager;
import com.ixtatia.mobile.util.Bridge;
import com.ixtatia.mobile.util.Connection;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;
import com.ixtatia.mobile.util.RemindersManager;
import com.ixtatia.mobile.util.StationHelper;
import com.ixtatia.mobile.widget.Widget;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements the Play services connection callbacks and the location listener. All of these are
 * empty except onConnectionFailed. Location is read on demand through the fused API in
 * getDeviceLocation.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, LocationListener, GoogleApiClient.OnConnectionFailedListener {
    /**
     * API level sent as the api query parameter on the station JSON request that GetStationObject
     * builds.
     */
    private static final int ixtatiaApi = 5;
    private static final int ALARM_NOTIFICATION_ID = 12322;
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Reported to the page as bridge_version in the reply to the get_info bridge call.
     */
    public static final int BRIDGE_VERSION = 1;
    /**
     * Zero-padded two-digit format that updateODCounter uses for hours, minutes and seconds.
     */
    private static final String TWO_DIGITS = "%02d";

    /**
     * Set in onServiceConnected and cleared on disconnect. It stays null until the Streamer
     * binding completes, which is why startPlaying queues requests made before then.
     */
    private Streamer mBoundService;
    private ActionBarDrawerToggle mDrawerToggle;
    private ActionBar bar;
    private WebView webView;
    private ProgressBar bufferingProgress;
    /**
     * True while the stream is on-demand content rather than the station's live URL. The bridge
     * and play-state broadcasts set it, and it decides whether the menu offers stop or pause.
     */
    private Boolean onDemand = false;
    private SeekBar seekBar;
    private RemoteViews views;
    private ComponentName widget;
    private AppWidgetManager awm;
    /**
     * Active network captured in onCreate and refreshed by NetworkStateReceiver on reconnect. Its
     * type and subtype choose between the fast and slow stream and between the homepage and the
     * static page.
     */
    private NetworkInfo netwk;
    private AudioControlsReceiver audioControlsReceiver;
    private NetworkStateReceiver networkReceiver;
    private SharedPreferences stationSettings;
    /**
     * Shared editor used across many methods. Puts wait until the next apply or commit, so a value
     * set in one method can be written by a commit made somewhere else.
     */
    private SharedPreferences.Editor editStation;
    private PackageInfo pInfo;
    private View webProgress;
    /**
     * Tracks whether the page-load overlay is up, so the back key dismisses the overlay before
     * doing anything else.
     */
    private Boolean isWVProgressShowing;
    private View rootView;
    private Boolean isBuffering = false;
    private Boolean isPlaying = false;
    private Boolean isPaused = false;
    private Boolean isDeviceTablet = false;
    private RelativeLayout odContainer;
    private PlayStateChangedReceiver playstateChangedReceiver;
    /**
     * Fires the slow-connection snackbar. A cancelled Timer cannot schedule again, so
     * onPageStarted replaces it with a fresh one for each page.
     */
    private Timer slowNotice = new Timer();
    private Tracker track;
    private Tracker debugTrack;
    private Thread.UncaughtExceptionHandler exceptionHandler;
    private RemindersManager rm;
    private GoogleApiClient mGoogleApiClient;
    private Activity activity;
    private DrawerLayout menu;
    private ListView navigationList;
    private List<NavItem> navigationItem;
    private NavigationListAdapter navAdapter;
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private Dialog splashDialog;
    /**
     * Screen density measured in onCreate and measured again by change_station. It picks the logo,
     * icon and splash sizes.
     */
    private float density;
    private AdInterface adProvider;
    private RequestManager glide;
    private String currentStream;
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Pending file-chooser callback from the WebView. onActivityResult answers it once and then
     * clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Once-a-second updater for the seek bar, time counter and notification during on-demand play.
     * It is replaced with a new Timer after each cancel.
     */
    private Timer  onDemandProgress = new Timer();
    /**
     * 0 means nothing is pending, 1 a live stream waiting for the service to bind, and 2 a preroll
     * waiting. onServiceConnected reads it when the binding arrives.
     */
    private int waitingStreamType = 0;
    /**
     * Whether the user wants audio. Start and resume set it, pause and stop clear it. Service
     * connection, seek completion and network changes read it.
     */
    private Boolean shouldBePlaying = false;
    /**
     * True while the first-run station prompt page is shown, which stops onPostExecute from
     * starting playback.
     */
    private Boolean switchingStation = false;
    private Drawable abLogo = null;
    private Station currentStation = null;
    /**
     * Start of the current listening span in milliseconds. Pause and stop send end minus start as
     * an analytics timing hit.
     */
    private long playingStartTime;
    private long playingEndTime;
    int pauseCurrentTime;
    int pausedDuration;
    public String localImageUrl;
    private StreamingNotificationManager streamingNotificationManager;

    /**
     * Receives the Streamer binder and replays a play request that arrived before binding. Type 1
     * starts the stream stored under current-stream, or currentStream if that is missing, as live.
     * Type 2 shows the station's preroll interstitial, and if the preroll JSON cannot be read it
     * starts the stream directly.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Crashlytics.log("Streamer service has connected");
            Log.i(TAG, "Streamer service has connected");

            mBoundService = ((Streamer.LocalBinder)service).getService();
            if (shouldBePlaying) {
                if (waitingStreamType == 1) {
                    mBoundService.startPlaying(stationSettings.getString("current-stream", currentStream), false);
                } else if (waitingStreamType == 2) {
                    try {
                        adProvider.showInterstitial(currentStation.getPreroll());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mBoundService.startPlaying(stationSettings.getString("current-stream", currentStream), false);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes later startPlaying calls queue again instead of calling
            // a service that is gone.
            mBoundService = null;
            Crashlytics.log("Streamer service has disconnected");
        }
    };

    private Boolean isServiceConnected = false;

    /**
     * Completes an upload started by openFileChooser. A cancelled chooser or missing data is still
     * answered, with null, because the WebView expects one reply per callback. The field is then
     * cleared so a stale callback is not reused.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;
            Uri result = null;
            if (intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    /**
     * Setup order matters. Preferences and package info come first because the user agent and the
     * station load read them. The receivers are registered before the network check so that
     * cleanUp can unregister them on the offline path too.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        activity = this;

        stationSettings = getSharedPreferences("stationSettings", 0);
        editStation = stationSettings.edit();

        // The bundled station URL is stored as defaultStation on each launch. loadStation still
        // prefers a remembered stationUrl when one exists.
        String defaultUrl = getResources().getString(R.string.jsonurl);
        editStation.putString("defaultStation", defaultUrl);
        editStation.apply();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The streaming notification manager is built from the system service and the hash code of
        // the default station URL.
        streamingNotificationManager = new StreamingNotificationManager(notificationManager, defaultUrl.hashCode());

        rm = new RemindersManager(this);

        pInfo = null;
        try {
            // Version name and code go into preferences and into the WebView user agent. If the
            // lookup fails, pInfo stays null.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            editStation.putString("versionName", pInfo.versionName);
            editStation.putInt("versionCode", pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        density = displaymetrics.density;

        // Computes the diagonal in inches from pixels over dots per inch on each axis. For 1080 by
        // 1920 pixels at 440 dpi, 2.45 squared plus 4.36 squared is about 25.1, whose root is
        // about 5.0, so the device counts as a phone. A diagonal of 7 or more marks a tablet, sent
        // as tablet=1 with the station request.
        double x = Math.pow(displaymetrics.widthPixels/displaymetrics.xdpi, 2);
        double y = Math.pow(displaymetrics.heightPixels/displaymetrics.ydpi, 2);
        double screenInches = Math.sqrt(x+y);
        Crashlytics.log("Screen inches : " + screenInches );
        if (screenInches >= 7) {
            isDeviceTablet = true;
        }

        //Glide Image loading library, speed up image caching and use OkHttp cache for complete control over the cache
        OkHttpClient glideClient = new OkHttpClient();
        // Glide loads images through an OkHttp client with a disk cache of 15,000,000 bytes in
        // Glide's photo cache directory, so station images are cached on disk.
        Cache responseCache = new Cache(Glide.getPhotoCacheDir(this), 15000000);
        if (responseCache != null) {
            glideClient.setCache(responseCache);
        }
        // Registering the OkHttp loader for GlideUrl sends later Glide URL loads through that
        // client and its cache.
        Glide.get(this).register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(glideClient));
        glide = Glide.with(getApplicationContext());


        //Connect to Google Play Services API for location services
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        // Results arrive in onConnected or onConnectionFailed. onResume connects again and onPause
        // disconnects.
        mGoogleApiClient.connect();

        //Quick splash image to make app load feel faster
        splashDialog = new Dialog(this, R.style.AppTheme);
        // Full-screen, non-cancellable splash that stays up while the station loads. onPostExecute
        // or cleanUp dismisses it.
        splashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        splashDialog.setContentView(R.layout.splash_screen);
        splashDialog.setCancelable(false);
        splashDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Log.e(TAG, "PRESSED");
                return false;
            }
        });

        //Don't show keyguard if opened from alarm
        Intent intent = getIntent();
        // A launch from setAlarmWake carries from_alarm, so the window dismisses the keyguard and
        // the station shows on wake.
        if (intent != null && intent.getBooleanExtra("from_alarm", false)) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        // Spinner that takes the play menu item's place while buffering. Touching it stops
        // playback.
        bufferingProgress = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        // The widget views are kept so later updates change only the play/stop state, background
        // colour and logo.
        views = new RemoteViews(getPackageName(), R.layout.widget);
        widget = new ComponentName(this, Widget.class);
        awm = AppWidgetManager.getInstance(this);

        playstateChangedReceiver = new PlayStateChangedReceiver();
        // Play-state broadcasts update the activity's flags and the on-demand bar.
        registerReceiver(playstateChangedReceiver, new IntentFilter(".playstatechanged"));

        //listen for localised intents
        IntentFilter filter = new IntentFilter();
        filter.addAction("stop");
        filter.addAction("play");
        filter.addAction("live");
        filter.addAction("pause");
        filter.addAction("alarm");
        filter.addAction("resume");
        audioControlsReceiver = new AudioControlsReceiver();
        // Transport commands (play, pause, resume, stop, live) and alarm arrive as plain action
        // strings.
        registerReceiver(audioControlsReceiver, new IntentFilter(filter));

        networkReceiver = new NetworkStateReceiver();
        registerReceiver(networkReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        // With no active network, cleanUp shows a toast and the layout is never set, so menu,
        // webView and bar stay null. The key handlers check menu for this case.
        netwk = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        if (netwk == null || !netwk.isConnected()) {
            cleanUp("Could not connect to network. Check that you are connected and try again.", true);
        } else {
            if (netwk.isConnected()) {
                setContentView(R.layout.activity_main);
                menu = (DrawerLayout) findViewById(R.id.drawer_layout);
                rootView = this.getWindow().getDecorView().findViewById(android.R.id.content);

                Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
                toolBar.setTitleTextColor(Color.WHITE);
                // Invalidating on open and on close rebuilds the options menu for the current play
                // state.
                mDrawerToggle = new ActionBarDrawerToggle(this, menu, toolBar, R.string.drawer_open, R.string.drawer_closed) {
                    public void onDrawerClosed(View view) {
                        supportInvalidateOptionsMenu();
                    }

                    public void onDrawerOpened(View drawerView) {
                        supportInvalidateOptionsMenu();
                    }
                };
                menu.setDrawerListener(mDrawerToggle);

                setSupportActionBar(toolBar);
                bar = getSupportActionBar();
                bar.setTitle(null);
                bar.setDisplayHomeAsUpEnabled(false);

                webView = (WebView) findViewById(R.id.webView);
                webProgress = findViewById(R.id.webProgress);

                odContainer = (RelativeLayout) findViewById(R.id.odContainer);
                RelativeLayout.LayoutParams odLayoutParams = (RelativeLayout.LayoutParams) odContainer.getLayoutParams();
                // onPostExecute sets this height again once the station has loaded.
                odLayoutParams.height = bar.getHeight();


                // loadSplashImage reads saved-splash-image itself and falls back to the bundled
                // image for the default value.
                String splash = stationSettings.getString("saved-splash-image", "failed");
                if (splash.contentEquals("failed")) {
                    loadSplashImage();
                } else {
                    loadSplashImage();
                }

                webView.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        // Below 90 percent the overlay is shown. At 90 or more it fades and the
                        // slow-connection notice is cancelled, so a page that reaches 90 percent
                        // within 8 seconds shows no snackbar.
                        if (progress < 90) {
                            showWVProgress();
                        } else {
                            hideWVProgress();
                            slowNotice.cancel();
                        }
                    }

                    @Override
                    public void onReceivedTitle(WebView view, String pageTitle) {
                        // A title equal to the station name, or an empty one, shows the station
                        // logo in place of text. Any other page title replaces the logo with that
                        // title.
                        if (pageTitle.equals(currentStation.getName()) || pageTitle.isEmpty()) {
                            Log.i(TAG, "Hide title and show logo");
                            bar.setDisplayUseLogoEnabled(true);
                            bar.setTitle("");
                            bar.setDisplayShowTitleEnabled(false);
                        } else {
                            Log.i(TAG, "Hide logo and show title");
                            bar.setDisplayUseLogoEnabled(false);
                            bar.setDisplayShowTitleEnabled(true);
                            bar.setTitle(view.getTitle());
                        }
                    }

                    @Override
                    public boolean onConsoleMessage(ConsoleMessage cm) {
                        // Page console errors and warnings go to the debug tracker as non-fatal
                        // exceptions with the message, line and source. Returning false lets the
                        // WebView log them as usual.
                        if (cm != null) {
                            if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR) || cm.messageLevel().equals(ConsoleMessage.MessageLevel.WARNING)) {
                                debugTrack.send(
                                        new HitBuilders.ExceptionBuilder()
                                                .setDescription("WebView Error: " + cm.message() + ". On line number: " + cm.lineNumber() + ", on page:" + cm.sourceId())
                                                .setFatal(false)
                                                .build()
                                );
                            }
                        }

                        return false;
                    }

                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                        // Page alerts become native dialogs titled with the station name. The
                        // dialog cannot be cancelled, so OK is the only way the JsResult is
                        // resolved. Returning true tells the WebView the app will resolve it.
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(currentStation.getName())
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();

                        return true;
                    }

                    @Override
                    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                        // OK maps to confirm and Cancel to cancel. The page's script waits until
                        // one of them is called.
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(currentStation.getName())
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                result.confirm();
                                            }
                                        })
                                .setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                result.cancel();
                                            }
                                        })
                                .create()
                                .show();

                        return true;
                    }

                    @Override
                    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                        // Builds the prompt from a layout holding the message and an input preset
                        // to the page's default value. OK returns the edited text. Cancel or
                        // dismissing the dialog cancels the result, so the page is not left
                        // waiting.
                        LayoutInflater factory = LayoutInflater.from(MainActivity.this);
                        final View v = factory.inflate(R.layout.javascript_prompt, null);

                        TextView txtV = (TextView) v.findViewById(R.id.prompt_message_text);
                        txtV.setText(message);

                        EditText edtV = (EditText) v.findViewById(R.id.prompt_input_field);
                        edtV.setText(defaultValue);

                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(currentStation.getName())
                                .setView(v)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        EditText edtV = (EditText) v.findViewById(R.id.prompt_input_field);
                                        String value = edtV.getText().toString();
                                        result.confirm(value);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        result.cancel();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        result.cancel();
                                    }
                                })
                                .show();

                        return true;
                    }

                    @Override
                    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                        // Geolocation requests from the page go to Bridge along with the station
                        // name and the requesting origin. The callback then grants or denies.
                        Bridge.askLocationPermission(MainActivity.this, currentStation.getName(), origin, callback);
                    }

                    // Newer WebViews pass an array callback. It is adapted to the single-Uri
                    // chooser below: one result is wrapped in a one-element array, and null is
                    // passed through as null.
                    @Override
                    public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                        openFileChooser(new ValueCallback<Uri>() {
                            @Override
                            public void onReceiveValue(Uri value) {
                                filePathCallback.onReceiveValue(value == null ? null : new Uri[]{value});
                            }
                        });
                        return true;
                    }

                    // These overloads are the hidden entry points that older WebViews call. They
                    // are not overrides, so they carry no annotation, and each one funnels into
                    // the one-argument form.
                    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                        openFileChooser(uploadMsg);
                    }

                    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                        openFileChooser(uploadMsg);
                    }

                    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                        // Only one upload can be pending. A new request replaces the stored
                        // callback, which onActivityResult answers with the picked image or null.
                        mUploadMessage = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("image/*");
                        startActivityForResult(Intent.createChooser(i, "Upload image to " + currentStation.getName()), FILECHOOSER_RESULTCODE);
                    }
                });

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        boolean overrideNeeded = false;
                        // Anything not starting with http (which also covers https), such as tel:
                        // or mailto:, is handed to the system. Returning true stops the WebView
                        // from trying to load it. A missing handler is only logged.
                        if (!url.startsWith("http")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                startActivity(intent);
                                MainActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.scale_out);
                            } catch (ActivityNotFoundException e) {
                                Crashlytics.log("Activity not found for link: " + url);
                            }

                            overrideNeeded = true;
                        }
                        return overrideNeeded;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // This test is the same as custom ads enabled or station ads enabled. When
                        // it holds, each page start asks for a fresh banner.
                        if (currentStation.getCustomAdsEnabled() || (!currentStation.getCustomAdsEnabled() && currentStation.adsEnabled())) {
                            adProvider.requestNewBanner(currentStation.getAdUrl());
                        }

                        // Any page other than the first-run prompt brings back the toolbar and
                        // drawer that onPostExecute hid for the prompt.
                        if (!url.contentEquals(currentStation.getStationPromptUrl())) {
                            menu.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            bar.show();
                        }
                        // Restarts the 8-second slow-connection timer for this page. The old Timer
                        // must be replaced because a cancelled Timer cannot schedule again.
                        // onProgressChanged cancels it once the page passes 90 percent.
                        slowNotice.cancel();
                        slowNotice.purge();
                        slowNotice = new Timer();
                        slowNotice.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Snackbar.make(rootView, "Slow connection, please wait...", Snackbar.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }, 8000);
                        super.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // A load error shows a snackbar and steps back when there is history,
                        // returning the user to the last page that loaded.
                        Snackbar.make(rootView, "Error loading page", Snackbar.LENGTH_SHORT).
                                setActionTextColor(Color.RED).
                                show();
                        if (view.canGoBack()) {
                            view.goBack();
                        }
                    }
                });
                webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

                // Clears the WebView cache, including disk files, on each creation so station
                // pages are fetched fresh.
                webView.clearCache(true);
                WebSettings webSettings = webView.getSettings();
                // Appends ixtatia-android-<SDK>-<versionCode> to the user agent. With SDK 23 and
                // version code 40 the suffix is ixtatia-android-23-40.
                webSettings.setUserAgentString(webSettings.getUserAgentString() + " ixtatia-android-" + Build.VERSION.SDK_INT + "-" + pInfo.versionCode);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setAllowFileAccess(true);
                webSettings.setAppCachePath(getApplicationContext().getDir("appCache", 0).getPath());
                webSettings.setAppCacheEnabled(true);
                webSettings.setDatabaseEnabled(true);
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setMediaPlaybackRequiresUserGesture(false);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                // Geolocation grants are stored under the files directory, in a path named after
                // the saved station name with its spaces removed.
                webSettings.setGeolocationDatabasePath(getFilesDir().getPath() + "/" + stationSettings.getString("station-name", "station").replace(" ", ""));
                webSettings.setGeolocationEnabled(true);
                webSettings.setUseWideViewPort (true);
                // Exposes JavaScriptInterface to page scripts as window.Android. callAPI checks
                // the page's host before acting.
                webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");

                bufferingProgress.setPadding(8, 8, 8, 8);
                bufferingProgress.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returns false so the touch still reaches the view after playback has
                        // been stopped.
                        stopPlaying();
                        return false;
                    }
                });

                splashDialog.show();

                // The notifications prompt calls loadStation itself once the user answers or the
                // info request fails, so the station loads on either branch.
                if (NotificationsPreferenceManager.shouldRequestNotifications(this)) {
                    requestShowNotifications();
                } else {
                    loadStation();
                }

                // Registers a token at startup if notifications were enabled earlier but no token
                // is marked as registered.
                registerForNotifications();

            }
        }

    }

    /**
     * Asks whether to enable push notifications, using prompt text fetched from the radio info
     * endpoint for the guid string. Each outcome ends in loadStation: an empty guid, a non-200
     * reply, a network failure, or either button. The prompt only delays the station load. A 200
     * reply marks notifications as requested before the dialog shows.
     */
    private void requestShowNotifications() {
        String guid = getString(R.string.guid);
        if (TextUtils.isEmpty(guid)) {
            loadStation();
        } else {
            Call<RadioInfo> infoCall = AiirRetrofitClient.getClient(getString(R.string.base_url)).getRadioInfo(getString(R.string.guid));
            infoCall.enqueue(new retrofit2.Callback<RadioInfo>() {
                @Override
                public void onResponse(Call<RadioInfo> call, Response<RadioInfo> response) {
                    if (response.code() == 200) {
                        RadioInfo info = response.body();

                        NotificationsPreferenceManager.setNotificationsRequested(MainActivity.this, true);

                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(info.getNotifications().getPromptTitle())
                                .setMessage(info.getNotifications().getPromptBody())
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        NotificationsPreferenceManager.setNotificationsEnabled(MainActivity.this, true);
                                        registerForNotifications();
                                        loadStation();
                                    }
                                })
                                .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        NotificationsPreferenceManager.setNotificationsEnabled(MainActivity.this, false);
                                        loadStation();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        loadStation();
                    }
                }

                @Override
                public void onFailure(Call<RadioInfo> call, Throwable t) {
                    loadStation();
                }
            });
        }
    }

    /**
     * Loads the stationUrl that changeCurrentStation remembered if there is one, otherwise the
     * bundled default, in a GetStationObject task.
     */
    private void loadStation() {
        GetStationObject task = new GetStationObject();
        String jsonurl = stationSettings.getString("stationUrl", getResources().getString(R.string.jsonurl));
        task.execute(jsonurl);
    }

    private void registerForNotifications() {
        if (NotificationsPreferenceManager.getNotificationsEnabled(this) && !NotificationsPreferenceManager.getNotificationTokenRegistered(this)) {
            RegisterFirebaseTokenUtil.registerNewToken(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            // Syncing after state restore makes the drawer indicator match whether the drawer is
            // open.
            mDrawerToggle.syncState();
        }
    }

    /**
     * Starts the Streamer as a started service and also binds to it, so playback can continue
     * beyond this binding. The flag is set at once, before onServiceConnected arrives, so
     * doUnbindService knows a bind was requested. The extras carry the station name and tracking
     * ids.
     */
    void doBindService(Bundle serviceExtras){
        Intent serviceIntent = new Intent(this, Streamer.class);
        serviceIntent.putExtras(serviceExtras);
        startService(serviceIntent);
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        isServiceConnected = true;
    }

    void doUnbindService() {
        // Guarded by the flag because unbinding a connection that was never bound throws
        // IllegalArgumentException.
        if (isServiceConnected) {
            unbindService(mConnection);
            isServiceConnected = false;
        }
    }

    /**
     * Commits the URL under current-stream so onServiceConnected can read it, and marks that audio
     * should play. It then plays through the bound service with the current onDemand flag. If the
     * service is not bound yet, it sets waitingStreamType to 1 so the connection callback plays it
     * instead.
     */
    public void startPlaying(String url) {
        editStation.putString("current-stream", url).commit();
        waitingStreamType = 0;
        currentStream = url;
        shouldBePlaying = true;
        if (mBoundService != null) {
            mBoundService.startPlaying(url, onDemand);
        } else {
            Log.w(TAG, "Service isn't ready, storing settings, ready for when service has connected - Live");
            Crashlytics.log("Service isn't ready, storing settings, ready for when service has connected - Live");
            waitingStreamType = 1;
        }
    }

    /**
     * Lets Play services show its own resolution screen when one exists, under
     * CONNECTION_FAILURE_RESOLUTION_REQUEST. A failure with no resolution is ignored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnected(Bundle arg0) {
    }

    @Override
    public void onLocationChanged(Location newLocation) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onConnectionSuspended(int arg) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // The ad provider exists only after a station has loaded, hence the null checks here and
        // in onResume, onPause and onDestroy.
        if (adProvider != null) {
            adProvider.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes an open drawer when the activity leaves the screen, so it comes back closed. This
        // is skipped while finishing and when the drawer was never built.
        if (menu != null) {
            if (navigationList != null) {
                if (!isFinishing()){
                    if (menu.isDrawerOpen(navigationList)) {
                        menu.closeDrawer(navigationList);
                    }
                }

            }
        }
    }

    /**
     * Acts only when paused. The flags are set before calling the service. If the service rejects
     * the resume with IllegalStateException, the method logs it and returns without restarting the
     * timers. Otherwise it restarts the listening clock and the one-second progress updater.
     */
    private void resumePlaying() {
        if (isPaused) {
            isPaused = false;
            isPlaying = true;
            shouldBePlaying = true;
            try {
                mBoundService.resumePlaying();
            } catch (IllegalStateException e) {
                Crashlytics.logException(e);
                return;
            }
            playingStartTime = System.currentTimeMillis();
            onDemandProgress.cancel();
            onDemandProgress.purge();
            onDemandProgress = new Timer();
            onDemandProgress.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (seekBar != null) {
                                seekBar.setProgress((int) mBoundService.getPosition());
                            }
                            showNotification();
                            updateODCounter(mBoundService.getPosition(), mBoundService.getDuration());
                        }
                    });
                }
            }, 0, 1000);
            showNotification();
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Pauses the bound service, then sends a pause event and a timing hit for the span since
     * playingStartTime. Pausing 90,000 ms after the span started sends a value of 90000. The
     * progress updater is cancelled here, and resumePlaying creates a new one.
     */
    private void pausePlaying() {
        isPaused = true;
        isPlaying = false;
        shouldBePlaying = false;
        mBoundService.pausePlaying();
        sendEvent(new HitBuilders.EventBuilder().setCategory("On Demand").setAction("Paused").setLabel(currentStream).build());

        //Stop timing playing
        playingEndTime = System.currentTimeMillis();
        sendTiming(new HitBuilders.TimingBuilder().setCategory("Player").setValue(playingEndTime - playingStartTime).setLabel("Live Playing Time").setVariable(currentStream).build());

        onDemandProgress.cancel();
        onDemandProgress.purge();
        showNotification();
    }

    /**
     * Expects a bound service. It sends the same timing hit as pause, logs the last known playing
     * flag and hides the on-demand bar. The hide is posted to the UI thread because the bridge can
     * call this method from its own thread.
     */
    private void stopPlaying() {
        mBoundService.stopPlaying();
        shouldBePlaying = false;
        onDemandProgress.cancel();

        //Stop timing playing
        playingEndTime = System.currentTimeMillis();
        sendTiming(new HitBuilders.TimingBuilder().setCategory("Player").setValue(playingEndTime - playingStartTime).setLabel("Live Playing Time").setVariable(currentStream).build());

        Crashlytics.setBool("playing", isPlaying);

        if (odContainer.isShown()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    odContainer.setVisibility(View.GONE);
                }
            });
        }
    }

    public void showWVProgress() {
        webProgress.setVisibility(View.VISIBLE);
        isWVProgressShowing = true;
    }

    public void hideWVProgress() {
        // Fades the overlay over the system medium animation time, then hides it and restores
        // alpha 1 so the next showWVProgress appears fully opaque. The flag drops immediately,
        // before the fade ends.
        int mediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        webProgress.animate().setDuration(mediumAnimTime).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                webProgress.setVisibility(View.GONE);
                webProgress.setAlpha(1);
            }
        });
        isWVProgressShowing = false;
    }

    /**
     * Builds an analytics event. A null or empty label is left out, and a value of -1 means no
     * value, which is how the callers here pass none.
     */
    public void sendEvent(String category, String action, String label, long value) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
        if (eventBuilder != null) {
            if (label != null) {
                if (!label.isEmpty()) {
                    eventBuilder.setLabel(label);
                }
            }
            if (value != -1) {
                eventBuilder.setValue(value);
            }
            sendEvent(eventBuilder.build());
        }
    }

    /**
     * The station tracker sends only when the station has a non-empty tracking id. The debug
     * tracker gets the hit whenever it exists. Both trackers are null until a station loads, so
     * earlier calls send nothing.
     */
    public void sendEvent(Map<String, String> gaEvent) {
        if (track != null) {
            if (currentStation.getStationGATracking() != null && !currentStation.getStationGATracking().equals("")) {
                track.send(gaEvent);
            }
        }
        if (debugTrack != null) {
            debugTrack.send(gaEvent);
        }
    }

    /**
     * Same tracker rules as sendEvent, applied to timing hits.
     */
    public void sendTiming(Map<String, String> gaTiming) {
        if (track != null && currentStation.getStationGATracking() != null && !currentStation.getStationGATracking().equals("")) {
            track.send(gaTiming);
        }
        if (debugTrack != null) {
            debugTrack.send(gaTiming);
        }
    }

    public void sendSocial(String network, String action, String target) {
        sendSocial(new HitBuilders.SocialBuilder().setNetwork(network).setAction(action).setTarget(target).build());
    }

    /**
     * Same tracker rules as sendEvent, applied to social hits.
     */
    public void sendSocial(Map<String, String> gaSocial) {
        if (track != null) {
            if (currentStation.getStationGATracking() != null && !currentStation.getStationGATracking().equals("")) {
                track.send(gaSocial);
            }
        }
        if (debugTrack != null) {
            debugTrack.send(gaSocial);
        }
    }

    /**
     * Sets the screen name on each tracker before sending an app view hit, so later hits from that
     * tracker also carry this screen name.
     */
    public void sendScreen(String gaScreen) {

        if (track != null) {
            if (currentStation.getStationGATracking() != null && !currentStation.getStationGATracking().equals("")) {
                track.setScreenName(gaScreen);
                track.send(new HitBuilders.AppViewBuilder().build());
            }
        }
        if (debugTrack != null) {
            debugTrack.setScreenName(gaScreen);
        }
        if (debugTrack != null) {
            debugTrack.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The support action bar takes the menu key before it reaches onKeyUp, so hand it on here
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
            return onKeyUp(event.getKeyCode(), event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back unwinds in this order: fade the load overlay, close the drawer, go back in WebView
     * history, and only at the start of history let the activity handle the key. Menu toggles the
     * drawer.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        WebBackForwardList wbfList;
        boolean keyHandled = true;
        // Without a network the layout and drawer were never made
        if (menu == null) {
            return super.onKeyUp(keyCode, event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isWVProgressShowing) {
                    hideWVProgress();
                } else if (menu.isDrawerOpen(navigationList)) {
                    menu.closeDrawer(navigationList);
                } else {
                    if (webView.canGoBack()) {
                        bar.setTitle("");

                        wbfList = webView.copyBackForwardList();
                        // While the oldest history entry's URL contains nostack=1, back does not
                        // navigate at all and the key still counts as handled.
                        if (wbfList.getItemAtIndex(0).getUrl().contains("nostack=1")) {
                            Log.e(TAG, "Webview history contains nostack: " + wbfList.getItemAtIndex(0).getUrl());
                        } else {
                            webView.goBack();
                            if (webView.getTitle() != null) {
                                bar.setTitle(webView.getTitle());
                            }
                        }
                    } else {
                        keyHandled = super.onKeyUp(keyCode, event);
                    }
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if (menu.isDrawerOpen(navigationList)) {
                    menu.closeDrawer(navigationList);
                } else {
                    menu.openDrawer(navigationList);
                }
                break;
            default:
                keyHandled = super.onKeyUp(keyCode, event);

        }
        return keyHandled;
    }

    /**
     * Shares text through the system chooser. The image Uri is attached as a stream only when a
     * non-empty local URL is given, as the share call provides after a Wi-Fi download.
     */
    public void shareContent(String title, String message, String imageUrl) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
        sharingIntent.putExtra(Intent.EXTRA_TITLE, title);
        if (imageUrl != null) {
            if (!imageUrl.isEmpty()) {
                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
            }
        }
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * With rememberStation, the new URL and splash are committed, so later launches load this
     * station through loadStation. loadSplashImage reads the stored splash, so without remembering
     * it shows the previously saved one. A new GetStationObject then replaces the station, and its
     * onPreExecute stops playback first.
     */
    public void changeCurrentStation(String newurl, String splashurl, Boolean rememberStation) {
        Crashlytics.log("Change station: URL: " + newurl + ". Splash URL: " + splashurl + ". Remember: " + rememberStation);

        if (rememberStation) {
            editStation.putString("stationUrl", newurl).commit();
            editStation.putString("saved-splash-image", splashurl);
            editStation.commit();
        }
        if (!splashurl.isEmpty()) {
            loadSplashImage();
        }

        GetStationObject newStationTask = new GetStationObject();
        newStationTask.execute(newurl);
    }

    /**
     * Parses the page's date with pattern EEE, dd MMM yyyy HH:mm:ss Z in the default locale, so
     * day and month names must be in the device language. A mismatch throws ParseException, which
     * the bridge returns as an error. It confirms with a toast, then schedules an RTC wakeup that
     * relaunches this activity.
     */
    public void setAlarmWake(String inputdate) throws ParseException {
        Log.w(TAG, "Received date is " + inputdate);
        String pattern = "EEE, dd MMM yyyy HH:mm:ss Z";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        Date alarmDate = format.parse(inputdate);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy", Locale.getDefault());
        Toast.makeText(activity, "Alarm set for "+sdf.format(alarmDate), Toast.LENGTH_SHORT).show();

        // The activity's own launch intent is used, so its existing extras come along, and source
        // and from_alarm are added to it.
        Intent intent = getIntent();
        intent.putExtra("source", "alarm");
        intent.putExtra("from_alarm", true);
        // Request code 12345 with FLAG_CANCEL_CURRENT cancels any earlier pending alarm intent, so
        // setting a new time drops the previous alarm.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 12345, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, alarmDate.getTime(), pendingIntent);
        Crashlytics.log("Alarm set, System time is " + System.currentTimeMillis() + ". Alarm set for " + alarmDate.toString());
    }

    /**
     * Returns the fused provider's last fix as JSON with lat, long, speed, accuracy, provider,
     * bearing, last_fix (epoch milliseconds) and altitude. If the client is not connected, as
     * after onPause, or there is no fix, it returns an error object reading Location unavailable.
     */
    public JSONObject getDeviceLocation() {

        Location lastKnownLocation = mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;
        if (lastKnownLocation == null) {
            return new JSONObject(Collections.singletonMap("error", "Location unavailable"));
        }

        Float speed = lastKnownLocation.getSpeed();
        String provider = lastKnownLocation.getProvider();
        Float bearing = lastKnownLocation.getBearing();
        Float accuracy = lastKnownLocation.getAccuracy();
        Long time = lastKnownLocation.getTime();
        double altitude = lastKnownLocation.getAltitude();

        double latitude = lastKnownLocation.getLatitude();
        double longitude = lastKnownLocation.getLongitude();

        JSONObject location = new JSONObject();

        try {
            location.put("lat", latitude);
            location.put("long", longitude);
            location.put("speed", speed);
            location.put("accuracy", accuracy);
            location.put("provider", provider);
            location.put("bearing", bearing);
            location.put("last_fix", time);
            location.put("altitude", altitude);
        } catch (JSONException e) {
            location.optString("error", e.getMessage());
            e.printStackTrace();
        }

        return location;
    }

    public void showToast(String message, String type) {

        Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Collects device and connection facts for the get_info bridge call. Network name and speed
     * come from netwk, the snapshot taken in onCreate or at the last reconnect, not from a fresh
     * query.
     */
    public JSONObject getAllInfo() {

        String device = android.os.Build.DEVICE;
        String manufacturer = android.os.Build.MANUFACTURER;
        String connectionName = Connection.getConnectionName(netwk.getType(), netwk.getSubtype());
        Boolean isFast = Connection.isConnectionFast(netwk.getType(), netwk.getSubtype());
        int versionSDK = android.os.Build.VERSION.SDK_INT;

        float batteryLevel = StationHelper.getBatteryLevel(this);
        String batteryState = StationHelper.getBatteryState(this);

        JSONObject infoJson = new JSONObject();
        try {
            infoJson.put("fast_connection", isFast);
            infoJson.put("network", connectionName);
            infoJson.put("app_version", pInfo.versionName);
            infoJson.put("platform", "android");
            infoJson.put("device_version", versionSDK);
            infoJson.put("device_model", device);
            infoJson.put("device_manufacturer", manufacturer);
            infoJson.put("battery_state", batteryState);
            infoJson.put("battery_level", batteryLevel);
            infoJson.put("bridge_version", BRIDGE_VERSION);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return infoJson;
    }

    /**
     * The value default or an empty string shows the bundled splash. Any other value is loaded by
     * Glide at up to 1000 by 1000, saved as splash-image.jpg, and its local Uri is written back to
     * saved-splash-image so later launches load the local copy. In both cases the dialog
     * background takes the image's top-left pixel colour so the image edges blend in.
     */
    public void loadSplashImage() {

        final String splash = stationSettings.getString("saved-splash-image", "default");
        final ImageView dialogImage = (ImageView) splashDialog.findViewById(R.id.dialog_image);

        // Posted to the UI thread because changeCurrentStation calls this from the bridge thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (splash.contentEquals("default") || splash.isEmpty()) {
                    Bitmap splashBmp = StationHelper.drawableToBitmap(getResources().getDrawable(R.drawable.splash));
                    dialogImage.setImageBitmap(splashBmp);

                    splashDialog.findViewById(R.id.dialog_layout_root).setBackgroundColor(splashBmp.getPixel(0, 0));
                } else {
                    glide.load(splash).asBitmap().into(new SimpleTarget<Bitmap>(1000, 1000) {
                        @Override
                        public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            try {
                                String imageUri = StationHelper.saveToStorage(getApplicationContext(), bitmap, "splash-image.jpg", Bitmap.CompressFormat.JPEG);
                                editStation.putString("saved-splash-image", imageUri).commit();
                                dialogImage.setImageBitmap(bitmap);

                                splashDialog.findViewById(R.id.dialog_layout_root).setBackgroundColor(bitmap.getPixel(0, 0));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Handles fatal load failures and onDestroy. It can run twice, for example after a failed load
     * and then on destroy. The second time, the first unregister throws IllegalArgumentException,
     * which is swallowed. The widget is reset to show play, and the splash is dismissed if it is
     * still up.
     */
    public void cleanUp(String reason, Boolean showError) {

        if (showError) {
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
        }

        try {
            unregisterReceiver(networkReceiver);
            unregisterReceiver(audioControlsReceiver);
            unregisterReceiver(playstateChangedReceiver);

        } catch (IllegalArgumentException e) {

        }

        views.setViewVisibility(R.id.widget_play, View.VISIBLE);
        views.setViewVisibility(R.id.widget_stop, View.GONE);
        awm.updateAppWidget(widget, views);

        Log.e(TAG, "Close app: " + reason);
        if (splashDialog.isShowing()) {
            splashDialog.dismiss();
        }
    }

    /**
     * The menu follows the flags: play shows when not playing, stop when playing live, pause when
     * playing on demand. While buffering, the spinner takes the play item's place and disables it.
     * This runs again on every supportInvalidateOptionsMenu, such as after each play-state
     * broadcast.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        MenuItem refItem = menu.findItem(R.id.menu_pause);
        refItem.setVisible(false);

        Boolean prerollPlaying = false;
        MenuItem playItem = menu.findItem(R.id.menu_play);
        playItem.setVisible(!isPlaying).setEnabled(!prerollPlaying);
        playItem.getIcon().setAlpha(prerollPlaying ? 100 : 255);

        MenuItem stopItem = menu.findItem(R.id.menu_stop);
        stopItem.setVisible(isPlaying && !onDemand);

        MenuItem pauseItem = menu.findItem(R.id.menu_pause);
        pauseItem.setVisible(isPlaying && onDemand);

        if (isBuffering) {
            bufferingProgress.setVisibility(View.VISIBLE);
            playItem.setActionView(bufferingProgress).setEnabled(false);
        } else {
            Crashlytics.log("Is not refreshing");
            bufferingProgress.setVisibility(View.GONE);
        }

        return true;
    }

    /**
     * Play resumes paused on-demand audio, otherwise it starts the live stream. Home toggles the
     * drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (menu.isDrawerOpen(navigationList)) {
                    menu.closeDrawer(navigationList);
                } else {
                    menu.openDrawer(navigationList);
                }
                break;
            case R.id.menu_play:
                if (!isPaused) {
                    startPlaying(currentStation.getStreamURL());
                } else {
                    resumePlaying();
                }
                break;
            case R.id.menu_stop:
                stopPlaying();
                break;
            case R.id.menu_pause:
                pausePlaying();
                break;
            default:
                itemSelected = super.onOptionsItemSelected(item);

        }
        return itemSelected;
    }

    /**
     * Builds the reminder notification from the station name, logo bitmap and accent colour.
     * parseColor throws on a malformed colour string.
     */
    public void showAlarmNotification(String reminderTitle, String reminderText){
        String stationTitle = currentStation.getName();
        Bitmap icon = currentStation.getLogoBitmap();
        int stationColor = Color.parseColor(currentStation.getRadioAccentColour());
        streamingNotificationManager.showAlarmNotification(this, stationTitle, icon, stationColor, reminderTitle, reminderText);
    }

    /**
     * Shows position over duration, with hours and a padded minute field only when non-zero.
     * Position 75,000 ms gives 0 hours, 1 minute, 15 seconds, which prints 1:15. Duration
     * 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 5 seconds, which prints 01:02:05. The
     * result is 1:15 / 01:02:05.
     */
    public void updateODCounter(long position, long duration) {
        TextView odCounter = (TextView) findViewById(R.id.odCounter);
        long startHours = TimeUnit.MILLISECONDS.toHours(position);
        long fStartMinutes = TimeUnit.MILLISECONDS.toMinutes(position) % 60;
        long fStartSeconds = TimeUnit.MILLISECONDS.toSeconds(position) % 60;
        String startResult = (startHours > 0 ? String.format(Locale.getDefault(), TWO_DIGITS, startHours) + ":" : "") + (startHours > 0 ? String.format(Locale.getDefault(), TWO_DIGITS, fStartMinutes) : fStartMinutes) + ":" + String.format(Locale.getDefault(), TWO_DIGITS, fStartSeconds);

        long endHours = TimeUnit.MILLISECONDS.toHours(duration);
        long totalEndMinutes = TimeUnit.MILLISECONDS.toMinutes(duration) % 60;
        long fEndSeconds = TimeUnit.MILLISECONDS.toSeconds(duration) % 60;
        String endResult = (endHours > 0 ? String.format(Locale.getDefault(), TWO_DIGITS, endHours) + ":" : "") + (endHours > 0 ? String.format(Locale.getDefault(), TWO_DIGITS, totalEndMinutes) : totalEndMinutes) + ":" + String.format(Locale.getDefault(), TWO_DIGITS, fEndSeconds);
        odCounter.setText(startResult + " / " + endResult);
    }

    /**
     * Expects a bound service. The progress updaters call this every second during on-demand play.
     */
    public void showNotification() {
        mBoundService.showNotification();
    }

    /**
     * Clears both the manager's notifications and the service's own, each only when that object
     * exists.
     */
    public void hideNotification() {
        if (streamingNotificationManager != null) {
            streamingNotificationManager.removeAllNotifications();
        }
        if (mBoundService != null) {
            mBoundService.hideNotification();
        }
    }

    /**
     * Fetches and applies a station in three stages. onPreExecute stops playback and starts the
     * splash clock. doInBackground fetches the JSON and picks and resolves the stream off the UI
     * thread. onPostExecute applies the result to the UI, analytics, ads, drawer and playback, or
     * onCancelled reports an I/O failure.
     */
    private class GetStationObject extends AsyncTask<String, Station, Station>{

        Station newStation;
        /**
         * Start time used to keep the splash on screen for at least 4 seconds.
         */
        long timer = 0;

        @Override
        protected void onPreExecute() {
            // Reset so that only a prompt shown by this load blocks auto-play.
            switchingStation = false;
            if (isPlaying) {
                stopPlaying();
            }
            timer = System.currentTimeMillis();
        }

        @Override
        protected Station doInBackground(String... params) {

            String stream = "";
            String model = android.os.Build.DEVICE;

            Uri baseUrl = Uri.parse(params[0]);
            Uri.Builder request = baseUrl.buildUpon();
            // Appends the api, tablet and model parameters, for example
            // api=5&tablet=0&model=<device> on a phone.
            request.appendQueryParameter("api", String.valueOf(MainActivity.ixtatiaApi)).appendQueryParameter("tablet", isDeviceTablet ? "1" : "0").appendQueryParameter("model", model);
            String requestUrl = "";
            try {
                requestUrl = request.build().toString();
            } catch (NullPointerException | UnsupportedOperationException e){
                e.printStackTrace();
            }
            try {
                Log.i(TAG, "Loading " + requestUrl);
                newStation = StationRepository.httpJSONRequest(requestUrl);
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON error clears the whole stationSettings file at this editor's next commit,
                // and the clear is applied before any other pending puts. This drops a remembered
                // station URL along with other saved values.
                editStation.clear();
                Log.w(TAG, "Could not load station settings, may be issue with remote json, clearing settings to rule out any errors.");
            } catch (IOException e) {
                e.printStackTrace();
                // On an I/O error the task is cancelled, so onCancelled runs instead of
                // onPostExecute and cleanUp reports the failure.
                cancel(true);
            }
            // Picks the best stream for the connection speed. A null station raises
            // NullPointerException here, which leaves the stream empty.
            try {
                stream = StationHelper.getBestStream(newStation.getStreams(), Connection.isConnectionFast(netwk.getType(), netwk.getSubtype()));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
            }
            // The chosen stream passes through resolvePlaylist. Only a non-empty result replaces
            // the station's stream URL and is saved as live-stream.
            if (stream != null) {
                stream = StationRepository.resolvePlaylist(MainActivity.this, stream);
            }
            if (stream != null && !stream.isEmpty()) {
                newStation.setStreamURL(stream);
                editStation.putString("live-stream", stream).commit();
            }
            return newStation;
        }

        @Override
        protected void onCancelled() {
            Crashlytics.log("Could not load station info, had to cancel");
           cleanUp("Could not load station info, check your connection and try again.", true);
        }

        @Override
        protected void onPostExecute(final Station station) {
            currentStation = station;

            // A null station means the fetch or parse failed. cleanUp reports it and nothing else
            // in this method runs.
            if (currentStation == null) {
                Crashlytics.log("Could not load station info, had to cancel. Is Null.");
                cleanUp("Could not load station info, check your connection and try again.", true);
                cancel(true);
                return;
            }

            try{
                // Custom ads are built from the station's own properties; otherwise the default
                // provider is used.
                if (currentStation.getCustomAdsEnabled()) {
                    adProvider = new AdCustom(activity, currentStation.getCustomAdsProperties());
                } else {
                    adProvider = new AdProvider(activity);
                }
            } catch (NullPointerException e) {
                Crashlytics.log("Could not load station info, had to cancel. NullPointerException.");
                cleanUp("Could not load station info, check your connection and try again.", true);
            }

            // Binding here means play requests made before the service connects are queued by
            // startPlaying and replayed on connection.
            Bundle serviceExtras = new Bundle();
            serviceExtras.putString("current-station", currentStation.getName());
            serviceExtras.putString("debug-tracking", currentStation.getDebugGATracking());
            serviceExtras.putString("station-tracking", currentStation.getStationGATracking());
            doBindService(serviceExtras);

            editStation.putString("station-tracking", currentStation.getStationGATracking());
            editStation.putString("debug-tracking", currentStation.getDebugGATracking());

            Log.w(TAG, "Analytics: Using the dispatch period " + currentStation.getGaDevelopmentDispatchPeriod());
            // The dispatch period comes from the station JSON. The station tracker is created only
            // for a non-empty id, and a rejected id is logged, not thrown. The debug tracker is
            // created unconditionally.
            GoogleAnalytics ga = GoogleAnalytics.getInstance(MainActivity.this);
            ga.setLocalDispatchPeriod(currentStation.getGaDevelopmentDispatchPeriod());
            if (currentStation.getStationGATracking() != null && !currentStation.getStationGATracking().equals("")) {
                try {
                    track = ga.newTracker(currentStation.getStationGATracking());
                } catch (IllegalArgumentException e) {
                    Crashlytics.logException(e);
                }
            }
            debugTrack = ga.newTracker(currentStation.getDebugGATracking());

            // Uncaught exceptions are reported to the debug tracker and then passed on to the
            // handler that was installed before it.
            exceptionHandler = new ExceptionReporter(debugTrack, Thread.getDefaultUncaughtExceptionHandler(), MainActivity.this);

            Crashlytics.setInt("station-id", station.getId());
            Crashlytics.setString("station-name", station.getName());

            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

            // Same ad rule as onPageStarted. A station with neither custom nor station ads has its
            // banner hidden.
            if (currentStation.getCustomAdsEnabled() || (!currentStation.getCustomAdsEnabled() && currentStation.adsEnabled())) {
                adProvider.requestNewBanner(station.getAdUrl());
            } else {
                adProvider.hideBanner();
            }

            JSONArray logos = station.getLogoArray();

            try {
                // Picks the logo URL whose size suits the screen density from the station's logo
                // array.
                station.setLogo(StationHelper.getSuitableImageUrl(density, logos));
                editStation.putString("station-logo", StationHelper.getSuitableImageUrl(density, logos));

                // On the first run of a station with a prompt page, the toolbar is hidden and the
                // drawer locked so the prompt is the only screen; onPageStarted unlocks them on
                // any other page. Otherwise a fast connection loads the homepage and a slow one a
                // local page showing the logo and description.
                if (stationSettings.getBoolean("firstRun", true) && currentStation.isStationPromptEnabled()) {
                    switchingStation = true;
                    bar.hide();
                    menu.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    webView.loadUrl(station.getStationPromptUrl());
                } else {
                    menu.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    bar.show();
                    if (Connection.isConnectionFast(netwk.getType(), netwk.getSubtype())) {
                        webView.loadUrl(station.getHomepageURL());
                    } else {
                        Crashlytics.log("Slow connection, using static HTML page");
                        String staticcontent = "<!DOCTYPE HTML>" +
                                "<html><head><style> body { background: "+ station.getRadioAccentColour()+ "; color:#ffffff;} #centerBox { position:absolute; left:50%; top:50%; margin-left:-160px; margin-top:-125px; width:320px; height:250px; text-align:center}</style>" +
                                "</head><body>" +
                                "<div id=\"centerBox\">" +
                                "<p><img src=\""+ station.getLogo() +"\" width=\"280\" border=\"0\" alt=\""+ station.getName() +" Logo\" /></p>" +
                                "<p>"+ station.getDescription() +"</p>" +
                                "</div>" +
                                "</body></html>";
                        // The page is passed base64-encoded so characters such as # and % in the
                        // markup reach the WebView intact.
                        webView.loadData(Base64.encodeToString(staticcontent.getBytes(), Base64.NO_PADDING), "text/html", "base64");
                    }
                }

                navigationItem = new ArrayList<>();
                JSONArray navitems = station.getNavigation();

                // Group titles become separator rows. The first group gets one only if its title
                // is not blank. Each later group gets a blank spacer row when titled, then a title
                // row that may be empty. Titles "", "Listen", "" give nothing, then a spacer plus
                // Listen, then an empty title row.
                Boolean isFirstDivider = true;

                for (int g = 0; g < navitems.length(); g++) {
                    JSONObject navgroup = navitems.getJSONObject(g);
                    String grouptitle = "";
                    if (navgroup.has("title")) {
                        grouptitle = navgroup.getString("title");
                    }

                    if (isFirstDivider) {
                        if (grouptitle.trim().length() > 0) {
                            navigationItem.add(new NavItem(grouptitle, "separator", "", "", ""));
                        }
                    } else {
                        if (!grouptitle.isEmpty()) {
                            navigationItem.add(new NavItem("", "separator", "", "", ""));
                        }
                        navigationItem.add(new NavItem(grouptitle, "separator", "", "", ""));
                    }
                    isFirstDivider = false;


                    JSONArray groups = navgroup.getJSONArray("items");
                    for (int m = 0; m < groups.length(); m++) {
                        JSONObject navitem = groups.getJSONObject(m);
                        String subtitle;
                        if (!navitem.has("subtitle")) {
                            subtitle = "";
                        } else {
                            subtitle = navitem.getString("subtitle");
                        }

                        // Only show dialler option if phone is available on device
                        if ((navitem.getString("url").startsWith("sms:") || navitem.getString("url").startsWith("tel:") || navitem.getString("url").startsWith("telprompt:"))) {

                            // Phone, SMS and telprompt links are listed only on devices with
                            // telephony, but the number is stored on the station either way.
                            boolean hasTelephony = getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                            if (hasTelephony) {
                                navigationItem.add(new NavItem(navitem.getString("title"), navitem.getString("url"), StationHelper.getSuitableImageUrl(density, navitem.getJSONArray("icon")), subtitle, navitem.optString("keyword")));
                            }
                            currentStation.setPhoneNumber(navitem.getString("url"));
                        } else {
                            navigationItem.add(new NavItem(navitem.getString("title"), navitem.getString("url"), StationHelper.getSuitableImageUrl(density, navitem.getJSONArray("icon")), subtitle, navitem.optString("keyword")));
                        }
                        if (navitem.getString("url").startsWith("mailto:")) {
                            currentStation.setEmailAddress(navitem.getString("url"));
                        }

                        //Navigation item has a keyword for sms, so set this so it can be accessed as needed
                        if (navitem.getString("url").startsWith("sms:")) {
                            if (navitem.has("keyword")) {
                                currentStation.setSMSKeyword(navitem.getString("keyword") + " ");
                            } else {
                                station.setSMSKeyword("");
                                Crashlytics.log("No SMS keyword");
                            }

                            currentStation.setSMSNumber(navitem.getString("url"));
                        }
                    }
                }

            } catch (JSONException e1) {
                // A JSON error stops this block where it happened, so later steps in it are
                // skipped. The drawer is still built from the items gathered before the error.
                e1.printStackTrace();
                Crashlytics.logException(e1);

            }
            navAdapter = new NavigationListAdapter(MainActivity.this, R.layout.navigation_row_item, navigationItem);

            navigationList = (ListView) findViewById(R.id.left_drawer);
            navigationList.setAdapter(navAdapter);
            navigationList.setDividerHeight(1);
            // The drawer background, cache hint and overscroll edges take the station's navigation
            // colour. Pressed rows use the selected colour, and no row stays checked.
            navigationList.setBackgroundColor(Color.parseColor(station.getNavColour()));
            navigationList.setCacheColorHint(Color.parseColor(station.getNavColour()));
            navigationList.setOverScrollMode(ListView.OVER_SCROLL_ALWAYS);

            navigationList.setOverscrollHeader(StationHelper.tintDrawable(navigationList.getOverscrollHeader(), station.getNavColour()));
            navigationList.setOverscrollFooter(StationHelper.tintDrawable(navigationList.getOverscrollFooter(), station.getNavColour()));

            ColorDrawable listSelected = new ColorDrawable(Color.parseColor(currentStation.getNavSelectedColour()));
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] { android.R.attr.state_pressed }, listSelected);
            navigationList.setSelector(states);
            navigationList.setChoiceMode(ListView.CHOICE_MODE_NONE);

            bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(currentStation.getRadioAccentColour())));

            odContainer.setBackground(new ColorDrawable(Color.parseColor(currentStation.getRadioAccentColour())));
            RelativeLayout.LayoutParams odLayoutParams = (RelativeLayout.LayoutParams) odContainer.getLayoutParams();
            // The on-demand bar matches the toolbar's height and accent colour.
            odLayoutParams.height = bar.getHeight();

            // The home-screen widget background also takes the accent colour.
            views.setInt(R.id.widgetBg, "setBackgroundColor", Color.parseColor(station.getRadioAccentColour()));
            awm.updateAppWidget(widget, views);

            // Looks up the platform's title view by name. getIdentifier returns 0 when the
            // platform lacks it, and an empty station title colour leaves the title unchanged.
            int titleViewId = Resources.getSystem().getIdentifier("action_bar_title","id", "android");
            if (titleViewId > 0) {
                if (!station.getNavTitleColour().contentEquals("")) {
                    editStation.putString("titleColour", station.getNavTitleColour());
                    TextView title = ((TextView) findViewById(titleViewId));
                    if (title != null) {
                        title.setTextColor(Color.parseColor(station.getNavTitleColour()));
                    }
                }
            }

            // The same logo is loaded twice. A 300 by 100 drawable goes to the toolbar and is kept
            // in abLogo for reuse when the splash closes. A 400 by 400 bitmap is saved as logo.jpg
            // and shown on the widget.
            glide.load(station.getLogo()).into(new SimpleTarget<GlideDrawable>(300, 100) {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    Log.i(TAG, "Logo resource ready!");
                    abLogo = resource;
                    bar.setLogo(abLogo);
                    bar.setDisplayUseLogoEnabled(true);
                }
            });

            glide.load(station.getLogo()).asBitmap().into(new SimpleTarget<Bitmap>(400, 400) {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    try {
                        StationHelper.saveToStorage(getApplicationContext(), bitmap, "logo.jpg", Bitmap.CompressFormat.JPEG);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    views.setImageViewBitmap(R.id.widget_image, bitmap);
                    awm.updateAppWidget(widget, views);
                }
            });

            // Item URLs double as commands. settings, sleep, alarm and reminders open their
            // screens, and separator rows do nothing. tweet opens a compose URL with the item's
            // extra text URL-encoded. Any other value is treated as a link.
            navigationList.setOnItemClickListener(new ListView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    NavItem info = navAdapter.getItem(arg2);
                    String option = info.getItemUrl();
                    sendEvent("Navigation", "Menu Item", option, -1);

                    Crashlytics.setString("last-navigation", option);

                    if (option.contentEquals("settings")) {
                        sendScreen(info.getName());
                        Intent settingsIntent = new Intent(activity, SettingsActivity.class);
                        startActivity(settingsIntent);
                        MainActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);

                    } else if (option.equals("sleep")) {
                        sendScreen(info.getName());
                        menu.closeDrawers();
                        Intent sleepTimerOptions = new Intent(activity, SleepTimerOptions.class);
                        startActivity(sleepTimerOptions);
                        MainActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);
                    } else if (option.equals("alarm")) {
                        sendScreen(info.getName());
                        Intent alarmActivity = new Intent(activity, AlarmsListActivity.class);
                        startActivity(alarmActivity);
                        MainActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);
                        menu.closeDrawers();
                    } else if (option.equals("reminders")) {
                        sendScreen(info.getName());
                        Intent remindersActivity = new Intent(activity, RemindersActivity.class);
                        startActivity(remindersActivity);
                        MainActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);
                    } else if (option.contentEquals("separator")) {
                        //Do nothing
                    } else if (option.equals("tweet")) {
                        String originalMessage = info.getNavExtra();
                        String url = "";
                        try {
                            url = String.format("https://twitter.com/intent/tweet?source=webclient&text=%s", URLEncoder.encode(originalMessage, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } else {
                        // telprompt: is rewritten to tel:, the scheme the system dialer handles.
                        if (option.startsWith("telprompt:")) {
                            option = option.replace("telprompt:", "tel:");
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(option));
                        if (option.startsWith("http")) {
                            sendScreen(info.getName());
                            if (option.startsWith("http://maps")) {
                                startActivity(intent);
                                MainActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.scale_out);
                                menu.closeDrawer(navigationList);
                            } else {
                                if (option.equals(station.getHomepageURL())) {
                                    Crashlytics.log("Homepage selected, history cleared");
                                    webView.clearHistory();
                                }
                                webView.loadUrl(option);
                                menu.closeDrawer(navigationList);
                            }
                        } else {
                            // Other schemes go to the system, and sms: links carry the item's
                            // extra as the message body. An empty URL is ignored.
                            if (option.length() > 0) {
                                Crashlytics.log("Intent action, option is " + option + ". Extra is: " + info.getNavExtra() + ". Name is: " + info.getName());
                                if (option.startsWith("sms:")) {
                                    intent.putExtra("sms_body", info.getNavExtra());
                                }

                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Crashlytics.log("Activity not found for option: " + option);
                                    Crashlytics.logException(e);
                                }
                                MainActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.scale_out);
                            } else {
                                Log.w(TAG, "Option was blank. Not taking action, to prevent crash. " + option);
                            }
                        }
                    }
                }
            });

            // Station values are saved for later launches and other screens. Saving firstRun as
            // false stops the prompt page from being shown on later loads.
            editStation.putInt("stationId", station.getId());
            editStation.putString("current-stream", station.getStreamURL());
            editStation.putString("daydream-url", currentStation.getHomepageURL());
            editStation.putString("stationName", station.getName());
            editStation.putString("station-description", station.getDescription());
            editStation.putString("lock-screen", station.getLockScreenImage());
            editStation.putBoolean("firstRun", false);
            editStation.putString("radiocolour", station.getRadioAccentColour());
            editStation.putString("primary-colour", station.getRadioAccentColour());
            editStation.putString("nav-selected-colour", station.getNavSelectedColour());
            editStation.putString("secondary-colour", station.getNavSelectedColour());
            editStation.putString("logo", station.getLogo());
            editStation.commit();

            // The condition reduces to custom ads off and preroll off. In that case the live
            // stream starts at once unless audio is already playing or the prompt page is up, and
            // it asks first if the device is silent. Otherwise the preroll interstitial is shown,
            // and a preroll that cannot be read falls back to the live stream.
            if (!station.getCustomAdsEnabled() && (station.getCustomAdsEnabled() || !station.isPrerollEnabled())) {
                Crashlytics.log("Pre roll is not enabled, start playing: " + station.getStreamURL());

                if (!isPlaying) {
                    if (!switchingStation) {
                        if (!StationHelper.isDeviceSilent(MainActivity.this)) {
                            Crashlytics.setBool("Silent Mode", false);
                            startPlaying(station.getStreamURL());
                        } else {
                            Crashlytics.setBool("Silent Mode", true);
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(currentStation.getName())
                                    .setMessage("Your device is on silent, would you like to play the stream?")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Crashlytics.log("Start stream on silent mode");
                                            startPlaying(station.getStreamURL());
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Crashlytics.log("Cancelled on silent mode");
                                            //Do nothing, stay silent!
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }
                }
            } else {
                try {
                    Crashlytics.setBool("Silent Mode", StationHelper.isDeviceSilent(MainActivity.this));
                    adProvider.showInterstitial(currentStation.getPreroll());
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    startPlaying(station.getStreamURL());
                }
            }

            if (splashDialog.isShowing()) {
                Crashlytics.log("Splash: Finished loading JSON and styling the app, dismiss the splash screen");
                // Keeps the splash up for at least 4 seconds from the task start. A load that took
                // 1,500 ms waits 2,500 ms more. One that took 5,000 ms gives a negative value,
                // clamped to 0.
                long timerDifference = (4000 - (System.currentTimeMillis() - timer));
                if (timerDifference < 0) {
                    timerDifference = 0;
                }
                Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            splashDialog.dismiss();
                            splashDialog.findViewById(R.id.dialog_loading).setVisibility(View.VISIBLE);

                            // Uses the logo Glide already delivered, or loads it again at 400 by
                            // 80 if it has not arrived yet.
                            if (abLogo != null ) {
                                Log.i(TAG, "Logo height "+ abLogo.getIntrinsicHeight() +". Width "+ abLogo.getIntrinsicWidth());
                                bar.setLogo(abLogo);
                            } else {
                                Log.i(TAG, "Logo is null");
                                glide.load(station.getLogo()).into(new SimpleTarget<GlideDrawable>(400, 80) {
                                    @Override
                                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                        Log.i(TAG, "Logo Loaded on second attempt");
                                        bar.setLogo(resource);
                                    }
                                });
                            }
                         }
                     }, timerDifference);
            }
        }
    }

    /**
     * Maps the plain action broadcasts registered in onCreate onto the player. live stops whatever
     * is playing and restarts the station stream. alarm shows the reminder notification using the
     * title and text extras.
     */
    public class AudioControlsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("resume")) {
                resumePlaying();
            } else if (intent.getAction().equals("stop")) {
                stopPlaying();
            } else if (intent.getAction().equals("play")) {
                startPlaying(currentStation.getStreamURL());
            } else if (intent.getAction().equals("live")) {
                stopPlaying();
                startPlaying(currentStation.getStreamURL());
            } else if (intent.getAction().equals("pause")) {
                pausePlaying();
            } else if (intent.getAction().equals("alarm")) {
                showAlarmNotification(intent.getExtras().getString("reminderTitle"), intent.getExtras().getString("reminderText"));
            }
        }

    }

    /**
     * Each broadcast toggles playback by the isPlaying flag: stop when playing, otherwise start
     * the live stream.
     */
    public class MusicControlsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getStringExtra("action");
            Log.w(TAG, "Received music control broadcast. Action: " + action + i.getFlags() + i.getAction());
            if (isPlaying) {
                stopPlaying();
            } else {
                startPlaying(currentStation.getStreamURL());
            }
        }

    }

    /**
     * Watches connectivity. On reconnect it refreshes netwk, and if the fast/slow class changed
     * while live audio should be playing, it picks the best stream for the new class, resolves it
     * off the UI thread and restarts playback on it. On loss it shows a no-connection snackbar
     * once until the next reconnect.
     */
    public class NetworkStateReceiver extends BroadcastReceiver {

        /**
         * showError re-arms the snackbar after a reconnect. isFast is the speed class seen last
         * and starts as fast.
         */
        Boolean showError = true;
        Boolean noInternetBarShown = false;
        Boolean isFast = true;

        @Override
        public void onReceive(final Context context, Intent intent) {

            Log.w(TAG, "Network state has changed. Show Error = " + showError + ". isPlaying: " + String.valueOf(isPlaying));

            Snackbar noInternetBar = Snackbar.make(rootView, "No Internet Connection", Snackbar.LENGTH_LONG);

            // The initial sticky broadcast is ignored
            if (!isInitialStickyBroadcast()) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (Connection.isNetworkConnected(netInfo)) {
                    Log.w(TAG, "Network state changed, is connected");
                    showError = true;
                    ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    netwk = conMgr.getActiveNetworkInfo();
                    // Only a change of speed class matters, and on-demand playback is left alone.
                    // For example, a move from a fast to a slow network while live audio plays
                    // switches to the stream chosen for slow links.
                    if (Connection.isConnectionFast(netwk.getType(), netwk.getSubtype()) != isFast && !onDemand) {
                        if (shouldBePlaying) {
                            try {
                                new AsyncTask<String, Void, String>() {
                                    @Override
                                    protected String doInBackground(String... params) {
                                        return StationRepository.resolvePlaylist(MainActivity.this, params[0]);
                                    }

                                    @Override
                                    protected void onPostExecute(String stream) {
                                        currentStation.setStreamURL(stream);
                                        editStation.putString("live-stream", currentStation.getStreamURL()).commit();
                                        stopPlaying();
                                        startPlaying(currentStation.getStreamURL());
                                    }
                                }.execute(StationHelper.getBestStream(currentStation.getStreams(), Connection.isConnectionFast(netwk.getType(), netwk.getSubtype())));
                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    isFast = Connection.isConnectionFast(netwk.getType(), netwk.getSubtype());
                    noInternetBar.dismiss();
                } else {
                    if (showError) {
                        noInternetBar.show();
                        showError = false;
                        noInternetBarShown = true;
                    }
                    Log.w(TAG, "Network state changed, is not connected");
                }
            }
        }
    }

    /**
     * Copies the service's state from each broadcast into the activity's flags, reacts to the
     * event code, and refreshes the menu. A broadcast for the station's live URL clears on-demand
     * mode and hides the on-demand bar.
     */
    public class PlayStateChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isPlaying = intent.getBooleanExtra("isPlaying", false);
            isPaused = intent.getBooleanExtra("isPaused", false);
            isBuffering = intent.getBooleanExtra("isBuffering", false);
            onDemand = intent.getBooleanExtra("isOnDemand", false);
            Boolean isSeeking = intent.getBooleanExtra("isSeeking", false);
            currentStream = intent.getStringExtra("currentStream");
            long position = intent.getLongExtra("current-position", 0);
            int event = intent.getIntExtra("event", 0);

            // A stop that went straight to the service also ends the on demand progress timer
            if (!isPlaying && !isPaused && !isBuffering) {
                onDemandProgress.cancel();
            }

            if (currentStream != null && currentStation != null) {
                if (currentStream.equals(currentStation.getStreamURL())) {
                    onDemand = false;
                    odContainer.setVisibility(View.GONE);
                }
            }

            switch (event){
                case StreamerConstants.EVENT_PREPARED: // on demand playback started
                    if (onDemand) {
                        sendEvent("On Demand", "Start Playing", currentStream, -1);
                        // Sets up the on-demand bar. The seek range in milliseconds comes from the
                        // service duration, and the bar takes an optional tint from the station's
                        // progress bar colour. There is a back-to-live button and a one-second
                        // updater for position, counter and notification.
                        odContainer.setVisibility(View.VISIBLE);
                        seekBar = (SeekBar) findViewById(R.id.seekBar);
                        if (seekBar != null) {
                            seekBar.setMax((int) mBoundService.getDuration());
                            seekBar.setProgress(0);
                            seekBar.setEnabled(true);

                            if (currentStation.getProgressBarColor() != null && !currentStation.getProgressBarColor().contentEquals("")) {
                                seekBar.setThumb(StationHelper.tintDrawable(seekBar.getThumb(), currentStation.getProgressBarColor()));
                                seekBar.setProgressDrawable(StationHelper.tintDrawable(seekBar.getProgressDrawable(), currentStation.getProgressBarColor()));
                            }
                        }

                        ImageButton backToLive = (ImageButton) findViewById(R.id.menu_live);
                        backToLive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onDemand = false;
                                onDemandProgress.cancel();
                                stopPlaying();
                                startPlaying(currentStation.getStreamURL());
                            }
                        });
                        onDemandProgress.cancel();
                        onDemandProgress.purge();
                        onDemandProgress = new Timer();
                        onDemandProgress.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (seekBar != null) {
                                            seekBar.setProgress((int) mBoundService.getPosition());
                                        }
                                        showNotification();
                                        updateODCounter(mBoundService.getPosition(), mBoundService.getDuration());
                                    }
                                });
                            }
                        }, 0, 1000);
                        if (seekBar != null) {
                            // Dragging pauses the updater. On release the player seeks to the last
                            // position the user chose, the menu shows buffering, and the bar stays
                            // disabled until EVENT_SEEK_COMPLETE enables it and restarts the
                            // updater.
                            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                int p = 0;
                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                    Log.w(TAG, "Seek: Start tracking");
                                    onDemandProgress.cancel();
                                    onDemandProgress.purge();
                                }
                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    Log.w(TAG, "Seek: Stop Tracking");
                                    isBuffering = true;
                                    isPlaying = false;
                                    supportInvalidateOptionsMenu();
                                    mBoundService.seekTo(p);
                                    seekBar.setEnabled(false);
                                }
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    if (fromUser) {
                                        p = progress;
                                        updateODCounter(mBoundService.getPosition(), mBoundService.getDuration());
                                    }
                                }
                            });
                        }
                    }
                    break;
                case StreamerConstants.EVENT_PREROLL_NOT_READY: // waiting for preroll
                    // Marks a preroll as pending so onServiceConnected shows the interstitial once
                    // the service binds.
                    shouldBePlaying = true;
                    waitingStreamType = 2;
                    break;
                case StreamerConstants.EVENT_STREAM_END: // media player stopped
                    // End of stream resets the flags, removes notifications and stops playback on
                    // the service.
                    onDemand = false;
                    isPlaying = false;
                    isBuffering = false;
                    hideNotification();
                    stopPlaying();
                    break;
                case StreamerConstants.EVENT_SEEK_COMPLETE: // seek completed
                    // Playing resumes only if the user still wants audio. The updater is recreated
                    // because a cancelled Timer cannot schedule again.
                    isBuffering = false;
                    if (shouldBePlaying) {
                        isPlaying = true;
                    }
                    Crashlytics.log("Seek: Media player on seek complete");
                    if (seekBar != null) {
                        seekBar.setEnabled(true);
                    }
                    onDemandProgress.cancel();
                    onDemandProgress.purge();
                    onDemandProgress = new Timer();
                    onDemandProgress.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (seekBar != null) {
                                        seekBar.setProgress((int) mBoundService.getPosition());
                                    }
                                    showNotification();
                                    updateODCounter(mBoundService.getPosition(), mBoundService.getDuration());
                                }
                            });
                        }
                    }, 0, 1000);
                    break;
                case StreamerConstants.EVENT_PREROLL_COMPLETE: // preroll completed
                    // After the preroll the live stream starts, and the preroll audio URL from the
                    // event is sent to analytics.
                    String prerollAudioUrl = intent.getStringExtra("preroll-audio-url");
                    sendEvent("Preroll", "Completed", prerollAudioUrl, -1);
                    supportInvalidateOptionsMenu();
                    startPlaying(currentStation.getStreamURL());
                    break;
                case StreamerConstants.EVENT_SERVER_DIED:
                case StreamerConstants.EVENT_STREAM_ERROR: // server died / stream error
                    stopPlaying();
                    Crashlytics.log("Event Server Died / Stream Error");
                    Snackbar.make(rootView, "There was an error playing this stream", Snackbar.LENGTH_LONG).show();
                    break;
                default:
                    //Blank case to suppress warning
            }

            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Starts the live stream when its broadcast arrives, which needs a loaded station.
     */
    class OnAlarmReceiver extends BroadcastReceiver {

        Intent streamintent;

        @Override
        public void onReceive(Context context, Intent intent) {
            startPlaying(currentStation.getStreamURL());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adProvider != null) {
            adProvider.resume();
        }

        // If Play services are missing or need an update, their error dialog is shown with request
        // code 123. Otherwise the location client reconnects after onPause disconnected it.
        int gpsAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (gpsAvailable != ConnectionResult.SUCCESS) {
            Dialog gpsDialog = GooglePlayServicesUtil.getErrorDialog(gpsAvailable, activity, 123);
            gpsDialog.show();
        } else {
            // Google Play Services are available
            // Connect the client.
            mGoogleApiClient.connect();
        }

        getIntent();

    }

    @Override
    public void onPause() {
        super.onPause();
        if (adProvider != null) {
            adProvider.pause();
        }
        // While disconnected, getDeviceLocation returns the unavailable error until onResume
        // reconnects.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggle
        if (mDrawerToggle != null) {
            // Keeps the drawer toggle in step with the new configuration.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenwidth = displaymetrics.widthPixels;

        StationHelper.getMenuOffset(screenwidth);
    }

    @Override
    public void onDestroy() {
        // Stops the progress updater, unbinds from the started service, ends ads, commits pending
        // edits and runs cleanUp without a toast.
        super.onDestroy();
        onDemandProgress.cancel();
        doUnbindService();
        if (adProvider != null) {
            adProvider.finish();
        }

        editStation.commit();
        cleanUp("On Destroy", false);
    }

    /**
     * Object exposed to page scripts as Android. Its bridge methods run on a WebView background
     * thread, not the UI thread, so UI work is posted with runOnUiThread or read through a
     * FutureTask.
     */
    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Whether the page now in the WebView is one of the station's (its homepage's or
         * station-select page's host) or the app's backend.
         */
        private boolean isStationPage() {
            // WebView getUrl must run on the UI thread, so it is wrapped in a FutureTask, posted
            // there, and this thread blocks on get. Hosts are compared exactly, so a subdomain of
            // the station host does not match. An interrupted wait counts as not allowed.
            FutureTask<String> page = new FutureTask<>(new Callable<String>() {
                @Override
                public String call() {
                    return webView.getUrl();
                }
            });
            runOnUiThread(page);
            try {
                String url = page.get();
                String host = url == null ? null : Uri.parse(url).getHost();
                return host != null && currentStation != null && (host.equals(Uri.parse(currentStation.getHomepageURL()).getHost())
                        || host.equals(Uri.parse(currentStation.getStationPromptUrl()).getHost())
                        || host.equals(Uri.parse(getString(R.string.base_url)).getHost()));
            } catch (InterruptedException | ExecutionException e) {
                return false;
            }
        }

        /**
         * Takes a JSON string with a call name and arguments, and returns a JSON string. Requests
         * from other hosts get an error reply. play_state, set_reminder, get_info, get_volume and
         * the location calls return data. Other known calls reply with an empty object unless they
         * fail, and unknown calls also get an empty object. A JSONException, such as a missing
         * required field, returns its message as error.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String callAPI(String requestString) {

            JSONObject response = new JSONObject();
            Log.d(TAG, "Retrieved API request: " + requestString);
            try {
                if (!isStationPage()) {
                    response.put("error", "Not allowed from this page");
                    return response.toString();
                }
                JSONObject request = new JSONObject(requestString);

                // The request is logged in indented form for crash reports.
                Crashlytics.log(request.toString(4));

                String call = request.getString("call");
                if (call.equals("change_station")) {
                    sendEvent("Bridge", "Change Station", request.getString("json_url"), -1);
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int widthPixels = displaymetrics.widthPixels;
                    density = displaymetrics.density;

                    String splashImage;

                    // Screens below density 2 get station_splash and others station_splash_hd: 1.5
                    // picks the first, 3.0 the second. A missing key gives an empty splash, which
                    // skips loadSplashImage.
                    if (density < 2 ) {
                        splashImage = request.optString("station_splash", "");
                    } else {
                        splashImage = request.optString("station_splash_hd", "");
                    }
                    changeCurrentStation(request.getString("json_url"), splashImage, request.optBoolean("remember_station", false));
                    Crashlytics.log("Bridge - Change Station");
                    Crashlytics.setString("last-bridge-action", "Change Station");
                } else if (call.equals("on_demand")) {
                    final String stream_url = request.optString("stream_url", null);
                    sendEvent("Bridge", "Play On Demand", stream_url, -1);
                    Crashlytics.log("Bridge - Play On demand");
                    Crashlytics.setString("last-bridge-action", "Play On Demand");
                    // onDemand is set before the posted startPlaying runs, so the service receives
                    // the on-demand flag.
                    onDemand = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startPlaying(stream_url);
                        }
                    });
                } else if (call.equals("set_alarm")) {
                    try {
                        sendEvent("Bridge", "Set Alarm", request.getString("time"), -1);
                        Crashlytics.log("Bridge - Set Alarm");
                        Crashlytics.setString("last-bridge-action", "Set Alarm");
                        // A date that does not match setAlarmWake's pattern returns its
                        // ParseException message as error.
                        setAlarmWake(request.getString("time"));
                    } catch (ParseException e) {
                        Crashlytics.logException(e);
                        debugTrack.send(new HitBuilders.ExceptionBuilder()
                                .setFatal(false)
                                .setDescription(e.getMessage())
                                .build());
                        response.put("error", e.getMessage());
                        return response.toString();
                    }
                } else if (call.equals("set_reminder")) {
                    String startTime = request.getString("startTime");
                    String endTime = "";
                    String title = request.getString("title");
                    String description = request.getString("description");
                    String reminderImage = request.optString("reminderImage","");

                    sendEvent("Bridge", "Set Reminder", "Title: " + title + ". Description: " + description + ". Start Time: " + startTime + ". End Time: " + endTime, -1);

                    Crashlytics.log("Bridge - Set Reminder");
                    Crashlytics.setString("last-bridge-action", "Set Reminder");

                    // Android doesn't parse Z in final segment of date time
                    String s = startTime.replace("Z", "+00:00");
                    Date startDate = null;

                    try {
                        // For a value of the form yyyy-MM-ddTHH:mm:ss+hh:mm, the character at
                        // index 22 is the offset's colon. Removing it gives +hhmm, which the Z
                        // pattern accepts. A value shorter than 23 characters after the
                        // replacement throws and ends as an unparseable-date error.
                        s = s.substring(0, 22) + s.substring(23);  // to get rid of the ":"
                        startDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(s);
                    } catch (IndexOutOfBoundsException e){
                        e.printStackTrace();
                    } catch(ParseException e) {
                        e.printStackTrace();
                    }
                    if (startDate == null) {
                        response.put("error", "Unparseable date: \"" + startTime + "\"");
                        return response.toString();
                    }

                    rm.setReminder(title, description, reminderImage, startDate.getTime());

                    // The feedback shows weekday, day, month and 24-hour time, with each %t
                    // conversion reading startDate.
                    String feedback = String.format("Reminder set for %tA %te %tB, at %tR", startDate, startDate, startDate, startDate);
                    Snackbar.make(rootView, feedback, Snackbar.LENGTH_LONG).show();

                    response.put("result", "OK");

                } else if (call.equals("play")) {
                    sendEvent("Bridge", "Play Live", currentStation.getStreamURL(), -1);
                    Crashlytics.log("Bridge - Play");
                    Crashlytics.setString("last-bridge-action", "Play");
                    // Starts only when not already playing. The pause call below likewise stops
                    // only while playing.
                    if (!isPlaying) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startPlaying(currentStation.getStreamURL());
                            }
                        });
                    }
                } else if (call.equals("alert")) {

                    sendEvent("Bridge", "Show Alert", "Message: " + request.getString("message") + ". Type: " + request.getString("type"), -1);
                    Crashlytics.log("Bridge - Show Alert");
                    Crashlytics.setString("last-bridge-action", "Show Alert");

                    showToast(request.getString("message"), request.getString("type"));
                } else if (call.equals("pause")) {
                    sendEvent("Bridge", "Stop Playing", currentStation.getStreamURL(), -1);
                    Crashlytics.log("Bridge - Stop");
                    Crashlytics.setString("last-bridge-action", "Stop");
                    if (isPlaying) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopPlaying();
                            }
                        });
                    }
                } else if (call.equals("toggle_play_state")) {
                    sendEvent("Bridge", "Toggle Playing", currentStation.getStreamURL(), -1);
                    Crashlytics.log("Bridge - Toggle");
                    Crashlytics.setString("last-bridge-action", "Toggle");
                    // Toggles by the flag copied from play-state broadcasts.
                    if (isPlaying) {
                        stopPlaying();
                    } else {
                        startPlaying(currentStation.getStreamURL());
                    }
                } else if (call.equals("share")) {
                    String title = request.getString("title");
                    String message = request.getString("message");
                    String remoteImageUrl = request.optString("image", "");

                    localImageUrl = "";

                    //Only attempt to download the file if we have a URL and then only if we're on wifi to preserve bandwidth and data
                    if (remoteImageUrl.length() > 0 && Connection.getConnectionName(netwk.getType(), netwk.getSubtype()).equals("wifi")) {
                        try {
                            // The file is named after the station plus the current time in
                            // milliseconds, so each share gets its own file. A failed download
                            // shares the text only.
                            localImageUrl = StationHelper.downloadRemoteImage(MainActivity.this, remoteImageUrl, currentStation.getName() + System.currentTimeMillis() + ".jpg");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    sendEvent("Bridge", "Share", request.getString("title") + " - " + request.getString("message") + "(" + request.optString("image", "") + ")", -1);
                    sendSocial("AndroidShare", "Share Feed Item", request.getString("title") + " - " + request.getString("message") + "(" + request.optString("image", "") + ")");
                    Crashlytics.log("Bridge - Share");
                    Crashlytics.setString("last-bridge-action", "Share");

                    shareContent(title, message, localImageUrl);
                } else if (call.equals("set_volume")) {
                    double volume = request.getDouble("value");
                    sendEvent("Bridge", "Set Volume", String.valueOf(volume), -1);
                    Crashlytics.log("Bridge - Set Volume");
                    Crashlytics.setString("last-bridge-action", "Set Volume");
                    StationHelper.setMediaVolume(MainActivity.this, volume);
                } else if (call.equals("play_state")) {
                    sendEvent("Bridge", "Get Play State", "Returning: " + String.valueOf(isPlaying), -1);
                    Crashlytics.log("Bridge - Play State");
                    Crashlytics.setString("last-bridge-action", "Play State");
                    // Replies with value playing or stopped, taken from the flag.
                    if (isPlaying) {
                        response.put("value", "playing");
                    } else {
                        response.put("value", "stopped");
                    }
                } else if (call.equals("get_info")) {
                    JSONObject info = getAllInfo();
                    Crashlytics.log("Bridge - Get Info");
                    Crashlytics.setString("last-bridge-action", "Get Info");
                    sendEvent("Bridge", "Get Info", info.toString(), -1);
                    return info.toString();
                } else if (call.equals("get_volume")) {
                    Crashlytics.log("Bridge - Get Volume");
                    Crashlytics.setString("last-bridge-action", "Get Volume");
                    sendEvent("Bridge", "Get Volume", "", -1);
                    return StationHelper.getMediaVolume(MainActivity.this).toString();
                } else if (call.equals("get_device_location") || call.equals("device_location")) {
                    Crashlytics.log("Bridge - Device Location");
                    Crashlytics.setString("last-bridge-action", "Device Location");
                    sendEvent("Bridge", "Get Location", "Returning Location", -1);
                    return getDeviceLocation().toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                // Bridge JSON errors also go to the debug tracker as non-fatal exceptions.
                debugTrack.send(new HitBuilders.ExceptionBuilder()
                        .setFatal(false)
                        .setDescription(e.getMessage())
                        .build());
                try {
                    response.putOpt("error", e.getMessage());
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
            return response.toString();
        }
    }
}
