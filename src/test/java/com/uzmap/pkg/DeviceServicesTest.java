/*
 * Robolectric tests of device helpers: alarm scheduling and firing, permission requests and
 * rationale dialogs, drawable loading, asset caching and local storage, device ids, window flags
 * and status bar insets, shake detection, and client certificates. Each test works on the shared
 * application context. Where the code caches results in static fields, those fields are reset by
 * reflection first, so a value computed in one test cannot decide another.
 */
package com.uzmap.pkg;

import static android.graphics.Color.*;
import static android.view.WindowManager.LayoutParams.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.res.ColorStateList;
import android.graphics.*;
import android.graphics.drawable.*;
import android.hardware.*;
import android.media.RingtoneManager;
import android.os.*;
import android.provider.Settings;
import android.security.IKeyChainAliasCallback;
import android.telephony.TelephonyManager;
import android.view.*;
import android.webkit.ClientCertRequest;
import android.webkit.WebView;

import com.uzmap.pkg.alarm.AlarmHelper;
import com.uzmap.pkg.common.permission.PermissionCallback;
import com.uzmap.pkg.common.permission.PermissionListener;
import com.uzmap.pkg.device.*;
import com.uzmap.pkg.drawable.DrawableUtil;
import com.uzmap.pkg.drawable.ScaledBitmapDrawable;
import com.uzmap.pkg.permission.impl.PermissionHandler;
import com.uzmap.pkg.uzcore.RuntimeContext;
import com.uzmap.pkg.uzcore.ScreenInfo;
import com.uzmap.pkg.uzcore.external.SystemUtil;
import com.uzmap.pkg.uzcore.config.WidgetConfig;
import com.uzmap.pkg.uzcore.external.UiColors;
import com.uzmap.pkg.uzcore.frame.FrameContainer;
import com.uzmap.pkg.uzcore.io.AssetCache;
import com.uzmap.pkg.uzcore.io.LocalStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;

