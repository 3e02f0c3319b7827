/*
 * Maps one firmware image record between server JSON, a row in tr_firmware_image, and decoded
 * image bytes. fillFromJson fills the fields, derives the component from the name, infers the
 * image format when none is given, and splits the version into major and minor. toContentValues
 * and readFromCursor move the same fields to and from the table, keyed by schema version, which is
 * fixed at 2. The static migration lists rebuild the table in the version 2 layout, and
 * getImageChunks turns the stored image text into byte chunks according to its format.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

class FirmwareImage implements TableRecord, JsonSerializable
{
	/**
	 * Order matters: the old table is renamed first so the new one can take its name, rows are
	 * then copied using the version 1 column names, and the old copy is dropped last.
	 */
	static ArrayList oldV1Migrations()
	{
		// Rebuild the table, copying the old rows across
		
		ArrayList migrations = new ArrayList();
		
		migrations.add(SchemaHelper.renameTable("tr_firmware_image", "tr_firmware_image_old_v1"));
		
		migrations.add(SchemaHelper.createTable("tr_firmware_image", columnTypes(2), null));
		
		migrations.add(SchemaHelper.copyTable("tr_firmware_image_old_v1", "tr_firmware_image", columnDefsSql(1)));
		
		migrations.add(SchemaHelper.dropTable("tr_firmware_image_old_v1"));
		
		return migrations;
	}
	
	/**
	 * Same sequence as the version 1 path, except the copy passes the full version 2 column list,
	 * which includes image_format, firmware_set_guid and id.
	 */
	static ArrayList oldV2Migrations()
	{
		// Rebuild the table, copying the old rows across
		
		ArrayList migrations = new ArrayList();
		
		migrations.add(SchemaHelper.renameTable("tr_firmware_image", "tr_firmware_image_old_v2"));
		
		migrations.add(SchemaHelper.createTable("tr_firmware_image", columnTypes(2), null));
		
		migrations.add(SchemaHelper.copyTable("tr_firmware_image_old_v2", "tr_firmware_image", columnDefsSql(2)));
		
		migrations.add(SchemaHelper.dropTable("tr_firmware_image_old_v2"));
		
		return migrations;
	}
	
	/**
	 * Only a version with exactly two dot-separated parts is parsed. "3.14" gives major 3 and
	 * minor 14. "3" and "3.14.1" leave both unchanged. "3.x" sets major to 3, then logs the
	 * NumberFormatException and leaves minor as it was.
	 */
	private void parseVersion()
	{
		try
		{
			String version = getVersion();
			
			if (version != null && version.length() > 0)
			{
				String[] parts = version.split("\\.");
				
				if (parts.length == 2)
				{
					setVersionMajor(Integer.valueOf(parts[0], 10));
					
					setVersionMinor(Integer.valueOf(parts[1], 10));
				}
			}
		}
		catch (Exception e)
		{
			Logger2.log(getClass(), "parseVersion", e);
		}
	}
	
	void setFirmwareImageId(Long firmwareImageId)
	{
		this.firmwareImageId = firmwareImageId;
	}
	
	void setFirmwareSetId(Long firmwareSetId)
	{
		this.firmwareSetId = firmwareSetId;
	}
	
	void setModifiedDate(Long modifiedDate)
	{
		this.modifiedDate = modifiedDate;
	}
	
	void setName(String name)
	{
		this.name = name;
	}
	
	void setVersion(String version)
	{
		this.version = version;
	}
	
	@Override
	public final String getIdSelection()
	{
		// Version 1 rows are keyed by firmware_image_id and later versions by the local id column.
		// getIdArgs follows the same rule, so the placeholder gets the matching value.
		String selection = null;
		
		if (getSchemaVersion() == 1)
			selection = String.format("%s = ?", "firmware_image_id");
		else
			selection = String.format("%s = ?", "id");
		
		return selection;
	}

	@Override
	public final void fillFromJson(JSONObject record)
	{
		setFirmwareImageId(JsonUtil.getLong(record, "FirmwareImage_ID"));
		
		setFirmwareSetId(JsonUtil.getLong(record, "FirmwareSet_ID"));
		
		setName(JsonUtil.getString(record, "Name"));
		
		setVersion(JsonUtil.getString(record, "Version"));
		
		setModifiedBy(JsonUtil.getString(record, "ModifiedBy"));
		
		setModifiedDate(JsonUtil.getLongOpt(record, "ModifedDate"));
		
		setImage(JsonUtil.getString(record, "Image"));
		
		setImageFormat(JsonUtil.optString(record, "ImageFormat", (String) null));
		
		// The component number is taken only when fromDisplayName returns a type; otherwise any
		// earlier value is kept.
		ComponentType componentType = ComponentType.fromDisplayName(name);
		
		if (componentType != null)
			firmwareComponent = componentType.getValue();
		
		// Without an explicit format, text containing CRLF line breaks is treated as S-Record
		// lines, and anything else, including a null image, as Base64 binary.
		if (imageFormat == null)
		{
			if (image != null && image.contains("\r\n"))
				imageFormat = "S-Record";
			else
				imageFormat = "Binary";
		}
		
		// The set guid and version parts are cleared so values from an earlier fill don't linger.
		// parseVersion then sets major and minor again, but only if the version parses.
		firmwareSetGuid = null;
		
		setVersionMajor(null);
		
		setVersionMinor(null);
		
		parseVersion();
	}

	/**
	 * The format is matched case-insensitively, and any other format, including null, gives an
	 * empty list. Binary yields one chunk; S-Record yields one chunk per hex line.
	 */
	final ArrayList getImageChunks()
	{
		ArrayList chunks = new ArrayList();
		
		if ("Binary".equalsIgnoreCase(imageFormat))
			decodeBinary(chunks);
		else if ("S-Record".equalsIgnoreCase(imageFormat))
			parseSRecord(chunks);
		
		return chunks;
	}
	
	@Override
	public String[] getColumnNames()
	{
		return columnDefsSql(2);
	}

	Integer getFirmwareComponent()
	{
		return firmwareComponent;
	}
	
	Long getFirmwareImageId()
	{
		return firmwareImageId;
	}
	
	String getImageFormat()
	{
		return imageFormat;
	}
	
	String getVersion()
	{
		return version;
	}
	
	Integer getVersionMajor()
	{
		return versionMajor;
	}
	
	Integer getVersionMinor()
	{
		return versionMinor;
	}
	
	@Override
	public String toString()
	{
		// Falls back to Object's default text if formatting throws.
		String s = super.toString();
		
		try
		{
			s = String.format(Locale.US, "id: %d, setId: %d, name: %s, version: %s", firmwareImageId, firmwareSetId, name, version);
		}
		catch (Exception e)
		{
			
		}
		
		return s;
	}

	void setImage(String image)
	{
		this.image = image;
	}
	
	void setVersionMajor(Integer versionMajor)
	{
		this.versionMajor = versionMajor;
	}
	
	void setModifiedBy(String modifiedBy)
	{
		this.modifiedBy = modifiedBy;
	}
	
	void setOwnerId(Long ownerId)
	{
		this.ownerId = ownerId;
	}
	
	@Override
	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		
		// Null fields are left out rather than written as NULL, so an update keeps the stored
		// value for them. rowId is included only once it is set, which lets an insert receive an
		// autoincrement id.
		final int schemaVersion = getSchemaVersion();
		
		if (schemaVersion >= 1)
		{
			ContentValuesUtil.putLongIfNotNull(values, "firmware_image_id", firmwareImageId);
			
			ContentValuesUtil.putLongIfNotNull(values, "firmware_set_id", firmwareSetId);
			
			ContentValuesUtil.putStringIfNotNull(values, "image", image);
			
			ContentValuesUtil.putLongIfNotNull(values, "modified_date", modifiedDate);
			
			ContentValuesUtil.putStringIfNotNull(values, "modified_by", modifiedBy);
			
			ContentValuesUtil.putStringIfNotNull(values, "name", name);
			
			ContentValuesUtil.putStringIfNotNull(values, "version", version);
			
			ContentValuesUtil.putIntegerIfNotNull(values, "firmware_component", firmwareComponent);
			
			ContentValuesUtil.putLongIfNotNull(values, "owner_id", ownerId);
			
			ContentValuesUtil.putIntegerIfNotNull(values, "version_major", versionMajor);
			
			ContentValuesUtil.putIntegerIfNotNull(values, "version_minor", versionMinor);
		}
		
		if (schemaVersion >= 2)
		{
			ContentValuesUtil.putStringIfNotNull(values, "image_format", imageFormat);
			
			ContentValuesUtil.putStringIfNotNull(values, "firmware_set_guid", firmwareSetGuid);
			
			ContentValuesUtil.putLongIfNotNull(values, "id", rowId);
		}
		
		return values;
	}
	
	void setFirmwareComponent(Integer firmwareComponent)
	{
		this.firmwareComponent = firmwareComponent;
	}
	
	void setImageFormat(String imageFormat)
	{
		this.imageFormat = imageFormat;
	}
	
	void setVersionMinor(Integer versionMinor)
	{
		this.versionMinor = versionMinor;
	}

	@Override
	public final String getIdColumnName()
	{
		int version = getSchemaVersion();
		
		if (version == 1)
			return "firmware_image_id";
		else
			return null;
	}
	
	private static String[] columnDefs(int schemaVersion)
	{
		return SchemaHelper.columnTypes(columnTypes(schemaVersion));
	}
	
	/**
	 * Maps column name to SQL type, kept in insertion order by the LinkedHashMap. Each version
	 * adds to the earlier set, so version 1 has 11 columns and version 2 has 14.
	 */
	private static Map columnTypes(int schemaVersion)
	{
		Map m = new LinkedHashMap();
		
		if (schemaVersion >= 1)
		{
			m.put("firmware_image_id", "INTEGER(8)");
			
			m.put("firmware_set_id", "INTEGER(8)");
			
			m.put("image", "TEXT");
			
			m.put("modified_date", "INTEGER(8)");
			
			m.put("modified_by", "TEXT");
			
			m.put("name", "TEXT");
			
			m.put("version", "TEXT");
			
			m.put("firmware_component", "INTEGER(1)");
			
			m.put("owner_id", "INTEGER(8)");
			
			m.put("version_major", "INTEGER(4)");
			
			m.put("version_minor", "INTEGER(4)");
		}
		
		if (schemaVersion >= 2)
		{
			m.put("image_format", "TEXT");
			
			m.put("firmware_set_guid", "TEXT");
			
			m.put("id", "INTEGER PRIMARY KEY AUTOINCREMENT");
		}
		
		return m;
	}
	
	@Override
	public final String getTableName()
	{
		return "tr_firmware_image";
	}
	
	private static String[] columnDefsSql(int schemaVersion)
	{
		return SchemaHelper.columnNames(columnTypes(schemaVersion));
	}
	
	@Override
	public void readFromCursor(Cursor c)
	{
		final int schemaVersion = getSchemaVersion();
		
		if (schemaVersion >= 1)
		{
			// Numeric columns are read with primitive getters and then boxed, so these fields are
			// never null after reading, even where the row stored NULL.
			firmwareImageId = c.getLong(c.getColumnIndex("firmware_image_id"));
			
			firmwareSetId = c.getLong(c.getColumnIndex("firmware_set_id"));
			
			image = c.getString(c.getColumnIndex("image"));
			
			modifiedDate = c.getLong(c.getColumnIndex("modified_date"));
			
			modifiedBy = c.getString(c.getColumnIndex("modified_by"));
			
			name = c.getString(c.getColumnIndex("name"));
			
			version = c.getString(c.getColumnIndex("version"));
			
			firmwareComponent = c.getInt(c.getColumnIndex("firmware_component"));
			
			ownerId = c.getLong(c.getColumnIndex("owner_id"));
			
			versionMajor = c.getInt(c.getColumnIndex("version_major"));
			
			versionMinor = c.getInt(c.getColumnIndex("version_minor"));
		}
		
		if (schemaVersion >= 2)
		{
			imageFormat = c.getString(c.getColumnIndex("image_format"));
			
			firmwareSetGuid = c.getString(c.getColumnIndex("firmware_set_guid"));
			
			rowId = c.getLong(c.getColumnIndex("id"));
		}
	}
	
	@Override
	public final String[] getIdArgs()
	{
		String[] idArgs = null;
		
		// Example: at schema version 2 with rowId 42, the args are {"42"}; a null rowId gives
		// {"null"}.
		if (getSchemaVersion() == 1)
			idArgs = new String[] { String.valueOf(firmwareImageId) };
		else
			idArgs = new String[] { String.valueOf(rowId) };
		
		return idArgs;
	}
	
	public final int getSchemaVersion()
	{
		return 2;
	}

	@Override
	public String[] getProjection()
	{
		return columnDefs(2);
	}
	
	/**
	 * Splits on CRLF only, so LF-only text remains a single line. Lines for which hexToBytes
	 * returns null or an empty array are dropped.
	 */
	private void parseSRecord(ArrayList chunks)
	{
		String[] imageLines = image.split("\\r\\n");
		
		for (String imageLine : imageLines)
		{
			byte[] chunk = ArgumentValidator.hexToBytes(imageLine);
			
			if (chunk != null && chunk.length > 0)
				chunks.add(chunk);
		}
	}
	
	private void decodeBinary(ArrayList chunks)
	{
		// Android's Base64.decode throws IllegalArgumentException on malformed input, and that
		// exception is not caught here.
		byte[] chunk = Base64.decode(image, Base64.NO_WRAP);
		
		if (chunk != null)
			chunks.add(chunk);
	}
	
	private Long firmwareImageId;
	
	private Long firmwareSetId;
	
	private String image;
	
	private Long modifiedDate;
	
	private String modifiedBy;
	
	private String name;
	
	private String version;
	
	private Integer firmwareComponent;
	
	private Long ownerId;
	
	private Integer versionMajor;
	
	private Integer versionMinor;
	
	private String imageFormat;
	
	String firmwareSetGuid;
	
	private Long rowId;
}
