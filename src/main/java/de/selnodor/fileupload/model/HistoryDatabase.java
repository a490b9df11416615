/*
 * Stores upload history in a single SQLite table and turns its rows back into UploadRecord
 * objects. Callers share one helper from getInstance; search reads rows newest first, saveRecord
 * inserts or updates, and the delete methods remove rows by their plain main URL. The table
 * declares no primary key, so the main URL is what update and delete match on.
 */
package de.selnodor.fileupload.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.selnodor.fileupload.util.CrashReporter;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryDatabase extends SQLiteOpenHelper {
    private static HistoryDatabase instance;

    /**
     * Opens the database file "uploadhistory" at schema version 1 with the default cursor factory.
     */
    private HistoryDatabase(Context context) {
        super(context, "uploadhistory", null, 1);
    }

    /**
     * Lazily creates the shared helper from the application context, so the instance keeps no
     * calling Activity alive.
     */
    public static HistoryDatabase getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new HistoryDatabase(applicationContext.getApplicationContext());
        }
        return instance;
    }

    public List<UploadRecord> search(String query) {
        String selection = null;
        String[] selectionArgs = null;
        // A null or blank query leaves the selection null and returns every row; otherwise the
        // query "cat" becomes the pattern "%cat%", matched against comment or filename.
        if (query != null && query.trim().length() > 0) {
            selection = "comment LIKE ? OR filename LIKE ?";
            String keyword = '%' + query + '%';
            selectionArgs = new String[]{keyword, keyword};
        }

        SQLiteDatabase db = this.getReadableDatabase();
        List<UploadRecord> records = new ArrayList<UploadRecord>();
        Cursor cursor = db.query("uploadhistory", null, selection, selectionArgs, null, null, "timestamp DESC");
        cursor.moveToFirst();
        // The count check makes an empty result leave the loop at once and return an empty list.
        while (cursor.getCount() > 0 && !cursor.isAfterLast()) {
            UploadRecord record = new UploadRecord();
            record.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
            record.setMainUrl(cursor.getString(cursor.getColumnIndex("main_url")));
            record.setHtml(cursor.getString(cursor.getColumnIndex("html")));
            record.setBbcode(cursor.getString(cursor.getColumnIndex("bbcode")));
            record.setDeleteLink(cursor.getString(cursor.getColumnIndex("delete_link")));
            record.setComment(cursor.getString(cursor.getColumnIndex("comment")));
            record.setTags(cursor.getString(cursor.getColumnIndex("tags")));
            record.setFilesize(cursor.getLong(cursor.getColumnIndex("filesize")));
            Date date;
            // Timestamps are read as epoch milliseconds; if reading fails, the record gets Date(0)
            // rather than aborting the whole search.
            try {
                date = new Date(cursor.getLong(cursor.getColumnIndex("timestamp")));
            } catch (Exception e) {
                CrashReporter.logException(e);
                Timber.d(e, "Malformed date in image found!");
                date = new Date(0L);
            }

            record.setTimestamp(date);
            records.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return records;
    }

    public void insertRecord(UploadRecord record) {
        saveRecord(record, false);
    }

    public void saveRecord(UploadRecord record, boolean updateExisting) {
        ContentValues values = new ContentValues();
        values.put("filename", record.getFilename());
        // Link columns take the stored form with the https rewrite off, so the row keeps the text
        // exactly as the record holds it.
        values.put("main_url", record.getMainUrl(false));
        values.put("html", record.getHtml(false));
        values.put("bbcode", record.getBbcode(false));
        values.put("delete_link", record.getDeleteLink(false));
        values.put("comment", record.getComment());
        values.put("tags", record.getTags());
        // Requires a non-null timestamp, which is saved as epoch milliseconds.
        values.put("timestamp", record.getTimestamp().getTime());
        values.put("filesize", record.getFilesize());
        SQLiteDatabase database = this.getWritableDatabase();
        if (updateExisting) {
            // Update mode matches rows by the trimmed main URL, so the record's main URL must be
            // non-null here; when no row matches, nothing is written.
            database.update("uploadhistory", values, "main_url = ?", (new String[]{record.getMainUrl(false).trim()}));
        } else {
            database.insert("uploadhistory", "main_url", values);
        }
        database.close();
    }

    public void deleteRecords(List<UploadRecord> records) {
        if (records != null && records.size() > 0) {
            // Builds one equality clause per record joined by OR; two records give "main_url = ?
            // OR main_url = ? " with one bound argument each, in list order.
            StringBuffer where = new StringBuffer();
            String[] whereArgs = new String[records.size()];
            int counter = 0;
            for (UploadRecord record : records) {
                if (where.length() > 0) {
                    where.append("OR ");
                }
                where.append("main_url").append(" = ? ");
                whereArgs[counter++] = record.getMainUrl(false);
            }
            // incomplete entries are purged along with the given ones
            this.getWritableDatabase().delete("uploadhistory", where.toString() + "OR main_url IS NULL OR bbcode IS NULL", whereArgs);

            this.getWritableDatabase().close();
        }
    }

    public void deleteRecord(UploadRecord record) {
        List<UploadRecord> records = new ArrayList<UploadRecord>();
        records.add(record);
        deleteRecords(records);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No primary key or unique constraint, so repeated inserts of the same URL create
        // duplicate rows that later updates and deletes all hit together.
        db.execSQL("CREATE TABLE IF NOT EXISTS uploadhistory (filename TEXT, main_url TEXT, html TEXT, bbcode TEXT, delete_link TEXT, comment TEXT, tags TEXT, timestamp INTEGER, filesize INTEGER)");
    }

    /**
     * No migration steps exist for the version 1 schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
