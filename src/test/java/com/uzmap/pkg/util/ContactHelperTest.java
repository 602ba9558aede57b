/*
 * Tests ContactHelper against one test ContentProvider registered under both the contacts and the
 * media authority. Store decides its answer from the URI and the selection, so each picked phone
 * row id leads to a known result. getContactInfo is checked for name, phone and status on rows 5,
 * 6 and 7 and on a null URI. getDataPath is checked for a media id with a stored path and one
 * without.
 */
package com.uzmap.pkg.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.uzmap.pkg.uzcore.RuntimeContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactHelperTest {

    /** A contacts and media store: phone row 5 has a number, row 6 has none, row 7 no name. */
    public static class Store extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Media queries return one _data row only when the URI ends in id 1; any other id gets
            // an empty cursor.
            if ("media".equals(uri.getAuthority())) {
                MatrixCursor c = new MatrixCursor(new String[] {"_data"});
                if (uri.getLastPathSegment().equals("1")) {
                    c.addRow(new Object[] {"/sdcard/DCIM/a.jpg"});
                }
                return c;
            }
            // A selection on the contact id column is the phone table lookup; it returns number
            // "555" only when the selection ends in "=6", otherwise a null number.
            if (selection.startsWith(Phone.CONTACT_ID)) {
                MatrixCursor c = new MatrixCursor(new String[] {Phone._ID, Phone.NUMBER});
                c.addRow(new Object[] {9, selection.endsWith("=6") ? "555" : null});
                return c;
            }
            // This branch reads the row id from args[0], so it expects the id as the first
            // selection argument.
            String id = args[0];
            if (id.equals("6")) {
                // Row 6 has no number column, so its number has to come from the phone table
                // lookup above.
                MatrixCursor c = new MatrixCursor(new String[] {Phone._ID, Phone.DISPLAY_NAME});
                c.addRow(new Object[] {6, "Bo"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER});
            // Row 7 has an empty display name; other ids get the name "Al", and every id in this
            // branch gets 10086.
            c.addRow(new Object[] {id, id.equals("7") ? "" : "Al", "10086"});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        RuntimeContext.getInstance().setContext(RuntimeEnvironment.getApplication());
        // The same class serves both authorities; query tells them apart by the URI's authority.
        Robolectric.setupContentProvider(Store.class, "com.android.contacts");
        Robolectric.setupContentProvider(Store.class, "media");
    }

    @Test
    public void contactInfoOfPickedPhoneRow() throws Exception {
        // Row 5 has both columns, so status is true with name "Al" and phone 10086.
        JSONObject info = ContactHelper.getContactInfo(Uri.withAppendedPath(Phone.CONTENT_URI, "5")).build();
        assertTrue(info.getBoolean("status"));
        assertEquals("Al", info.getString("name"));
        assertEquals("10086", info.getString("phone"));

        // No number column: the number comes from the phone table through the contact id.
        info = ContactHelper.getContactInfo(Uri.withAppendedPath(Phone.CONTENT_URI, "6")).build();
        assertTrue(info.getBoolean("status"));
        assertEquals("555", info.getString("phone"));

        // Row 7's empty name makes status false, but the phone is still filled from the row.
        info = ContactHelper.getContactInfo(Uri.withAppendedPath(Phone.CONTENT_URI, "7")).build();
        assertFalse(info.getBoolean("status"));
        assertEquals("10086", info.getString("phone"));
        // The picker was cancelled.
        assertFalse(ContactHelper.getContactInfo(null).build().getBoolean("status"));
    }

    @Test
    public void dataPathOfMediaUri() {
        // Id 1 gives the stored path; id 2 gets an empty cursor and yields null.
        assertEquals("/sdcard/DCIM/a.jpg", ContactHelper.getDataPath(Uri.parse("content://media/images/1")));
        assertNull(ContactHelper.getDataPath(Uri.parse("content://media/images/2")));
    }
}
