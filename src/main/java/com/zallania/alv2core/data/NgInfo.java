/*
 * Keeps the latest NG record as a process-wide single instance, mirrored to the ng.dat shared
 * preferences. get loads stored values once on first use, set decodes a 16-byte record into the
 * fields, and save must be called to persist them.
 */
package com.zallania.alv2core.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

public class NgInfo {
    private static final String FILE = "ng.dat";
    private static final String ERROR = "ng.error";
    private static final String ROOM_TYPE = "ng.room_type";
    private static final String SP_NO = "ng.sp_no";
    private static final String BATTERY = "ng.battery";
    private static final String DATE = "ng.date";
    private static final String ROOM = "ng.room";
    public static final int SRC_LENGTH = 16;

    private int error;
    private int roomType;
    private int spNo;
    private int battery;
    private Date date;
    private long room;

    private static NgInfo instance;

    private NgInfo() { }

    /**
     * The first call loads from preferences; later calls return the same object without reloading,
     * whatever context they pass.
     */
    public static NgInfo get(Context context) {
        if(instance == null) {
            instance = new NgInfo();
            instance.load(context);
        }
        return instance;
    }

    public int getBattery() {
        return battery;
    }

    public Date getDate() {
        return date;
    }

    public int getError() {
        return error;
    }

    public long getRoom() {
        return room;
    }

    public int getRoomType() {
        return roomType;
    }

    public int getSpNo() {
        return spNo;
    }

    public void load(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        error = sp.getInt(ERROR, 0);
        roomType = sp.getInt(ROOM_TYPE, 0);
        spNo = sp.getInt(SP_NO, 0);
        // Defaults when nothing is stored: error, room type and SP number 0, battery 1, date the
        // epoch, room -1.
        battery = sp.getInt(BATTERY, 1);
        date = new Date(sp.getLong(DATE, 0));
        room = sp.getLong(ROOM, -1);
    }

    public void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit();
        editor.putInt(ERROR, error);
        editor.putInt(ROOM_TYPE, roomType);
        editor.putInt(SP_NO, spNo);
        editor.putInt(BATTERY, battery);
        editor.putLong(DATE, date.getTime());
        editor.putLong(ROOM, room);

        // commit writes synchronously, so the values are stored when save returns.
        editor.commit();
    }

    public void set(byte[] log) {
        // Records of any other length are ignored and the fields keep their previous values.
        if(log.length != NgInfo.SRC_LENGTH) {
            return;
        }


        // Bytes 0 to 3 are taken whole as unsigned values 0 to 255.
        error = ((int)log[0x00]) & 0xff;
        roomType = ((int)log[0x01]) & 0xff;
        spNo = ((int)log[0x02]) & 0xff;
        battery = ((int)log[0x03]) & 0xff;

        // Bytes 4 to 7 use the same packed layout as audit records: 7-bit year offset, 4-bit
        // month, 5-bit day, 5-bit hour, 6-bit minute. For example byte 6 of 0x5A and byte 7 of
        // 0x60 give hour 0x5A >>> 3 = 11 and minute (2 << 3) | 3 = 19.
        int year = ((int)log[0x04] & 0xff) >>> (8 - 7);
        int month = ((((int)log[0x04]) & 0x01) << (7 - 4)) | ((((int)log[0x05]) & 0xff)>>>(8 - 3));
        int day = ((int)log[0x05]) & 0x1f;
        int hour = ((int)log[0x06] & 0xff)>>>3;
        int min = ((((int)log[0x06]) & 0x07) << (6 - 3)) | (((int)log[0x07] & 0xff)>>>(8-3));

        Calendar calendar = Calendar.getInstance();
        // Months are zero-based in Calendar; seconds and milliseconds come from the current time.
        calendar.set(2000 + year, month - 1, day, hour, min);
        date = calendar.getTime();


        // Bytes 8 to 11 form a big-endian 32-bit value; it is built as an int before the cast, so
        // a byte 8 of 0x80 or above yields a negative room. Bytes 12 to 15 are not read.
        room = (long)((((int)log[0x08] & 0xff) << (32 - 8)) | (((int)log[0x09] & 0xff) << (24 - 8))
                | (((int)log[0x0a] & 0xff) << (16 - 8))
                | (((int)log[0x0b] & 0xff)));
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setError(byte error) {
        this.error = error;
    }

    public void setRoom(long room) {
        this.room = room;
    }

    public void setRoomType(int roomType) {
        this.roomType = roomType;
    }

    public void setSpNo(int spNo) {
        this.spNo = spNo;
    }
}
