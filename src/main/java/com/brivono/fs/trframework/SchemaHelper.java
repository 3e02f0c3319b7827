package com.brivono.fs.trframework;

import java.util.Map;

/**
 * Builds the SQL of the framework's table definitions and migrations.
 * A column map is ordered column name to column type.
 */
final class SchemaHelper
{
    private SchemaHelper()
    {
    }

    static String[] columnNames(Map columns)
    {
        String[] result = new String[columns.size()];
        int i = 0;
        for (Object key : columns.keySet())
        {
            result[i++] = String.valueOf(key);
        }
        return result;
    }

    static String[] columnTypes(Map columns)
    {
        String[] result = new String[columns.size()];
        int i = 0;
        for (Object value : columns.values())
        {
            result[i++] = String.valueOf(value);
        }
        return result;
    }

    private static String createTable(String tableName, String[] names, String[] types, String primaryKey)
    {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        for (int i = 0; i < names.length; i++)
        {
            if (i > 0)
            {
                sb.append(", ");
            }
            sb.append(names[i]).append(' ').append(types[i]);
        }
        if (primaryKey != null && !primaryKey.isEmpty())
        {
            sb.append(", PRIMARY KEY (").append(primaryKey).append(')');
        }
        return sb.append(')').toString();
    }

    static String createTable(String tableName, Map columns, Object primaryKey)
    {
        return createTable(tableName, columnNames(columns), columnTypes(columns), primaryKey == null ? null : primaryKey.toString());
    }

    static String createTableSql(TableRecord record)
    {
        String primaryKey = record.getPrimaryKey();
        String[] types = record.getColumnTypes();
        for (String type : types)
        {
            if (type.toUpperCase().contains("PRIMARY KEY"))
            {
                primaryKey = null;
            }
        }
        return createTable(record.getTableName(), record.getColumnNames(), types, primaryKey);
    }

    static String addColumn(String tableName, String columnName, String columnType)
    {
        return "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType;
    }

    static String renameTable(String tableName, String newName)
    {
        return "ALTER TABLE " + tableName + " RENAME TO " + newName;
    }

    static String dropTable(String tableName)
    {
        return "DROP TABLE IF EXISTS " + tableName;
    }

    static String copyTable(String fromTable, String toTable, String[] columns)
    {
        String list = ArgumentValidator.joinStrings(columns, ", ");
        return "INSERT INTO " + toTable + " (" + list + ") SELECT " + list + " FROM " + fromTable;
    }
}
