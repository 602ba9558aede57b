package com.uzmap.pkg.permission.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;

import com.uzmap.pkg.common.permission.PermissionCallback;
import com.uzmap.pkg.common.permission.PermissionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionHandlerTest {
    private static final String CAMERA = Manifest.permission.CAMERA;

    public static class Host extends Activity implements PermissionCallback, PermissionListener {
        String events = "";

        public void onPermissionsDenied(int code, String[] permissions) {
            events += "denied" + code + permissions[0];
        }

        public void onRationaleAccepted(int code) {
            events += "accepted" + code;
        }

        public void onRationaleDenied(int code) {
            events += "refused" + code;
        }
    }

    private void notifications(Activity a, boolean on) {
        shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(on);
    }

    @Test
    public void requestSplitsNotificationEntry() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity sa = shadowOf(a);
        PermissionHandler<Activity> handler = PermissionHandler.of(a);
        notifications(a, false);
        handler.requestPermissions(5, CAMERA, "OP_POST_NOTIFICATION");
        assertArrayEquals(new String[]{CAMERA}, sa.getLastRequestedPermission().requestedPermissions);
        assertEquals(5, sa.getLastRequestedPermission().requestCode);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, sa.getNextStartedActivity().getAction());
        assertFalse(handler.shouldShowRationale("OP_POST_NOTIFICATION"));
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(handler.shouldShowRationale(CAMERA));

        // notifications on: nothing opens; the entry alone asks the system for nothing
        sa.clearNextStartedActivities();
        notifications(a, true);
        Activity b = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHandler.of(b).requestPermissions(6, "OP_POST_NOTIFICATION");
        assertNull(shadowOf(b).getLastRequestedPermission());
        assertNull(shadowOf(b).getNextStartedActivity());
        assertTrue(PermissionHandler.of(b).shouldShowRationale("OP_POST_NOTIFICATION"));
    }

    @Test
    public void rationaleDialog() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        PermissionHandler<Activity> handler = PermissionHandler.of(host);
        handler.showRationaleDialog("Title", "Allow", "Deny", 7, true, CAMERA);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowAlertDialog sd = shadowOf(dialog);
        assertEquals("Title", sd.getTitle().toString());
        assertEquals("Allow", sd.getMessage().toString());
        assertEquals("Allow", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Deny", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(sd.isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("refused7denied7" + CAMERA, host.events);
        assertNull(shadowOf(host).getLastRequestedPermission());

        host.events = "";
        handler.showRationaleDialog("Title", "Allow", "Deny", 8, false, CAMERA);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("accepted8", host.events);
        assertEquals(8, shadowOf(host).getLastRequestedPermission().requestCode);
    }
}
