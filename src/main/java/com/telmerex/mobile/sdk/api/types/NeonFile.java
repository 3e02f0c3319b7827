package com.telmerex.mobile.sdk.api.types;

import java.util.List;
import java.util.Map;

/**
 * View of one NeonFile. Optional fields have guards: test hasFileId before getFileId, and
 * hasFileDefinitionName before getFileDefinitionName. Metadata is keyed by string. Call
 * hasMetaDataValue and getMetaDataType before a typed getter, because getMetaDataLongValue returns
 * a primitive long and has no way to signal absence. Binary metadata comes back as Base64 text,
 * not as decoded bytes. The two default flags match the two NeonFileDefaultMode constants.
 * getFileState reports the lifecycle state, while isActivated is a separate flag.
 */
public interface NeonFile {

    /**
     * Get LC project id.
     * @return lcProjectId
     */
    long getLcProjectId();

    /**
     * Get whether this NeonFile is the default file of its LC project.
     * @return true if is LC project default, false if not.
     */
    boolean isLcProjectDefault();

    /**
     * Get file id of this NeonFile.
     * @return fileId
     */
    byte[] getFileId();

    /**
     * Get whether this NeonFile has a file id or not.
     * @return true if has file id, false if not.
     */
    boolean hasFileId();

    /**
     * Get whether this NeonFile is a default file for the mobile app.
     * @return true if is mobile app default, false if not.
     */
    boolean isMobileAppDefault();

    /**
     * Get list of active RF interfaces of this NeonFile.
     * @return Active RF interfaces.
     */
    List<RfInterface> getActiveRfInterfaces();

    /**
     * Get the meta data of this NeonFile.
     * @return Map of String key to NeonFileMetaValue, containing metadata.
     */
    Map<String, NeonFileMetaValue> getMetaData();

    /**
     * Get NeonFileMetaValueType associated with metaDataKey.
     * @param metaDataKey Key of meta data value.
     * @return NeonFileMetaValueType.
     */
    NeonFileMetaValueType getMetaDataType(String metaDataKey);

    /**
     * Get long value associated with metaDataKey.
     * @param metaDataKey Key of meta data value.
     * @return Long value
     */
    long getMetaDataLongValue(String metaDataKey);

    /**
     * Get string value associated with metaDataKey.
     * @param metaDataKey  Key of meta data value.
     * @return String value
     */
    String getMetaDataStringValue(String metaDataKey);

    /**
     * Get base 64 binary value associated with metaDataKey.
     * @param metaDataKey  Key of meta data value.
     * @return Base 64 binary value
     */
    String getMetaDataBase64BinaryValue(String metaDataKey);

    /**
     * Check if key is found in meta data.
     * @param metaDataKey  Key of meta data value.
     * @return True if key is found in meta data, false otherwise.
     */
    boolean hasMetaDataValue(String metaDataKey);

    /**
     * Get current state of this NeonFile.
     * @return NeonFileState.
     */
    NeonFileState getFileState();

    /**
     * Get whether this NeonFile is activated or not.
     * @return True if is activated, false if not.
     */
    boolean isActivated();

    /**
     * Get file definition name for this NeonFile.
     * @return File definition name.
     */
    String getFileDefinitionName();

    /**
     * Get whether this NeonFile has a file definition name or not.
     * @return true if has file definition name, false if not.
     */
    boolean hasFileDefinitionName();

    /**
     * Get whether VCP is contained in this NeonFile or not.
     * @return true if contains VCP
     */
    boolean containsVcp();

    /**
     * Get display name of this NeonFile.
     * @return Display name of this NeonFile.
     */
    String getDisplayName();

    /**
     * Get description of this NeonFile.
     * @return Description of this NeonFile.
     */
    String getDescription();

    /**
     * Get icon data of this NeonFile.
     * @return Icon data of this NeonFile.
     */
    String getIconData();
}
