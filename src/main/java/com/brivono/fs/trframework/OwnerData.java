/*
 * Maps one owner between three forms: the server's JSON, a row of the tr_owner_data table, and
 * logo and image files in SessionStore. fillFromJson reads the fields, normalizes the system code,
 * writes any logo and image bytes to files named from the owner id, and gives each image the
 * owner's id. toJsonObject sends back only the id and the update dates of files that still exist.
 * The static statement builders produce the table's migration steps, and the column name and type
 * arrays describe the current row layout for TableRecord.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class OwnerData implements TableRecord, JsonSerializable {

    /**
     * Column names are shared by the schema arrays, content values, cursor reads and migration
     * lists; renaming one changes the stored table.
     */
    private class ColumnName {
        static final String ADDRESS = "address";
        static final String EMAIL = "email";
        static final String ID = "id";
        static final String LAST_LOGO_UPDATE = "last_logo_update";
        static final String LOGO_PATH = "logo_path";
        static final String NAME = "name";
        static final String PHONE = "phone";
        static final String SYSTEM_CODE = "system_code";
        static final String WEB_URL = "web_url";
        static final String IS_INVENTORY_OWNER = "is_inventory_owner";
        static final String METERING_REQUIRED = "metering_required";
    }
    private String address;
    private Boolean isInventoryOwner;
    private Boolean meteringRequired;

    private String webUrl;
    private String email;
    private Long ownerId;
    private long lastLogoUpdate;
    private String name;
    private String phone;
    private String systemCode;
    /**
     * Raw list of OwnerImageSource that only fillFromJson sets; fillFromCursor does not restore
     * it.
     */
    ArrayList images;

    /**
     * HashMap keyed by column name, so it carries no column order; getBaseColumnNames supplies the
     * order used when rows are copied.
     */
    private static Map getBaseColumnTypes(){
        Map<String, String> columnTypes = new HashMap<String, String>();
        columnTypes.put(ColumnName.ID, "INTEGER PRIMARY KEY AUTOINCREMENT");
        columnTypes.put(ColumnName.NAME, "TEXT");
        columnTypes.put(ColumnName.SYSTEM_CODE, "TEXT");
        columnTypes.put(ColumnName.ADDRESS, "TEXT");
        columnTypes.put(ColumnName.EMAIL, "TEXT");
        columnTypes.put(ColumnName.PHONE, "TEXT");
        columnTypes.put(ColumnName.LAST_LOGO_UPDATE, "INTEGER(8)");
        columnTypes.put(ColumnName.LOGO_PATH, "TEXT");

        return columnTypes;
    }

    /**
     * The same eight columns as getBaseColumnTypes, that is, the layout without web_url or the two
     * flag columns.
     */
    private static String[] getBaseColumnNames() {
        return new String[]{
                ColumnName.ID,
                ColumnName.NAME,
                ColumnName.SYSTEM_CODE,
                ColumnName.ADDRESS,
                ColumnName.EMAIL,
                ColumnName.PHONE,
                ColumnName.LAST_LOGO_UPDATE,
                ColumnName.LOGO_PATH};
    }

    /**
     * A single statement adding web_url as TEXT to tr_owner_data.
     */
    static ArrayList getUpgradeV1Statements() {
        ArrayList statements = new ArrayList();
        statements.add(SchemaHelper.addColumn("tr_owner_data", "web_url", "TEXT"));
        return statements;
    }

    /**
     * Base columns plus web_url, built on a fresh map from getBaseColumnTypes, so the base set
     * returned by other calls is not altered.
     */
    private static Map getV2ColumnTypes(){
        Map<String, String> columnTypes = getBaseColumnTypes();
        columnTypes.put(ColumnName.WEB_URL, "TEXT");
        return columnTypes;
    }

    private static String[] getV2ColumnNames() {
        return new String[]{
                ColumnName.ID,
                ColumnName.NAME,
                ColumnName.SYSTEM_CODE,
                ColumnName.ADDRESS,
                ColumnName.EMAIL,
                ColumnName.PHONE,
                ColumnName.LAST_LOGO_UPDATE,
                ColumnName.LOGO_PATH,
                ColumnName.WEB_URL
        };
    }

    /**
     * The order matters: the rename frees the table name, the new table takes it, rows are copied
     * by the base column names, and only then is the old table dropped. Only the eight base
     * columns are recreated and copied, so columns outside that set are not carried over.
     */
    static ArrayList getV2UpgradeStatements() {
        ArrayList statements = new ArrayList();
        String tableName = "tr_owner_data";

        statements.add(SchemaHelper.renameTable(tableName, "tr_owner_data_old_v2"));
        statements.add(SchemaHelper.createTable(tableName, getBaseColumnTypes(), null));
        statements.add(SchemaHelper.copyTable("tr_owner_data_old_v2", tableName, getBaseColumnNames()));
        statements.add(SchemaHelper.dropTable("tr_owner_data_old_v2"));

        return statements;
    }

    /**
     * Adds the two flag columns as INTEGER(1), matching the 1 or 0 values that toContentValues
     * stores.
     */
    static ArrayList getInventoryUpgradeStatements() {
        ArrayList statements = new ArrayList();
        statements.add(SchemaHelper.addColumn("tr_owner_data", ColumnName.IS_INVENTORY_OWNER, "INTEGER(1)"));
        statements.add(SchemaHelper.addColumn("tr_owner_data", ColumnName.METERING_REQUIRED, "INTEGER(1)"));
        return statements;
    }

    /**
     * Uses the same rebuild pattern as the v2 statements but keeps the nine v2 columns (base plus
     * web_url); the two flag columns are not carried into the new table.
     */
    static ArrayList getV3UpgradeStatements() {
        ArrayList statements = new ArrayList();
        String tableName = "tr_owner_data";

        statements.add(SchemaHelper.renameTable(tableName, "tr_owner_data_old_v3"));
        statements.add(SchemaHelper.createTable(tableName, getV2ColumnTypes(), null));
        statements.add(SchemaHelper.copyTable("tr_owner_data_old_v3", tableName, getV2ColumnNames()));
        statements.add(SchemaHelper.dropTable("tr_owner_data_old_v3"));

        return statements;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    @Override
    public final void fillFromJson(JSONObject json) {

        // The id is set first because the logo and image file names built below embed it.
        setOwnerId(JsonUtil.getLong(json, "ID"));
        setName(JsonUtil.getString(json, "Name"));
        setSystemCode(JsonUtil.getString(json, "SystemCode"));
        setAddress(JsonUtil.getString(json, "Address"));
        setWebUrl(JsonUtil.getString(json, "WebUrl"));
        setEmail(JsonUtil.getString(json, "Email"));
        setPhone(JsonUtil.getString(json, "Phone"));
        setIsInventoryOwner(JsonUtil.getBoolean(json, "IsInventoryOwner"));
        setMeteringRequired(JsonUtil.getBoolean(json, "MeteringRequired"));

        // Codes of 8 or more characters are kept as they are. Shorter ones are read as hex and
        // rewritten as 8 uppercase hex digits, so "1a2" becomes "000001A2". 0L is passed as the
        // parse fallback, and it formats as "00000000".
        if (systemCode != null && systemCode.length() < 8) {
            // pad the system code to 8 characters with zeroes.
            long scL = NumberParser2.parseLongRadixOrDefault(systemCode, 16, 0L);
            systemCode = String.format(Locale.US, "%08X", scL);
        }

        // The update date is taken whenever a Logo object is present, even one without bytes; the
        // file is written only when BinaryData yields a buffer.
        JSONObject logo = JsonUtil.getJsonObject(json, "Logo");
        if (logo != null) {
            byte[] buffer = JsonUtil.getBytes(logo, "BinaryData");
            setLastLogoUpdate(JsonUtil.getDate(logo, "BinaryUpdateDate"));
            if (buffer != null) {
                SessionStore.save(getLogoFileName(), buffer);
            }
        }

        JSONArray array = JsonUtil.getJsonArray(json, "Images");
        images = JsonUtil.parseList(OwnerImageSource.class, array);

        // Each parsed image gets this owner's id before its file name is built, because
        // getImageFileName embeds it; for example, owner 42 and image "front" save to
        // "OwnerImage_42_front".
        if (images != null) {
            for (OwnerImageSource image : (ArrayList<OwnerImageSource>)images) {
                image.ownerId = ownerId;
                if (image.binaryData != null) {
                    SessionStore.save(image.getImageFileName(), image.binaryData);
                }
            }
        }
    }

    String getAddress() {
        return address;
    }

    /**
     * Parallel to getColumnTypes by index: both arrays have eleven entries, with the two flag
     * columns last, and they must change together.
     */
    @Override
    public String[] getColumnNames() {
        return new String[]{
                ColumnName.ID,
                ColumnName.NAME,
                ColumnName.SYSTEM_CODE,
                ColumnName.ADDRESS,
                ColumnName.EMAIL,
                ColumnName.PHONE,
                ColumnName.LAST_LOGO_UPDATE,
                ColumnName.LOGO_PATH,
                ColumnName.WEB_URL,
                ColumnName.IS_INVENTORY_OWNER,
                ColumnName.METERING_REQUIRED
        };
    }

    String getEmail() {
        return email;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public Boolean getIsInventoryOwner() {
        return isInventoryOwner;
    }

    long getLastLogoUpdate() {
        return lastLogoUpdate;
    }

    public Boolean getMeteringRequired() {
        return meteringRequired;
    }

    public String getName() {
        return name;
    }

    String getPhone() {
        return phone;
    }

    String getSystemCode() {
        return systemCode;
    }

    @Override
    public final JSONObject toJsonObject() {

        JSONObject json = new JSONObject();
        JsonUtil.put(json, (Object)"ID", (Object)ownerId);

        // A stored date is reported only while its file exists; otherwise 0 is formatted in place
        // of the stored date.
        long logoUpdate = SessionStore.exists(getLogoFileName()) ? lastLogoUpdate : 0L;
        JSONObject logo = new JSONObject();
        JsonUtil.put(logo, (Object)"BinaryUpdateDate", (Object)DateFormatter.formatDefault(logoUpdate));
        JsonUtil.put(json, (Object)"Logo", (Object)logo);

        // Images are reported by name and date only; their bytes are never sent back.
        JSONArray imageArray = new JSONArray();
        if (images != null) {
            for (OwnerImageSource ois : (ArrayList<OwnerImageSource>)images) {
                JSONObject imageJson = new JSONObject();
                JsonUtil.put(imageJson, (Object)"Name", (Object)ois.name);
                long photoUpdate = SessionStore.exists(ois.getImageFileName()) ? ois.lastUpdate : 0L;
                JsonUtil.put(imageJson, (Object)"BinaryUpdateDate", (Object)DateFormatter.formatDefault(photoUpdate));
                imageArray.put(imageJson);
            }
        }

        JsonUtil.put(json, (Object)"Images", (Object)imageArray);
        return json;
    }

    @Override
    public String toString() {
        try {
            return String.format(Locale.US,
                    "id: %d, name: %s, systemCode: %s, phone: %s, address: %s, webUrl: %s, lastLogoUpdate: %s",
                    ownerId,
                    name,
                    systemCode,
                    phone,
                    address,
                    webUrl,
                    isInventoryOwner,
                    meteringRequired,
                    DateFormatter.formatUtcMillis(lastLogoUpdate));
        }
        catch (Exception ex) {
            return super.toString();
        }
    }

    String getWebUrl() {
        return webUrl;
    }

    /**
     * Example: owner id 42 gives "OwnerLogo_42"; fillFromJson writes the logo under this name and
     * toJsonObject checks for it.
     */
    String getLogoFileName() {
        return String.format(Locale.US, "OwnerLogo_%d", ownerId);
    }

    void setAddress(String address) {
        this.address = address;
    }

    public void setMeteringRequired(Boolean meteringRequired) {
        this.meteringRequired = meteringRequired;
    }

    @Override
    public final String getTableName() {
        return "tr_owner_data";
    }

    void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        ContentValuesUtil.putLongIfNotNull(values, ColumnName.ID, getOwnerId());
        ContentValuesUtil.putStringIfNotNull(values, ColumnName.NAME, getName());
        ContentValuesUtil.putStringIfNotNull(values, ColumnName.SYSTEM_CODE,
                getSystemCode());
        ContentValuesUtil.putStringIfNotNull(values, ColumnName.ADDRESS, getAddress());
        ContentValuesUtil.putStringIfNotNull(values, ColumnName.WEB_URL, getWebUrl());
        ContentValuesUtil.putStringIfNotNull(values, ColumnName.EMAIL, getEmail());
        ContentValuesUtil.putStringIfNotNull(values, ColumnName.PHONE, getPhone());
        // lastLogoUpdate is a primitive long, so it is always present; the two Boolean flags are
        // stored as 1 or 0 to match the INTEGER(1) columns.
        ContentValuesUtil.putLongIfNotNull(values, ColumnName.LAST_LOGO_UPDATE, getLastLogoUpdate());
        ContentValuesUtil.putIntegerIfNotNull(values, ColumnName.IS_INVENTORY_OWNER, getIsInventoryOwner() ? 1 : 0);
        ContentValuesUtil.putIntegerIfNotNull(values, ColumnName.METERING_REQUIRED, getMeteringRequired() ? 1 : 0);
        return values;
    }

    @Override
    public final String getWhereClause() {
        // Pairs with getWhereArgs: the single placeholder takes the owner id as a string.
        return String.format("%s = ?", ColumnName.ID);
    }

    void setLastLogoUpdate(long lastUpdate) {
        this.lastLogoUpdate = lastUpdate;
    }

    @Override
    public String[] getColumnTypes() {
        // Same order as getColumnNames: the id, five TEXT columns, the logo date, the logo path,
        // web_url, and then the two INTEGER(1) flags.
        return new String[]{
                "INTEGER PRIMARY KEY AUTOINCREMENT",
                "TEXT",
                "TEXT",
                "TEXT",
                "TEXT",
                "TEXT",
                "INTEGER(8)",
                "TEXT",
                "TEXT",
                "INTEGER(1)",
                "INTEGER(1)"
        };
    }

    public void setIsInventoryOwner(Boolean inventoryOwner) {
        isInventoryOwner = inventoryOwner;
    }

    @Override
    public void fillFromCursor(Cursor cursor) {
        // Columns are read by name, so their position in the row doesn't matter; logo_path and the
        // images are not read.
        setOwnerId(cursor.getLong(cursor.getColumnIndex(ColumnName.ID)));
        setName(cursor.getString(cursor.getColumnIndex(ColumnName.NAME)));
        setSystemCode(cursor.getString(cursor.getColumnIndex(ColumnName.SYSTEM_CODE)));
        setAddress(cursor.getString(cursor.getColumnIndex(ColumnName.ADDRESS)));
        setWebUrl(cursor.getString(cursor.getColumnIndex(ColumnName.WEB_URL)));
        setEmail(cursor.getString(cursor.getColumnIndex(ColumnName.EMAIL)));
        setPhone(cursor.getString(cursor.getColumnIndex(ColumnName.PHONE)));
        setLastLogoUpdate(cursor.getLong(cursor.getColumnIndex(ColumnName.LAST_LOGO_UPDATE)));
        // Only a stored 1 reads back as true; 0 or any other integer gives false.
        setIsInventoryOwner(cursor.getInt(cursor.getColumnIndex(ColumnName.IS_INVENTORY_OWNER)) == 1);
        setMeteringRequired(cursor.getInt(cursor.getColumnIndex(ColumnName.METERING_REQUIRED)) == 1);
    }

    @Override
    public final String[] getWhereArgs() {
        return new String[]{ String.valueOf(getOwnerId()) };
    }

    @Override
    public final String getPrimaryKey() {
        // Returns null instead of a key list; the id column's own type already declares INTEGER
        // PRIMARY KEY AUTOINCREMENT.
        return null;
    }
}
