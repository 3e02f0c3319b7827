/*
 * Holds one firmware set and maps it between a row of the tr_firmware_set table, a server JSON
 * object and a file loaded from a Uri. buildColumns defines the columns for each schema version,
 * and both the column names and the migrations come from it. The current version is 2, so its
 * branches always run. Each migration renames the table, recreates it with the version 2 columns,
 * copies the older version's columns across and drops the renamed copy. The image list is filled
 * from JSON or by importFromFile, but toContentValues doesn't write it to the row.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

// Database row of the "tr_firmware_set" table.
class FirmwareSet implements TableRecord, JsonSerializable {

    /**
     * Final list: setImages replaces its contents instead of the list, so references returned by
     * getImages stay valid.
     */
    private final ArrayList images = new ArrayList();
    private String description;
    private Long firmwareSetId;
    private String product;
    private Long modifiedDate;
    private Long ownerId;
    private Long rowId;
    private String guid;
    private String source;
    private String modifiedBy;
    private String version;

    /**
     * LinkedHashMap keeps insertion order, so columnNames and columnTypes line up by position and
     * the version 1 columns come first.
     */
    private static Map buildColumns(int schemaVersion) {
        Map columns = new LinkedHashMap();
        if (schemaVersion >= 1) {
            columns.put("firmware_set_id", "INTEGER(8)");
            columns.put("desc", "TEXT");
            columns.put("modified_date", "INTEGER(8)");
            columns.put("modified_by", "TEXT");
            columns.put("product", "TEXT");
            columns.put("version", "TEXT");
            columns.put("owner_id", "INTEGER(8)");
        }
        if (schemaVersion >= 2) {
            columns.put("source", "TEXT");
            columns.put("guid", "TEXT");
            columns.put("id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        }
        return columns;
    }

    /**
     * Only the seven version 1 columns are copied; the new table fills id through AUTOINCREMENT
     * and leaves source and guid empty.
     */
    static ArrayList getMigrationsV1() {
        ArrayList migrations = new ArrayList();
        migrations.add(SchemaHelper.renameTable("tr_firmware_set", "tr_firmware_set_old_v1"));
        migrations.add(SchemaHelper.createTable("tr_firmware_set", buildColumns(2), null));
        migrations.add(SchemaHelper.copyTable("tr_firmware_set_old_v1", "tr_firmware_set", columnNamesFor(1)));
        migrations.add(SchemaHelper.dropTable("tr_firmware_set_old_v1"));
        return migrations;
    }

    /**
     * Rebuilds a version 2 table in place, copying every column, including id.
     */
    static ArrayList getMigrationsV2() {
        ArrayList migrations = new ArrayList();
        migrations.add(SchemaHelper.renameTable("tr_firmware_set", "tr_firmware_set_old_v2"));
        migrations.add(SchemaHelper.createTable("tr_firmware_set", buildColumns(2), null));
        migrations.add(SchemaHelper.copyTable("tr_firmware_set_old_v2", "tr_firmware_set", columnNamesFor(2)));
        migrations.add(SchemaHelper.dropTable("tr_firmware_set_old_v2"));
        return migrations;
    }

    String getDescription() {
        return description;
    }

    Long getFirmwareSetId() {
        return firmwareSetId;
    }

    ArrayList getImages() {
        return images;
    }

    String getProduct() {
        return product;
    }

    String getVersion() {
        return version;
    }

    void setImages(ArrayList imageList) {
        images.clear();
        images.addAll(imageList);
    }

    void setProduct(String value) {
        product = value;
    }

    void setOwnerId(Long value) {
        ownerId = value;
    }

    private static String[] columnNamesFor(int schemaVersion) {
        return SchemaHelper.columnNames(buildColumns(schemaVersion));
    }

    private static String[] columnDefinitionsFor(int schemaVersion) {
        return SchemaHelper.columnTypes(buildColumns(schemaVersion));
    }

    @Override
    public String[] getColumnNames() {
        return columnNamesFor(getSchemaVersion());
    }

    @Override
    public String[] getColumnDefinitions() {
        return columnDefinitionsFor(getSchemaVersion());
    }

    @Override
    public final String getTableName() {
        return "tr_firmware_set";
    }

    @Override
    public final String getPrimaryKeyColumn() {
        // For version 2 this returns null; there the id column carries PRIMARY KEY AUTOINCREMENT
        // inside its own type definition.
        return getSchemaVersion() == 1 ? "firmware_set_id" : null;
    }

    @Override
    public final String getPrimaryKeyWhereClause() {
        String pk = getSchemaVersion() == 1 ? "firmware_set_id" : "id";
        return String.format("%s = ?", pk);
    }

    @Override
    public final String[] getPrimaryKeyArgs() {
        // Version 2 matches on rowId, which is set only by readFromCursor; on a record that hasn't
        // been read, String.valueOf turns the null into the text "null".
        return getSchemaVersion() == 1 ? new String[] { String.valueOf(firmwareSetId) }
                : new String[] { String.valueOf(rowId) };
    }

    /**
     * Each column is written only when its field is non-null, and the images are not written at
     * all.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        if (getSchemaVersion() >= 1) {
            ContentValuesUtil.putLongIfNotNull(values, "firmware_set_id", firmwareSetId);
            ContentValuesUtil.putStringIfNotNull(values, "desc", description);
            ContentValuesUtil.putLongIfNotNull(values, "modified_date", modifiedDate);
            ContentValuesUtil.putStringIfNotNull(values, "modified_by", modifiedBy);
            // product is stored with a leading underscore; readFromCursor strips it again
            ContentValuesUtil.putStringIfNotNull(values, "product", product == null ? null : "_" + product);
            ContentValuesUtil.putStringIfNotNull(values, "version", version);
            ContentValuesUtil.putLongIfNotNull(values, "owner_id", ownerId);
        }
        if (getSchemaVersion() >= 2) {
            ContentValuesUtil.putStringIfNotNull(values, "source", source);
            ContentValuesUtil.putStringIfNotNull(values, "guid", guid);
            ContentValuesUtil.putLongIfNotNull(values, "id", rowId);
        }
        return values;
    }

    public final int getSchemaVersion() {
        return 2;
    }

    public String getSource() {
        return source;
    }

    public String getGuid() {
        return guid;
    }

    @Override
    public void readFromCursor(Cursor cursor) {
        if (getSchemaVersion() >= 1) {
            // getColumnIndex needs every column to be in the cursor's projection; a missing column
            // gives index -1.
            firmwareSetId = cursor.getLong(cursor.getColumnIndex("firmware_set_id"));
            description = cursor.getString(cursor.getColumnIndex("desc"));
            modifiedDate = cursor.getLong(cursor.getColumnIndex("modified_date"));
            modifiedBy = cursor.getString(cursor.getColumnIndex("modified_by"));
            // strip the underscore prefix (see toContentValues)
            String storedProduct = cursor.getString(cursor.getColumnIndex("product"));
            product = storedProduct == null ? null : storedProduct.substring(1);
            version = cursor.getString(cursor.getColumnIndex("version"));
            ownerId = cursor.getLong(cursor.getColumnIndex("owner_id"));
        }
        if (getSchemaVersion() >= 2) {
            source = cursor.getString(cursor.getColumnIndex("source"));
            guid = cursor.getString(cursor.getColumnIndex("guid"));
            rowId = cursor.getLong(cursor.getColumnIndex("id"));
        }
    }

    @Override
    public final void fillFromJson(JSONObject json) {
        // A missing Source defaults to "Server", which separates downloaded sets from sideloaded
        // ones. The images are always cleared first, so a JSON object without Images leaves the
        // list empty.
        firmwareSetId = JsonUtil.getLongValue(json, "FirmwareSet_ID");
        description = JsonUtil.getStringValue(json, "Description");
        version = JsonUtil.getStringValue(json, "Version");
        modifiedBy = JsonUtil.getStringValue(json, "ModifiedBy");
        modifiedDate = JsonUtil.getTimestampValue(json, "ModifedDate");
        product = JsonUtil.getStringValue(json, "Product");
        version = JsonUtil.getStringValue(json, "Version");
        source = JsonUtil.getStringValue(json, "Source");
        if (source == null) {
            source = "Server";
        }
        images.clear();
        ArrayList imageList = JsonUtil.parseList(FirmwareImage.class, JsonUtil.getJsonArray(json, "Images"));
        if (imageList != null) {
            images.addAll(imageList);
        }
    }

    @Override
    public String toString() {
        try {
            // Formatting with Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "id: %d, version: %s", firmwareSetId, version);
        } catch (Exception e) {
            return super.toString();
        }
    }

    /**
     * Returns null when the Uri can't be read or the header doesn't parse. Otherwise it builds a
     * set with one image holding the whole file, Base64-encoded with the default flag, which wraps
     * lines.
     */
    static FirmwareSet importFromFile(Context context, Uri uri) {
        byte[] bytes = UriFileReader.readUriBytes(context, uri);
        if (bytes == null) {
            return null;
        }
        FirmwareFileHeader header = FirmwareFileHeader.parse(bytes);
        if (header == null) {
            return null;
        }
        FirmwareSet set = new FirmwareSet();
        set.description = UriFileReader.readDisplayName(context, uri);
        // Both ids are 0 here; the random guid copied to the image through firmwareSetGuid is what
        // ties the image to this set.
        set.firmwareSetId = 0L;  // new set
        // The version is "major.minor" from the header, so 3 and 12 give "3.12"; the image
        // receives the same string.
        set.version = String.format(Locale.US, "%d.%d", header.versionMajor, header.versionMinor);
        // An empty product is stored as "_" and read back as "".
        set.product = "";
        set.modifiedDate = System.currentTimeMillis();
        set.modifiedBy = "DKFramework Import";
        set.source = "SideLoad";
        set.guid = ArgumentValidator.randomUuid();
        FirmwareImage image = new FirmwareImage();
        image.setFirmwareComponent(header.component.getValue());
        image.setFirmwareImageId(0L);  // new image
        image.setFirmwareSetId(set.firmwareSetId);
        image.setModifiedBy(set.modifiedBy);
        image.setModifiedDate(set.modifiedDate);
        image.setName(header.name);
        image.setVersion(set.version);
        image.setVersionMajor(header.versionMajor);
        image.setVersionMinor(header.versionMinor);
        image.setImageFormat("Binary");
        image.setImage(Base64.encodeToString(bytes, 0));
        image.firmwareSetGuid = set.guid;
        set.images.add(image);
        return set;
    }
}
