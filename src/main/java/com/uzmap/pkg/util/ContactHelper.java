/*
 * Reads data back from content URIs returned by picker activities, using the runtime's application
 * context for its ContentResolver. getDataPath resolves a media URI to the file path in its DATA
 * column. getContactInfo reads a picked phone entry's display name and number into a JsonBuilder
 * with a status flag. Every cursor opened here is closed before returning.
 */
package com.uzmap.pkg.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;

import com.uzmap.pkg.uzcore.RuntimeContext;
import com.uzmap.pkg.uzcore.external.JsonBuilder;
import com.uzmap.pkg.uzcore.external.SystemInfo;

public final class ContactHelper {

    /**
     * Returns null when the query yields no cursor. It also returns null when the column is absent
     * or the cursor is empty, since those cases throw inside the try and the exception is
     * swallowed. The cursor is closed either way.
     */
    public static String getDataPath(Uri uri) {
        String path = null;

        Context context = RuntimeContext.getInstance().getContext();
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            try {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            } catch (Exception e) {

            } finally {
                cursor.close();
            }
        }

        return path;
    }

    /**
     * The returned JSON always has the status, name and phone keys, even when uri is null.
     */
    public static JsonBuilder getContactInfo(Uri uri) {
        boolean status = false;
        String name, phone;
        phone = name = "";

        Context context = RuntimeContext.getInstance().getContext();
        if (uri != null) {
            if (uri != null) {
                ContentResolver resolver = context.getContentResolver();
                Cursor contactCursor;
                // Before API 11 the URI is queried with every column. Later versions query the
                // same URI restricted to the id, name and number columns, filtered to Phone._ID
                // equal to its last path segment; for example, a URI ending in "/42" selects _ID
                // 42.
                if (SystemInfo.sdkVersion < 11) {
                    contactCursor = resolver.query(uri, null, null, null, null);
                } else {
                    String id = uri.getLastPathSegment();
                    contactCursor = resolver.query(uri,
                        new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER },
                        Phone._ID + "=?",
                        new String[] { id },
                        null
                    );
                }

                if (contactCursor != null) {
                    if (contactCursor.moveToFirst()) {
                        int idIX = contactCursor.getColumnIndex(Phone._ID);
                        int nameIX = contactCursor.getColumnIndex(Phone.DISPLAY_NAME);
                        int numberIX = contactCursor.getColumnIndex(Phone.NUMBER);

                        if (0 < nameIX) {
                            name = contactCursor.getString(nameIX);
                        }

                        // When the number column fails the index test, the number is looked up in
                        // Phone.CONTENT_URI using this row's id as CONTACT_ID, and the first match
                        // is used.
                        if (0 < numberIX) {//联系人有电话号码
                            phone = contactCursor.getString(numberIX);
                        } else {//联系人未设置电话号码
                            String reId = contactCursor.getString(idIX);
                            Cursor numbersCursor = resolver.query(
                                Phone.CONTENT_URI,
                                null,
                                Phone.CONTACT_ID + "=" + reId,
                                null,
                                null
                            );
                            if(numbersCursor != null) {
                                if (numbersCursor.moveToFirst()) {
                                    phone = numbersCursor.getString(numbersCursor.getColumnIndex(Phone.NUMBER));
                                }
                                numbersCursor.close();
                            }
                        }
                    }
                    // Closed whether or not a row was found; name and phone stay empty strings if
                    // none was.
                    contactCursor.close();
                }
            } else {
                phone = "";
                name = "";
            }

            // Status is true only when both name and phone are non-empty. A null uri keeps status
            // false with empty strings.
            if (!StringUtil.isEmpty(name) && !StringUtil.isEmpty(phone)) {
                status = true;
            } else {
                status = false;
            }
        }

        JsonBuilder ret = new JsonBuilder();
        ret.put("status", status);
        ret.put("name", name);
        ret.put("phone", phone);
        return ret;
    }
}
