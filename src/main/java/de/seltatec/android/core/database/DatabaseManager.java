/*
 * Opens the app's SQLite database at schema version 2, which has tables for basket items, books,
 * bookmarks and news, and offers lookup and deletion of book rows by their internal id. Opening
 * happens in the constructor: through SQLiteOpenHelper it either creates the full version-2 schema
 * on a fresh install or migrates a version-1 database. The migration also renames book files on
 * disk under the application's booksPath so their names match the lower-cased ids written to the
 * table. Integer states stored in the table are turned back into Seltatec enum values when a book
 * is read.
 */
package de.seltatec.android.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.model.book.Seltatec;

import java.io.File;
import java.text.SimpleDateFormat;

public class DatabaseManager extends SQLiteOpenHelper {
    private static final String logTag = DatabaseManager.class.getSimpleName();
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static String databaseName = "main_de.sqlite";
    private SeltatecAndroidApplication application;
    private SQLiteDatabase database;

    /**
     * The application is stored before getWritableDatabase runs, because that call may run
     * onUpgrade right away and the migration reads application.booksPath. Swapping the two lines
     * would break the upgrade.
     */
    public DatabaseManager(SeltatecAndroidApplication application) {
        // The 2 is the schema version. Raising it makes SQLiteOpenHelper call onUpgrade with the
        // stored and the new version the next time the database is opened.
        super(application, databaseName, null, 2);
        this.application = application;
        this.database = getWritableDatabase();
        Log.i(logTag, "database: using writable database at path: " + this.database.getPath());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("SELTATEC", "creating new database");
        try {
            // The field is set from the callback argument because the constructor's
            // getWritableDatabase has not returned yet, so this.database is still null at this
            // point.
            this.database = db;
            // A fresh database is created directly in the version-2 layout, so migrateToV2 never
            // runs for it. A failing statement is logged and not rethrown, and the tables after it
            // are not created.
            db.execSQL("CREATE TABLE 'basket' ('id' INTEGER PRIMARY KEY  NOT NULL ,'articlenumber' VARCHAR,'title' VARCHAR,'subtitle' VARCHAR,'description' VARCHAR,'imageurl' VARCHAR, 'packaging' VARCHAR,'price' DOUBLE NOT NULL ,'quantity' INTEGER,'unit' INTEGER NOT NULL  DEFAULT (1) , 'added' DATETIME, 'stockstate' INTEGER DEFAULT 0, 'stockdescription' VARCHAR, 'stockcount' INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE 'book' ('id' INTEGER PRIMARY KEY NOT NULL ,'internal_id' VARCHAR,'version' VARCHAR,'title' VARCHAR,'description' VARCHAR,'category' VARCHAR,'valid_from' DATETIME NOT NULL,'valid_to' DATETIME NOT NULL,'cover_url' VARCHAR,'download_url' VARCHAR,'download_size' INTEGER,'state' INTEGER,'state_installation' INTEGER, 'is_public' BOOL NOT NULL  DEFAULT 0, 'latestversion' VARCHAR, 'permissions'  VARCHAR NOT NULL DEFAULT '', 'price' DOUBLE DEFAULT 0 NOT NULL, 'paid' INTEGER NOT NULL DEFAULT 0, 'subscriptions' VARCHAR NOT NULL DEFAULT '', 'download_id' INTEGER, 'insert_date' DATETIME NOT NULL)");
            db.execSQL("CREATE TABLE 'bookmark' ('id' INTEGER PRIMARY KEY  NOT NULL ,'book_id' VARCHAR NOT NULL ,'title' VARCHAR,'page' INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE 'news' ('id' INTEGER PRIMARY KEY NOT NULL, 'title' VARCHAR, 'link_external' VARCHAR, 'text_short' TEXT, 'text_long' TEXT, 'category' VARCHAR, 'channel' VARCHAR, 'image_url_small' VARCHAR, 'image_url_large' VARCHAR, 'publication_date' DATETIME)");
        } catch (SQLException e) {
            Log.e(logTag, logTag, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(logTag, "upgrading database from version " + oldVersion + " to " + newVersion);
        // Setting the field here makes this.database and db the same connection, which migrateToV2
        // relies on because it uses both.
        this.database = db;
        // Only an upgrade from version 1 changes anything; any other old version leaves the schema
        // as it is.
        if (oldVersion == 1) {
            migrateToV2(db);
        }
    }

    // recreates news and basket, rebuilds the book table with lower-cased ids and renames the stored book files to match
    private void migrateToV2(SQLiteDatabase db) {
        // News and basket rows are dropped, not copied, so their contents are lost on upgrade.
        this.database.execSQL("DROP TABLE IF EXISTS news");
        db.execSQL("CREATE TABLE 'news' ('id' INTEGER PRIMARY KEY NOT NULL, 'title' VARCHAR, 'link_external' VARCHAR, 'text_short' TEXT, 'text_long' TEXT, 'category' VARCHAR, 'channel' VARCHAR, 'image_url_small' VARCHAR, 'image_url_large' VARCHAR, 'publication_date' DATETIME)");
        this.database.execSQL("DROP TABLE IF EXISTS basket");
        db.execSQL("CREATE TABLE 'basket' ('id' INTEGER PRIMARY KEY  NOT NULL ,'articlenumber' VARCHAR,'title' VARCHAR,'subtitle' VARCHAR,'description' VARCHAR,'imageurl' VARCHAR, 'packaging' VARCHAR,'price' DOUBLE NOT NULL ,'quantity' INTEGER,'unit' INTEGER NOT NULL  DEFAULT (1) , 'added' DATETIME, 'stockstate' INTEGER DEFAULT 0, 'stockdescription' VARCHAR, 'stockcount' INTEGER NOT NULL DEFAULT 0)");
        String tableName = "book";
        String tempTableName = "book_tmp";
        String templateSQL = "ALTER TABLE '" + tableName + "' RENAME TO '" + tempTableName + "'";
        // Books are rebuilt in four steps: the old table is renamed aside, the new layout is
        // created, each row is copied, and then the copy is dropped.
        db.execSQL(templateSQL);
        String createBookSql = "CREATE TABLE 'book' ('id' INTEGER PRIMARY KEY NOT NULL ,'internal_id' VARCHAR,'version' VARCHAR,'title' VARCHAR,'description' VARCHAR,'category' VARCHAR,'valid_from' DATETIME NOT NULL,'valid_to' DATETIME NOT NULL,'cover_url' VARCHAR,'download_url' VARCHAR,'download_size' INTEGER,'state' INTEGER,'state_installation' INTEGER, 'is_public' BOOL NOT NULL  DEFAULT 0, 'latestversion' VARCHAR, 'permissions'  VARCHAR NOT NULL DEFAULT '', 'price' DOUBLE DEFAULT 0 NOT NULL, 'paid' INTEGER NOT NULL DEFAULT 0, 'subscriptions' VARCHAR NOT NULL DEFAULT '', 'download_id' INTEGER, 'insert_date' DATETIME NOT NULL)";
        db.execSQL(createBookSql);
        Cursor cursor = this.database.rawQuery("SELECT * FROM '" + tempTableName + "'", null);
        while (cursor.moveToNext()) {
            String fileBook_id = cursor.getString(cursor.getColumnIndex("internal_id"));
            // The id is lower-cased with the default locale. Example: id "AB12" renames
            // booksPath/AB12.zip to booksPath/ab12.zip and booksPath/AB12 to booksPath/ab12, each
            // only if it exists.
            String lowercaseBookId = fileBook_id.toLowerCase();
            String filePath = this.application.booksPath + File.separator + fileBook_id;
            String zipFilePath = filePath + ".zip";
            String lowercaseFilePath = this.application.booksPath + File.separator + lowercaseBookId;
            String lowercaseZipFilePath = lowercaseFilePath + ".zip";
            if (new File(zipFilePath).exists()) {
                new File(zipFilePath).renameTo(new File(lowercaseZipFilePath));
            }
            if (new File(filePath).exists()) {
                new File(filePath).renameTo(new File(lowercaseFilePath));
            }
            ContentValues values = new ContentValues();
            // The old primary key is kept, so each book keeps its row id.
            values.put("id", cursor.getInt(cursor.getColumnIndex("id")));
            values.put("internal_id", lowercaseBookId);
            values.put("version", cursor.getString(cursor.getColumnIndex("version")));
            values.put("title", cursor.getString(cursor.getColumnIndex("title")));
            values.put("description", cursor.getString(cursor.getColumnIndex("description")));
            values.put("category", cursor.getString(cursor.getColumnIndex("category")));
            values.put("valid_from", cursor.getString(cursor.getColumnIndex("valid_from")));
            values.put("valid_to", cursor.getString(cursor.getColumnIndex("valid_to")));
            values.put("cover_url", cursor.getString(cursor.getColumnIndex("cover_url")));
            values.put("download_url", cursor.getString(cursor.getColumnIndex("download_url")));
            values.put("download_size", cursor.getInt(cursor.getColumnIndex("download_size")));
            values.put("state", cursor.getInt(cursor.getColumnIndex("state")));
            values.put("state_installation", cursor.getInt(cursor.getColumnIndex("state_installation")));
            values.put("is_public", cursor.getInt(cursor.getColumnIndex("is_public")));
            // These columns get fixed values instead of being read from the old row: latest
            // version 1.0, no permissions or subscriptions, price 0 and unpaid.
            values.put("latestversion", "1.0");
            values.put("permissions", "");
            values.put("price", 0.0d);
            values.put("paid", 0);
            values.put("subscriptions", "");
            values.put("download_id", cursor.getInt(cursor.getColumnIndex("download_id")));
            values.put("insert_date", cursor.getString(cursor.getColumnIndex("insert_date")));
            db.insert("book", null, values);
        }
        cursor.close();
        // The temporary table is dropped only after every row has been copied and the cursor
        // closed.
        this.database.execSQL("DROP TABLE IF EXISTS " + tempTableName);
    }

    /**
     * Maps the stored state column back to the enum: 0 Default, 1 New, 2 Expired, 3 Deleted, 4
     * UpdateAvailable. Any other value, for example 9, falls back to Default.
     */
    private Seltatec.StateGeneral toStateGeneral(int i) {
        if (i == 0) {
            return Seltatec.StateGeneral.StateGeneralDefault;
        }
        if (i == 1) {
            return Seltatec.StateGeneral.StateGeneralNew;
        }
        if (i == 2) {
            return Seltatec.StateGeneral.StateGeneralExpired;
        }
        if (i == 3) {
            return Seltatec.StateGeneral.StateGeneralDeleted;
        }
        if (i == 4) {
            return Seltatec.StateGeneral.StateGeneralUpdateAvailable;
        }
        return Seltatec.StateGeneral.StateGeneralDefault;
    }

    /**
     * Maps 0 to Pending, 1 to Downloading, 2 to Downloaded and 3 to Unzipped; any other stored
     * value is read as Pending.
     */
    private Seltatec.StateInstallation toStateInstallation(int i) {
        if (i == 0) {
            return Seltatec.StateInstallation.StateInstallationPending;
        }
        if (i == 1) {
            return Seltatec.StateInstallation.StateInstallationDownloading;
        }
        if (i == 2) {
            return Seltatec.StateInstallation.StateInstallationDownloaded;
        }
        if (i == 3) {
            return Seltatec.StateInstallation.StateInstallationUnzipped;
        }
        return Seltatec.StateInstallation.StateInstallationPending;
    }

    public Seltatec findBook(String bookId) {
        Seltatec seltatec;
        // The comparison is exact and case-sensitive, so "AB12" does not find a row stored as
        // "ab12".
        Cursor c = this.database.query("book", new String[]{"internal_id", "title", "state", "state_installation", "paid"}, "internal_id=?", new String[]{bookId}, null, null, null, null);
        // No matching row gives null. With several matches only the first row is read, and only
        // the five selected columns are filled in.
        if (c == null || c.getCount() <= 0) {
            seltatec = null;
        } else {
            c.moveToFirst();
            seltatec = new Seltatec();
            seltatec.setInternalId(c.getString(0));
            seltatec.setTitle(c.getString(1));
            seltatec.setGeneralState(toStateGeneral(c.getInt(2)));
            seltatec.setInstallationState(toStateInstallation(c.getInt(3)));
            // Any non-zero paid value counts as paid.
            seltatec.setPaid(c.getInt(4) != 0);
        }
        if (c != null) {
            c.close();
        }
        return seltatec;
    }

    public void deleteBook(String bookId) {
        // Removes only the table rows; files under booksPath are left in place.
        this.database.delete("book", "internal_id=?", new String[]{bookId});
    }
}
