/*
 * Holds the SDK's stored record of one file: its deploy status, an identifier that is either a
 * FileName or a FileDefinitionId, metadata parameters and local flags. Static converters build it
 * from stored JSON or from a backend SyncResponse, and turn it back into JSON or a FileRequest,
 * mapping between DeployStatus and FileState. mergeFrom applies another copy onto this one and
 * sets changed when anything differs. The pending and flagged setters mark the record dirty only
 * when a value actually changes, and consumeDirty reads and clears that mark so a caller can tell
 * whether the record needs saving.
 */
package com.telmerex.mobile.sdk.file;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.model.FileDefinitionIdentifier;
import com.telmerex.mobile.sdk.model.FileInfo;
import com.telmerex.mobile.sdk.model.FileRequest;
import com.telmerex.mobile.sdk.model.FileState;
import com.telmerex.mobile.sdk.model.SyncResponse;
import com.telmerex.mobile.sdk.model.SystemParam;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

/**
 * The class contains all data structure of a file in the SDK and
 * converts it from and to JSON and the backend data structures.
 */

public final class SdkFile {
  /**
   * Storage format fields that are written to and read from JSON; fromFileInfo resets them to
   * these same defaults.
   */
  private int storageVersion = 3;
  private int fileVersion = 0;
  private int fileType = 0;
  private int rfu0 = 0;
  private int rfu1 = 0;
  private int rfu2 = 0;
  private int rfu3 = 0;
  /**
   * Starts as unknown, and toRequest rejects that value, so the status must be set before a
   * request is built.
   */
  private DeployStatus fileStatus = DeployStatus.unknown;
  private FileName fileId = null;
  private FileDefinitionId fileDefinitionId = null;
  private long metadataVersion = 0;
  /**
   * Holds ParamName entries. hasMetadata records separately whether metadata was reported,
   * independent of what the list holds.
   */
  private final List metadata = new ArrayList();
  private boolean hasMetadata = false;
  private boolean missingSeData = false;
  private boolean fileValid = false;
  private boolean changed = false;
  private boolean flagged = false;
  private boolean pendingP = false;
  private boolean pendingQ = false;
  /**
   * Set by the flag setters and clearPending, and cleared by consumeDirty; equals and hashCode
   * ignore it.
   */
  private boolean dirty = false;
  /**
   * When non-zero, getIdString prefers this value over stringId.
   */
  private long numericId = 0;
  private String stringId = "";
  private String fileIdHash = "";
  private String fileDefinitionHash = "";

  public void markDirty() {
    dirty = true;
  }

  /**
   * Prefers the file name and falls back to the definition hash only when no file ID is set, so
   * one of the two identifiers must be present.
   */
  public void refreshStringId() {
    if (this.fileId != null) {
      this.stringId = this.fileId.getName();
      return;
    }

    this.stringId = this.fileDefinitionId.getHash();
  }

  public void setChanged(boolean flag) {
    this.changed = flag;
  }

  public FileDefinitionId getFileDefinitionId() {
    return this.fileDefinitionId;
  }

  public String getFileDefinitionHash() {
    return this.fileDefinitionHash;
  }

  public List getMetadata() {
    return this.metadata;
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (SdkFile.class != obj.getClass())
      return false;
    SdkFile id = (SdkFile) obj;
    // Two files are equal only when both identifiers match, with each pair either both null or
    // equal.
    if (this.fileId != null ? !this.fileId.equals(id.fileId) : id.fileId != null)
      return false;
    if (this.fileDefinitionId != null)
      return this.fileDefinitionId.equals(id.fileDefinitionId);
    else if (id.fileDefinitionId == null)
      return true;
    else
      return false;
  }

  public DeployStatus getFileStatus() {
    return this.fileStatus;
  }

  public FileName getFileId() {
    return this.fileId;
  }

  public String getFileIdHash() {
    return this.fileIdHash;
  }

  public int hashCode() {
    int result = (this.fileId != null) ? this.fileId.hashCode() : 0;
    // Mixes the file ID hash with a constant before combining it with the definition ID hash,
    // using the same two fields that equals compares.
    result = 31 * (result + 0x32BD) +
        ((this.fileDefinitionId != null) ? this.fileDefinitionId.hashCode() : 0);
    return result;
  }

  public String getStringId() {
    return this.stringId;
  }

  public long getMetadataVersion() {
    return metadataVersion;
  }

  public long getProjectNumber() {
    if (this.fileId != null)
      return this.fileId.getProjectId();

    return this.fileDefinitionId.getProjectId();
  }

