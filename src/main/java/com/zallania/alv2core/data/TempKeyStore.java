/*
 * Holds a temporary key plus slot, count, state and mode values in a single process-wide instance.
 * Only the key is persisted, as a hex string under temp.temp_key in alv2_core.dat; the other
 * values live in memory and start at 0 in each process.
 */
package com.zallania.alv2core.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallania.alv2core.ble.Utility;

import java.util.Date;

public class TempKeyStore {
    private byte[] key;
    private int slot;
    private int count;
    private int state;
    private int mode;

    private static TempKeyStore instance;

    /**
     * Creates the instance and loads the stored key on the first call; later calls return the same
     * object without rereading preferences.
     */
    public static TempKeyStore getInstance(Context context) {
        if(instance == null) {
            instance = new TempKeyStore();
            SharedPreferences sp = context.getSharedPreferences("alv2_core.dat", Context.MODE_PRIVATE);
            instance.key = Utility.hexToByte(sp.getString("temp.temp_key", ""));
            new Date();
        }
        return instance;
    }


    private TempKeyStore() { }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setKey(byte[] tempKey) {
        this.key = tempKey;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Writes the current key back as hex with a synchronous commit; setKey alone persists nothing.
     */
    public void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("alv2_core.dat", Context.MODE_PRIVATE).edit();
        editor.putString("temp.temp_key", Utility.byteToHex(key));
        editor.commit();
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public byte[] getKey() {
        return key;
    }
}
