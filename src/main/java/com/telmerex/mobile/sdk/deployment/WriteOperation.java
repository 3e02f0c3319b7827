package com.telmerex.mobile.sdk.deployment;

import android.util.Base64;

import com.telmerex.mobile.sdk.file2.FileObjectManager;
import com.telmerex.mobile.sdk.file2.StorageFile;
import com.telmerex.mobile.sdk.lcconnection.ConnectionContext;
import com.telmerex.mobile.sdk.lcconnection.FileRequest;
import com.telmerex.mobile.sdk.lcconnection.InterfaceManager;
import com.telmerex.mobile.sdk.lcconnection.LcException;
import com.telmerex.mobile.sdk.lcconnection.ResponseBuilder;
import com.telmerex.mobile.sdk.lcconnection.StatusCode;
import com.telmerex.mobile.sdk.manager.CommandDispatcher;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WriteOperation extends FileRequestSupport {
    /**
     * LC_WRITE: write the Base64 "data" of each listed file at its page aligned "dataOffset".
     */
    public static JSONObject write(final JSONObject json,
                                   final FileObjectManager fileTableInstance,
                                   final InterfaceManager interfaceManagerInstance,
                                   final ConnectionContext context) {
        try {
            ArrayList fileRequestList = parseFileList(json);
            JSONArray fileList = json.getJSONArray("fileList");
            LinkedList commandList = new LinkedList();
            for (FileRequest request : (ArrayList<FileRequest>) fileRequestList) {
                commandList.add(request.getFileName());
            }
            context.setPendingCommands(commandList);
            context.setHandler(CommandDispatcher.KeyType.eLC_KeyType_WO);
            if (!interfaceManagerInstance.waitForInterface(context, 0.0)) {
                throw new LcException(StatusCode.GENERAL_ERROR, "File not accessible");
            }
            for (int i = 0; i < fileRequestList.size(); i++) {
                FileRequest request = (FileRequest) fileRequestList.get(i);
                StorageFile file = openFile(request.getFileName(), fileTableInstance);
                if (request.hasPrecondition()
                        && !fileTableInstance.bytesEqual(file.getPrecondition(), request.getPrecondition())) {
                    throw new LcException(StatusCode.FILE_WRONG_PRECONDITION, file.getPrecondition());
                }
                byte[] data = Base64.decode(fileList.getJSONObject(i).getString("data"), Base64.NO_WRAP);
                validateRange(data.length, request.getDataOffset(), file.getPhysicalSize());
                fileTableInstance.writeBlockWide(file, request.getDataOffset(), data);
            }
            fileTableInstance.clearAllCaches();
            return ResponseBuilder.successResponse("LC_WRITE");
        } catch (Exception e) {
            return ResponseBuilder.errorResponse("LC_WRITE", e);
        }
    }
}
