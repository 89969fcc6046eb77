package com.ixredex.mypersonalchatbot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The templates of one dialog of one account, in "<dialogId>_<accountId>_yourself.db". The
 * column defaults let the txt import insert only message and answer.
 */
public class MessageCounterDb extends SQLiteOpenHelper {

    public MessageCounterDb(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Patterns (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " checked INTEGER DEFAULT 1, message TEXT DEFAULT '', sticker_id TEXT DEFAULT '',"
                + " answer TEXT DEFAULT '', with_content INTEGER DEFAULT 0, content TEXT DEFAULT '',"
                + " VKcontent TEXT DEFAULT '', notife INTEGER DEFAULT 0, tag TEXT DEFAULT 'NONE',"
                + " forward INTEGER DEFAULT 0, pattern_type INTEGER DEFAULT 0, accuracy INTEGER DEFAULT 40);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Number of templates; the database is closed afterwards, as callers leave it open.
     */
    public int count() {
        SQLiteDatabase db = getReadableDatabase();
        int count = (int) DatabaseUtils.queryNumEntries(db, "Patterns");
        db.close();
        return count;
    }

    public void clearPatterns() {
        getWritableDatabase().delete("Patterns", null, null);
    }

    /**
     * Every template in insertion order; the database is closed afterwards.
     */
    public List<PatternRecord> getAllPatterns() {
        List<PatternRecord> patterns = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("Patterns", null, null, null, null, null, "id");
        while (c.moveToNext()) {
            patterns.add(new PatternRecord(
                    c.getInt(c.getColumnIndexOrThrow("checked")),
                    c.getString(c.getColumnIndexOrThrow("message")),
                    c.getString(c.getColumnIndexOrThrow("sticker_id")),
                    c.getString(c.getColumnIndexOrThrow("answer")),
                    c.getString(c.getColumnIndexOrThrow("content")),
                    c.getString(c.getColumnIndexOrThrow("VKcontent")),
                    c.getInt(c.getColumnIndexOrThrow("notife")),
                    c.getString(c.getColumnIndexOrThrow("tag")),
                    c.getInt(c.getColumnIndexOrThrow("forward")),
                    c.getInt(c.getColumnIndexOrThrow("pattern_type")),
                    c.getInt(c.getColumnIndexOrThrow("accuracy"))));
        }
        c.close();
        db.close();
        return patterns;
    }

    public void insertPattern(int checked, String message, String answer, int withContent, String content,
                              String vkContent, int notify, String tag, int forward, int patternType,
                              String stickerId, int accuracy) {
        ContentValues values = new ContentValues();
        values.put("checked", checked);
        values.put("message", message);
        values.put("answer", answer);
        values.put("with_content", withContent);
        values.put("content", content);
        values.put("VKcontent", vkContent);
        values.put("notife", notify);
        values.put("tag", tag);
        values.put("forward", forward);
        values.put("pattern_type", patternType);
        values.put("sticker_id", stickerId);
        values.put("accuracy", accuracy);
        getWritableDatabase().insert("Patterns", null, values);
    }
}
