/*
 * Lists the twelve field IDs that each plug-in table format maps to its own indexes, key names and
 * config keys.
 */
package com.telmerex.mobile.sdk.plugindb;

/** Plug-in database: supported data field IDs */
public enum FieldId {
    kDbConfigDataVersion,
    kPluginFilesDataVersion,
    kDbConfigIv,
    kDbConfigKey,
    kDbConfigKeyVersion,
    kDbConfigMagicWord,
    kPluginFilesIv,
    kPluginFilesKey,
    kPluginFilesKeyVersion,
    kPluginFilesMagicWord,
    kDbConfigTableSecret,
    kkPluginFilesTableSecret
}
