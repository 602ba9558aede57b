package com.uzmap.pkg.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetCaches() throws Exception {
        for (Object[] f : new Object[][]{{DeviceInfo.class, "deviceInfo"}, {DeviceInfo.class, "deviceId"},
                {DeviceInfo.InstanceId.class, "instanceId"}}) {
            java.lang.reflect.Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
    }

    @Test
    public void withPhoneStatePermission() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String id = DeviceInfo.getDeviceId2(app);
        assertEquals("a1b2c3d4e5f6", id);
        assertEquals(id, app.getSharedPreferences("UzAppStorage", 0).getString("device_id", null));
        assertEquals(id, DeviceInfo.getDeviceId2(app));

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setImei("356938035643809");
        shadowOf(tm).setLine1Number("13800000000");
        JSONObject info = DeviceInfo.getDeviceInfo(app);
        assertEquals("356938035643809", info.getString("i"));
        assertEquals("a1b2c3d4e5f6", info.getString("ai"));
        assertEquals(Base64.getEncoder().encodeToString("13800000000".getBytes("UTF-8")), info.getString("p"));
        info.getString("m");
        String ip = info.getString("ip");
        assertFalse(!ip.isEmpty() && InetAddress.getByName(ip).isLoopbackAddress());
    }

    @Test
    public void withoutPermissionAndInvalidIds() throws Exception {
        JSONObject info = DeviceInfo.getDeviceInfo(app);
        for (String key : new String[]{"i", "m", "ai", "p", "ip"}) {
            assertEquals("", info.getString(key));
        }
        String id = DeviceInfo.getDeviceId2(app);
        assertEquals(32, id.length());
        assertEquals(id, new String(Files.readAllBytes(new File(app.getFilesDir(), "APICLOUD_INSTANCE_ID").toPath())));

        for (String bad : new String[]{"", "Unknown", "02:00:00:00:00:00", "9774d56d682e549c", "00:00:00:00:00:00"}) {
            app.getSharedPreferences("UzAppStorage", 0).edit().putString("device_id", bad).commit();
            assertEquals(id, DeviceInfo.getDeviceId2(app));
        }
        app.getSharedPreferences("UzAppStorage", 0).edit().putString("device_id", "0a:1b:2c").commit();
        assertEquals("0a:1b:2c", DeviceInfo.getDeviceId2(app));
    }
}
