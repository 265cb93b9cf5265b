// Small working replacement of ActiveAndroid's ContentProvider: read-only access to the model tables under
// content://<package>/<table name lower-cased>[/<id>] for CursorLoaders. Model.save()/delete(), Delete and
// Update notify these URIs, and the cursors watch them.
package com.activeandroid.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.Locale;

public class ContentProvider extends android.content.ContentProvider {

    /**
     * The authority is the package name (of the context given to ActiveAndroid.initialize, which
     * is this provider's package), so the URI does not depend on when the provider is created.
     */
    public static Uri createUri(Class<? extends Model> type, Long id) {
        String uri = "content://" + ActiveAndroid.getContext().getPackageName() + "/"
                + TableInfo.get(type).getTableName().toLowerCase(Locale.US);
        return Uri.parse(id != null ? uri + "/" + id : uri);
    }

    /** Tells the loaders watching the table of type (descendant URIs included) that it changed. */
    public static void notifyChange(Class<? extends Model> type, Long id) {
        ActiveAndroid.getContext().getContentResolver().notifyChange(createUri(type, id), null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Queries the whole table named by the URI (SQLite table names ignore case). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = ActiveAndroid.getDatabase().query(uri.getPathSegments().get(0), projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
