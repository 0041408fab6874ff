package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.ixtatia.mobile.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.StationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Host part: what the device and Android do around the app under Robolectric. Starts the station
 * server stand-in on the port R.string.jsonurl names, tells Robolectric's MediaPlayer about the
 * streams it serves, puts the device on Wi-Fi, gives it the sticky battery state, delivers
 * started-service intents and runs the main looper while background work finishes.
 */
public final class Host {
    public static final int STREAM_DURATION = 600000;
    private static final Map<ComponentName, Service> started = new HashMap<>();

    private Host() {
    }

    public static StationServer start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = Uri.parse(app.getString(R.string.jsonurl)).getPort();
        StationServer server = new StationServer(port, app.getString(R.string.guid));
        server.start();
        started.clear();
        for (String url : StationServer.mediaUrls(port)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(STREAM_DURATION, 0));
        }
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        newProcess();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        return server;
    }

    /** A URL on the station server stand-in, beside the station JSON that R.string.jsonurl names. */
    public static String url(String path) {
        return RuntimeEnvironment.getApplication().getString(R.string.jsonurl).replace("station.json", path);
    }

    /** Each start is a new app process: Glide's singletons keep no context or cache of an earlier one. */
    private static void newProcess() throws ReflectiveOperationException {
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        Field manager = RequestManagerRetriever.class.getDeclaredField("applicationManager");
        manager.setAccessible(true);
        manager.set(RequestManagerRetriever.get(), null);
    }

    public static void setNetwork(int type, int subType, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, type, subType, true, state));
    }

    /** Runs the main looper until the condition holds, giving background threads real time. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Advances the main looper's clock, as time passing on the device. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Hands each intent given to startService to the running service, creating it when none runs. */
    public static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = runningService(intent.getComponent());
            if (service == null) {
                service = started.get(intent.getComponent());
            }
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                started.put(intent.getComponent(), service);
            }
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** The instance Android runs for a bound service (robolectric.bindRealServices). */
    public static Service runningService(ComponentName component) {
        try {
            Object shadowInstrumentation = shadowOf(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
            Field bound = shadowInstrumentation.getClass().getDeclaredField("realBoundServices");
            bound.setAccessible(true);
            Object services = bound.get(shadowInstrumentation);
            Field records = services.getClass().getDeclaredField("records");
            records.setAccessible(true);
            Object record = ((Map<?, ?>) records.get(services)).get(component);
            if (record == null) {
                return null;
            }
            Field service = record.getClass().getDeclaredField("service");
            service.setAccessible(true);
            return (Service) service.get(record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
