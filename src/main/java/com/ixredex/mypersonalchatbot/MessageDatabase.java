/*
 * SQLite helper for the single ScheduledMessages table, turning rows into ScheduledMessage objects
 * and back. Insert takes raw column values, while update, single-row read and full read go through
 * the ScheduledMessage getters and setters. Times are stored as text in one fixed format, which
 * the write and the two reads must share.
 */
package com.ixredex.mypersonalchatbot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MessageDatabase extends SQLiteOpenHelper {

    public MessageDatabase(Context context, String filename){
        // The version is 1. Raising it runs onUpgrade, which drops the table and all saved
        // messages before creating it again.
        super(context, filename, null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column but message is NOT NULL with a default. Columns left out of an insert, such
        // as sent, start at 0 or an empty string.
        String CREATE_MESSAGES_TABLE = "CREATE TABLE " + "ScheduledMessages"
                + "(" +
                "id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "message" + " TEXT,"+
                "with_content" + " INTEGER NOT NULL DEFAULT 0,"+
                "content" + " TEXT NOT NULL DEFAULT ''," +
                "VKcontent" + " TEXT NOT NULL DEFAULT ''," +
                "notife" + " INTEGER NOT NULL DEFAULT 0," +
                "sender_id" + " TEXT NOT NULL DEFAULT ''," +
                "sender_name" + " TEXT NOT NULL DEFAULT ''," +
                "receiver_id" + " TEXT NOT NULL DEFAULT ''," +
                "receiver_name" + " TEXT NOT NULL DEFAULT ''," +
                "starts" + " TEXT NOT NULL DEFAULT ''," +
                "ends" + " TEXT NOT NULL DEFAULT ''," +
                "repeat_type" + " INTEGER NOT NULL DEFAULT 0,"+
                "sticker_id" + " TEXT NOT NULL DEFAULT ''," +
                "sent" + " INTEGER NOT NULL DEFAULT 0"+
                ")";
        db.execSQL(CREATE_MESSAGES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + "ScheduledMessages");
        onCreate(db);
    }

    /**
     * Returns the new row id from the autoincrement key, or -1 if SQLite rejects the insert.
     */
    public long insertMessage(String message, int with_content, String content, String VKcontent, int notife, String sender_id, String sender_name, String receiver_id, String receiver_name, String starts, String ends, int repeat_type, String sticker_id){
        SQLiteDatabase db = this.getWritableDatabase();
        db.setLockingEnabled(false);
        ContentValues values = new ContentValues();
        values.put("message", message);
        values.put("with_content", with_content);
        values.put("content", content);
        values.put("VKcontent", VKcontent);
        values.put("notife", notife);
        values.put("sender_id", sender_id);
        values.put("sender_name", sender_name);
        values.put("receiver_id", receiver_id);
        values.put("receiver_name", receiver_name);
        values.put("starts", starts);
        values.put("ends", ends);
        values.put("repeat_type", repeat_type);
        values.put("sticker_id", sticker_id);
        return db.insert("ScheduledMessages", null, values);
    }

    /**
     * Column names pair with getters exactly as written here, for example sender_name with getBody
     * and sticker_id with getTextMessage. getMessage and getAllMessages read back with the same
     * pairing, so all three must change together.
     */
    public int updateMessage(ScheduledMessagesFragment.ScheduledMessage message){
        SQLiteDatabase db = this.getWritableDatabase();
        db.setLockingEnabled(false);
        ContentValues values = new ContentValues();
        values.put("id", message.getId());
        values.put("message", message.getTitle());
        values.put("with_content", message.getAttachmentMode());
        values.put("content", message.getPhotoUri());
        values.put("VKcontent", message.getPhotoUrl());
        values.put("notife", message.getChecked());
        values.put("sender_id", message.getAccountId());
        values.put("sender_name", message.getBody());
        values.put("receiver_id", message.getPeerId());
        values.put("receiver_name", message.getPeerName());
        // The pattern is two-digit day and month, four-digit year, then 24-hour time with seconds.
        // Locale.ENGLISH keeps the digits the same whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy' 'HH:mm:ss", Locale.ENGLISH);
        values.put("starts", sdf.format(message.getSendTime()));
        values.put("ends", sdf.format(message.getEndTime()));
        values.put("repeat_type", message.getRepeatType());
        values.put("sticker_id", message.getTextMessage());
        values.put("sent", message.getCount());

        // Matches on id and returns the number of rows changed, which is 0 if the message is no
        // longer stored.
        return db.update("ScheduledMessages", values, "id = ?", new String[] {String.valueOf(message.getId())});
    }

    public ScheduledMessagesFragment.ScheduledMessage getMessage(long id){
        SQLiteDatabase db = this.getReadableDatabase();
        db.setLockingEnabled(false);

        // Selects the one row whose id matches, listing every column the mapping below reads by
        // name.
        Cursor cursor = db.query("ScheduledMessages", new String[] {"id","message", "with_content", "content", "VKcontent", "notife", "sender_id", "sender_name", "receiver_id", "receiver_name", "starts", "ends", "repeat_type", "sticker_id", "sent"}, "id = ?", new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        // build a new message
        ScheduledMessagesFragment.ScheduledMessage message = new ScheduledMessagesFragment.ScheduledMessage();
        message.setId(cursor.getInt(cursor.getColumnIndex("id")));
        message.setTitle(cursor.getString(cursor.getColumnIndex("message")));
        message.setAttachmentMode(cursor.getInt(cursor.getColumnIndex("with_content")));
        message.setPhotoUri(cursor.getString(cursor.getColumnIndex("content")));
        message.setPhotoUrl(cursor.getString(cursor.getColumnIndex("VKcontent")));
        message.setChecked(cursor.getInt(cursor.getColumnIndex("notife")));
        message.setAccountId(cursor.getString(cursor.getColumnIndex("sender_id")));
        message.setBody(cursor.getString(cursor.getColumnIndex("sender_name")));
        message.setPeerId(cursor.getString(cursor.getColumnIndex("receiver_id")));
        message.setPeerName(cursor.getString(cursor.getColumnIndex("receiver_name")));
        // Both default to the current time. If a stored string does not parse, the remaining time
        // keeps that default; when starts parses and ends fails, only ends becomes now.
        Date starts = new Date();
        Date ends = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy' 'HH:mm:ss", Locale.ENGLISH);
        try {
            starts = sdf.parse(cursor.getString(cursor.getColumnIndex("starts")));
            ends = sdf.parse(cursor.getString(cursor.getColumnIndex("ends")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        message.setSendTime(starts);
        message.setEndTime(ends);
        message.setRepeatType(cursor.getInt(cursor.getColumnIndex("repeat_type")));
        message.setTextMessage(cursor.getString(cursor.getColumnIndex("sticker_id")));
        message.setCount(cursor.getInt(cursor.getColumnIndex("sent")));
        cursor.close();

        return message;
    }

    /**
     * Reads every row in table order into a new list, which is empty when the table has no rows.
     */
    public ArrayList<ScheduledMessagesFragment.ScheduledMessage> getAllMessages(){
        ArrayList<ScheduledMessagesFragment.ScheduledMessage> ScheduledMessages = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        db.setLockingEnabled(false);
        // Select All Query
        String selectQuery = "SELECT  * FROM " + "ScheduledMessages";
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            boolean hasNext;
            do {
                ScheduledMessagesFragment.ScheduledMessage message = new ScheduledMessagesFragment.ScheduledMessage();

                message.setId(cursor.getInt(cursor.getColumnIndex("id")));
                message.setTitle(cursor.getString(cursor.getColumnIndex("message")));
                message.setAttachmentMode(cursor.getInt(cursor.getColumnIndex("with_content")));
                message.setPhotoUri(cursor.getString(cursor.getColumnIndex("content")));
                message.setPhotoUrl(cursor.getString(cursor.getColumnIndex("VKcontent")));
                message.setChecked(cursor.getInt(cursor.getColumnIndex("notife")));
                message.setAccountId(cursor.getString(cursor.getColumnIndex("sender_id")));
                message.setBody(cursor.getString(cursor.getColumnIndex("sender_name")));
                message.setPeerId(cursor.getString(cursor.getColumnIndex("receiver_id")));
                message.setPeerName(cursor.getString(cursor.getColumnIndex("receiver_name")));
                Date starts = new Date();
                Date ends = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy' 'HH:mm:ss", Locale.ENGLISH);
                try {
                    starts = sdf.parse(cursor.getString(cursor.getColumnIndex("starts")));
                    ends = sdf.parse(cursor.getString(cursor.getColumnIndex("ends")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                message.setSendTime(starts);
                message.setEndTime(ends);
                message.setRepeatType(cursor.getInt(cursor.getColumnIndex("repeat_type")));
                message.setTextMessage(cursor.getString(cursor.getColumnIndex("sticker_id")));
                message.setCount(cursor.getInt(cursor.getColumnIndex("sent")));
                ScheduledMessages.add(message);
                // If moving to the next row throws SQLiteBlobTooBigException, the loop jumps two
                // positions ahead from the current row. moveToPosition returns false past the last
                // row, which ends the loop.
                try {
                    hasNext = cursor.moveToNext();
                } catch (SQLiteBlobTooBigException e) {
                    hasNext = cursor.moveToPosition(cursor.getPosition() + 2);
                }
            } while (hasNext);
        }
        cursor.close();
        return ScheduledMessages;
    }

    public void deleteMessage(ScheduledMessagesFragment.ScheduledMessage message) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.setLockingEnabled(false);
        db.delete("ScheduledMessages", "id = ?",
                new String[] { String.valueOf(message.getId()) });
    }

    /**
     * Counts by running a full SELECT and reading the cursor's row count.
     */
    public int countMessages(){
        String countQuery = "SELECT  * FROM " + "ScheduledMessages";
        SQLiteDatabase db = this.getReadableDatabase();
        db.setLockingEnabled(false);
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
