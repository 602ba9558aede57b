/*
 * Builds Intents for picking contacts or media, capturing photos and video, calling, texting and
 * email, and opens system settings screens for permissions, app details and notifications. The
 * builders only assemble and return the Intent for the caller to start, while the settings helpers
 * start the activity themselves. It also turns an incoming URI into a JsonBuilder of its query
 * parameters, tests whether a launch Intent is empty and works out which package launched an
 * activity. Branches on API level choose between older and newer platform actions and extras.
 */
package com.uzmap.pkg.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import com.uzmap.pkg.common.permission.impl.PermissionSettings;
import com.uzmap.pkg.uzapp.DataProvider;
import com.uzmap.pkg.uzcore.CoreUtils;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.external.JsonBuilder;
import com.uzmap.pkg.uzcore.external.SystemInfo;
import com.uzmap.pkg.uzcore.external.ToastUtil;

import java.io.File;
import java.util.Set;

public final class IntentFactory {

    public static Intent createContactPickIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Picks from phone-number rows so the result URI points at a number; below API 11 the
        // contacts table URI replaces it.
        intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        if (SystemInfo.sdkVersion < 11) {
            intent.setData(ContactsContract.Contacts.CONTENT_URI);
        }
        return intent;
    }

    public static Intent createMediaPickIntent(int type) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // type 2 picks images or video, type 1 picks video, and any other value picks images.
        if (type == 2) {
            // Below API 11 a single combined type string is used; newer versions pick any type
            // and name the image and video types as the extra MIME types.
            if (SystemInfo.sdkVersion < 11) {
                intent.setType("*/*;image/*;video/*");
            } else {
                String[] mimetypes = {"image/*", "video/*"};
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
            }
        } else {
            if (type == 1) {
                intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.CONTENT_TYPE);
            } else {
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.CONTENT_TYPE);
            }
        }

        // 如果找不到可处理的组件，就使用图片的
        if (!UZCoreUtil.appExist(intent)) {
            // Intent.setData clears the type set earlier, so the fallback is a plain
            // image-collection URI. For example, type 1 with no video picker becomes a pick on the
            // image URI with no MIME type.
            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }

        return intent;
    }

    public static Intent createVideoCaptureIntent(int quality) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality);
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT is passed unchanged, the same as for image capture.
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        return intent;
    }

    public static Intent createImageCaptureIntent(Context context, File imgFile) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the photo to imgFile through the URI DataProvider makes for it, so the
        // caller reads the file rather than a returned bitmap.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, DataProvider.getFileUri(context, imgFile));
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        return intent;
    }

    public static Intent createCallIntent(String number, boolean autoCall) {
        Intent intent = new Intent();
	    if (autoCall) {
            // ACTION_CALL places the call at once, whereas ACTION_DIAL only fills in the dialer.
            // The number is appended to "tel:" as given.
            intent.setAction(Intent.ACTION_CALL);
	    } else {
            intent.setAction(Intent.ACTION_DIAL);
	    }
        Uri data = Uri.parse("tel:" + number);
        intent.setData(data);
        // NEW_TASK lets the intent be started from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent createSmsIntent(String number, String msg) {
        // A null message becomes an empty body instead of the text "null".
        String body = (msg == null) ? "" : msg;
        Uri uri = Uri.parse("smsto:" + number);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", body);
        return intent;
    }

    public static Intent createEmailIntent (String[] attachments, String[] targets, String msg, String subject) {
	    Intent intent;
	    boolean hasAttachments = attachments != null && attachments.length > 0;
	    // With attachments, the intent becomes a generic send of any type that carries only the
	    // first attachment as its stream. Without attachments, a mailto SENDTO limits the choice
	    // to mail apps.
	    if (hasAttachments) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            Uri uri = parseUriSafely(attachments[0]);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            intent = new Intent(Intent.ACTION_SENDTO);
            Uri data = Uri.parse("mailto:");
            intent.setData(data);
        }
        if (targets != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, targets);
        }
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        return intent;
    }

    /**
     * Returns null instead of throwing, for example for a null path, so EXTRA_STREAM may end up
     * null.
     */
    static Uri parseUriSafely(String path) {
	    Uri uri = null;
	    try {
	        uri = Uri.parse(path);
        } catch (Exception e) {
        }
        return uri;
    }

    public static JsonBuilder uriToParamMap(Uri intentData) {
        JsonBuilder out = null;
        // An opaque URI such as "mailto:x" has no query to parse, so only its full text is
        // returned under "data".
        if (!intentData.isHierarchical()) {
            out = new JsonBuilder();
            out.put("data", intentData.toString());
        } else {
            Set<String> names = intentData.getQueryParameterNames();
            if (names != null) {
                JsonBuilder parambag = new JsonBuilder();
                for (String name : names) {
                    // For a name that repeats in the query, getQueryParameter returns only its
                    // first value.
                    parambag.put(name, intentData.getQueryParameter(name));
                }
                out = new JsonBuilder();
                out.put("iosUrl", "");
                out.put("appParam", parambag);
                out.put("data", intentData.toString());
                out.put("iosUrl", intentData.toString());
            }
        }
        return out;
    }

    public final static boolean openPermissionSettings(Activity activity) throws Exception{
        try {
            Intent intent = PermissionSettings.createIntent(activity);
            // The result comes back under request code 16061 in onActivityResult. Exceptions, such
            // as no activity handling the intent, are rethrown to the caller.
            activity.startActivityForResult(intent, 16061);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    public final static boolean openAppDetailsSettings(Activity activity) throws Exception{
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    public final static boolean openNotificationSettings(Context context) {
        boolean out;

        try {
            Intent intent = new Intent();
            // Android O and later take the package in EXTRA_APP_PACKAGE, and 5.0 through 7.1 read
            // the "app_package" and "app_uid" extras. Older releases fall back to the app details
            // screen.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//android 5.0以上
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            } else {// 5.0以前
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
            }
            context.startActivity(intent);

            out = true;
        } catch (Exception e) {
            e.printStackTrace();
            out = false;
        }

        return out;
    }

    /**
     * Returns true for either recognised URL even when opening fails, in which case a toast is
     * shown. A context that is not an Activity fails the cast inside the try and ends in the same
     * toast. false means the URL was not a settings URL.
     */
    public static boolean handleSettingsUrl(Context context, String url) {
        boolean out = true;
        if ("permission-setting:".equals(url)) {
            try {
                openPermissionSettings((Activity) context);
            } catch (Exception e) {
                ToastUtil.show(CoreUtils.SETTINGS_OPEN_FAILED);
            }
        } else if ("app-settings:".equals(url)) {
            try {
                openAppDetailsSettings((Activity) context);
            } catch (Exception e) {
                ToastUtil.show(CoreUtils.SETTINGS_OPEN_FAILED);
            }
        } else {
            out = false;
        }
        return out;
    }

    public static boolean isEmptyIntent(Intent intent) {
        // An intent counts as empty when it is null, when it has neither extras nor data, or when
        // it carries a "profile" extra, whatever else it holds.
        return intent == null || ( (intent.getExtras() == null && intent.getData() == null) || (intent.hasExtra("profile")));
    }

    public static String getReferrer(Activity activity) {
        String data = null;
        try {
            // From API 22 the platform referrer is reduced to its authority, such as the package
            // part of an android-app referrer. Earlier versions try EXTRA_REFERRER on API 17 and
            // up, then the calling package, which is set only when the activity was started for a
            // result. Exceptions leave the result null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Uri referrer = activity.getReferrer();
                if (referrer != null) {
                    data = referrer.getAuthority();
                } else if (referrer != null) {
                    data = referrer.toString();
                }
            } else {
                Intent intent = activity.getIntent();
                if (Build.VERSION.SDK_INT >= 17) {//android 4.2以上
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
                    if (uri != null) {
                        data = uri.toString();
                    }
                }

                if (data == null) {
                    data = activity.getCallingPackage();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }
}
