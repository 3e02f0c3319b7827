/*
 * Handles an LC_DELETE_2 request: parses the main file identifier and the file list from JSON,
 * hands the listed names to the connection context as pending commands, waits for the interface,
 * and requires the main file to exist with a matching name. applyFileOperations then opens a store
 * session, checks each listed file's bound main file and optional precondition before deleting it,
 * and resets and syncs the store. A FileAccessException from that step makes deleteFiles sleep 5
 * seconds and retry with no limit. Other failures are turned into an error response instead of
 * being thrown.
 */
package com.telmerex.mobile.sdk.deployment;

import com.telmerex.mobile.sdk.lcconnection.ConnectionContext;
import com.telmerex.mobile.sdk.lcconnection.FileRequest;
import com.telmerex.mobile.sdk.lcconnection.InterfaceManager;
import com.telmerex.mobile.sdk.lcconnection.LcException;
import com.telmerex.mobile.sdk.lcconnection.ResponseBuilder;
import com.telmerex.mobile.sdk.lcconnection.StatusCode;
import com.telmerex.mobile.sdk.manager.CommandDispatcher;
import com.telmerex.mobile.sdk.model2.FileIdException;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.FileAccessException;
import com.telmerex.mobile.sdk.file2.FileException;
import com.telmerex.mobile.sdk.file2.FileObjectManager;
import com.telmerex.mobile.sdk.file2.StorageFile;

import java.util.ArrayList;
import java.util.LinkedList;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and reuses openFile and parseFileList from FileRequestSupport.
 */
public abstract class FileDeleter extends FileRequestSupport {
    /**
     * Delete the listed files of a main file from the file store.
     */
    public static JSONObject deleteFiles(final JSONObject json,
                                         final FileObjectManager fileTableInstance,
                                         final InterfaceManager interfaceManagerInstance,
                                         final  ConnectionContext context) {

        // The outer catch also receives the LcException made from a JSONException below, so every
        // Exception ends as an error response.
        try {
            try {
                FileIdentifier mainFileName = FileIdentifier.fromJson(json.getJSONObject("mainFileName"));
                ArrayList fileRequestList = parseFileList(json);
                // parseFileList already throws for an empty array; this guards the list it
                // returns.
                if (fileRequestList.size() < 1) {
                    throw new LcException(StatusCode.INVALID_PARAMETER, "empty fileList");
                }
                // Prepare list of identifier for pending operations.
                LinkedList commandList = new LinkedList();
                // The raw list holds FileRequest objects, as built by parseFileList.
                for (FileRequest request : (ArrayList<FileRequest>)fileRequestList) {
                    commandList.add(request.getFileName());
                }
                // The names and a read-write handler key are set on the context before waiting,
                // and a false result stops the request before any store change.
                context.setPendingCommands(commandList);
                context.setHandler(CommandDispatcher.KeyType.eLC_KeyType_RW);
                if (!interfaceManagerInstance.waitForInterface(context, 0.0)) {
                    throw new LcException(StatusCode.GENERAL_ERROR, "File not accessible");
                }

                // openFile reports a missing main file as FILE_NOT_FOUND; an existing one must
                // pass isNameMatching or the request fails with its name bytes.
                StorageFile mainFile = openFile(mainFileName, fileTableInstance);
                if (!mainFile.isNameMatching()) {
                    throw new LcException(StatusCode.INVALID_MAIN_OR_SUBFILE_USAGE, mainFile.getFileName().toBytes());
                }
                // Only FileAccessException is retried, every 5 seconds and without a retry limit,
                // so the calling thread stays here until the operation succeeds or fails another
                // way.
                for (;;) {
                    try {
                        applyFileOperations(mainFileName, fileRequestList, fileTableInstance, interfaceManagerInstance);
                        break;
                    } catch (FileAccessException e) {
                        try {
                            // An interrupt only cuts the pause short; the interrupted status is
                            // not set again.
                            Thread.sleep(5000);
                        } catch (InterruptedException t) {
                            // Ignore interrupt and try again.
                        }
                    }
                }

                // drop all possible active file instances to remove caches.
                fileTableInstance.clearAllCaches();
                // Caches are cleared only after a successful run.
                return ResponseBuilder.successResponse("LC_DELETE_2");
            } catch (JSONException e) {
                // A missing or malformed mainFileName or fileList is reported as
                // INVALID_PARAMETER.
                throw new LcException(StatusCode.INVALID_PARAMETER, e.getLocalizedMessage());
            }
        } catch (Exception e) {
            return ResponseBuilder.errorResponse("LC_DELETE_2", e);
        }
    }

