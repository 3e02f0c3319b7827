/*
 * Decodes one packed 8-byte audit record into a time, battery level, counters, flags and a room
 * number, and stores it as a row of audit_log.
 */
package com.zallania.alv2core.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Date;

public class AuditLog {
    private Date date;
    private byte battery;
    private int roomType;
    private int ngCount;
    private boolean deadStatus;
    private long room;
    private boolean error;

    public AuditLog(byte[] log) {
        // Any other length returns with every field at its default, leaving date null.
        if(log.length != 8) return;

        // Byte 0 holds a 7-bit year offset from 2000 and the month's top bit; byte 1 the month's
        // low three bits and a 5-bit day; byte 2 a 5-bit hour and the minute's top three bits;
        // byte 3 the minute's low three bits.
        int year = ((int)log[0x00] & 0xff) >>> (8 - 7);
        int month = (((int)log[0x00] & 0x01) << (7 - 4)) | (((int)log[0x01] & 0xff)>>>(8 - 3));
        int day = ((int)log[0x01] & 0x1f);
        int hour = ((int)log[0x02] & 0xff) >>> (8 - 5);
        int min = (((int)log[0x02] & 0x07) << (6 - 3)) | (((int)log[0x03] & 0xff)>>>(8 - 3));
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, hence month - 1; seconds and milliseconds are not set,
        // so they keep the values from the moment getInstance was called.
        calendar.set(2000 + year, month - 1, day, hour, min);
        date = calendar.getTime();
        // The rest of byte 3 packs battery in bits 4-3, the NG count in bits 2-1 and the dead flag
        // in bit 0, so battery and NG count range 0 to 3.
        battery = (byte)((log[0x03] & 0x18) >>> 3);

        ngCount = (log[0x03] & 6) >>> 1;
        deadStatus = ((log[0x03] & 1) == 1);

        roomType = (int)log[0x04] & 0xff;

        // Room is 20 bits: all of byte 5, all of byte 6, then the high nibble of byte 7; bytes
        // 0x01 0x23 0x45 give 0x01000 | 0x230 | 0x4 = 0x01234.
        room = (long)((((int)log[0x05] & 0xff) << 12) | (((int)log[0x06] & 0xff) << 4) | (((int)log[0x07] & 0xff) >>> 4));

        error = ((log[0x07] & 1) == 1);
    }

    public byte getBattery() {
        return battery;
    }

    public void insert(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("date", date.getTime());
        cv.put("room_type", roomType);
        cv.put("battery", battery);
        cv.put("ng_count", ngCount);
        cv.put("dead_status", deadStatus ? 1 : 0);
        cv.put("room", room);
        cv.put("error", error ? 1 : 0);
        db.insert("audit_log", null, cv);
    }

    public Date getDate() {
        return date;
    }

    public long getRoom() {
        return room;
    }

    public int getRoomType() {
        return roomType;
    }
}
