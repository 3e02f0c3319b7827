/*
 * Handles an LC_DEPLOY_2 request that writes sub files, and optionally their main file, into the
 * file store. parseDeployRequest fills four static fields that deployFiles then reads, so request
 * state is shared across calls; deployFiles clears the main file fields first, and the parser
 * replaces the two lists. After waiting for the interface, deployFiles requires an existing main
 * file with a matching name unless the request supplies the main file. It requires each existing
 * sub file to be bound to that main file, and checkPrecondition enforces 16-byte alignment and any
 * precondition. saveFiles writes everything in one store session and is retried every 5 seconds on
 * FileAccessException. The response lists each deployed file's name and precondition.
 */
package com.telmerex.mobile.sdk.deployment;

import com.telmerex.mobile.sdk.errors.ByteUtils2;
import com.telmerex.mobile.sdk.errors.MessageException;
import com.telmerex.mobile.sdk.lcconnection.ConnectionContext;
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

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FileDeployer extends FileRequestSupport {

    /**
     * Set by parseDeployRequest from "mainFileName" and cleared at the start of each deployFiles
     * call.
     */
    private static FileIdentifier mainFileName;
    /**
     * Non-null only when the file list has an entry named like mainFileName; its presence decides
     * whether the main file is written.
     */
    private static StorageFile mainFile;
    /**
     * Sub files in request order, replaced only after the whole file list has parsed.
     */
    private static LinkedList subFiles;
    /**
     * Names of all listed entries, the main file included, handed to the context as pending
     * commands.
     */
    private static LinkedList fileNames;

    /**
     * Write files to the file store.
     */
    public static JSONObject deployFiles(final JSONObject json,
                                    final FileObjectManager fileTableInstance,
                                    final InterfaceManager interfaceManagerInstance,
                                    final ConnectionContext context) {
        // Write the sub files and, when given, the main file into the store.
        try {
            // Cleared so a previous request's main file is not reused; parseDeployRequest treats a
            // non-null mainFile as a second main entry.
            mainFileName = null;
            mainFile = null;
            // Collects the per-file JSON for the success response.
            JSONArray fileList = new JSONArray();
            boolean createMainFile = false;

            parseDeployRequest(json, fileTableInstance);

            if(subFiles == null) {
                throw new LcException(StatusCode.GENERAL_ERROR, "subfile list not valid");
            }

            if(fileNames == null) {
                throw new LcException(StatusCode.GENERAL_ERROR, "filename list not valid");
            }

            context.setPendingCommands(fileNames);
            context.setHandler(CommandDispatcher.KeyType.eLC_KeyType_RW);
            if (!interfaceManagerInstance.waitForInterface(context, 0.0)) {
                throw new LcException(StatusCode.GENERAL_ERROR, "File not accessible");
            }

            // With no main file in the request, only sub files are deployed, so the main file must
            // already exist.
            if (mainFile == null) {

                if(mainFileName == null)  {
                    throw new LcException(StatusCode.GENERAL_ERROR, "mainfilename not valid");
                }

                // A missing main file throws FILE_NOT_FOUND here, which ends in an error response.
                StorageFile thisMainFile = openFile(mainFileName, fileTableInstance);
                if (!thisMainFile.isNameMatching()) {
                    throw new LcException(StatusCode.INVALID_MAIN_OR_SUBFILE_USAGE, thisMainFile.getFileName().toBytes());
                }
            } else {
                StorageFile thisMainFile = null;
                // The request supplies the main file, so it may be absent from the store.
                try {
                    thisMainFile = openFile(mainFileName, fileTableInstance);
                    if (!thisMainFile.isNameMatching()) {
                        throw new LcException(StatusCode.INVALID_MAIN_OR_SUBFILE_USAGE,
                            thisMainFile.getFileName().toBytes());
                    }
                } catch (LcException e) {
                    // Only FILE_NOT_FOUND is tolerated; thisMainFile then stays null and
                    // checkPrecondition treats the file as new.
                    if (e.getStatus() != StatusCode.FILE_NOT_FOUND) {
                        throw e;
                    }
                    // File does not exist, it can be created.
                } catch (Exception e) {
                    throw new LcException(StatusCode.GENERAL_ERROR, e.getLocalizedMessage());
                }

                // With a null existing file, a main file that carries a precondition fails with
                // FILE_NOT_FOUND.
                checkPrecondition(mainFile, thisMainFile, fileTableInstance);
                createMainFile = true;
            }

            // An existing sub file must not itself be a main file (isNameMatching false) and must
            // be bound to this request's main file.
            for (Iterator iter = subFiles.iterator(); iter.hasNext();) {
                StorageFile file = (StorageFile) iter.next();
                StorageFile existingFile = null;
                try {
                    existingFile = openFile(file.getFileName(), fileTableInstance);
                    if (existingFile.isNameMatching()) {
                        throw new LcException(StatusCode.INVALID_MAIN_OR_SUBFILE_USAGE, existingFile.getFileName()
                            .toBytes());
                    }
                    if (!mainFileName.equals(existingFile.getBoundName())) {
                        throw new LcException(StatusCode.INVALID_MAIN_OR_SUBFILE_USAGE, existingFile.getFileName()
                            .toBytes());
                    }
                } catch (LcException e) {
                    // As for the main file, only a missing sub file is accepted; it will be
                    // created by saveFiles.
                    if (e.getStatus() != StatusCode.FILE_NOT_FOUND) {
                        throw e;
                    }
                    // OK - file has to be created
                } catch (Exception e) {
                    throw new LcException(StatusCode.GENERAL_ERROR, e.getLocalizedMessage());
                }
                // Runs for new and existing sub files alike, so alignment is always checked.
                checkPrecondition(file, existingFile, fileTableInstance);
            }

            // Only FileAccessException is retried, after a 5 second pause and with no retry limit;
            // an interrupted pause simply starts the next attempt.
            for (;;) {
                try {
                    saveFiles(createMainFile, mainFileName, mainFile, subFiles,
                        fileTableInstance, interfaceManagerInstance);
                    break;
                } catch (FileAccessException e) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException t) {
                        // interrupted - try again
                        continue;
                    }
                }
            }

            // drop all possible active file instances to remove caches.
            fileTableInstance.clearAllCaches();

            // Return the deployment status
            JSONObject response = ResponseBuilder.successResponse("LC_DEPLOY_2");
            // The main file is listed first when it was written, then the sub files in request
            // order.
            if (mainFile != null) {
                fileList.put(toJson(mainFile));
            }

            for (Iterator i = subFiles.iterator(); i.hasNext();) {
                fileList.put(toJson((StorageFile) i.next()));
            }
            response.put("fileList", fileList);
            return response;
        } catch (Exception e) {
            // Every exception, including those thrown while building the response, becomes an
            // error response.
            return ResponseBuilder.errorResponse("LC_DEPLOY_2", e);
        }
    }

    /*
     * Write the files within one store session and mark them ready.
     * On error the store is compacted and the error is rethrown.
     */
    private static void saveFiles(final boolean createMain,
                                  final FileIdentifier mainFileName,
                                  final StorageFile mainFile,
                                  final LinkedList subFiles,
                                  final FileObjectManager fileTableInstance,
                                  final InterfaceManager interfaceManagerInstance
                              )
            throws LcException, FileAccessException {
        // Steps run in a fixed order: busy check, abort flag, open session, write the main file if
        // requested, write the sub files, mark the main then each sub file ready, sync, clear the
        // flag.
        try {
            interfaceManagerInstance.checkNotBusy();
            interfaceManagerInstance.setAbortRequested(true);
            fileTableInstance.createStore();
            // createMain is true exactly when the request supplied the main file.
            if (createMain) {
                interfaceManagerInstance.checkNotBusy();
                fileTableInstance.saveFile(mainFile);
            }

            for (Iterator i = subFiles.iterator(); i.hasNext();) {
                interfaceManagerInstance.checkNotBusy();
                fileTableInstance.saveFile((StorageFile) i.next());
            }

            // The main file is marked ready even when it was not written in this call.
            interfaceManagerInstance.setInterfaceReady(mainFileName);
            for (Iterator i = subFiles.iterator(); i.hasNext();) {
                interfaceManagerInstance.setInterfaceReady(((StorageFile) i.next()).getFileName());
                interfaceManagerInstance.checkNotBusy();
            }
            interfaceManagerInstance.checkNotBusy();
            fileTableInstance.syncStore();
            interfaceManagerInstance.setAbortRequested(false);
            return;
        } catch (Exception e) {
            try {
                // A compaction failure is ignored so the original error is the one reported.
                fileTableInstance.compactStore();
            } catch (FileException e2) {
                // ignored
            }
            interfaceManagerInstance.setAbortRequested(false);
            // Wrapped in a new FileAccessException so the retry loop in deployFiles catches it;
            // any other exception, an LcException included, is reported as FILE_SAVE_ERROR with
            // its message.
            if (e instanceof FileAccessException) {
                throw new FileAccessException(e);
            }
            throw new LcException(StatusCode.FILE_SAVE_ERROR, e.getLocalizedMessage());
        }
    }


    /**
     * Applies the same checks to main and sub files; existingFile is null when the file is not in
     * the store.
     */
    private static void checkPrecondition(final StorageFile newFile,
                                          final StorageFile existingFile,
                                          final FileObjectManager fileTableInstance) throws LcException {
        // For example, a physical size of 4096 passes, while 4100 fails because 4100 % 16 is 4.
        if (newFile.getPhysicalSize() % 16 != 0)  {
            throw new LcException(StatusCode.INVALID_PARAMETER, "dataLength is not page aligned");
        }

        // Only a file that carries a precondition is compared, and then a stored copy must exist
        // with equal precondition bytes.
        if (newFile.hasPrecondition()) {
            byte[] newPrecondition = newFile.getPrecondition();
            if (existingFile != null) {
                if (!fileTableInstance.bytesEqual(existingFile.getPrecondition(), newPrecondition)) {
                    throw new LcException(StatusCode.FILE_WRONG_PRECONDITION, existingFile.getPrecondition());
                }
            } else {
                throw new LcException(StatusCode.FILE_NOT_FOUND, "file not deployed, precondition can not be checked");
            }
        }

    }

    private static void parseDeployRequest(final JSONObject Json, final FileObjectManager fileTableInstance)
            throws LcException {
        try {
            // A missing or malformed mainFileName raises JSONException or FileIdException, both
            // reported as INVALID_PARAMETER.
            mainFileName = FileIdentifier.fromJson(Json.getJSONObject("mainFileName"));
            JSONArray fileList = Json.getJSONArray("fileList");
            final int count = fileList.length();
            // An empty list is refused, but a list holding only the main file passes and leaves
            // subFiles empty.
            if (count == 0) {
                throw new LcException(StatusCode.INVALID_PARAMETER, "subfile list must not be empty");
            }
            LinkedList subFile = new LinkedList();
            LinkedList fileNameList = new LinkedList();

            for (int i = 0; i < count; i++) {
                JSONObject fileObject = fileList.getJSONObject(i);
                try {
                    // Each entry is parsed against the main file name.
                    StorageFile f = fileTableInstance.parseFile(fileObject, mainFileName);
                    // Duplicates are checked with StorageFile.equals against the sub files
                    // gathered so far; a second main-file entry is caught by the branch below.
                    if (subFile.contains(f)) {
                        // Each file can be listed only once.
                        throw new LcException(StatusCode.INVALID_PARAMETER, "subfile is only allowed once in file list");
                    }
                    FileIdentifier fileName = f.getFileName();
                    // The entry named like the main file becomes mainFile, which depends on
                    // deployFiles having cleared it; a second such entry fails with GENERAL_ERROR.
                    if (f.getFileName().equals(mainFileName)) {
                        // mainfile
                        if (mainFile == null)
                            mainFile = f;
                        else
                            throw new LcException(StatusCode.GENERAL_ERROR, "mainfile object not valid");
                    } else {
                        // subfile
                        subFile.add(f);
                    }
                    // Every entry's name goes to the pending list, the main file included.
                    fileNameList.add(fileName);
                } catch (FileException e) {
                     // Parse errors for a single entry are reported as INVALID_PARAMETER.
                     throw new LcException(StatusCode.INVALID_PARAMETER, e.getLocalizedMessage());
                }
            }
            // The static lists are assigned only here, after every entry has parsed.
            subFiles = subFile;
            fileNames = fileNameList;
            return;
        } catch (FileIdException e) {
            throw new LcException(StatusCode.INVALID_PARAMETER, e.getLocalizedMessage());
        } catch (JSONException e) {
            throw new LcException(StatusCode.INVALID_PARAMETER, e.getLocalizedMessage());
        }
    }

    /**
     * Builds the response entry from the file name and its precondition as hex text.
     */
    private static JSONObject toJson(final StorageFile file) throws LcException {
        JSONObject json = new JSONObject();
        try {
            json.put("fileName", FileIdentifier.toJson(file.getFileName()));
            try {
                json.put("precondition", ByteUtils2.toHex(file.getPrecondition()));
            } catch (MessageException e) {
                // A toHex failure becomes GENERAL_ERROR; the outer catch wraps any other failure,
                // this LcException included, in a new GENERAL_ERROR with the same message.
                throw new LcException(StatusCode.GENERAL_ERROR, e.getLocalizedMessage());
            }
        } catch (Exception e) {
            throw new LcException(StatusCode.GENERAL_ERROR, e.getLocalizedMessage());
        }

        return json;
    }

}
