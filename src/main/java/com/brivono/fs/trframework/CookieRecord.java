/*
 * Holds one stored credential record for the tr_cookie table and moves it between SQLite rows
 * (toContentValues, fillFromCursor), JSON (fillFromJson, fillFromJsonReader) and the raw
 * credential bytes in data. loadData decodes those bytes either as a legacy fixed-layout block or
 * as a protobuf message, and protobufType chooses which. Decoding fills serialNumber, systemCode,
 * the access start and end times and the auth type, which isAuthTypeA, isAuthTypeB and the
 * permission checks then read. The static methods build the schema history: each *Columns list
 * adds columns in place, and each vNMigrations list renames the table, creates it with a wider
 * column set, copies the named columns and drops the old copy.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Instances are mutable and use no locking; the JSON readers reset or overwrite fields in place.
 */
final class CookieRecord implements TableRecord, JsonSerializable {

	public CookieRecord() {
		// metaData is created once here and never replaced; reset and setMetaData only clear and
		// refill it, so a map taken from getMetaData stays the live one.
		metaData = new HashMap();
	}

	/**
	 * Column types of the first schema. Each later *ColumnTypes method starts from the previous
	 * one and adds its own columns, so the maps grow in this order: base, card category, set id,
	 * location, owner, protobuf.
	 */
	private static Map baseColumnTypes() {
		Map map = new HashMap();

		map.put("number", "INTEGER(4)");
		map.put("type", "INTEGER(4)");
		map.put("data", "BLOB");

		map.put("serial_number", "INTEGER(4)");
		map.put("system_code", "INTEGER(4)");

		map.put("access_start", "INTEGER(8)");
		map.put("access_end", "INTEGER(8)");

		map.put("device_name", "TEXT");
		map.put("device_desc", "TEXT");
		map.put("access_category", "TEXT");
		map.put("access_category_desc", "TEXT");
		map.put("owner_name", "TEXT");
		map.put("permission_id", "INTEGER(4)");
		map.put("permission_name", "TEXT");
		map.put("permission_desc", "TEXT");

		return map;
	}

	/**
	 * Names copied by v1Migrations. This list must hold exactly the keys of baseColumnTypes,
	 * because the copy reads these columns from the renamed table and writes them into the new
	 * one.
	 */
	private static String[] baseColumnNames() {
		return new String[]{
				"number",
				"type",
				"data",
				"serial_number",
				"system_code",
				"access_start",
				"access_end",
				"device_name",
				"device_desc",
				"access_category",
				"access_category_desc",
				"owner_name",
				"permission_id",
				"permission_name",
				"permission_desc"
		};
	}

	/**
	 * Builds statements that add the two card category columns to the existing table without a
	 * rebuild.
	 */
	static ArrayList cardCategoryColumns() {
		ArrayList list = new ArrayList();
		list.add(SchemaHelper.addColumn(tableName, "card_category_name", "TEXT"));
		list.add(SchemaHelper.addColumn(tableName, "card_category_desc", "TEXT"));
		return list;
	}

	private static Map cardCategoryColumnTypes() {
		Map map = baseColumnTypes();
		map.put("card_category_name", "TEXT");
		map.put("card_category_desc", "TEXT");
		return map;
	}

	private static String[] cardCategoryColumnNames() {
		return new String[]{
				"number",
				"type",
				"data",
				"serial_number",
				"system_code",
				"access_start",
				"access_end",
				"device_name",
				"device_desc",
				"access_category",
				"access_category_desc",
				"owner_name",
				"permission_id",
				"permission_name",
				"permission_desc",
				"card_category_name",
				"card_category_desc"
		};
	}

	/**
	 * Rebuild to the base schema: rename the table aside, create it fresh from baseColumnTypes,
	 * copy the base columns across, then drop the renamed copy. The steps only work in this order,
	 * and columns outside the base list are not copied, so they go away with the dropped table.
	 */
	static ArrayList v1Migrations() {
		ArrayList list = new ArrayList();

		final String temp = tableName + "_old";

		list.add(SchemaHelper.renameTable(tableName, temp));
		list.add(SchemaHelper.createTable(tableName, CookieRecord.baseColumnTypes(), null));
		list.add(SchemaHelper.copyTable(temp, tableName, CookieRecord.baseColumnNames()));
		list.add(SchemaHelper.dropTable(temp));

		return list;
	}

	static ArrayList setIdColumns() {
		ArrayList list = new ArrayList();
		list.add(SchemaHelper.addColumn(tableName, "set_id", "TEXT"));
		return list;
	}

	private static Map setIdColumnTypes() {
		Map map = cardCategoryColumnTypes();
		map.put("set_id", "TEXT");
		return map;
	}

	private static String[] setIdColumnNames() {
		return new String[]{
				"number",
				"type",
				"data",
				"serial_number",
				"system_code",
				"access_start",
				"access_end",
				"device_name",
				"device_desc",
				"access_category",
				"access_category_desc",
				"owner_name",
				"permission_id",
				"permission_name",
				"permission_desc",
				"card_category_name",
				"card_category_desc",
				"set_id"
		};
	}

	/**
	 * Rebuild to the card category schema. The old table must already have both card category
	 * columns, because copyTable reads every name in cardCategoryColumnNames from it.
	 */
	static ArrayList v2Migrations() {
		ArrayList list = new ArrayList();
		final String temp = tableName + "_old_v3";
		list.add(SchemaHelper.renameTable(tableName, temp));
		list.add(SchemaHelper.createTable(tableName, cardCategoryColumnTypes(), null));
		list.add(SchemaHelper.copyTable(temp, tableName, cardCategoryColumnNames()));
		list.add(SchemaHelper.dropTable(temp));
		return list;
	}

