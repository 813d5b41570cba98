/*
 * SQLite helper with two tables: users, keyed by user_id, and float_menu, whose rows carry a type
 * and keep their insertion order through an autoincrement id. getInstance keeps one helper per
 * application context and builds a new one when a different application context asks. The tables
 * are made on first open; reads go through getReadableDatabase and the delete through
 * getWritableDatabase, which SQLiteOpenHelper opens on first use.
 */
package com.dorrevik.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorrevik.data.to.FloatMenuItemTO;
import com.dorrevik.data.to.UserTO;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's local database: the accounts saved on this device and the floating menu's entries.
 */
public final class DatabaseUtil extends SQLiteOpenHelper {
    public static final String DB_NAME = "dorrevik.db";
    private static final int DB_VERSION = 1;
    private static DatabaseUtil instance;
    private final Context appContext;

    private DatabaseUtil(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    /** One helper for the application; a new application gets its own. */
    public static synchronized DatabaseUtil getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Contexts are compared by identity, so only a different application context replaces the
        // helper; asking again from any activity of the same application returns the same one.
        if (instance == null || instance.appContext != appContext) {
            instance = new DatabaseUtil(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (user_id INTEGER PRIMARY KEY, uid TEXT, nick_name TEXT, avatar_url TEXT, token TEXT)");
        db.execSQL("CREATE TABLE float_menu (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, name TEXT, icon_url TEXT, url TEXT)");
    }

    /**
     * At version 1 there is nothing to migrate; raising DB_VERSION without adding steps here
     * leaves the old tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<UserTO> getUsers() {
        List<UserTO> users = new ArrayList<>();
        // Columns are read by position, so the select list must keep the order that indexes 0 to 4
        // expect; with no ORDER BY, rows come back in whatever order SQLite returns them.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT user_id, uid, nick_name, avatar_url, token FROM users", null)) {
            while (c.moveToNext()) {
                UserTO user = new UserTO();
                user.setUserId(c.getLong(0));
                user.setUid(c.getString(1));
                user.setNickName(c.getString(2));
                user.setAvatarUrl(c.getString(3));
                user.setToken(c.getString(4));
                users.add(user);
            }
        }
        return users;
    }

    public void deleteUser(long userId) {
        // Deleting an id that isn't stored changes no rows and raises nothing.
        getWritableDatabase().delete("users", "user_id = ?", new String[]{String.valueOf(userId)});
    }

    public List<FloatMenuItemTO> getFloatMenuItems(int type) {
        List<FloatMenuItemTO> items = new ArrayList<>();
        // Ordering by id returns a type's entries in the order they were inserted; a type with no
        // rows gives an empty list.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name, icon_url, url FROM float_menu WHERE type = ? ORDER BY id",
                new String[]{String.valueOf(type)})) {
            while (c.moveToNext()) {
                items.add(new FloatMenuItemTO(c.getString(0), c.getString(1), c.getString(2)));
            }
        }
        return items;
    }
}