  public String getIdString() {
    // Zero means there is no numeric ID. For example, numericId 0 returns stringId, while 42
    // returns "42".
    if (this.numericId == 0)
      return this.stringId;

    return Long.toString(this.numericId);
  }

  public boolean hasFileId() {
    return this.fileId != null;
  }

  public boolean isMetadataPresent() {
    return this.hasMetadata;
  }

  public boolean isMissingSeData() {
    return this.missingSeData;
  }

  public boolean isFlagged() {
    return this.flagged;
  }

  public boolean isChanged() {
    return this.changed;
  }

  public boolean isPendingP() {
    return this.pendingP;
  }

  public boolean isPendingQ() {
    return this.pendingQ;
  }

  /**
   * Returns true at most once per change: the first call after markDirty clears the flag, and a
   * second call returns false.
   */
  public boolean consumeDirty() {
    if (this.dirty) {
      this.dirty = false;
      return true;
    } else {
      return false;
    }
  }

  public String toString() {
    String identifier = new String("Unknown");
    if (this.fileId != null)
      identifier = this.fileId.toString();
    else if (this.fileDefinitionId != null)
      identifier = this.fileDefinitionId.toString();

    return "SDK File with id  " + identifier + " and state " + this.fileStatus;
  }

  public boolean isFileValid() {
    return this.fileValid;
  }

  /**
   * Marks the record dirty only if a flag was actually set, so clearing flags that are already
   * clear leaves dirty unchanged.
   */
  public void clearPending() {
    if (this.isPendingQ()) {
      this.pendingQ = false;
      this.markDirty();
    }
    if (this.isPendingP()) {
      this.pendingP = false;
      this.markDirty();
    }
  }

  public long getNumericId() {
    return this.numericId;
  }

  public void setMissingSeData(boolean missingSeData) {
    this.missingSeData = missingSeData;
  }

  /**
   * Setting the same value again does not mark the record dirty.
   */
  public void setPendingP(boolean flag) {
    if (flag != this.pendingP) {
      this.pendingP = flag;
      this.markDirty();
    }
  }

  public void setPendingQ(boolean flag) {
    if (flag != this.pendingQ) {
      this.pendingQ = flag;
      this.markDirty();
    }
  }

  public void setNumericId(long id) {
    this.numericId = id;
  }

  public void setFlagged(boolean flag) {
    if (flag != this.flagged) {
      this.flagged = flag;
      this.markDirty();
    }
  }

  public void mergeFrom(SdkFile file) {
    // changed is reset first, so afterwards it reports only the differences found by this merge.
    this.changed = false;

    if (this.fileStatus != file.getFileStatus()) {
      this.fileStatus = file.getFileStatus();
      this.changed = true;
    }

    // An identifier is copied only when the incoming one is present and differs; a null incoming
    // ID never clears the current one.
    if (file.getFileId() != null && !file.getFileId().equals(this.fileId)) {
      this.fileId = file.getFileId();
      this.changed = true;
    }
    if (file.getFileDefinitionId() != null && !file.getFileDefinitionId().equals(this.fileDefinitionId)) {
      this.fileDefinitionId = file.getFileDefinitionId();
      this.changed = true;
    }

    // Metadata is merged only when the incoming file reports it as present.
    if (file.getMetadata() != null && file.isMetadataPresent()) {
      Iterator iterator = file.getMetadata().iterator();
      while (iterator.hasNext()) {
        ParamName name = (ParamName) iterator.next();
        // Entries of unknown type are skipped and leave the current value untouched.
        if (name.getValue().getType() == MetaValueType.unknownValue)
          continue;
        ParamName found = findMatchingMetadata(name);
        // An empty value deletes the matching entry and is never added itself. For example, an
        // empty value for a system param removes that param.
        if (name.getValue().getType() == MetaValueType.emptyValue) {
          if (found != null) {
            this.metadata.remove(found);
            this.changed = true;
          }
          continue;
        }
        // Any other value replaces a matching entry rather than being added beside it.
        if (found != null)
          this.metadata.remove(found);
        this.metadata.add(name);
        this.hasMetadata = true;
        this.changed = true;
      }
    }
  }