	static ArrayList locationColumns() {
		ArrayList list = new ArrayList();
		list.add(SchemaHelper.addColumn(tableName, "latitude", "REAL"));
		list.add(SchemaHelper.addColumn(tableName, "longitude", "REAL"));
		return list;
	}

	private static Map locationColumnTypes() {
		Map map = setIdColumnTypes();
		map.put("latitude", "REAL");
		map.put("longitude", "REAL");
		return map;
	}

	private static String[] locationColumnNames() {
		return new String[]{
				"number",
				"type",
				"data",
				"serial_number",
				"system_code",
				"access_start",
				"access_end",
				"device_name",
				"device_desc",
				"access_category",
				"access_category_desc",
				"owner_name",
				"permission_id",
				"permission_name",
				"permission_desc",
				"card_category_name",
				"card_category_desc",
				"set_id",
				"latitude",
				"longitude"
		};
	}

	/**
	 * Rebuild to the set id schema, copying the 18 columns of setIdColumnNames; location columns
	 * and all later columns are not carried over.
	 */
	static ArrayList v3Migrations() {
		ArrayList list = new ArrayList();
		final String temp = tableName + "_old_v4";
		list.add(SchemaHelper.renameTable(tableName, temp));
		list.add(SchemaHelper.createTable(tableName, setIdColumnTypes(), null));
		list.add(SchemaHelper.copyTable(temp, tableName, setIdColumnNames()));
		list.add(SchemaHelper.dropTable(temp));
		return list;
	}

	static ArrayList ownerColumns() {
		ArrayList list = new ArrayList();
		list.add(SchemaHelper.addColumn(tableName, "owner_id", "INTEGER(8)"));
		list.add(SchemaHelper.addColumn(tableName, "system_wide", "INTEGER(4)"));
		return list;
	}

	private static Map ownerColumnTypes() {
		Map map = locationColumnTypes();
		map.put("owner_id", "INTEGER(8)");
		map.put("system_wide", "INTEGER(4)");
		return map;
	}

	private static String[] ownerColumnNames() {
		return new String[]{
				"number",
				"type",
				"data",
				"serial_number",
				"system_code",
				"access_start",
				"access_end",
				"device_name",
				"device_desc",
				"access_category",
				"access_category_desc",
				"owner_name",
				"permission_id",
				"permission_name",
				"permission_desc",
				"card_category_name",
				"card_category_desc",
				"set_id",
				"latitude",
				"longitude",
				"owner_id",
				"system_wide"
		};
	}

	/**
	 * Creates the new table from locationColumnTypes and fills it from the 20 location column
	 * names, so owner_id, system_wide and later columns are not part of the result.
	 */
	static ArrayList v4Migrations() {
		ArrayList list = new ArrayList();
		final String temp = tableName + "_old_v5";
		list.add(SchemaHelper.renameTable(tableName, temp));
		list.add(SchemaHelper.createTable(tableName, locationColumnTypes(), null));
		list.add(SchemaHelper.copyTable(temp, tableName, locationColumnNames()));
		list.add(SchemaHelper.dropTable(temp));
		return list;
	}

	/**
	 * Creates the protobuf schema but copies only the 22 owner columns. In copied rows
	 * protobuf_type and protobuf_auth_type therefore start as NULL, and SQLite's AUTOINCREMENT
	 * fills row_id as each row is inserted.
	 */
	static ArrayList protobufMigrations() {

		final ArrayList list = new ArrayList();

		final String temp = tableName + "_old_v4";

		list.add(SchemaHelper.renameTable(tableName, temp));
		list.add(SchemaHelper.createTable(tableName, protobufColumnTypes(), null));
		list.add(SchemaHelper.copyTable(temp, tableName, ownerColumnNames()));
		list.add(SchemaHelper.dropTable(temp));

		return list;
	}

