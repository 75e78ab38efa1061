// Stand-in for the device's media index (MediaStore's provider, authority "media"), which Robolectric lacks:
// at each query it indexes the files and folders under external storage into SQLite and answers the query
// from that index, as the device's MediaStore answers from its own. Not declared in the app's manifest:
// the example and the tests register it.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import java.io.File;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, date_modified INTEGER,"
                + " mime_type TEXT, media_type INTEGER, duration INTEGER, width INTEGER, height INTEGER,"
                + " artist TEXT, album TEXT, title TEXT)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        db.delete("files", null, null);
        index(Environment.getExternalStorageDirectory());
        // The URI is ignored: every query is answered from the one files table, where MediaStore's
        // URIs select a volume and a kind of media.
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    private void index(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            ContentValues row = new ContentValues();
            row.put("_data", f.getAbsolutePath());
            row.put("_size", f.length());
            row.put("date_modified", f.lastModified() / 1000);
            String mime = null;
            if (f.isFile()) {
                String name = f.getName();
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            }
            row.put("mime_type", mime);
            row.put("media_type", mime == null ? 0 : mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2 : mime.startsWith("video/") ? 3 : 0);
            db.insert("files", null, row);
            if (f.isDirectory()) index(f);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // MediaStore accepts inserts for new media; this stub refuses them, and refuses updates
        // and deletes too.
        throw new UnsupportedOperationException("The index is built from the files themselves");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The index is built from the files themselves");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The index is built from the files themselves");
    }
}
