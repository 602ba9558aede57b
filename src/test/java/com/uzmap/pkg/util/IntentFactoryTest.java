/*
 * Checks IntentFactory's static helpers under Robolectric: pick, capture, call, SMS and email
 * intents, turning a URI into a parameter map, settings URLs, and the empty-intent and referrer
 * checks. Before each test, setUp puts the application into the RuntimeContext singleton and
 * builds a started Activity, so helpers that take a context or launch pages can be given either
 * one. Some tests register resolvable activities on the shadow package manager, which changes the
 * data URI a media pick chooses. The capture test links IntentFactory to DataProvider: the
 * provider, registered under the same authority, opens the content URI that the factory put in the
 * intent.
 */
package com.uzmap.pkg.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import com.uzmap.pkg.uzapp.DataProvider;
import com.uzmap.pkg.uzcore.CoreUtils;
import com.uzmap.pkg.uzcore.RuntimeContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class IntentFactoryTest {

    /**
     * A fully set-up Activity whose shadow records the intents the factory launches from it.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // Robolectric makes a fresh application for each test, so the singleton is pointed at it
        // again here, before the activity is built.
        RuntimeContext.getInstance().setContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void contactAndMediaPick() {
        Intent contact = IntentFactory.createContactPickIntent();
        assertEquals(Intent.ACTION_PICK, contact.getAction());
        // The pick targets phone-number rows, not whole contacts.
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contact.getData());

        // No gallery app is installed, so image and video picks fall back to the images URI.
        Intent image = IntentFactory.createMediaPickIntent(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image.getData());
        Intent video = IntentFactory.createMediaPickIntent(1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, video.getData());
        Intent both = IntentFactory.createMediaPickIntent(2);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, both.getData());
    }

    @Test
    public void mediaPickKeepsVideoUriWhenAnAppHandlesIt() {
        // The probe has the same action, data and type as the factory's video pick, so registering
        // it makes that pick resolvable.
        Intent probe = new Intent(Intent.ACTION_PICK);
        probe.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.CONTENT_TYPE);
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "gallery";
        info.activityInfo.name = "gallery.Pick";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(probe, info);
        // With a handler present, mode 1 keeps the video URI instead of falling back to images.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, IntentFactory.createMediaPickIntent(1).getData());
        // Image or video: any type, narrowed by the extra MIME types.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("*/*"), info);
        Intent both = IntentFactory.createMediaPickIntent(2);
        // Type and MIME extras are joined into one string, so a failure shows both.
        assertEquals("*/* [image/*, video/*]", both.getType() + " " + java.util.Arrays.toString(both.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
    }

    @Test
    public void captureIntentsAndServedOutputFile() throws Exception {
        Intent video = IntentFactory.createVideoCaptureIntent(1);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        assertEquals(1, video.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));

        // The file must exist and hold data, because the provider later opens it and the first
        // byte read must be 1.
        File img = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.jpg");
        FileOutputStream out = new FileOutputStream(img);
        out.write(new byte[] {1, 2, 3});
        out.close();
        Intent capture = IntentFactory.createImageCaptureIntent(activity, img);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The output is a content URI under DataProvider's authority, not a file: URI for the
        // file.
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", uri.getScheme());
        assertEquals(DataProvider.getAuthority(activity), uri.getAuthority());

        // Reading the intent's URI through the provider must lead back to shot.jpg, which ties the
        // factory's URI format to the provider's lookup.
        DataProvider provider = Robolectric.setupContentProvider(DataProvider.class, DataProvider.getAuthority(activity));
        ParcelFileDescriptor pfd = provider.openFile(uri, "r");
        FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
        assertEquals(1, in.read());
        in.close();
        assertEquals("image/jpeg", provider.getType(uri));
    }

    @Test
    public void callSmsAndEmail() {
        // false gives a dial screen and true a direct call, both with a tel: URI.
        Intent dial = IntentFactory.createCallIntent("10086", false);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        assertEquals(Intent.ACTION_CALL, IntentFactory.createCallIntent("10086", true).getAction());

        Intent sms = IntentFactory.createSmsIntent("10086", null);
        assertEquals("smsto:10086", sms.getDataString());
        // A null body becomes an empty sms_body extra; the extra is still present.
        assertEquals("", sms.getStringExtra("sms_body"));

        // With no attachments: SENDTO with a bare mailto: URI, and the recipients go in
        // EXTRA_EMAIL.
        Intent plain = IntentFactory.createEmailIntent(null, new String[] {"a@b.c"}, "body", "subj");
        assertEquals(Intent.ACTION_SENDTO, plain.getAction());
        assertEquals("mailto:", plain.getDataString());
        assertEquals("a@b.c", plain.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("subj", plain.getStringExtra(Intent.EXTRA_SUBJECT));

        // With attachments the action is SEND, and the first URI becomes EXTRA_STREAM; null
        // recipients leave EXTRA_EMAIL unset.
        Intent attached = IntentFactory.createEmailIntent(new String[] {"file:///sdcard/a.txt", "file:///b"}, null, "body", "s");
        assertEquals(Intent.ACTION_SEND, attached.getAction());
        assertEquals(Uri.parse("file:///sdcard/a.txt"), attached.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(attached.hasExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void uriToParamMap() throws Exception {
        // An opaque URI (no //) gives a map whose only key is data.
        JSONObject opaque = IntentFactory.uriToParamMap(Uri.parse("mailto:a@b.c")).build();
        assertEquals("mailto:a@b.c", opaque.getString("data"));
        assertEquals(1, opaque.length());

        // For a hierarchical URI, each query pair goes into appParam as a string ("7", not 7), and
        // the full URI is copied into both iosUrl and data.
        JSONObject h = IntentFactory.uriToParamMap(Uri.parse("myapp://open?id=7&name=x")).build();
        assertEquals("7", h.getJSONObject("appParam").getString("id"));
        assertEquals("x", h.getJSONObject("appParam").getString("name"));
        assertEquals("myapp://open?id=7&name=x", h.getString("iosUrl"));
        assertEquals("myapp://open?id=7&name=x", h.getString("data"));
    }

    @Test
    public void settingsUrls() {
        ShadowActivity sa = Shadows.shadowOf(activity);
        // A URL that is not a settings scheme returns false and launches nothing.
        assertFalse(IntentFactory.handleSettingsUrl(activity, "http://x"));
        assertNull(sa.getNextStartedActivity());

        // permission-setting: opens the app-details page for a result, with request code 16061.
        assertTrue(IntentFactory.handleSettingsUrl(activity, "permission-setting:"));
        ShadowActivity.IntentForResult forResult = sa.getNextStartedActivityForResult();
        assertEquals(16061, forResult.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, forResult.intent.getAction());

        // Clearing makes the next read return only the app-settings launch.
        sa.clearNextStartedActivities();
        assertTrue(IntentFactory.handleSettingsUrl(activity, "app-settings:"));
        Intent details = sa.getNextStartedActivity();
        // app-settings: starts the details page without a result, addressed by a package: URI for
        // this app.
        assertEquals("package:" + activity.getPackageName(), details.getDataString());

        // A plain context cannot open the pages: the failure is shown to the user.
        assertTrue(IntentFactory.handleSettingsUrl(RuntimeEnvironment.getApplication(), "app-settings:"));
        // The failure toast appears only after main-looper work has run, so the looper is idled
        // before the toast is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(CoreUtils.SETTINGS_OPEN_FAILED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationSettings() {
        // Notification settings are opened for this app, named by EXTRA_APP_PACKAGE.
        assertTrue(IntentFactory.openNotificationSettings(activity));
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void emptyIntentAndReferrer() {
        // Null counts as empty, and so does an intent with neither data nor extras.
        assertTrue(IntentFactory.isEmptyIntent(null));
        assertTrue(IntentFactory.isEmptyIntent(new Intent()));
        assertFalse(IntentFactory.isEmptyIntent(new Intent().setData(Uri.parse("a://b"))));
        // Data alone makes an intent non-empty, but data plus a profile extra counts as empty
        // again.
        assertTrue(IntentFactory.isEmptyIntent(new Intent().setData(Uri.parse("a://b")).putExtra("profile", 1)));

        Intent start = new Intent().putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.other.app"));
        Activity referred = Robolectric.buildActivity(Activity.class, start).setup().get();
        assertEquals("com.other.app", IntentFactory.getReferrer(referred));
        assertNotNull(activity);
    }
}
