/*
 * Key-based persistence contract over the SQLite helpers: callers pick a database with useDatabase
 * or useAlternateDatabase, then read, write and remove values, lists and records by key. Each
 * method other than the two selectors can throw DbStore.
 */
package com.telmerex.mobile.sdk.storage2;

import com.telmerex.mobile.sdk.model2.Payload;
import com.telmerex.mobile.sdk.records.SerialRecord;
import com.telmerex.mobile.sdk.records.KeyedRecord;
import com.telmerex.mobile.sdk.records.TaggedRecord;
import com.telmerex.mobile.sdk.file.SdkFile;

import java.util.ArrayList;
import java.util.List;

public interface Storage {
   void remove(String key) throws DbStore;

   int count(String key) throws DbStore;

   boolean exists(String key) throws DbStore;

   ArrayList queryAll(String key) throws DbStore;

   List queryList(String key) throws DbStore;

   int getInt(String key) throws DbStore;

   long getLong(String key) throws DbStore;

   List loadList(String key) throws DbStore;

   TaggedRecord findItem(String key, String id) throws DbStore;

   /**
    * Fetches by position, where findItem fetches by id.
    */
   TaggedRecord loadItem(String key, int index) throws DbStore;

   void commit() throws DbStore;

   void useAlternateDatabase(DatabaseHelper helper);

   void clear() throws DbStore;

   void commitTransaction() throws DbStore;

   void delete(String key) throws DbStore;

   long insertRow(String key, SdkFile row) throws DbStore;

   void useDatabase(DatabaseHelper helper);

   /**
    * Like getInt, but takes a fallback value.
    */
   int getIntOrDefault(String key, int defaultValue) throws DbStore;

   void open() throws DbStore;

   void putEntry(String key, String name, String value) throws DbStore;

   void putItemState(String key, SerialRecord state) throws DbStore;

   void putKeyedRecord(String key, KeyedRecord record) throws DbStore;

   void putPayload(String key, Payload payload) throws DbStore;

   void putLong(String key, long value) throws DbStore;

   void putString(String key, String value) throws DbStore;
}
