/*
 * Keeps two lazily built SQLite helper singletons, a main and an alternate, each created on its
 * first request and returned unchanged afterwards, so later name or version arguments are ignored.
 * The create and upgrade hooks do nothing, so no schema is made or migrated here.
 */
package com.telmerex.mobile.sdk.storage2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
   private static DatabaseHelper alternateInstance;
   private static DatabaseHelper instance;

   private DatabaseHelper(Context context, String inventoryName, int inventoryVersion) {
      super(context, inventoryName, null, inventoryVersion);
   }

   public static synchronized DatabaseHelper getInstance(Context context, String inventoryName, int inventoryVersion) {
      if(instance == null) {
         instance = new DatabaseHelper(context, inventoryName, inventoryVersion);
      }

      return instance;
   }

   public static synchronized DatabaseHelper getAlternateInstance(Context context, String inventoryName, int inventoryVersion) {
      if(alternateInstance == null) {
         alternateInstance = new DatabaseHelper(context, inventoryName, inventoryVersion);
      }

      return alternateInstance;
   }

   /**
    * Uses the main singleton whatever instance this is called on, so getInstance must have run
    * first; getAlternateDatabase likewise needs getAlternateInstance.
    */
   SQLiteDatabase getDatabase() {
      return instance.getWritableDatabase();
   }

   SQLiteDatabase getAlternateDatabase() {
      return alternateInstance.getWritableDatabase();
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
   }
}