    /*
     * Open a file, check its main file and precondition, then delete it.
     */
    @SneakyThrows
    private static void verifyFile(final FileIdentifier fileName, final FileIdentifier boundName,
                                final FileObjectManager fileTableInstance, final byte[] precondition)  {
        // Lombok's @SneakyThrows lets the checked LcException leave this method without a throws
        // clause.
        try {
            StorageFile subFile = openFile(fileName, fileTableInstance);
            // Every listed file, the main file included when it is listed, must report the
            // request's main file as its bound name.
            if (!subFile.getBoundName().equals(boundName)) {
                throw new LcException(StatusCode.INVALID_MAIN_OR_SUBFILE_USAGE, subFile.getFileName().toBytes());
            }
            // A null precondition skips the check; otherwise the stored bytes must equal the
            // requested ones, and a mismatch returns the stored precondition.
            if (precondition != null && !fileTableInstance.bytesEqual(subFile.getPrecondition(), precondition)) {
                throw new LcException(StatusCode.FILE_WRONG_PRECONDITION, subFile.getPrecondition());
            }
            fileTableInstance.deleteFile(fileName);
        } catch (FileException e) {
            try {
                // A FileException, such as one from deleteFile, is reported as FILE_NOT_FOUND with
                // the file's name bytes; if toBytes fails, GENERAL_ERROR is used instead.
                throw new LcException(StatusCode.FILE_NOT_FOUND, fileName.toBytes());
            } catch (FileIdException e2) {
                throw new LcException(StatusCode.GENERAL_ERROR, e2.getLocalizedMessage());
            }
        } catch (LcException e) {
            // Rethrown unchanged so the generic catch below does not rewrap it as GENERAL_ERROR.
            throw e;
        } catch (Exception e) {
            throw new LcException(StatusCode.GENERAL_ERROR, e.getLocalizedMessage());
        }

    }


    /*
     * Delete the listed files within one store session.
     * On error the store is compacted and the error is rethrown.
     */
    private static void applyFileOperations(final FileIdentifier mainFileName, final ArrayList fileRequestList,
                                        final FileObjectManager fileTableInstance,
                                        final InterfaceManager interfaceManagerInstance
    )
            throws LcException, FileException {
        try {
            // The abort flag stays true for the whole store session and is cleared on both the
            // success and the failure path.
            interfaceManagerInstance.setAbortRequested(true);
            // A session is opened with createStore and closed by resetStore and syncStore on
            // success or by compactStore on failure.
            fileTableInstance.createStore();

            for (FileRequest request : (ArrayList<FileRequest>)fileRequestList) {
                FileIdentifier fileName = request.getFileName();
                // Checked before each file; its exception ends the loop and reaches the catch
                // below.
                interfaceManagerInstance.checkNotBusy();
                byte []precondition = null;
                if (request.hasPrecondition()) {
                    precondition = request.getPrecondition();
                }
                verifyFile(fileName, mainFileName, fileTableInstance, precondition);
                // After its store entry is deleted, the main file is also removed from the
                // interface manager.
                if (fileName.equals(mainFileName)) {
                    interfaceManagerInstance.removeFile(fileName);
                }
            }
            fileTableInstance.resetStore();
            fileTableInstance.syncStore();
            interfaceManagerInstance.setAbortRequested(false);
        }  catch (Exception e) {
            try {
                // A compaction failure is ignored so the original error is the one reported.
                fileTableInstance.compactStore();
            } catch (FileException e2) {
                // ignored
            }
            interfaceManagerInstance.setAbortRequested(false);
            // FileAccessException keeps its type so the retry loop in deleteFiles sees it;
            // LcException passes through, and anything else becomes GENERAL_ERROR.
            if (e instanceof FileAccessException) {
                throw (FileAccessException) e;
            }
            if (e instanceof LcException) {
                throw (LcException)e;
            }
            throw new LcException(StatusCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
    }
}
