/*
 * Holds one stored access key: five fixed-length byte blocks (basic, ext1, ext2, free, pos) plus
 * target rooms, check-in and check-out times, a time offset and a name, kept in the alv2_key
 * table. Instances come from a database row, from a pair of handover files, or from plain arrays.
 * insert checks block lengths and the key limit, encrypts the blocks in place and writes the row,
 * while find, list and listByRoom decrypt each row after reading it. Encryption uses the key and
 * IV from KeyEncryptionKey.loadOrCreate through Utility.crypt. When room equals ROOM_SMS the entry
 * is a staff card, and a staff code and level are parsed as text from pos.
 */
package com.zallania.alv2core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallania.alv2core.ble.CryptMode;
import com.zallania.alv2core.ble.Utility;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Alv2Key {

    private static final String TAG = "Alv2Key";
    /**
     * ROOM_SMS (0) marks a staff card: find, list, listByRoom, listRaw and the file and Cursor
     * constructors parse the staff code and level from pos when they see it.
     */
    public static final long ROOM_CCU = -1L;
    public static final long ROOM_SMS = 0L;
    public static final long ROOM_TEMP = 999999L;

    /** 基本鍵長(byte) */
    public static final int BASIC_KEY_LENGTH = 28;
    /** 汎用鍵長(その1)(byte) */
    public static final int EXT1_KEY_LENGTH = 48;
    /** 汎用鍵長(その2)(byte) */
    public static final int EXT2_KEY_LENGTH = 48;
    /** 自由領域長(byte) */
    public static final int FREE_KEY_LENGTH = 96;
    /** 位置キー長(byte) */
    public static final int POS_KEY_LENGTH = 48;
    /** 表示情報長(byte) */
    public static final int DISP_DATA_LENGTH = 62;

    /** 鍵名長(byte) */
    public static final int KEY_NAME_LENGTH = 30;

    public static final int TYPE_GUN = 1;
    public static final int TYPE_SMS = 2;

    /** GUN鍵申送りサイズ */
    public static final int GUA_FILE_SIZE = 124;
    /** 従業員カード申送りサイズ */
    public static final int SMS_FILE_SIZE = 220;

    /** ALVスクリプト通知レスポンスの鍵データ長 */
    public static final int KEY_NOTIFY_BODY_LENGTH = 220;

    /** 鍵登録NG情報サイズ(error+ci+co+tz+res) */
    public static final int KEY_NG_INFO_LENGTH = 1 + 8 + 4 + 2 + 1;

    /** 在室情報申送りデータ長 */
    public static final int KEY_ATT_NOTIFY_BODY_LENGTH = 120;

    /** 登録可能な鍵数の上限 */
    public static final int ALV2_KEY_MAX = 10;
    /** CO到来後セキュリティキーを削除するまでの時間(h) */
    public static final int CO_TO_DELETE_HOUR = 1;
    /** DBテーブル名 */
    protected static final String TABLE = "alv2_key";

    /** ID */
    protected long _id;
    /** 基本鍵 */
    protected byte[] basic;
    /** 汎用鍵(その1） */
    protected byte[] ext1;
    /** 汎用鍵(その2） */
    protected byte[] ext2;
    /** 自由領域 */
    protected byte[] free;
    /** 位置鍵 */
    protected byte[] pos;
    /** BLE開放予定部屋番号 */
    protected long room;
    /** BLE開放予定部屋番号2 */
    protected List<Long> room2;
    /** チェックイン日時 */
    protected Date ci;
    /** チェックアウト日時 */
    protected Date co;
    /** 時差 */
    protected int tz;
    /** 鍵名 */
    protected String keyName;
    /** 従業員ID */
    protected long staffCode;
    /** 従業員レベル */
    protected int staffLevel;

    /**
     * Column names of alv2_key; room2 is spread over the five columns room2_1 to room2_5, where 0
     * means an unused slot.
     */
    private static final String BASIC = "basic";
    private static final String EXT1 = "ext1";
    private static final String EXT2 = "ext2";
    private static final String FREE = "free";
    private static final String POS = "pos";
    private static final String ROOM = "room";
    private static final String ROOM2_1 = "room2_1";
    private static final String ROOM2_2 = "room2_2";
    private static final String ROOM2_3 = "room2_3";
    private static final String ROOM2_4 = "room2_4";
    private static final String ROOM2_5 = "room2_5";
    private static final String CI = "ci";
    private static final String CO = "co";
    private static final String TZ = "tz";
    private static final String KEY_NAME = "key_name";

    /**
     * The cutoff is the current time minus CO_TO_DELETE_HOUR hours, in epoch milliseconds, and
     * rows of alv2_key and aes_key whose co is below it are deleted. A key inserted with no
     * check-out has co 0, which is below any current cutoff, so it is removed as well.
     */
    public static void deleteCheckOutOver(SQLiteDatabase db) {
        // チェックアウトからCO_TO_DELETE_HOUR時間経過したセキュリティキー削除
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -CO_TO_DELETE_HOUR);
        String whereClause = CO + "<?";

        db.delete(TABLE, whereClause, new String[]{String.valueOf(c.getTime().getTime())});

        // d is the same instant as the cutoff above, so both tables are pruned against one cutoff.
        Date d = c.getTime();
        db.delete("aes_key", CO + "<?", new String[]{String.valueOf(d.getTime())});
    }

    /**
     * 鍵全削除
     * @param db
     */
    public static void deleteAll(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }

    /**
     * 鍵削除
     * @param db
     * @param keyName
     */
    public static void deleteKeyName(SQLiteDatabase db, String keyName) {
        // Deletes every row with this name, so keys sharing a name are removed together.
        db.delete(TABLE, "key_name=?", new String[]{keyName});
    }

    /**
     * keyid指定でalv2鍵情報を検索する。<br>
     * @param db DB
     * @param id alv2鍵情報ID
     * @return alv2鍵情報
     */
    public static Alv2Key find(SQLiteDatabase db, long id) {

        Cursor c = db.query(TABLE, null, "_id=?", new String[] { String.valueOf(id) }, null, null, null);
        KeyEncryptionKey.loadOrCreate(db);
        Alv2Key key = null;
        // Only the first matching row is read; with no row the method returns null.
        if (c.moveToNext()) {
            key = new Alv2Key(c);
            key.decryptKey(db);
            // The Cursor constructor parsed the staff fields from pos as stored, before
            // decryption, so they are parsed again from the decrypted pos.
            if(key.getRoom() == ROOM_SMS) {
                // 従業員カード
                // 位置鍵中にIDが設定される
                try {
                    // The staff code is characters 1 to 6 of pos and the level is characters 7 to
                    // 9, read as decimal after trimming; for example, "001234" and " 05" give 1234
                    // and 5. A parse error, or a pos shorter than 10 bytes, is swallowed and
                    // leaves the earlier values.
                    key.staffCode = Long.parseLong(new String(key.getPos(), 1, 6).trim(), 10);
                    key.staffLevel = Integer.parseInt(new String(key.getPos(), 7, 3).trim(), 10);
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
        c.close();
        return key;
    }

    /**
     * 保管されている鍵情報を返す。<br>
     * @param db データベース
     * @return
     */
    public static List<Alv2Key> list(SQLiteDatabase db) {
        List<Alv2Key> list = new ArrayList<>();

        KeyEncryptionKey.loadOrCreate(db);

        // There is no ORDER BY, so the list follows the row order SQLite returns; insert counts
        // this list against ALV2_KEY_MAX.
        Cursor c = db.query(TABLE, null, null, null, null, null, null);
        while (c.moveToNext()) {
            Alv2Key key = new Alv2Key(c);
            key.decryptKey(db);
            if(key.getRoom() == ROOM_SMS) {
                // 従業員カード
                // 位置鍵中にIDが設定される
                try {
                    key.staffCode = Long.parseLong(new String(key.getPos(), 1, 6).trim(), 10);
                    key.staffLevel = Integer.parseInt(new String(key.getPos(), 7, 3).trim(), 10);
                } catch (Exception ex) {
                    // ignore
                }
            }

            list.add(key);
        }
        c.close();

        return list;
    }

    /**
     * 保管されている鍵情報を返す。<br>
     * @param db データベース
     * @return
     */
    public static List<Alv2Key> listByRoom(SQLiteDatabase db, long room) {
        List<Alv2Key> list = new ArrayList<>();

        KeyEncryptionKey.loadOrCreate(db);

        // Both sides are cast to INTEGER so a room stored as text still matches the numeric
        // argument.
        Cursor c = db.query(TABLE, null, "cast(room as INTEGER) = cast(? as INTEGER)", new String[]{String.valueOf(room)}, null, null, null);
        while (c.moveToNext()) {
            Alv2Key key = new Alv2Key(c);
            key.decryptKey(db);
            if(key.getRoom() == ROOM_SMS) {
                // 従業員カード
                // 位置鍵中にIDが設定される
                try {
                    key.staffCode = Long.parseLong(new String(key.getPos(), 1, 6).trim(), 10);
                    key.staffLevel = Integer.parseInt(new String(key.getPos(), 7, 3).trim(), 10);
                } catch (Exception ex) {
                    // ignore
                }
            }
            list.add(key);
        }
        c.close();

        return list;
    }

    /**
     * 保管されている鍵情報を返す。<br>
     * @param db データベース
     * @return
     */
    static List<Alv2Key> listRaw(SQLiteDatabase db) {
        List<Alv2Key> list = new ArrayList<>();

        // Unlike list, rows are not decrypted: the blocks stay as stored, and the staff fields
        // come from the stored pos bytes.
        Cursor c = db.query(TABLE, null, null, null, null, null, null);
        while (c.moveToNext()) {
            Alv2Key key = new Alv2Key(c);
            if(key.getRoom() == ROOM_SMS) {
                // 従業員カード
                // 位置鍵中に従業員情報が設定される
                try {
                    key.staffCode = Long.parseLong(new String(key.getPos(), 1, 6).trim(), 10);
                    key.staffLevel = Integer.parseInt(new String(key.getPos(), 7, 3).trim(), 10);
                } catch (Exception ex) {
                    // ignore
                }
            }
            list.add(key);
        }
        c.close();

        return list;
    }

    /**
     * The blocks are zero-filled at their required lengths, so insert's length checks pass; ci and
     * co stay null and are stored as 0.
     */
    public Alv2Key() {
        basic = new byte[BASIC_KEY_LENGTH];
        ext1 = new byte[EXT1_KEY_LENGTH];
        ext2 = new byte[EXT2_KEY_LENGTH];
        free = new byte[FREE_KEY_LENGTH];
        pos = new byte[POS_KEY_LENGTH];
        room2 = new ArrayList<Long>();
    }

    /**
     * Alv2Key
     * @param basic 基本鍵
     * @param ext1 汎用鍵(その1)
     * @param ext2 汎用鍵(その2)
     */
    public Alv2Key(byte[] basic, byte[] ext1, byte[] ext2) {
        // The arrays are kept by reference without length checks, and insert rejects wrong lengths
        // later; free and pos start zero-filled.
        this.basic = basic;
        this.ext1 = ext1;
        this.ext2 = ext2;
        free = new byte[FREE_KEY_LENGTH];
        pos = new byte[POS_KEY_LENGTH];
        room2 = new ArrayList<Long>();
    }

    public Alv2Key(byte[] basic, byte[] ext1, byte[] ext2, byte[] free, byte[] pos) {
        this.basic = basic;
        this.ext1 = ext1;
        this.ext2 = ext2;
        this.free = free;
        this.pos = pos;
        room2 = new ArrayList<Long>();
    }

    /**
     * 鍵情報申し送りファイルから情報取得
     * @param gunFile 鍵申し送り
     * @param attFile 在室情報
     */
    public Alv2Key(byte[] gunFile, byte[] attFile) {
        // Only a 220-byte file is read, holding basic, ext1, ext2 and free in that order
        // (28+48+48+96 = 220). Any other size leaves these blocks null, and insert then returns
        // -1.
        if(gunFile != null && gunFile.length == Alv2Key.SMS_FILE_SIZE) {
            ByteBuffer buf = ByteBuffer.wrap(gunFile);
            this.basic = new byte[BASIC_KEY_LENGTH];
            buf.get(this.basic);
            this.ext1 = new byte[EXT1_KEY_LENGTH];
            buf.get(this.ext1);
            this.ext2 = new byte[EXT2_KEY_LENGTH];
            buf.get(this.ext2);
            this.free = new byte[FREE_KEY_LENGTH];
            buf.get(this.free);
        }

        // The 120-byte attendance file is read big-endian, the ByteBuffer default: pos 48, room 4,
        // five room2 ints 20, ci and co 8 each, tz 2 and name 30, so 48+4+20+16+2+30 = 120. Any
        // other size leaves pos, room2, the dates and the name unset.
        if(attFile != null && attFile.length == KEY_ATT_NOTIFY_BODY_LENGTH) {
            // 在室申し送り
            ByteBuffer buf = ByteBuffer.wrap(attFile);
            this.pos = new byte[POS_KEY_LENGTH];
            buf.get(this.pos);
            this.room = buf.getInt();
            this.room2 = new ArrayList<>();
            // All five room2 slots are added, zeros included, whereas the Cursor constructor drops
            // zero slots.
            room2.add((long) buf.getInt());
            room2.add((long) buf.getInt());
            room2.add((long) buf.getInt());
            room2.add((long) buf.getInt());
            room2.add((long) buf.getInt());
            this.ci = new Date(buf.getLong());
            this.co = new Date(buf.getLong());
            this.tz = buf.getShort();
            byte[] name = new byte[KEY_NAME_LENGTH];
            buf.get(name);
            this.keyName = Utility.getUTF8String(name);

            if(room == ROOM_SMS) {
                // 従業員カード
                // 位置鍵中に従業員情報が設定される
                try {
                    staffCode = Long.parseLong(new String(pos, 1, 6).trim(), 10);
                    staffLevel = Integer.parseInt(new String(pos, 7, 3).trim(), 10);
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * Database用Constructor
     * @param cur カーソル
     */
    public Alv2Key(Cursor cur) {
        // The blocks are read as stored; find, list, listByRoom and BleKeyRecord.findById run
        // decryptKey afterwards.
        _id = cur.getLong(cur.getColumnIndex("_id"));
        basic = cur.getBlob(cur.getColumnIndex(BASIC));
        ext1 = cur.getBlob(cur.getColumnIndex(EXT1));
        ext2 = cur.getBlob(cur.getColumnIndex(EXT2));
        free = cur.getBlob(cur.getColumnIndex(FREE));
        pos = cur.getBlob(cur.getColumnIndex(POS));
        room = cur.getLong(cur.getColumnIndex(ROOM));
        ci = new Date(cur.getLong(cur.getColumnIndex(CI)));
        co = new Date(cur.getLong(cur.getColumnIndex(CO)));
        tz = cur.getInt(cur.getColumnIndex(TZ));
        keyName = cur.getString(cur.getColumnIndex(KEY_NAME));

        // Zero slots are skipped and later ones move up: room2_1=101, room2_2=0 and room2_3=103
        // give [101, 103].
        room2 = new ArrayList<>();
        long r2 = cur.getLong(cur.getColumnIndex(ROOM2_1));
        if(r2 != 0) {
            room2.add(r2);
        }
        r2 = cur.getLong(cur.getColumnIndex(ROOM2_2));
        if(r2 != 0) {
            room2.add(r2);
        }
        r2 = cur.getLong(cur.getColumnIndex(ROOM2_3));
        if(r2 != 0) {
            room2.add(r2);
        }
        r2 = cur.getLong(cur.getColumnIndex(ROOM2_4));
        if(r2 != 0) {
            room2.add(r2);
        }
        r2 = cur.getLong(cur.getColumnIndex(ROOM2_5));
        if(r2 != 0) {
            room2.add(r2);
        }

        if(room == ROOM_SMS) {
            // 従業員カード
            // 位置鍵中に従業員情報が設定される
            try {
                staffCode = Long.parseLong(new String(pos, 1, 6).trim(), 10);
                staffLevel = Integer.parseInt(new String(pos, 7, 3).trim(), 10);
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    /**
     * alv2鍵情報を暗号化してDBに登録
     * @param db データベース
     * @return 登録ID
     */
    public long insert(SQLiteDatabase db) {
        long id = -1;

        // Every block must be present at its fixed length; otherwise -1 is returned and nothing is
        // written.
        if(basic == null || basic.length != BASIC_KEY_LENGTH) {
            return -1;
        }
        if(ext1 == null || ext1.length != EXT1_KEY_LENGTH) {
            return -1;
        }
        if(ext2 == null || ext2.length != EXT2_KEY_LENGTH) {
            return -1;
        }
        if(free == null || free.length != FREE_KEY_LENGTH) {
            return -1;
        }
        if(pos == null || pos.length != POS_KEY_LENGTH) {
            return -1;
        }

        // アクセス鍵数超過
        if(Alv2Key.list(db).size() >= ALV2_KEY_MAX) {
            // Rejected when ALV2_KEY_MAX (10) keys are already stored; list decrypts every row
            // just to count them.
            return -1;
        }

        // Encrypts the blocks in place, so after this call the object holds ciphertext rather than
        // the plain key.
        encryptKey(db);

        ContentValues values = new ContentValues();
        values.put(BASIC, basic);
        values.put(EXT1, ext1);
        values.put(EXT2, ext2);
        values.put(FREE, free);
        values.put(POS, pos);
        values.put(ROOM, room);
        // Only the first five room2 entries are stored, with missing ones as 0; a null room2
        // leaves the five columns out of the insert.
        if(room2 != null) {
            values.put(ROOM2_1, room2.size() > 0 ? (Long) room2.get(0) : 0L);
            values.put(ROOM2_2, room2.size() > 1 ? (Long) room2.get(1) : 0L);
            values.put(ROOM2_3, room2.size() > 2 ? (Long) room2.get(2) : 0L);
            values.put(ROOM2_4, room2.size() > 3 ? (Long) room2.get(3) : 0L);
            values.put(ROOM2_5, room2.size() > 4 ? (Long) room2.get(4) : 0L);
        }
        // A null date is stored as 0, which deleteCheckOutOver treats as already past for co.
        values.put(CI, ci == null ? 0L : ci.getTime());
        values.put(CO, co == null ? 0L : co.getTime());
        values.put(TZ, tz);
        values.put(KEY_NAME, keyName);
        id = db.insert(TABLE, null, values);
        // _id takes the new row id, or -1 if the insert failed, and update and delete then target
        // that id.
        _id = id;
        return id;
    }

    /**
     * Rewrites only the five blocks of the row with this _id, exactly as they are held; it does
     * not encrypt, so the fields must already be in stored form.
     */
    void update(SQLiteDatabase db) {

        ContentValues values = new ContentValues();
        values.put(BASIC, basic);
        values.put(EXT1, ext1);
        values.put(EXT2, ext2);
        values.put(FREE, free);
        values.put(POS, pos);
        db.update(TABLE, values, "_id=?", new String[] { String.valueOf(_id) });
    }

    /**
     * データベースに保存してある情報を復号化する。
     * @param db DB
     */
    protected void decryptKey(SQLiteDatabase db) {
        // Nothing is done when basic is null or empty; otherwise each block is replaced by its
        // decryption, using the key and IV from KeyEncryptionKey.
        if (basic == null || basic.length < 1) {
            return;
        }
        // 復号化する。
        KeyEncryptionKey core = KeyEncryptionKey.loadOrCreate(db);
        basic = Utility.crypt(CryptMode.Decrypt, core.getKey(), core.getInitialVector(), basic);
        ext1 = Utility.crypt(CryptMode.Decrypt, core.getKey(), core.getInitialVector(), ext1);
        ext2 = Utility.crypt(CryptMode.Decrypt, core.getKey(), core.getInitialVector(), ext2);
        free = Utility.crypt(CryptMode.Decrypt, core.getKey(), core.getInitialVector(), free);
        pos = Utility.crypt(CryptMode.Decrypt, core.getKey(), core.getInitialVector(), pos);
    }

    /**
     * データベースに保存する情報を暗号化する。
     * @param db DB
     */
    protected void encryptKey(SQLiteDatabase db) {
        // Mirrors decryptKey in the encrypt direction; insert calls it once, just before writing.
        if (basic == null || basic.length < 1) {
            return;
        }
        // 暗号化する。
        KeyEncryptionKey core = KeyEncryptionKey.loadOrCreate(db);
        basic = Utility.crypt(CryptMode.Encrypt, core.getKey(), core.getInitialVector(), basic);
        ext1 = Utility.crypt(CryptMode.Encrypt, core.getKey(), core.getInitialVector(), ext1);
        ext2 = Utility.crypt(CryptMode.Encrypt, core.getKey(), core.getInitialVector(), ext2);
        free = Utility.crypt(CryptMode.Encrypt, core.getKey(), core.getInitialVector(), free);
        pos = Utility.crypt(CryptMode.Encrypt, core.getKey(), core.getInitialVector(), pos);
    }

    public byte[] getPos() {
        return pos;
    }

    public void setPos(byte[] pos) {
        this.pos = pos;
    }

    public long get_id() {
        return _id;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /**
     * Deletes by _id, which only the Cursor constructor or insert sets.
     */
    public void delete(SQLiteDatabase db) {
        db.delete(TABLE, "_id=?", new String[] { String.valueOf(_id) });
    }

    public long getRoom() {
        return room;
    }

    public void setRoom(long room) {
        this.room = room;
    }

    public List<Long> getRoom2() {
        return room2;
    }

    /**
     * Accepts a raw List; insert casts each of the first five entries to Long.
     */
    public void setRoom2(List room2) {
        this.room2 = room2;
    }

    public int getTz() {
        return tz;
    }

    public void setTz(int tz) {
        this.tz = tz;
    }

    public Date getCi() {
        return ci;
    }

    public void setCi(Date ci) {
        this.ci = ci;
    }

    public Date getCo() {
        return co;
    }

    public void setCo(Date co) {
        this.co = co;
    }

    /**
     * staffCode and staffLevel are parsed only for ROOM_SMS entries; for other entries they stay
     * 0.
     */
    public long getStaffCode() {
        return staffCode;
    }

    public int getStaffLevel() {
        return staffLevel;
    }
}
