package com.zallania.alv2core.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The key store of the Miwa SDK as MiwaDigitalKeysManager fills it. */
@RunWith(RobolectricTestRunner.class)
public class Alv2KeyStoreTest {
    private static final long HOUR = 3600_000L;
    private Alv2KeyDb helper;
    private SQLiteDatabase db;

    @Before
    public void open() {
        helper = new Alv2KeyDb(RuntimeEnvironment.getApplication());
        db = helper.getWritableDatabase();
    }

    @After
    public void close() {
        helper.close();
    }

    static byte[] bytes(int len, int seed) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) b[i] = (byte) (seed + i);
        return b;
    }

    private long insert(long room, Date co) {
        Alv2Key key = new Alv2Key(bytes(28, 1), bytes(48, 2), bytes(48, 3));
        key.setKeyName(String.valueOf(room));
        key.setRoom(room);
        key.setCi(new Date());
        key.setCo(co);
        return key.insert(db);
    }

    @Test
    public void keyIsStoredEncryptedAndReadBackAfterReopening() {
        long id = insert(101, new Date(System.currentTimeMillis() + HOUR));
        assertTrue(id > 0);

        Cursor raw = db.query("alv2_key", new String[]{"basic"}, null, null, null, null, null);
        assertTrue(raw.moveToNext());
        byte[] stored = raw.getBlob(0);
        raw.close();
        assertEquals(32, stored.length);
        assertFalse(Arrays.equals(bytes(28, 1), Arrays.copyOf(stored, 28)));

        helper.close();
        open();
        Alv2Key found = Alv2Key.find(db, id);
        assertArrayEquals(bytes(28, 1), found.basic);
        assertArrayEquals(bytes(48, 3), found.ext2);
        assertArrayEquals(new byte[Alv2Key.POS_KEY_LENGTH], found.getPos());
        assertEquals(101, found.getRoom());
        assertEquals("101", found.getKeyName());
    }

    @Test
    public void insertRefusesWrongLengthsAndAnEleventhKey() {
        assertEquals(-1, new Alv2Key(bytes(27, 1), bytes(48, 2), bytes(48, 3)).insert(db));
        Date co = new Date(System.currentTimeMillis() + HOUR);
        for (int i = 0; i < Alv2Key.ALV2_KEY_MAX; i++) {
            assertTrue(insert(100 + i, co) > 0);
        }
        assertEquals(-1, insert(200, co));
        Alv2Key.deleteAll(db);
        assertTrue(Alv2Key.list(db).isEmpty());
    }

    @Test
    public void keysAndAesKeysAnHourPastCheckOutAreDeleted() {
        long now = System.currentTimeMillis();
        insert(101, new Date(now - 2 * HOUR));
        insert(102, new Date(now - HOUR / 2));
        AesKey old = new AesKey();
        old.setMac("00:11:22:33:44:01");
        old.setKey(bytes(16, 4));
        old.setCheckOut(new Date(now - 2 * HOUR));
        old.insert(db);
        AesKey current = new AesKey();
        current.setMac("00:11:22:33:44:02");
        current.setKey(bytes(16, 5));
        current.insert(db);

        Alv2Key.deleteCheckOutOver(db);

        List<Alv2Key> left = Alv2Key.list(db);
        assertEquals(1, left.size());
        assertEquals(102, left.get(0).getRoom());
        assertNull(AesKey.findByMac(db, "00:11:22:33:44:01"));
        assertNotNull(AesKey.findByMac(db, "00:11:22:33:44:02"));
    }
}
