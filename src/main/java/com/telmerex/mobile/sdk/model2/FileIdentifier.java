package com.telmerex.mobile.sdk.model2;

import android.util.Base64;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** The FileIdentifier class wraps a project ID and a file ID into a Java object. */
public final class FileIdentifier {
    /**
     * Starts as an empty array so the field is never null; every constructor replaces it through
     * setFileId.
     */
    private byte[] fileId = new byte[0];
    private long projectId;
    /**
     * Computed once in the constructor; later calls to setProjectId or setFileId do not update it.
     */
    private String encodedName;

    /** Constructor taking primitive parameters.
     * @param projectId Four byte project ID.
     * @param fileId Twelve byte file ID.
     * @throws FileIdException Thrown if the file ID is invalid or the name can not be generated.
     */
    public FileIdentifier(long projectId, byte[] fileId) throws FileIdException {
        // Both setters must run before toBytes, which reads both fields; setFileId rejects a null
        // or short file ID first.
        this.setProjectId(projectId);
        this.setFileId(fileId);
        byte[] filenameBytes = this.toBytes();
        try {
            this.encodedName = Base64.encodeToString(filenameBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new FileIdException("Error while generating ShtFilename object", e);
        }
    }

    private static String toHex(byte[] toConvert) {
        if (toConvert == null) {
            return "";
        }

        // Two uppercase hex digits per byte, e.g. {0x0A, 0xFF} gives "0AFF".
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < toConvert.length; i++) {
            result.append(String.format("%02X", toConvert[i]));
        }
        return result.toString();
    }

    private static byte[] extractFileId(byte[] fileIdWithProjectId) throws FileIdException {
        // File ID starts after the four byte project ID
        final int START_IDX_FILE =  4;
        final byte[] fileId;

        // At least 16 bytes are required; bytes past index 15 are ignored, e.g. a 20-byte input
        // uses bytes 4 to 15.
        if (fileIdWithProjectId.length < 16) {
            throw new FileIdException("byte data must be >=16 not " + fileIdWithProjectId.length);
        }

        try {
            fileId = Arrays.copyOfRange(fileIdWithProjectId, START_IDX_FILE, 16);
        } catch(Exception e) {
            throw new FileIdException(e);
        }

        return fileId;
    }

    /** The toBytes method returns the four byte project id and the twelve byte file id as a byte array.
     * Internally a fixed length array is used as buffer to build the FileId.
     *
     * @return the sixteen byte filename.
     * @throws FileIdException throw in case incorrect size is provided to creating files id
     */
    public byte[] toBytes() throws FileIdException {
        final int FILENAME_MAX_SIZE = 16;
        byte[] fileIdAsBytes = new byte[FILENAME_MAX_SIZE];

        try {
            // Big-endian low 32 bits of the project ID, e.g. 0x01020304 gives 01 02 03 04; higher
            // bits are dropped.
            fileIdAsBytes[0] = (byte)((this.projectId >> 24) & 0xFF);
            fileIdAsBytes[1] = (byte)((this.projectId >> 16) & 0xFF);
            fileIdAsBytes[2] = (byte)((this.projectId >> 8) & 0xFF);
            fileIdAsBytes[3] = (byte)(this.projectId & 0xFF);
            // Only the first 12 bytes of the file ID are copied, although setFileId keeps longer
            // arrays whole.
            System.arraycopy(this.fileId, 0, fileIdAsBytes, 4, 12);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new FileIdException("Error while generating filename", e);
        }

        return fileIdAsBytes;
    }

    public long getProjectId() {
        return this.projectId;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        if(obj == null || this.getClass() != obj.getClass()) {
            return false;
        }

        final FileIdentifier compareWithThis = (FileIdentifier)obj;
        // Compares the project ID and the full file ID contents; encodedName is not compared.
        return this.projectId == compareWithThis.projectId && Arrays.equals(this.fileId, compareWithThis.fileId);
    }

    @Override
    public int hashCode() {
        final int FILEID_GEN_PRIME = 817;
        final int PROJECTID_GEN_PRIME = 23;
        // Uses the same fields as equals, so equal identifiers hash alike.
        int hashcode = this.fileId != null ? Arrays.hashCode(this.fileId) : 474747;
        hashcode += FILEID_GEN_PRIME;
        hashcode += hashcode * PROJECTID_GEN_PRIME + Long.valueOf(projectId).hashCode();
        return hashcode;
    }

    @Override
    public String toString() {
        return "Project Id: " + this.projectId + " FileId: " + toHex(this.fileId);
    }

    /** The setFileId method assigns the file id.
     * A copy of the whole param fileId is taken over.
     *
     * @param fileId at least twelve byte long File Id
     * @throws FileIdException exception thrown if fileId is null or shorter than twelve bytes
     */
    public void setFileId(byte[] fileId) throws FileIdException {
        if (fileId == null) {
            throw new FileIdException("FileId is not valid (null)");
        }

        if (fileId.length < 12) {
            throw new FileIdException("File ID is expected to be 12 bytes long, not " + fileId.length);
        }
        // A copy is stored so later changes to the caller's array do not affect this object.
        this.fileId = fileId.clone();
    }

