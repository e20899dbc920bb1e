package de.seltatec.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

public class ContentProviderExternalFile extends ContentProvider {
    public static Uri contentUri;
    private static String authority;

    /**
     * Everything after the last dot is the extension, and with no dot the whole string is looked
     * up. Example: "/sdcard/Memo.3GA" gives "3ga" and so "audio/3gpp"; an extension MimeTypeMap
     * does not know gives null.
     */
    public static String getMimeType(String url) {
        int lastDotIndex = url.lastIndexOf('.');
        if (lastDotIndex != -1) {
            url = url.substring(lastDotIndex + 1);
        }
        url = url.toLowerCase(Locale.getDefault());
        if (url.equals("3ga")) {
            return "audio/3gpp";
        }
        if (url.equals("js")) {
            return "text/javascript";
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(url);
    }

    @Override
    public boolean onCreate() {
        authority = getContext().getPackageName();
        contentUri = Uri.parse("content://" + authority + "/");
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return getMimeType(uri.getPath());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getPath();
        if (new File(name).exists()) {
            return ParcelFileDescriptor.open(new File(name), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        Log.d("SELTATEC", "file not found: " + name);
        throw new FileNotFoundException("file not found: " + name);
    }
}
