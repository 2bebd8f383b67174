/*
 * Keeps the bookmarks and the blocked writers in a local SQLite database, through one shared
 * helper. getInstance creates the helper and opens the writable database only on its first call,
 * and stores both in static fields. Every query method uses that static database, so getInstance
 * must run before any of them. BOOKMARK holds one text column. BLOCK holds site and user pairs,
 * which getBlockList joins with ",;,;" for BlockAdapter.
 */
package com.ic.allinonecommuity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class BookmarkDbHelper extends SQLiteOpenHelper {
    private static BookmarkDbHelper instance;
    /**
     * Set only inside getInstance; shared by every method below.
     */
    private static SQLiteDatabase db;

    private BookmarkDbHelper(Context context) {
        // Version 2 is the current schema; a database made at version 1 goes through onUpgrade.
        super(context, "BookMark.db", null, 2);
    }

    static BookmarkDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BookmarkDbHelper(context);
            db = instance.getWritableDatabase();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE BOOKMARK(SCRAP TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE BLOCK(SITE TEXT, USER TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Upgrading to version 2 adds the BLOCK table, which version 1 lacked; BOOKMARK is left as
        // is.
        if (newVersion == 2) {
            sqLiteDatabase.execSQL("CREATE TABLE BLOCK(SITE TEXT, USER TEXT)");
        }
    }

    /*북마크 유틸*/
    ArrayList<String> getBookmarks() {
        ArrayList<String> bookMarks = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM BOOKMARK", null);
        while (c.moveToNext()) {
            bookMarks.add(c.getString(0));
        }
        c.close();
        return bookMarks;
    }

    void deleteBookmark(String scrapStr) {
        // Single quotes are stripped here and in insertBookmark alike, so a value such as "it's"
        // is stored and matched as "its".
        db.execSQL("DELETE FROM BOOKMARK WHERE SCRAP='" + scrapStr.replace("'", "") + "';");
    }

    void insertBookmark(String scrapStr) {
        db.execSQL("INSERT INTO BOOKMARK VALUES('" + scrapStr.replace("'", "") + "')");
    }

    /*차단 유틸*/
    ArrayList<String> getBlockList() {
        ArrayList<String> blocks = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM BLOCK", null);
        while (c.moveToNext()) {
            // Joined with the same ",;,;" separator that BlockAdapter splits on.
            blocks.add(c.getString(0) + ",;,;" + c.getString(1));
        }
        c.close();
        return blocks;
    }

    void deleteBlock(String site, String user) {
        // String.valueOf turns a null argument into the text "null", which is then matched
        // literally.
        db.execSQL("DELETE FROM BLOCK WHERE SITE=? AND USER=?", new Object[]{String.valueOf(site), String.valueOf(user)});
    }

    void addBlockIfAbsent(String site, String user) {
        Cursor c = db.rawQuery("SELECT * FROM BLOCK WHERE SITE = ? AND USER = ?", new String[]{String.valueOf(site), String.valueOf(user)});
        // Any existing row for this pair means nothing is inserted, so the table holds no
        // duplicate pairs added through this method.
        if (c.moveToFirst()) {
            c.close();
            return;
        } else {
            db.execSQL("INSERT INTO BLOCK VALUES(?, ?)", new Object[]{String.valueOf(site), String.valueOf(user)});
        }
        c.close();
    }

    ArrayList<String> getBlockedUsers(String siteName) {
        ArrayList<String> arr = new ArrayList<>();
        // Returns only the users blocked for one site key, e.g. "MLBPARK".
        Cursor c = db.rawQuery("SELECT USER FROM BLOCK WHERE SITE = ?", new String[]{String.valueOf(siteName)});
        while (c.moveToNext()) {
            arr.add(c.getString(0));
        }
        c.close();
        return arr;
    }
}
