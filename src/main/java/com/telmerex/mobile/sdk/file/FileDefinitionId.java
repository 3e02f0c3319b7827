/*
 * Identifies a file definition by a project ID and a name, and derives three forms from them: a
 * cached hash string, an encoded byte ID and a JSON object. Equality and hashing use both fields,
 * and a null name matches only another null name. toJson and fromJson use the same keys, projectId
 * and fileDefinitionName, so an object written by one is read back by the other.
 */
package com.telmerex.mobile.sdk.file;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.records.Codec;

/**
 * Represents the file definition identifier.
 */
public final class FileDefinitionId {
  private long projectId;
  private String name;
  /**
   * Sentinel meaning the hash has not been computed yet; the first call to getHash replaces it.
   */
  private String cachedHash = "EMPTY";

  public FileDefinitionId(long projectId, String name) {
    this.projectId = projectId;
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  public long getProjectId() {
    return this.projectId;
  }

  /**
   * Returns the hash of the project ID and the name, computed once and cached.
   *
   * @return The hash in String format
   */
  public String getHash() {
    // The hash input is the project ID bytes followed by the name bytes. Both fields are set only
    // in the constructor, so the result is computed on the first call and reused afterwards.
    if (this.cachedHash.equals("EMPTY")) {
      byte[] tmpData1 = ErrorFactory.longToBytes(this.projectId);
      byte[] tmpData2 = ErrorFactory.stringToBytes(this.name);

      byte[] tmpArray = new byte[tmpData1.length + tmpData2.length];
      System.arraycopy(tmpData1, 0, tmpArray, 0, tmpData1.length);
      System.arraycopy(tmpData2, 0, tmpArray, tmpData1.length, tmpData2.length);
      this.cachedHash = ErrorFactory.bytesToString(ErrorFactory.hash(tmpArray));
    }
    return this.cachedHash;
  }

  public String getEncodedId() throws JSONException {
    try {
      byte[] projectData = ErrorFactory.encodeLong(getProjectId());
      byte[] nameData = Codec.stringToBytes(getName());

      // The buffer is the name length plus 4. For example, a 6-byte name gives 10 bytes: the first
      // 4 bytes of the encoded project ID, then the 6 name bytes.
      byte[] fileDefId = new byte[nameData.length + 4];

      // The first 4 bytes of the project ID followed by the name
      System.arraycopy(projectData, 0, fileDefId, 0, 4);
      System.arraycopy(nameData, 0, fileDefId, 4, nameData.length);

      String encodedId = ErrorFactory.encodeBytes(fileDefId);
      return encodedId;
    } catch (Exception ex) {
      // Any failure while encoding is rethrown as a JSONException carrying the original message,
      // so callers that build JSON handle a single exception type.
      throw new JSONException(ex.getMessage());
    }
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (FileDefinitionId.class != obj.getClass())
      return false;
    FileDefinitionId id = (FileDefinitionId) obj;
    if (this.projectId != id.projectId)
      return false;
    if (this.name != null)
      return this.name.equals(id.name);
    else if (id.name == null)
      return true;
    else
      return false;
  }

  public int hashCode() {
    // Folds the 64-bit project ID into 32 bits by XOR of its high and low halves before the name
    // hash is mixed in.
    int result = (int) (this.projectId ^ this.projectId >>> 32);
    result = 31 * (result + 0x346f) +
        ((this.name != null) ? this.name.hashCode() : 0);
    return result;
  }

  public String toString() {
    return "SDK File Definition Identifier with project Id " + this.projectId + " and File Definition Name " + this.name;
  }

  public static JSONObject toJson(FileDefinitionId id) throws JSONException {
    JSONObject json = new JSONObject();

    json.put("projectId", id.getProjectId());
    json.put("fileDefinitionName", id.getName());

    return json;
  }

  public static FileDefinitionId fromJson(JSONObject json) throws JSONException {
    long projectId = json.getLong("projectId");
    String name = json.getString("fileDefinitionName");

    return new FileDefinitionId(projectId, name);
  }
}