  public static FileRequest toRequest(SdkFile file) throws FileException {
    try {
      FileRequest request = new FileRequest();
      // The file ID takes priority; the definition ID is used only when no file ID is set.
      if (file.getFileId() != null) {
        request.setFileName(new FileIdentifier(file.getFileId().getProjectId(), file.getFileId().getFileId()));
      } else if (file.getFileDefinitionId() != null) {
        request.setFileDefinitionId(new FileDefinitionIdentifier(file.getFileDefinitionId().getProjectId(),
            file.getFileDefinitionId().getName()));
      } else {
        SdkStatus2 status = ErrorFactory.createStatus(
            ErrorCode.FILE_INVALID,
            "File Identifier and File Definition Identifier not set");
        throw new FileException(status);
      }

      FileState state;
      // Maps each DeployStatus to the matching FileState; unknown and any other value fail.
      switch (file.getFileStatus()) {
        case request_add:
          state = FileState.requestAdd;
          break;
        case available:
          state = FileState.available;
          break;
        case deploy_in_progress:
          state = FileState.deployInProgress;
          break;
        case deployed:
          state = FileState.deployed;
          break;
        case remove_in_progress:
          state = FileState.removeInProgress;
          break;
        case removed:
          state = FileState.removed;
          break;
        case rejected:
          state = FileState.rejected;
          break;
        case request_remove:
          state = FileState.requestRemove;
          break;
        default:
          SdkStatus2 status = ErrorFactory.createStatus(
              ErrorCode.FILE_INVALID,
              "File state is unknown");
          throw new FileException(status);
      }

      request.setFileState(state);
      request.setMetadataVersion(file.getMetadataVersion());

      return request;
    } catch (Exception ex) {
      // Every failure, including the FileExceptions thrown above, is rewrapped here with
      // GENERAL_ERROR and the original exception as its cause.
      SdkStatus2 status = ErrorFactory.createStatus(
          ErrorCode.GENERAL_ERROR,
          "Error",
          ex);
      throw new FileException(status);
    }
  }

  /**
   * @param file The SDK file definition
   * @return The JSON object
   */
  public static JSONObject toJson(SdkFile file) throws JSONException {
    JSONObject json = new JSONObject();

    // The keys written here must match the ones fromJson reads.
    json.put("storageVersion", file.storageVersion);
    json.put("fileType", file.fileType);
    json.put("fileVersion", file.fileVersion);
    json.put("RFU0", file.rfu0);
    json.put("RFU1", file.rfu1);
    json.put("RFU2", file.rfu2);
    json.put("RFU3", file.rfu3);
    json.put("fileStatus", file.fileStatus);

    if (file.fileId != null)
      json.put("fileId", FileName.toJson(file.fileId));

    if (file.fileDefinitionId != null)
      json.put("fileDefinitionId", FileDefinitionId.toJson(file.fileDefinitionId));

    json.put("metadataVersion", file.metadataVersion);

    // Metadata is attached under metadata.meta only when the list is non-empty and hasMetadata is
    // set.
    if (!file.metadata.isEmpty()) {
      JSONObject metaObject = new JSONObject();
      JSONArray metaArray = null;
      if (file.hasMetadata) {
        metaArray = new JSONArray();
        for (ParamName param : (List<ParamName>) file.metadata) {
          metaArray.put(ParamName.toJson(param));
        }
        json.put("metadata", metaObject);
      }
      metaObject.put("meta", metaArray);
    }

    json.put("missingSeData", file.missingSeData);
    json.put("fileValid", file.fileValid);

    return json;
  }

  /**
   * numericId and stringId come from the caller, not from the JSON. When both identifiers are
   * present the fileId branch wins, and its compact ID, or otherwise the definition's encoded ID,
   * is recomputed here.
   */
  public static SdkFile fromJson(long numericId, String stringId, JSONObject json) throws JSONException {
    SdkFile file = new SdkFile();
    file.numericId = numericId;
    file.stringId = stringId;

    file.storageVersion = json.getInt("storageVersion");
    file.fileStatus = DeployStatus.valueOf(json.getString("fileStatus"));
    file.fileType = json.getInt("fileType");
    file.fileVersion = json.getInt("fileVersion");
    file.rfu0 = json.getInt("RFU0");
    file.rfu1 = json.getInt("RFU1");
    file.rfu2 = json.getInt("RFU2");
    file.rfu3 = json.getInt("RFU3");

    if (json.has("fileId")) {
      JSONObject id = json.getJSONObject("fileId");
      file.fileId = FileName.fromJson(id);
      file.fileIdHash = file.fileId.getCompactId();
    } else if (json.has("fileDefinitionId")) {
      JSONObject id = json.getJSONObject("fileDefinitionId");
      file.fileDefinitionId = FileDefinitionId.fromJson(id);
      file.fileDefinitionHash = file.fileDefinitionId.getEncodedId();
    } else {
      throw new JSONException("No FileIdentifier or FileDefinitionIdentifier found");
    }

    file.metadataVersion = json.getLong("metadataVersion");

    if (json.has("metadata")) {
      JSONObject metaObject = json.getJSONObject("metadata");
      JSONArray metaArray = metaObject.getJSONArray("meta");
      // hasMetadata becomes true only if the array holds at least one entry.
      for (int index = 0; index < metaArray.length(); ++index) {
        file.hasMetadata = true;
        JSONObject meta = metaArray.getJSONObject(index);
        file.metadata.add(ParamName.fromJson(meta));
      }
    }

    // getBoolean, like the getInt calls above, throws JSONException when a key is missing, so
    // every stored record needs all of these keys.
    file.missingSeData = json.getBoolean("missingSeData");
    file.fileValid = json.getBoolean("fileValid");

    return file;
  }

