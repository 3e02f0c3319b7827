/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook: the calls made just before and after
 * a database is keyed. The stand-in SQLiteOpenHelper applies no key (see SQLiteDatabase), so it never calls them.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook
{
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
