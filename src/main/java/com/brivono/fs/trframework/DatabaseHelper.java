/*
 * Opens a SQLCipher database described by a DatabaseDefinition. On first creation it runs one
 * create-table statement per table record, in list order, and then the definition's post-create
 * hook. On open and on a version change it hands control to the definition's other hooks. Create
 * and upgrade failures are logged and rethrown, while post-open failures are only logged.
 */
package com.brivono.fs.trframework;

import android.content.Context;

import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

    private DatabaseDefinition definition;

    public DatabaseHelper(Context context, DatabaseDefinition databaseDefinition, boolean useEncryption) {

        // No cursor factory is passed, and the migration hook is supplied only when encryption is
        // requested.
        super(
                context,
                databaseDefinition.getDatabaseName(),
                null,
                databaseDefinition.getVersion(),
                useEncryption ? new CipherMigrationHook() : null
                );

        definition = databaseDefinition;
    }

    private void logSql(String sql) {
        Logger2.debug(getClass(), "logSql", sql);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        try {
            Vector tableDefinitions = definition.getTableDefinitions();
            int length = tableDefinitions.size();

            for (int i = 0; i < length; i++) {
                // Every element must be a TableRecord; anything else throws ClassCastException,
                // which the catch below wraps like any other failure.
                TableRecord record = (TableRecord)tableDefinitions.elementAt(i);
                String sql = SchemaHelper.createTableSql(record);
                logSql(sql);
                database.execSQL(sql);
            }
            // Runs only after every table statement has executed, so the hook sees the complete
            // schema.
            definition.handlePostCreate(database);
        }
        catch (Exception e) {
            logException("onCreate", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        try {
            definition.handlePostOpen(db);
        }
        catch (Exception e) {
            // Not rethrown, so a failing post-open hook does not fail the open itself.
            logException("onOpen", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        try {
            definition.handleUpgrade(database, oldVersion, newVersion);
        }
        catch (Exception e) {
            logException("onUpgrade", e);
            throw new RuntimeException(e);
        }
    }

    private void logException(String methodName, Throwable ex) {
        Logger2.error(getClass(), "logException", methodName, ex);
    }
}
