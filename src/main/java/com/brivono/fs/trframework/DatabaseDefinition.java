/*
 * Declares what a database helper needs: file name, schema version, table records to create, and
 * hooks run after create, after open and on upgrade.
 */
package com.brivono.fs.trframework;

import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

interface DatabaseDefinition {
    String getDatabaseName();
    Vector getTableDefinitions();
    int getVersion();
    void handlePostCreate(SQLiteDatabase db);
    void handlePostOpen(SQLiteDatabase db);
    void handleUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