  /**
   * Builds a record from a backend response: the storage fields are fixed to defaults, FileState
   * is mapped to DeployStatus, and the result is marked valid with metadata version 0.
   */
  public static SdkFile fromFileInfo(SyncResponse response) throws FileException {

    try {
      SdkFile file = new SdkFile();
      file.storageVersion = 3;
      file.fileVersion = 0;
      file.fileType = 0;
      file.rfu0 = 0;
      file.rfu1 = 0;
      file.rfu2 = 0;
      file.rfu3 = 0;

      FileInfo info = response.getFileInfo();
      FileState state = response.getFileInfo().getFileState();

      switch (state) {
        case deployed:
          file.fileStatus = DeployStatus.deployed;
          break;
        case available:
          file.fileStatus = DeployStatus.available;
          break;
        case removed:
          file.fileStatus = DeployStatus.removed;
          break;
        case deployInProgress:
          file.fileStatus = DeployStatus.deploy_in_progress;
          break;
        case removeInProgress:
          file.fileStatus = DeployStatus.remove_in_progress;
          break;
        case requestAdd:
          file.fileStatus = DeployStatus.request_add;
          break;
        case requestRemove:
          file.fileStatus = DeployStatus.request_remove;
          break;
        case rejected:
          file.fileStatus = DeployStatus.rejected;
          break;
        // Any state not listed maps to unknown, which toRequest later rejects.
        default:
          file.fileStatus = DeployStatus.unknown;
          break;
      }

      if (info.getFileName() != null) {
        file.fileId = new FileName(
            info.getFileName().getProjectId(),
            info.getFileName().getFileId());
        file.fileIdHash = file.fileId.getCompactId();
      } else if (info.getFileDefinitionIdentifier() != null) {
        file.fileDefinitionId = new FileDefinitionId(
            info.getFileDefinitionIdentifier().getProjectId(),
            info.getFileDefinitionIdentifier().getFileDefinitionName());
        file.fileDefinitionHash = file.fileDefinitionId.getEncodedId();
      } else {
        SdkStatus2 status = ErrorFactory.createStatus(
            ErrorCode.FILE_INVALID,
            "File Identifier and File Definition Identifier not set");
        throw new FileException(status);
      }
      // A null meta list leaves the metadata untouched, while a list reported as absent clears it.
      if (response.getMetaList() != null) {
        if (response.isMetaPresent()) {
          file.hasMetadata = true;
          for (SystemParam param : (List<SystemParam>) response.getMetaList()) {
            // Only entries that convert to a single parameter are kept.
            if (!ParamName.fromData(param).isSingleParam())
              continue;

            file.metadata.add(ParamName.fromData(param));
          }
        } else {
          file.hasMetadata = false;
          file.metadata.clear();
        }
      }

      file.missingSeData = false;
      // Records built from a response start out valid, with missingSeData cleared.
      file.fileValid = true;

      file.metadataVersion = 0;

      return file;
    } catch (Exception ex) {
      // Any failure, including a missing identifier, is reported as FILE_INVALID with the cause
      // attached.
      SdkStatus2 status = ErrorFactory.createStatus(
          ErrorCode.FILE_INVALID,
          "File not valid", ex);
      throw new FileException(status);
    }
  }

  /**
   * Matches by kind only: a system param matches an equal system param and a custom param matches
   * an equal custom name. Values are not compared.
   */
  private ParamName findMatchingMetadata(ParamName other) {
    Iterator iterator = this.metadata.iterator();
    while (iterator.hasNext()) {
      ParamName name = (ParamName) iterator.next();

      if ((name.isSystemParam() && other.isSystemParam() &&
          name.getSystemParam().equals(other.getSystemParam()))
          || (name.isCustomParam() && other.isCustomParam() &&
          name.getCustomParamName().equals(other.getCustomParamName()))
          )
        return name;
    }
    return null;
  }
}