	private static Map protobufColumnTypes() {
		Map map = ownerColumnTypes();
		map.put("protobuf_type", "INTEGER(4)");
		map.put("protobuf_auth_type", "INTEGER(4)");
		// row_id is the primary key that getIdSelection and getIdArgs match on; AUTOINCREMENT lets
		// SQLite assign it when an insert leaves it out.
		map.put("row_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
		return map;
	}

	private static String[] protobufColumnNames() {
		return new String[]{
				"number",
				"type",
				"data",
				"serial_number",
				"system_code",
				"access_start",
				"access_end",
				"device_name",
				"device_desc",
				"access_category",
				"access_category_desc",
				"owner_name",
				"permission_id",
				"permission_name",
				"permission_desc",
				"card_category_name",
				"card_category_desc",
				"set_id",
				"latitude",
				"longitude",
				"owner_id",
				"system_wide",
				"protobuf_type",
				"protobuf_auth_type",
				"row_id"
		};
	}

	/**
	 * Rebuild to the owner schema of the 22 columns in ownerColumnNames; the renamed table must
	 * contain all of them.
	 */
	static ArrayList v5Migrations() {
		final ArrayList list = new ArrayList();
		final String temp = tableName + "_old_v6";
		list.add(SchemaHelper.renameTable(tableName, temp));
		list.add(SchemaHelper.createTable(tableName, ownerColumnTypes(), null));
		list.add(SchemaHelper.copyTable(temp, tableName, ownerColumnNames()));
		list.add(SchemaHelper.dropTable(temp));
		return list;
	}

	/**
	 * Adds the two tethering columns in place. They are the last two entries of getColumnNames and
	 * getColumnTypes, and fillFromCursor reads them back with a timeout of 120 when the column is
	 * NULL.
	 */
	static ArrayList tetheringColumns() {
		final ArrayList list = new ArrayList();
		list.add(SchemaHelper.addColumn(tableName, "tethering_enabled", "INTEGER(4)"));
		list.add(SchemaHelper.addColumn(tableName, "tethering_timeout", "INTEGER(4)"));
		return list;
	}

	/**
	 * Rebuild to the protobuf schema that keeps existing row_id values, since protobufColumnNames
	 * includes row_id. The tethering columns are not in that list, so the rebuilt table does not
	 * have them.
	 */
	static ArrayList v6Migrations() {
		final ArrayList list = new ArrayList();
		final String temp = tableName + "_old_v7";
		list.add(SchemaHelper.renameTable(tableName, temp));
		list.add(SchemaHelper.createTable(tableName, protobufColumnTypes(), null));
		list.add(SchemaHelper.copyTable(temp, tableName, protobufColumnNames()));
		list.add(SchemaHelper.dropTable(temp));
		return list;
	}

	public final Integer getProtobufAuthType() {
		return protobufAuthType;
	}

	public final Integer getProtobufType() {
		return protobufType;
	}

	public final Integer getRowId() {
		return rowId;
	}

	public final Long getSerialNumber() {
		return serialNumber;
	}

	public final String getSetId() {
		return setId;
	}

	public final Long getSystemCode() {
		return systemCode;
	}

	public Boolean getSystemWide() {
		return systemWide;
	}

	/** A device permission opens the one device whose serial number it names. */
	boolean hasKeyDevicePermission() {
		// A null systemWide counts as a device permission, because hasKeyOwnerPermission treats
		// null as false.
		return !hasKeyOwnerPermission();
	}

	/** An owner permission is system wide: it opens every device of the owner's system code. */
	boolean hasKeyOwnerPermission() {
		return systemWide != null && systemWide;
	}

	public boolean isTetheringEnabled() {
		// Null, as after reset or when the JSON had no TetheringEnabled, reads as disabled.
		return tetheringEnabled != null && tetheringEnabled;
	}

	public int getTetheringTimeout() {
		// 120 is the fallback when no timeout was read; fillFromCursor uses the same value for a
		// NULL column.
		return tetheringTimeout != null ? tetheringTimeout : 120;
	}

	public final Integer getType() {
		return type;
	}

	/**
	 * Each field maps to one column of getColumnNames; metaData is the only state never written to
	 * the table. The fields are boxed so that null can mean not present, and toContentValues skips
	 * null ones.
	 */
	private Integer number;
	private Integer type;
	private byte[] data;
	private Long serialNumber;
	private Long systemCode;
	private Long accessStart;
	private Long accessEnd;
	private String deviceName;
	private String deviceDesc;
	private String accessCategory;
	private String accessCategoryDesc;
	private String ownerName;
	private Long permissionId;
	private String permissionName;
	private String permissionDesc;
	private String cardCategoryName;
	private String cardCategoryDesc;
	private String setId;
	private Double latitude;
	private Double longitude;
	private Long ownerId;
	/**
	 * Decides between owner and device permission. It is set from JSON, from the system_wide
	 * column, or by applyAuthorizationCredential.
	 */
	private Boolean systemWide;
	/**
	 * protobufType selects the decoding in loadData and parseProtobuf; when it is null, the data
	 * bytes are treated as the legacy layout.
	 */
	private Integer protobufType;
	private Integer protobufAuthType;
	/**
	 * rowId is filled only from the cursor and is not cleared by reset, so an instance reused for
	 * JSON keeps the row it was read from.
	 */
	private Integer rowId;
	private Boolean tetheringEnabled;
	private Integer tetheringTimeout;

	public final void setNumber(Integer number) {
		this.number = number;
	}

	public final void setAccessStart(Long accessStart) {
		this.accessStart = accessStart;
	}

	public final void setCardCategoryDesc(String cardCategoryDesc) {
		this.cardCategoryDesc = cardCategoryDesc;
	}

	public final void setSerialNumber(Long serialNumber) {
		this.serialNumber = serialNumber;
	}

	public final void setSystemCode(Long systemCode) {
		this.systemCode = systemCode;
	}

	//--------------------------------------------------------------------------------------------------------------------
	// JsonSerializable

	@Override
	public final void fillFromJson(JSONObject jsonObject) {
		// loadData runs first and uses whatever protobufType this object already has, since this
		// method never sets it. On the legacy path it sets number, type, serial, system code and
		// access times before the descriptive fields below are filled.
		this.loadData(
				JsonUtil.getByteArray(jsonObject, "Data"));

		this.setDeviceName(
				JsonUtil.getString(jsonObject, "DeviceName"));

		this.setDeviceDesc(
				JsonUtil.getString(jsonObject, "DeviceNameDescription"));

		this.setAccessCategory(
				JsonUtil.getString(jsonObject, "AccessCategoryName"));

		this.setAccessCategoryDesc(
				JsonUtil.getString(jsonObject, "AccessCategoryDescription"));

		this.setOwnerName(
				JsonUtil.getString(jsonObject, "DeviceOwnerName"));

		this.setPermissionId(
				JsonUtil.getLong(jsonObject, "PermissionId"));

		this.setPermissionName(
				JsonUtil.getString(jsonObject, "PermissionName"));

		this.setPermissionDesc(
				JsonUtil.getString(jsonObject, "PermissionDescription"));

		this.setCardCategoryName(
				JsonUtil.getString(jsonObject, "CardCategoryName"));

		this.setCardCategoryDesc(
				JsonUtil.getString(jsonObject, "CardCategoryDescription"));

		this.setSetId(
				JsonUtil.getString(jsonObject, "SetID"));

		this.setLatitude(
				JsonUtil.getDouble(jsonObject, "GPSLatitude", (Double) null));

		this.setLongitude(
				JsonUtil.getDouble(jsonObject, "GPSLongitude", (Double) null));

		this.setOwnerId(
				JsonUtil.getLong(jsonObject, "OwnerID"));

		this.setSystemWide(
				JsonUtil.getBoolean(jsonObject, "IsSystemWideAccess"));
	}

	//--------------------------------------------------------------------------------------------------------------------
	// JsonSerializable

	@Override
	public void fillFromJsonReader(JsonReader jr) {
		try {
			// reset clears every field except rowId, so keys missing from this JSON leave nulls
			// instead of values from an earlier fill.
			this.reset();

			if (null != jr) {
				jr.beginObject();

				while (jr.hasNext()) {
					switch (jr.nextName()) {
					// Both key names carry the same Base64 text, decoded with NO_WRAP. The bytes
					// are only stored here and are decoded as a credential only through loadData.
					// A JSON null leaves data as null.
					case "Data":
					case "CredentialData":
						final String b64 = this.readSafeString(jr);
						if (null != b64) {
							this.setData(Base64.decode(b64, Base64.NO_WRAP));
						}
						break;
					case "DeviceName":
						this.setDeviceName(jr.nextString());
						break;
					case "DeviceNameDescription":
						this.setDeviceDesc(jr.nextString());
						break;
					case "AccessCategoryName":
						this.setAccessCategory(jr.nextString());
						break;
					case "AccessCategoryDescription":
						this.setAccessCategoryDesc(jr.nextString());
						break;
					case "DeviceOwnerName":
						this.setOwnerName(jr.nextString());
						break;
					case "PermissionId":
						this.setPermissionId(jr.nextLong());
						break;
					case "PermissionName":
						this.setPermissionName(jr.nextString());
						break;
					case "PermissionDescription":
						this.setPermissionDesc(jr.nextString());
						break;
					case "CardCategoryName":
						this.setCardCategoryName(jr.nextString());
						break;
					case "CardCategoryDescription":
						this.setCardCategoryDesc(jr.nextString());
						break;
					case "SetID":
						this.setSetId(jr.nextString());
						break;
					case "GPSLatitude":
						this.setLatitude(jr.nextDouble());
						break;
					case "GPSLongitude":
						this.setLongitude(jr.nextDouble());
						break;
					case "MetaData":
						this.parseMetaData(jr);
						break;
					case "CredentialType":
						// CredentialType becomes protobufType, which sends loadData down the
						// protobuf path.
						this.setProtobufType(jr.nextInt());
						break;
					case "OwnerID":
						this.setOwnerId(jr.nextLong());
						break;
					case "IsSystemWideAccess":
						this.setSystemWide(jr.nextBoolean());
						break;
					case "TetheringEnabled":
						// The tethering values have no setters and are assigned directly.
						this.tetheringEnabled = jr.nextBoolean();
						break;
					case "TetheringTimeOut":
						this.tetheringTimeout = jr.nextInt();
						break;
					default:
						// Unknown keys are skipped whole, nested objects and arrays included, so
						// the reader stays positioned on the next name.
						jr.skipValue();
						break;
					}
				}

				jr.endObject();
			}
		} catch (Exception ex) {
			// On any failure the fields read so far are kept. skipToObjectEnd then moves the
			// reader past the rest of this object, so a caller reading an array can go on with the
			// next element.
			Logger2.logException(this.getClass(), "fillFromJsonReader", ex);
			this.skipToObjectEnd(jr);
		}
	}

	public final void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public final String[] getColumnNames() {
		// Must match getColumnTypes index by index: 27 entries, the protobuf columns followed by
		// tethering_enabled and tethering_timeout.
		return new String[]{
				"number",
				"type",
				"data",
				"serial_number",
				"system_code",
				"access_start",
				"access_end",
				"device_name",
				"device_desc",
				"access_category",
				"access_category_desc",
				"owner_name",
				"permission_id",
				"permission_name",
				"permission_desc",
				"card_category_name",
				"card_category_desc",
				"set_id",
				"latitude",
				"longitude",
				"owner_id",
				"system_wide",
				"protobuf_type",
				"protobuf_auth_type",
				"row_id",
				"tethering_enabled",
				"tethering_timeout",
		};
	}

	public final void setPermissionDesc(String permissionDesc) {
		this.permissionDesc = permissionDesc;
	}

	public final String getAccessCategory() {
		return accessCategory;
	}

	/**
	 * A record with a protobufType is judged by the auth type that applyAuthorizationCredential
	 * stored (53). Any other record is judged by the legacy header type from readType (52). A null
	 * in the checked field gives false.
	 */
	public boolean isAuthTypeA() {
		if (this.hasProtobufType()) {
			return null != this.protobufAuthType && 53 == this.protobufAuthType;
		} else {
			return null != this.type && 52 == this.type;
		}
	}

	public final String getAccessCategoryDesc() {
		return accessCategoryDesc;
	}

	/**
	 * Same split as isAuthTypeA, with 54 for protobuf records and 51 for legacy ones. 51 is also
	 * one of the types for which readSystemCode reads a system code.
	 */
	public boolean isAuthTypeB() {
		if (this.hasProtobufType()) {
			return null != this.protobufAuthType && 54 == this.protobufAuthType;
		} else {
			return null != this.type && 51 == this.type;
		}
	}

	public final Long getAccessEnd() {
		return accessEnd;
	}

	/**
	 * This check alone chooses between legacy and protobuf decoding and auth type checks, whatever
	 * data holds.
	 */
	public boolean hasProtobufType() {
		return null != this.protobufType;
	}

	public final Long getAccessStart() {
		return accessStart;
	}

	public final String getCardCategoryDesc() {
		return cardCategoryDesc;
	}

	public final String getCardCategoryName() {
		return cardCategoryName;
	}

	public final byte[] getData() {
		return data;
	}

	public final String getDeviceDesc() {
		return deviceDesc;
	}

	public final String getDeviceName() {
		return deviceName;
	}

	public final Double getLatitude() {
		return latitude;
	}

	public final Double getLongitude() {
		return longitude;
	}

	public final HashMap getMetaData() {
		// Returns the object's own map, not a copy.
		return metaData;
	}

	@Override
	public String toString() {
		try {
			// type and systemCode are unboxed here, so a record with either one null throws, and
			// the catch falls back to Object's toString. The type prints in hex.
			return String.format(
					Locale.US,
					"rowId=%d, num=%d, type=%s, serial=%d, sys=%s, data=%s",
					this.rowId,
					this.number,
					Integer.toHexString(this.type),
					this.serialNumber,
					CookieRecord.formatSystemCode(this.systemCode),
					ArgumentValidator.bytesToHex(this.data));
		} catch (Exception ex) {
			return super.toString();
		}
	}

	public final Integer getNumber() {
		return number;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public final String getOwnerName() {
		return ownerName;
	}

	public final String getPermissionDesc() {
		return permissionDesc;
	}

	public final Long getPermissionId() {
		return permissionId;
	}

	public final String getPermissionName() {
		return permissionName;
	}

	private void parseProtobuf() {
		// Runs only when both the type and the bytes are present; types other than 1, 2, 4, 5, 6
		// and 7 leave every field unchanged.
		if (null != this.protobufType && null != this.data) {
			try {
				switch (this.protobufType) {
				// Type 1 is the identity credential, which supplies the serial number and the
				// system code.
				case 1:
					final NextGenCredential.KeyIdentityCredential identityCredential =
							NextGenCredential.KeyIdentityCredential.parseFrom(this.getData());
					if (null != identityCredential) {
						this.setSerialNumber(
								ByteUtil.toLong(identityCredential.getSerialNumber()));

						this.setSystemCode(
								ByteUtil.toLong(identityCredential.getSystemCode()));
					}
					break;
				case 2:
					final NextGenCredential.KeyConfigurationCredential configCredential =
							NextGenCredential.KeyConfigurationCredential.parseFrom(this.getData());
					if (null != configCredential) {
						// The offset comes in minutes, and multiplying by 60000 gives
						// milliseconds. For example, an offset of 120 minutes gives 7,200,000 ms,
						// which is subtracted from both the start and the end time.
						final long utcOffsetMillis = configCredential.getTimezoneOffsetInMinutesFromGMT() * 60000L;

						if (configCredential.hasExpirationStartTime()) {
							this.setAccessStart(ProtobufUtils.timestampToMillis(configCredential.getExpirationStartTime())
									- utcOffsetMillis);
						}

						if (configCredential.hasExpirationEndTime()) {
							this.setAccessEnd(ProtobufUtils.timestampToMillis(configCredential.getExpirationEndTime())
									- utcOffsetMillis);
						}
					}
					break;
				case 4:
					// Types 4 and 5 share applyAuthorizationCredential; type 5 first unwraps the
					// signed envelope and passes on its inner credential.
					this.applyAuthorizationCredential(
							NextGenCredential.KeyAuthorizationCredential.parseFrom(this.getData()));
					break;
				case 5:
					final NextGenCredential.KeyAuthorizationCredentialWithSignature signedAuthorization =
							NextGenCredential.KeyAuthorizationCredentialWithSignature.parseFrom(this.getData());
					if (null != signedAuthorization) {
						this.applyAuthorizationCredential(signedAuthorization.getCredential());
					}
					break;
				case 6:
					// Types 6 and 7 likewise share applyKeyUpdateCredential, which only sets the
					// serial number.
					this.applyKeyUpdateCredential(
							NextGenCredential.KeyEnvironmentPublicKeyUpdateCredential.parseFrom(this.getData()));
					break;
				case 7:
					final NextGenCredential.KeyEnvironmentPublicKeyUpdateCredentialWithSignature signedKeyUpdate =
							NextGenCredential.KeyEnvironmentPublicKeyUpdateCredentialWithSignature.parseFrom(this.getData());
					if (null != signedKeyUpdate) {
						this.applyKeyUpdateCredential(signedKeyUpdate.getCredential());
					}
					break;
				}
			} catch (Exception ex) {
				// Parse failures are logged and swallowed; fields set before the failure keep
				// their new values.
				Logger2.logException(this.getClass(), "fillProtobufData", ex);
			}
		}
	}

	public final void setAccessEnd(Long accessEnd) {
		this.accessEnd = accessEnd;
	}

	public final void setAccessCategoryDesc(String accessCategoryDesc) {
		this.accessCategoryDesc = accessCategoryDesc;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public final void setType(Integer type) {
		this.type = type;
	}

	/**
	 * Holds string key/value pairs from the JSON MetaData object or from setMetaData;
	 * toContentValues does not write it.
	 */
	private final HashMap metaData;

	public final void setDeviceDesc(String deviceDesc) {
		this.deviceDesc = deviceDesc;
	}

	public final void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public final void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public final void setPermissionName(String permissionName) {
		this.permissionName = permissionName;
	}

	public final void setSetId(String setId) {
		this.setId = setId;
	}

	/**
	 * Clears every decoded and descriptive field before a JSON reader fill; rowId is kept, and
	 * metaData is emptied rather than replaced.
	 */
	private void reset() {
		this.number = null;
		this.type = null;
		this.data = null;
		this.serialNumber = null;
		this.systemCode = null;
		this.accessStart = null;
		this.accessEnd = null;
		this.deviceName = null;
		this.deviceDesc = null;
		this.accessCategory = null;
		this.accessCategoryDesc = null;
		this.ownerName = null;
		this.permissionId = null;
		this.permissionName = null;
		this.permissionDesc = null;
		this.cardCategoryName = null;
		this.cardCategoryDesc = null;
		this.setId = null;
		this.latitude = null;
		this.longitude = null;
		this.protobufType = null;
		this.protobufAuthType = null;
		this.ownerId = null;
		this.systemWide = null;
		this.tetheringEnabled = null;
		this.tetheringTimeout = null;
		this.metaData.clear();
	}

	public final void setAccessCategory(String accessCategory) {
		this.accessCategory = accessCategory;
	}

	public final void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public final void setProtobufType(Integer protobufType) {
		this.protobufType = protobufType;
	}

	public final void setPermissionId(Long permissionId) {
		this.permissionId = permissionId;
	}

	@Override
	public final ContentValues toContentValues() {
		// Only non-null fields are put, so an update leaves unset columns as they are, and an
		// insert without a rowId lets SQLite assign row_id.
		ContentValues cv = new ContentValues();

		ContentValuesUtil.putIntegerIfNotNull(cv, "number", this.getNumber());
		ContentValuesUtil.putIntegerIfNotNull(cv, "type", this.getType());
		ContentValuesUtil.putBytesIfNotNull(cv, "data", this.getData());

		ContentValuesUtil.putLongIfNotNull(cv, "serial_number", this.getSerialNumber());
		ContentValuesUtil.putLongIfNotNull(cv, "system_code", this.getSystemCode());
		ContentValuesUtil.putLongIfNotNull(cv, "access_start", this.getAccessStart());
		ContentValuesUtil.putLongIfNotNull(cv, "access_end", this.getAccessEnd());

		ContentValuesUtil.putStringIfNotNull(cv, "device_name", this.getDeviceName());
		ContentValuesUtil.putStringIfNotNull(cv, "device_desc", this.getDeviceDesc());
		ContentValuesUtil.putStringIfNotNull(cv, "access_category", this.getAccessCategory());
		ContentValuesUtil.putStringIfNotNull(cv, "access_category_desc", this.getAccessCategoryDesc());
		ContentValuesUtil.putStringIfNotNull(cv, "owner_name", this.getOwnerName());
		ContentValuesUtil.putLongIfNotNull(cv, "permission_id", this.getPermissionId());
		ContentValuesUtil.putStringIfNotNull(cv, "permission_name", this.getPermissionName());
		ContentValuesUtil.putStringIfNotNull(cv, "permission_desc", this.getPermissionDesc());
		ContentValuesUtil.putStringIfNotNull(cv, "card_category_name", this.getCardCategoryName());
		ContentValuesUtil.putStringIfNotNull(cv, "card_category_desc", this.getCardCategoryDesc());
		ContentValuesUtil.putStringIfNotNull(cv, "set_id", this.getSetId());
		ContentValuesUtil.putDoubleIfNotNull(cv, "latitude", this.getLatitude());
		ContentValuesUtil.putDoubleIfNotNull(cv, "longitude", this.getLongitude());
		ContentValuesUtil.putLongIfNotNull(cv, "owner_id", this.getOwnerId());
		ContentValuesUtil.putBooleanIfNotNull(cv, "system_wide", this.getSystemWide());
		ContentValuesUtil.putIntegerIfNotNull(cv, "protobuf_type", this.getProtobufType());
		ContentValuesUtil.putIntegerIfNotNull(cv, "protobuf_auth_type", this.getProtobufAuthType());
		ContentValuesUtil.putIntegerIfNotNull(cv, "row_id", this.getRowId());
		// The tethering fields are read directly because their getters apply defaults (false and
		// 120), which would store a value even when none was read.
		ContentValuesUtil.putBooleanIfNotNull(cv, "tethering_enabled", this.tetheringEnabled);
		ContentValuesUtil.putIntegerIfNotNull(cv, "tethering_timeout", this.tetheringTimeout);

		return cv;
	}

	@Override
	public final String getIdSelection() {
		// Row identity is row_id alone. getIdArgs supplies its value, and a null rowId turns into
		// the text null there.
		return String.format("%s = ?", "row_id");
	}

	/**
	 * Reads the system code from a legacy block header according to its type. Type 0 holds it at
	 * offset 8, with the serial at 4; types 5, 49 and 51 hold it at offset 4. Any other type
	 * yields 0.
	 */
	public static long readSystemCode(byte[] data) {
		switch (CookieRecord.readType(data)) {
		case 0:
			return ByteUtil.readLong(1, data, 8);
		case 5:
		case 49:
		case 51: // Auth type B
			return ByteUtil.readLong(1, data, 4);
		default:
			break;
		}

		return 0;
	}

	public final void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public final void setProtobufAuthType(Integer protobufAuthType) {
		this.protobufAuthType = protobufAuthType;
	}

	@Override
	public final String getTableName() {
		return tableName;
	}

	public final void setCardCategoryName(String cardCategoryName) {
		this.cardCategoryName = cardCategoryName;
	}

	/**
	 * Skips every remaining value of the current object and then consumes its closing brace.
	 * Failures here are only logged, so the fill never throws.
	 */
	private void skipToObjectEnd(JsonReader jr) {
		try {
			while (jr.hasNext() && jr.peek() != JsonToken.END_OBJECT) {
				jr.skipValue();
			}

			jr.endObject();
		} catch (Exception ex) {
			Logger2.logException(this.getClass(), "fillFromJsonReader.catch", ex);
		}
	}

	private static final String tableName = "tr_cookie";

	/**
	 * The type is the unsigned 16-bit value at byte offset 2 of the legacy header;
	 * readSerialNumber and readSystemCode switch on it.
	 */
	public static int readType(byte[] data) {
		return ByteUtil.readUnsignedShort(data, 2);
	}

	/**
	 * Replaces the whole map. Each element must be a MetaEntry, and for a repeated key the last
	 * entry's value wins.
	 */
	protected final void setMetaData(ArrayList list) {
		this.metaData.clear();

		for (MetaEntry t : (ArrayList<MetaEntry>) list) {
			this.metaData.put(t.getKey(), t.getValue());
		}
	}

	@Override
	public final String[] getColumnTypes() {
		// Parallel to getColumnNames; the row_id entry carries the primary key declaration. The
		// list equals protobufColumnTypes plus the two tethering columns.
		return new String[]{
				"INTEGER(4)",
				"INTEGER(4)",
				"BLOB",
				"INTEGER(4)",
				"INTEGER(4)",
				"INTEGER(8)",
				"INTEGER(8)",
				"TEXT",
				"TEXT",
				"TEXT",
				"TEXT",
				"TEXT",
				"INTEGER(4)",
				"TEXT",
				"TEXT",
				"TEXT",
				"TEXT",
				"TEXT",
				"REAL",
				"REAL",
				"INTEGER(8)",
				"INTEGER(4)",
				"INTEGER(4)",
				"INTEGER(4)",
				"INTEGER PRIMARY KEY AUTOINCREMENT",
				"INTEGER(4)",
				"INTEGER(4)",
		};
	}

	/**
	 * Returns null for a NULL column instead of reading it as an int, so a record without a type
	 * or protobuf type stays distinguishable.
	 */
	private Integer getNullableInteger(Cursor c, String columnName) {
		Integer value;
		final int columnIndex = c.getColumnIndex(columnName);
		if (c.isNull(columnIndex)) {
			value = null;
		} else {
			value = c.getInt(columnIndex);
		}

		return value;
	}

	public void setSystemWide(Boolean systemWide) {
		this.systemWide = systemWide;
	}

	@Override
	public final void fillFromCursor(Cursor c) {
		// Every column of getColumnNames must be in the cursor. Apart from type, latitude,
		// longitude, the two protobuf types and tethering_timeout, columns are read without a null
		// check, so a NULL there does not come back as null.
		this.setNumber(
				c.getInt(c.getColumnIndex("number")));

		this.setType(
				this.getNullableInteger(c, "type"));

		this.setData(
				c.getBlob(c.getColumnIndex("data")));

		this.setSerialNumber(
				c.getLong(c.getColumnIndex("serial_number")));

		this.setSystemCode(
				c.getLong(c.getColumnIndex("system_code")));

		this.setAccessStart(
				c.getLong(c.getColumnIndex("access_start")));

		this.setAccessEnd(
				c.getLong(c.getColumnIndex("access_end")));

		this.setDeviceName(
				c.getString(c.getColumnIndex("device_name")));

		this.setDeviceDesc(
				c.getString(c.getColumnIndex("device_desc")));

		this.setAccessCategory(
				c.getString(c.getColumnIndex("access_category")));

		this.setAccessCategoryDesc(
				c.getString(c.getColumnIndex("access_category_desc")));

		this.setOwnerName(
				c.getString(c.getColumnIndex("owner_name")));

		this.setPermissionId(
				c.getLong(c.getColumnIndex("permission_id")));

		this.setPermissionName(
				c.getString(c.getColumnIndex("permission_name")));

		this.setPermissionDesc(
				c.getString(c.getColumnIndex("permission_desc")));

		this.setCardCategoryName(
				c.getString(c.getColumnIndex("card_category_name")));

		this.setCardCategoryDesc(
				c.getString(c.getColumnIndex("card_category_desc")));

		this.setSetId(
				c.getString(c.getColumnIndex("set_id")));

		this.setLatitude(
				this.getNullableDouble(c, "latitude"));

		this.setLongitude(
				this.getNullableDouble(c, "longitude"));

		this.setOwnerId(
				c.getLong(c.getColumnIndex("owner_id")));

		// Any stored value other than 1 reads as false, so this field is never null after a cursor
		// fill; tethering_enabled below is read the same way.
		this.setSystemWide(
				c.getInt(c.getColumnIndex("system_wide")) == 1);

		this.setProtobufType(
				this.getNullableInteger(c, "protobuf_type"));

		this.setProtobufAuthType(
				this.getNullableInteger(c, "protobuf_auth_type"));

		// rowId is set only here, and getIdArgs needs it to address this row later.
		this.rowId = c.getInt(c.getColumnIndex("row_id"));
		this.tetheringEnabled = c.getInt(c.getColumnIndex("tethering_enabled")) == 1;
		this.tetheringTimeout = this.getIntOrDefault(c, "tethering_timeout", 120);
	}

	/**
	 * Returns the string, or null for a JSON null after consuming it; any other token returns null
	 * without being read.
	 */
	private String readSafeString(JsonReader jr) {
		try {
			final JsonToken jt = jr.peek();
			if (jt == JsonToken.STRING) {
				return jr.nextString();
			} else if (jt == JsonToken.NULL) {
				jr.nextNull();
				return null;
			}
		} catch (Exception ex) {
			Logger2.logException(this.getClass(), "safeReadString", ex);
		}

		return null;
	}

	/**
	 * The record number is the 16-bit value at byte offset 0 of the legacy header.
	 */
	public static int readNumber(byte[] data) {
		return ByteUtil.readShort(1, data, 0);
	}

	/**
	 * Fills the header fields from the legacy bytes, then the access times for the two types with
	 * a known time layout. For every other type both times stay null, because they are cleared
	 * first.
	 */
	private void parseLegacyData(byte[] data) {
		if (null != data) {
			final int num = CookieRecord.readNumber(data);
			final int type = CookieRecord.readType(data);
			final long serialNumber = CookieRecord.readSerialNumber(data);
			final long systemCode = CookieRecord.readSystemCode(data);

			this.setNumber(num);
			this.setType(type);
			this.setSerialNumber(serialNumber);
			this.setSystemCode(systemCode);
			this.setData(data);
			this.setAccessStart((Long) null);
			this.setAccessEnd((Long) null);

			// The times below count from this base: the UTC millisecond value that DateFormatter
			// gives for the start of 2000.
			final long TAI_Jan_1_2000 = DateFormatter.toUtcMillis(2000, 1, 1, 0, 0, 0);

			if (type == 52) // Type A
			{
				final LegacyBlock lb = new LegacyBlock();
				lb.parse(data);

				// times and offset are counted in 15 minute steps
				final long current_epoch_utc_offset_ms = ((long) lb.utcOffset * 900000);

				// Worked example: a startTime of 96 and a utcOffset of 8 give base + 96 × 900,000
				// − 8 × 900,000 = base + 86,400,000 − 7,200,000 = base + 79,200,000 ms. The end
				// time is set even when there is no start time.
				if (lb.hasStartTime) {
					this.setAccessStart(TAI_Jan_1_2000 + ((long) lb.startTime * 900000) - current_epoch_utc_offset_ms);
				}
				this.setAccessEnd(TAI_Jan_1_2000 + ((long) lb.endTime * 900000) - current_epoch_utc_offset_ms);
			} else if (type == 1) {
				// Type 1 keeps the offset byte at 25 and the begin and end counts at 26 and 29,
				// with the same 15-minute arithmetic as type 52.
				final long current_epoch_utc_offset_ms = ((long) ByteUtil.readByte(data, 25) * 900000);

				final int begin_time = ByteUtil.readInt(1, data, 26);
				final int end_time = ByteUtil.readInt(1, data, 29);

				this.setAccessStart(TAI_Jan_1_2000 + ((long) begin_time * 900000) - current_epoch_utc_offset_ms);
				this.setAccessEnd(TAI_Jan_1_2000 + ((long) end_time * 900000) - current_epoch_utc_offset_ms);
			}
		}
	}

	/**
	 * The serial is read at offset 4 for types 0, 6, 48 and 52, and other types give 0. For type
	 * 51 the serial therefore stays 0 while readSystemCode fills the system code.
	 */
	public static long readSerialNumber(byte[] data) {
		switch (CookieRecord.readType(data)) {
		case 0:
		case 6:
		case 48:
		case 52: // Auth type A
			return ByteUtil.readLong(1, data, 4);
		default:
			break;
		}

		return 0;
	}

	/**
	 * Keeps a NULL coordinate as null, so toContentValues later omits it.
	 */
	private Double getNullableDouble(Cursor c, String columnName) {
		final int columnIndex = c.getColumnIndex(columnName);
		return c.isNull(columnIndex) ? null : c.getDouble(columnIndex);
	}

	private int getIntOrDefault(Cursor c, String columnName, int defaultValue) {
		final int columnIndex = c.getColumnIndex(columnName);
		return c.isNull(columnIndex) ? defaultValue : c.getInt(columnIndex);
	}

	@Override
	public final String[] getIdArgs() {
		return new String[]{
				String.valueOf(this.getRowId())
		};
	}

	@Override
	public final String getTableSuffix() {
		// No suffix: all records share tr_cookie.
		return null;
	}

	/**
	 * Replaces metaData with the pairs of the nested object, and every value must be a JSON
	 * string. On a failure the pairs read so far remain and the error is only logged.
	 */
	private void parseMetaData(JsonReader jr) {
		if (null != jr) {
			try {
				this.metaData.clear();
				jr.beginObject();

				while (jr.hasNext()) {
					final String name = jr.nextName();
					final String value = jr.nextString();
					this.metaData.put(name, value);
				}

				jr.endObject();
			} catch (Exception ex) {
				Logger2.logException(this.getClass(), "parseMetaData", ex);
			}
		}
	}

	/**
	 * Legacy bytes are parsed and stored as data. For protobuf records the argument is stored only
	 * when no data is held yet; otherwise parseProtobuf decodes the bytes already held.
	 * protobufType must therefore be set before this call.
	 */
	public final void loadData(byte[] data) {
		if (!this.hasProtobufType()) {
			this.parseLegacyData(data);
		} else {
			if (null == this.data) {
				this.data = data;
			}

			this.parseProtobuf();
		}
	}

	/**
	 * Stores the auth type number that isAuthTypeA and isAuthTypeB compare. The target bytes are a
	 * system code for Systemwide authorizations and a serial number otherwise, and systemWide is
	 * set to match for the permission checks. Expiration is applied even when the auth type is
	 * null.
	 */
	private void applyAuthorizationCredential(NextGenCredential.KeyAuthorizationCredential credential) {
		if (null != credential) {
			final NextGenCredential.AuthorizationType at = credential.getAuthType();
			if (null != at) {
				this.setProtobufAuthType(at.getNumber());

				final long targetDevice = ByteUtil.toLong(credential.getDeviceSystemCodeOrSerialNumber());
				if (at == NextGenCredential.AuthorizationType.Systemwide) {
					this.setSystemCode(targetDevice);
					this.setSystemWide(true);
				} else {
					this.setSerialNumber(targetDevice);
					this.setSystemWide(false);
				}
			}

			this.applyExpiration(
					credential.getExpirationStartTime(),
					credential.getExpirationEndTime());
		}
	}

	private void applyKeyUpdateCredential(NextGenCredential.KeyEnvironmentPublicKeyUpdateCredential credential) {
		if (null != credential) {
			this.setSerialNumber(
					ByteUtil.toLong(credential.getSerialNumber()));
		}
	}

	/**
	 * Timestamps are converted without the timezone offset that the type 2 branch of parseProtobuf
	 * subtracts; a null time leaves its field unchanged.
	 */
	private void applyExpiration(
			final NextGenCredential.DeviceDateTime startTime,
			final NextGenCredential.DeviceDateTime endTime) {
		if (null != startTime) {
			this.setAccessStart(
					ProtobufUtils.timestampToMillis(startTime));
		}

		if (null != endTime) {
			this.setAccessEnd(
					ProtobufUtils.timestampToMillis(endTime));
		}
	}

	/**
	 * Returns the hex digits of the code, left-padded with '0' to 4 characters and upper-cased;
	 * for example 26 gives 1a, then 001A.
	 */
	public static String formatSystemCode(long systemCode) {
		return ArgumentValidator.padLeft(Long.toHexString(systemCode), '0', 4).toUpperCase();
	}
}