    /** The getEncodedName method returns the 16 byte long filename as Base64-encoded String.
     * @return the Base64 encoded filename.
     */
    public String getEncodedName() throws FileIdException {
        return this.encodedName;
    }

    /** The fromJson method parses a FileId from a JSONObject.
     * The file ID must be base64 encoded.
     *
     * @param jsonObject Data to parse.
     * @return The parsed file ID.
     * @throws JSONException Parsing failed.
     */
    public static final FileIdentifier fromJson(JSONObject jsonObject) throws JSONException {
        final FileIdentifier ret;

        try {
            long projectId = jsonObject.getLong("projectId");
            // Values above 4294967295 cannot fit the four project ID bytes written by toBytes.
            if (projectId > 4294967295L) {
                throw new FileIdException("Project ID to big > 4294967295");
            }

            byte[] fileId = null;
            try {
                fileId = Base64.decode(jsonObject.getString("fileId"), Base64.NO_WRAP);
            } catch (Exception ex) {
                throw new FileIdException("Error while decoding FileId: " + ex.getLocalizedMessage());
            }

            // Exactly 12 bytes are required here, stricter than setFileId.
            if((fileId == null) || (fileId.length != 12)) {
                throw new FileIdException("File Id not valid");
            }
            ret = new FileIdentifier(projectId, fileId);

        } catch (FileIdException e) {
            // Callers see only JSONException; the message is kept but the cause is not.
            throw new JSONException(e.getLocalizedMessage());
        }

        return ret;
    }

    private static long extractProjectId(byte[] fileIdWithProjectId) throws FileIdException {
        // First four bytes are project id
        final int PROJECT_ID_LENGTH =  4;

        // E.g. bytes 00 00 01 02 give 258. Masking with 0xFF stops a byte such as 0xFF from
        // sign-extending to -1.
        long result = 0;

        if (fileIdWithProjectId.length < PROJECT_ID_LENGTH) {
            throw new FileIdException("byte data must be >=" + PROJECT_ID_LENGTH + " not " + fileIdWithProjectId.length);
        }

        for (int i=0; i < PROJECT_ID_LENGTH; i++) {
            result <<= 8;
            result |= (fileIdWithProjectId[i] & 0xFF);
        }

        return result;
    }

    /** The FileIdentifier constructor accepts file ID in form of a sixteen byte long blob.
     * The first four hold the project ID, the next twelve bytes hold the file ID.
     *
     * @param fileIdWithProjectId sixteen byte long file ID (project ID as first 4 Bytes)
     * @throws FileIdException exception thrown if the blob is too short
     */
    public FileIdentifier (byte[] fileIdWithProjectId) throws FileIdException {
        // Blobs shorter than 16 bytes are rejected by extractFileId.
        this(extractProjectId(fileIdWithProjectId), extractFileId(fileIdWithProjectId));
    }

    /** Creates FileIdentifier object from a base64 encoded filename.
     * The first four bytes of the decoded filename are the project id.
     * @param base64Data base64 encoded filename
     * @return newly created filed identifier
     * @throws  FileIdException Thrown if decoding or creating the identifier fails.
     */
    public static final FileIdentifier fromBase64(String base64Data) throws FileIdException {
        try {
            // Any failure, including invalid Base64, becomes a FileIdException carrying only the
            // message text.
            byte[] decodedData = Base64.decode(base64Data, Base64.NO_WRAP);
            return new FileIdentifier(decodedData);
        } catch (Exception e) {
            throw new FileIdException("Error while converting filename to bytes " + e.getLocalizedMessage());
        }
    }

    /** The getFileId method returns the file ID.
     * @return copy of the file ID.
     */
    public byte[] getFileId() {
        // Returns a copy so callers cannot modify the stored file ID.
        return this.fileId.clone();
    }

    /** The setProjectId method assigns the four byte project ID.
     *
     * @param projectId four byte project ID.
     */
    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    /** The toJson method serializes the file identifier to a JSONObject with a base64 encoded file ID.
     *
     * @param fileIdentifier The file identifier to serialize.
     * @return The object converted to a JSONObject.
     * @throws FileIdException Exception marking serialization failed.
     */
    public static JSONObject toJson(FileIdentifier fileIdentifier) throws FileIdException {
        JSONObject ret = new JSONObject();

        try {
            ret.put("projectId", fileIdentifier.getProjectId());
            // Produces {"projectId": number, "fileId": Base64 of the full stored file ID}.
            ret.put("fileId", Base64.encodeToString(fileIdentifier.getFileId(), Base64.NO_WRAP));
        } catch (Exception e) {
            throw new FileIdException("Error while encoding FileId: " + e.getLocalizedMessage());
        }

        return ret;
    }
}
