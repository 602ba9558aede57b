/*
 * Gives other apps this app's files by content URI. getFileUri puts a file's absolute path in the
 * URI path under an authority derived from the package name, and openFile reverses this by opening
 * that path in the requested mode. getType guesses the MIME type from the extension; query,
 * insert, delete and update do nothing.
 */
package com.uzmap.pkg.uzapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the app's files to other apps through content URIs (declared in the manifest, not
 * exported, granting URI permissions).
 */
public class DataProvider extends ContentProvider {

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".dataprovider";
    }

    public static Uri getFileUri(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(getAuthority(context))
                .path(file.getAbsolutePath()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string, such as "r" or "rw", is parsed into ParcelFileDescriptor flags; opening
        // a missing file for reading throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // With no extension, or one MimeTypeMap does not know, the returned type is null.
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
        return ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
