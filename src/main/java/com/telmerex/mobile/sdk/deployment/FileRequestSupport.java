/*
 * Static helpers shared by the deploy and delete handlers: a range check for 16-byte-aligned data
 * windows, opening a stored file with failures mapped to status codes, and parsing a request's
 * fileList into FileRequest objects with duplicates refused. Each failure is raised as an
 * LcException carrying a StatusCode.
 */
package com.telmerex.mobile.sdk.deployment;

import com.telmerex.mobile.sdk.lcconnection.FileRequest;
import com.telmerex.mobile.sdk.lcconnection.LcException;
import com.telmerex.mobile.sdk.lcconnection.StatusCode;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.FileObjectManager;
import com.telmerex.mobile.sdk.file2.FileOperationException;
import com.telmerex.mobile.sdk.file2.StorageFile;

import java.util.ArrayList;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FileRequestSupport {
    /**
     * Do additional sanity checks on input values.
     */
    static void validateRange(final long size, final long offset, final long capacity) throws LcException {
        // Checks run in a fixed order: offset sign, minimum size, alignment, then bounds. For
        // example, offset 32, size 64 and capacity 96 pass, since 32 + 64 = 96 is not above 96;
        // offset 40 fails the alignment check and size 8 fails the minimum.
        if (offset < 0)  {
            throw new LcException(StatusCode.INVALID_PARAMETER, "dataOffset out of range");
        }
        if (size < 16)  {
            throw new LcException(StatusCode.INVALID_PARAMETER, "dataLength out of range");
        }
        if ((offset % 16) != 0)  {
            throw new LcException(StatusCode.INVALID_PARAMETER, "dataOffset is not page aligned");
        }
        if ((size % 16) != 0)  {
            throw new LcException(StatusCode.INVALID_PARAMETER, "dataLength is not page aligned");
        }
        if ((offset + size) > capacity)  {
            throw new LcException(StatusCode.INVALID_PARAMETER, "dataOffset + dataLength out of file range");
        }
    }

    /*
     * Open a file and map exception into LcException when required.
     */
    @SneakyThrows
    static StorageFile openFile(final FileIdentifier fileName, final FileObjectManager fileTableInstance) {
        try {
            try {
                return fileTableInstance.openSecondaryFile(fileName, false);
            } catch (FileOperationException e) {
                // A FileOperationException is reported as FILE_NOT_FOUND with the name bytes;
                // FileDeployer relies on this status to accept files that do not exist yet.
                throw new LcException(StatusCode.FILE_NOT_FOUND, fileName.toBytes());
            }
        } catch (LcException e) {
            // Rethrown as-is so the generic catch does not rewrap it; other failures, including
            // one from toBytes, become GENERAL_ERROR.
            throw e;
        } catch (Exception e) {
            throw new LcException(StatusCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
    }

    /*
     * Parse the json file data and return the request identifiers.
     */
    static ArrayList parseFileList(final JSONObject Json) throws LcException {
        ArrayList fileRequest = new ArrayList();
        try {
            // A missing fileList or an entry that is not a JSON object raises JSONException,
            // reported as INVALID_PARAMETER.
            JSONArray fileList = Json.getJSONArray("fileList");
            final int count = fileList.length();
            if (count == 0) {
                throw new LcException(StatusCode.INVALID_PARAMETER, "file list must not be empty");
            }
            for (int i = 0; i < count; i++) {
                FileRequest r = FileRequest.parse(fileList.getJSONObject(i));
                // Duplicates are detected with FileRequest.equals against the requests parsed so
                // far.
                if (fileRequest.contains(r)) {
                    // Each file can be listed only once.
                    throw new LcException(StatusCode.INVALID_PARAMETER, "file is only allowed once in file list");
                }
                fileRequest.add(r);
            }
            return fileRequest;
        } catch (JSONException e) {
            throw new LcException(StatusCode.INVALID_PARAMETER, e.getLocalizedMessage());
        }
    }
}