/**
 * All tests share the application context and a shadow of its alarm manager, which exposes the
 * scheduled alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));

    /**
     * Each callback appends its name, request code and first permission to events, so a single
     * string assert checks both the calls and their order.
     */
    public static class Host extends Activity implements PermissionCallback, PermissionListener {
        String events = "";
        public void onPermissionsDenied(int code, String[] p) { events += "denied" + code + p[0]; }
        public void onRationaleAccepted(int code) { events += "accepted" + code; }
        public void onRationaleDenied(int code) { events += "refused" + code; }
    }

    /**
     * Runs every task queued on the main looper, such as posted callbacks and receiver work.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /**
     * An alarm for 7:30 with days 1, 3 and 9 must next trigger at 7:30 on a Monday or a Wednesday,
     * later than now.
     */
    @Test
    public void alarms() throws Exception {
        long now = System.currentTimeMillis();
        int id = AlarmHelper.setAlarm(app, 7, 30, new int[]{1, 3, 9}, 0, null);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(am.peekNextScheduledAlarm().triggerAtTime);
        assertEquals("7:30", c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
        assertTrue(Arrays.asList(Calendar.MONDAY, Calendar.WEDNESDAY).contains(c.get(Calendar.DAY_OF_WEEK)));
        assertTrue(c.getTimeInMillis() > now);
        // An alarm without days gets a different id, and both stay scheduled until each is
        // cancelled by its id.
        int second = AlarmHelper.setAlarm(app, 8, 0, null, 0, null);
        assertNotEquals(id, second);
        assertEquals(2, am.getScheduledAlarms().size());
        // Cancelling the first leaves the 8:00 alarm as the next one due.
        AlarmHelper.cancelAlarm(app, id);
        c.setTimeInMillis(am.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(8, c.get(Calendar.HOUR_OF_DAY));
        AlarmHelper.cancelAlarm(app, second);
        assertTrue(am.getScheduledAlarms().isEmpty());

        // fired: a timer rings, vibrates and ends; a repeating alarm is set again
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(100, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener records the shadow of each MediaPlayer as it is created, so the test can
        // count rings and read their state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        now = System.currentTimeMillis();
        // With a fifth argument of 60000, the trigger is expected 60000 ms from now (1 s
        // tolerance) rather than at 7:30. Firing it starts the ringtone and vibration and leaves
        // no alarm scheduled.
        AlarmHelper.setAlarm(app, 7, 30, new int[]{2}, 60000, null);
        assertEquals(now + 60000, am.peekNextScheduledAlarm().triggerAtTime, 1000);
        am.peekNextScheduledAlarm().operation.send();
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(am.getScheduledAlarms().isEmpty());

        // When all seven days are listed, firing the alarm rings again, making a second player,
        // and schedules one alarm anew.
        AlarmHelper.setAlarm(app, 6, 0, new int[]{1, 2, 3, 4, 5, 6, 7}, 0, null);
        am.peekNextScheduledAlarm().operation.send();
        idle();
        assertEquals(2, players.size());
        assertEquals(1, am.getScheduledAlarms().size());
    }

    @Test
    public void permissionRequests() {
        Host a = Robolectric.buildActivity(Host.class).setup().get();
        ShadowActivity sa = shadowOf(a);
        PermissionHandler<Activity> h = PermissionHandler.of(a);
        ShadowNotificationManager nm = shadowOf(a.getSystemService(NotificationManager.class));
        nm.setNotificationsEnabled(false);
        // With notifications off, only CAMERA goes into the runtime request and the notification
        // entry opens the app notification settings instead; its rationale check is false.
        h.requestPermissions(5, CAMERA, "OP_POST_NOTIFICATION");
        assertArrayEquals(new String[]{CAMERA}, sa.getLastRequestedPermission().requestedPermissions);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, sa.getNextStartedActivity().getAction());
        assertFalse(h.shouldShowRationale("OP_POST_NOTIFICATION"));
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(h.shouldShowRationale(CAMERA));

        // notifications on: the entry alone opens and asks nothing
        sa.clearNextStartedActivities();
        nm.setNotificationsEnabled(true);
        // With notifications on, a request for the entry alone asks nothing: the last runtime
        // request keeps code 5 and no activity starts.
        h.requestPermissions(6, "OP_POST_NOTIFICATION");
        assertEquals(5, sa.getLastRequestedPermission().requestCode);
        assertNull(sa.getNextStartedActivity());
        assertTrue(h.shouldShowRationale("OP_POST_NOTIFICATION"));

        // The dialog shows title T and message A, with positive button A and negative button D;
        // passing true makes it not cancelable.
        h.showRationaleDialog("T", "A", "D", 7, true, CAMERA);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T A A D", shadowOf(d).getTitle() + " " + shadowOf(d).getMessage()
                + " " + d.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " " + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertFalse(shadowOf(d).isCancelable());
        // The negative button reports onRationaleDenied, then onPermissionsDenied with the same
        // code. The positive button on the second dialog reports onRationaleAccepted and requests
        // again with code 8.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        h.showRationaleDialog("T", "A", "D", 8, false, CAMERA);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("refused7denied7" + CAMERA + "accepted8", a.events);
        assertEquals(8, sa.getLastRequestedPermission().requestCode);
    }

    /**
     * Writes a blank PNG of the given size into the cache, named by its width, and returns its
     * path; the tests tell images apart by width.
     */
    private String image(int w, int h) throws Exception {
        File f = new File(app.getCacheDir(), w + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    private static int color(Object d) {
        return ((ColorDrawable) d).getColor();
    }

    @Test
    public void drawables() throws Exception {
        RuntimeContext.getInstance().setContext(app);
        // The first color applies when pressed and the second when only enabled.
        ColorStateList csl = DrawableUtil.createColorStateList(RED, BLUE);
        assertEquals(RED, csl.getColorForState(new int[]{android.R.attr.state_pressed}, 0));
        assertEquals(BLUE, csl.getColorForState(new int[]{android.R.attr.state_enabled}, 0));

        // A file path gives a ScaledBitmapDrawable at full bitmap width with TOP gravity, and an
        // empty string gives a white color drawable.
        ScaledBitmapDrawable d = (ScaledBitmapDrawable) DrawableUtil.loadDrawable(image(40, 20));
        assertEquals(40, d.getBitmap().getWidth());
        assertEquals(Gravity.TOP, d.getGravity());
        assertEquals(WHITE, color(DrawableUtil.loadDrawable("")));
        // Both the short #f00 form and an eight-digit form parse as colors; "red" with false gives
        // null.
        assertEquals(RED, color(DrawableUtil.loadDrawableOrDefault("#f00", true)));
        assertEquals(TRANSPARENT, color(DrawableUtil.loadDrawableOrDefault("#00000000", true)));
        assertNull(DrawableUtil.loadDrawableOrDefault("red", false));

        // With LEFT, layer 0 has inset 0 on the left and -2 on the other sides, so those sides of
        // the stroke, 2 wide, fall outside the bounds.
        LayerDrawable s = DrawableUtil.createStrokedDrawable(RED, BLUE, 2, Gravity.LEFT);
        assertEquals("0 -2 -2 -2", s.getLayerInsetLeft(0) + " " + s.getLayerInsetTop(0) + " "
                + s.getLayerInsetRight(0) + " " + s.getLayerInsetBottom(0));
        // The selected state shows the second image (40 wide) and the default state the first (10
        // wide).
        StateListDrawable st = DrawableUtil.createStateDrawable(image(10, 10), image(40, 20));
        st.setState(new int[]{android.R.attr.state_selected});
        assertEquals(40, st.getCurrent().getIntrinsicWidth());
        st.setState(new int[0]);
        assertEquals(10, st.getCurrent().getIntrinsicWidth());
    }

    @Test
    public void assetCacheAndStorage() throws Exception {
        RuntimeContext.getInstance().setContext(app);
        // readText and readBytes agree on the same asset, and readModuleJson equals the text of
        // uzmap/module.json.
        String config = AssetCache.readText(app, "widget/config.xml");
        assertTrue(config.contains("<widget"));
        assertArrayEquals(config.getBytes(), AssetCache.readBytes(app, "widget/config.xml"));
        assertEquals(AssetCache.readText(app, "uzmap/module.json"), AssetCache.readModuleJson(app));
        // readKey and a missing asset both give empty arrays, so their lengths sum to 0.
        assertEquals(0, AssetCache.readKey(app).length + AssetCache.readBytes(app, "none").length);
        byte[] big = new byte[100000];
        new Random(1).nextBytes(big);
        // 100000 random bytes from seed 1 must come back unchanged from readStream.
        assertArrayEquals(big, AssetCache.readStream(new ByteArrayInputStream(big)));

        File out = new File(app.getFilesDir(), "c.xml");
        // A missing asset makes the copy return false and leaves the existing file's content
        // untouched.
        assertTrue(AssetCache.copyAssetToFile(app, "widget/config.xml", out));
        assertEquals(config, read(out));
        assertFalse(AssetCache.copyAssetToFile(app, "none", out));
        assertEquals(config, read(out));
        // It is called twice so that a second lookup of a missing asset must also give null.
        assertNull(AssetCache.resolveCachedUrl(app, "widget://none.png"));
        assertNull(AssetCache.resolveCachedUrl(app, "widget://none.png"));
        // A found asset resolves to a file URL of a cached copy.
        String url = AssetCache.resolveCachedUrl(app, "widget://config.xml");
        File cached = new File(URI.create(url));
        assertEquals(config, read(cached));
        // After the cached file is overwritten, resolving again returns the same URL and keeps
        // "x", so an existing cached copy is not refreshed.
        Files.write(cached.toPath(), "x".getBytes());
        assertEquals(url, AssetCache.resolveCachedUrl(app, "widget://config.xml"));
        assertEquals("x", read(cached));
        // A path that climbs out with ../.. resolves to null.
        assertNull(AssetCache.resolveCachedUrl(app, "widget://../../escape.xml"));

        LocalStorage ls = LocalStorage.getInstance();
        // A removed or cleared key reads back as an empty string, not null: after remove, get("a")
        // + get("b") is just "2".
        ls.put("a", "1");
        ls.put("b", "2");
        assertEquals("1", ls.get("a"));
        ls.remove("a");
        assertEquals("2", ls.get("a") + ls.get("b"));
        ls.clear();
        assertEquals("", ls.get("b"));
    }

    /**
     * Sets each named static field to 0 if it is an int and to null otherwise, so the cached value
     * is computed again on next use.
     */
    private static void reset(Class<?> c, String... fields) throws Exception {
        for (String f : fields) {
            Field x = c.getDeclaredField(f);
            x.setAccessible(true);
            x.set(null, x.getType() == int.class ? (Object) 0 : null);
        }
    }


    @Test
    public void deviceInfoAndIds() throws Exception {
        // Both the cached info and the ids are cleared before ANDROID_ID is set.
        reset(DeviceInfo.class, "deviceInfo", "deviceId");
        reset(DeviceInfo.InstanceId.class, "instanceId");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        JSONObject info = DeviceInfo.getDeviceInfo(app);
        // Without the phone-state permission, the i, m, ai, p and ip fields all come back empty.
        assertEquals("", info.getString("i") + info.getString("m") + info.getString("ai") + info.getString("p") + info.getString("ip"));
        String id = DeviceInfo.getDeviceId(app);
        // The device id is also written to a file in the files directory.
        assertEquals(id, read(new File(app.getFilesDir(), "APICLOUD_INSTANCE_ID")));
        SharedPreferences prefs = app.getSharedPreferences("UzAppStorage", 0);
        // Each listed value stored as device_id in the UzAppStorage preferences is passed over in
        // favour of the id already kept.
        for (String bad : new String[]{"", "Unknown", "02:00:00:00:00:00", "9774d56d682e549c", "0:0:00"}) {
            prefs.edit().putString("device_id", bad).commit();
            assertEquals(id, DeviceInfo.getDeviceId(app));
        }

        // After the preferences are cleared and READ_PHONE_STATE is granted, the id becomes
        // ANDROID_ID and is saved as device_id.
        reset(DeviceInfo.class, "deviceInfo");
        prefs.edit().clear().commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("a1b2c3", DeviceInfo.getDeviceId(app));
        assertEquals("a1b2c3", prefs.getString("device_id", null));
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setImei("3569");
        shadowOf(tm).setLine1Number("138");
        info = DeviceInfo.getDeviceInfo(app);
        // With an IMEI and a line number set, i is the IMEI, ai is ANDROID_ID, and p is the shown
        // encoded form of "138"; m is present and ip is not a loopback address.
        assertEquals("3569 a1b2c3 MTM4", info.getString("i") + " " + info.getString("ai") + " " + info.getString("p"));
        assertTrue(info.has("m") && !info.getString("ip").startsWith("127."));
    }

    @Test
    public void windowStylesAndInsets() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Window w = a.getWindow();
        int flags = FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON | FLAG_SECURE;
        // The loop sets and then clears full screen, keep screen on and secure, checking the
        // window flags and the masked system UI bits each time.
        for (boolean on : new boolean[]{true, false}) {
            StatusBarUtils.setFullScreen(a, on, true);
            StatusBarUtils.setKeepScreenOn(a, on);
            StatusBarUtils.setSecureFlag(a, on);
            idle();
            assertEquals(on ? flags : 0, w.getAttributes().flags & flags);
            assertEquals(on ? 4102 : 0, w.getDecorView().getSystemUiVisibility() & 4102);
        }

        ColorDrawable bg = new ColorDrawable(0xff112233);
        // The given drawable becomes the decor root's background, and the color call sets the
        // status bar color and the light status bar flag.
        StatusBarUtils.setStatusBarBackground(a, bg);
        StatusBarUtils.applyStatusBarOnUi(a, 0xff00ff00, Integer.MAX_VALUE, true);
        idle();
        assertSame(bg, w.getDecorView().getRootView().getBackground());
        assertEquals(0xff00ff00, w.getStatusBarColor());
        assertNotEquals(0, w.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Resetting removes that background again.
        StatusBarUtils.resetStatusBar(a);
        idle();
        assertNull(w.getDecorView().getRootView().getBackground());

        // Immersive mode sets translucent status, the status bar color from UiColors, a fixed
        // system UI value and short-edges cutout mode.
        StatusBarUtils.setImmersiveOnUi(a);
        idle();
        assertNotEquals(0, w.getAttributes().flags & FLAG_TRANSLUCENT_STATUS);
        assertEquals(UiColors.statusBarColor, w.getStatusBarColor());
        assertEquals(1280, w.getDecorView().getSystemUiVisibility());
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, w.getAttributes().layoutInDisplayCutoutMode);

        // status bar height and insets, without and with a cutout
        RuntimeContext.getInstance().setContext(app);
        // With the caches cleared and no cutout, the height equals SystemUtil's, there is no
        // cutout rect, and only the top inset is non-zero, in dp.
        reset(StatusBarInfo.class, "cachedStatusBarHeight", "cachedInsets");
        int bar = SystemUtil.getStatusBarHeight(a);
        assertEquals(bar, StatusBarInfo.getStatusBarHeight(a));
        assertNull(StatusBarInfo.getCutoutRect(a));
        JSONObject insets = StatusBarInfo.getInsetsMap(a).build();
        assertEquals(ScreenInfo.getInstance().pxToDp(bar), insets.getInt("top"));
        assertEquals(0, insets.getInt("left") + insets.getInt("right") + insets.getInt("bottom"));

        // The caches are cleared again so the height and insets are computed anew from the cutout
        // applied below.
        reset(StatusBarInfo.class, "cachedStatusBarHeight", "cachedInsets");
        View decor = w.getDecorView();
        // A cutout with a 90 px top inset: after the insets are dispatched, the height is 90 and
        // getCutoutRect gives the insets (0, 90, 0, 0) rather than the bounding rect.
        decor.getViewRootImpl().getInsetsController().getState().setDisplayCutout(
                new DisplayCutout(Insets.of(0, 90, 0, 0), null, new Rect(100, 0, 220, 90), null, null));
        decor.requestApplyInsets();
        idle();
        assertEquals(90, StatusBarInfo.getStatusBarHeight(a));
        assertEquals(new Rect(0, 90, 0, 0), StatusBarInfo.getCutoutRect(a));
        assertEquals(ScreenInfo.getInstance().pxToDp(90), StatusBarInfo.getInsetsMap(a).build().getInt("top"));
    }

    @Test
    public void shake() throws Exception {
        // A fresh detector; adding the first listener registers it for the accelerometer.
        reset(ShakeDetector.class, "instance");
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        int[] shakes = {0};
        ShakeDetector d = ShakeDetector.getInstance(app);
        ShakeDetector.ShakeListener one = new ShakeDetector.ShakeListener() {
            // Removing itself inside onShake tests removal during dispatch, which must not stop
            // the second listener getting the same shake.
            public void onShake() { shakes[0]++; d.removeListener(this); } // one-shot
        };
        ShakeDetector.ShakeListener two = () -> shakes[0] += 10;
        d.addListener(one);
        d.addListener(two);
        assertTrue(shadowOf(sm).hasListener(d, acc));
        // seed; at once, fast but too soon; 80 ms on, fast; 80 ms on, slow
        float[][] readings = {{0, 0, 0}, {100, 0, 0}, {100, 0, 0}, {101, 0, 0}};
        // Readings 0 and 1 add nothing. Reading 2 fires both listeners once (1 + 10 = 11), and the
        // one-shot removes itself. Reading 3 adds nothing, so the count stays 11.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(i < 2 ? 0 : 80);
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, readings[i]).build());
            assertEquals(i < 2 ? 0 : 11, shakes[0]);
        }
        // A detected shake also starts vibration.
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // The first listener is already gone, so removing it again keeps listening while the
        // second remains; removing the last one unregisters from the sensor manager.
        d.removeListener(one);
        assertTrue(d.isListening() && shadowOf(sm).hasListener(d));
        d.removeListener(two);
        assertFalse(d.isListening() || shadowOf(sm).hasListener(d));
    }

    @Test
    public void clientCertificates() throws Exception {
        File p12 = new File(app.getCacheDir(), "c.p12");
        // The running JDK's keytool makes an RSA key pair in a PKCS12 file with the given store
        // password; exit code 0 is required.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "c", "-keyalg", "RSA", "-dname", "CN=t", "-storetype", "PKCS12", "-keystore",
                p12.getPath(), "-storepass", "secret1").inheritIO().start().waitFor());
        // A store loaded under a host name is looked up by that host and yields its RSA key and a
        // chain with subject CN=t.
        assertNotNull(CertStore.loadKeyStore("h.test", p12.getPath(), "secret1"));
        CertStore.CertEntry entry = CertStore.getKeyEntry("h.test");
        assertEquals("RSA", entry.privateKey.getAlgorithm());
        assertEquals("CN=t", entry.certificateChain[0].getSubjectX500Principal().getName());
        // A wrong password returns null and registers no entry for that host.
        assertNull(CertStore.loadKeyStore("w.test", p12.getPath(), "wrong"));
        assertNull(CertStore.getKeyEntry("w.test"));

        // Records the request's outcome: the chain on proceed, an empty array on cancel.
        X509Certificate[][] answer = new X509Certificate[1][];
        class Request extends ClientCertRequest {
            final String host;
            Request(String host) { this.host = host; }
            public String[] getKeyTypes() { return null; }
            public Principal[] getPrincipals() { return null; }
            public String getHost() { return host; }
            public int getPort() { return 443; }
            public void ignore() { }
            public void cancel() { answer[0] = new X509Certificate[0]; }
            public void proceed(PrivateKey key, X509Certificate[] chain) { answer[0] = chain; }
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The web view comes from a FrameContainer built from the asset config, so its client
        // answers the certificate requests.
        WebView web = (WebView) new FrameContainer(activity, WidgetConfig.fromAssets(activity), "main").getFrame().getChildAt(0);
        // A host with a loaded store is answered at once with its stored chain.
        shadowOf(web).getWebViewClient().onReceivedClientCertRequest(web, new Request("h.test"));
        assertEquals(entry.certificateChain[0], answer[0][0]);
        // An unknown host starts the keychain chooser; replying null through its response binder
        // cancels the request, leaving an empty array.
        shadowOf(web).getWebViewClient().onReceivedClientCertRequest(web, new Request("b.test"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.keychain.CHOOSER", chooser.getAction());
        IKeyChainAliasCallback.Stub.asInterface((IBinder) chooser.getExtras().get("response")).alias(null);
        assertEquals(0, answer[0].length);
    }
}
