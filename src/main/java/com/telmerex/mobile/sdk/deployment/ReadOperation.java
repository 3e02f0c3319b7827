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
import com.telmerex.mobile.sdk.model2.FileIdentifier;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ReadOperation extends FileRequestSupport {
    /**
     * LC_READ_2: read a page aligned range of each listed file; the data is returned Base64 encoded.
     */
    public static JSONObject read(final JSONObject json,
                                  final FileObjectManager fileTableInstance,
                                  final InterfaceManager interfaceManagerInstance,
                                  final ConnectionContext context) {
        try {
            ArrayList fileRequestList = parseFileList(json);
            LinkedList commandList = new LinkedList();
            for (FileRequest request : (ArrayList<FileRequest>) fileRequestList) {
                commandList.add(request.getFileName());
            }
            context.setPendingCommands(commandList);
            context.setHandler(CommandDispatcher.KeyType.eLC_KeyType_RO);
            if (!interfaceManagerInstance.waitForInterface(context, 0.0)) {
                throw new LcException(StatusCode.GENERAL_ERROR, "File not accessible");
            }
            JSONArray files = new JSONArray();
            for (FileRequest request : (ArrayList<FileRequest>) fileRequestList) {
                StorageFile file = openFile(request.getFileName(), fileTableInstance);
                if (request.hasPrecondition()
                        && !fileTableInstance.bytesEqual(file.getPrecondition(), request.getPrecondition())) {
                    throw new LcException(StatusCode.FILE_WRONG_PRECONDITION, file.getPrecondition());
                }
                validateRange(request.getDataLength(), request.getDataOffset(), file.getPhysicalSize());
                byte[] data = fileTableInstance.readBlock(file, request.getDataOffset(), request.getDataLength());
                files.put(new JSONObject()
                        .put("fileName", FileIdentifier.toJson(request.getFileName()))
                        .put("dataOffset", request.getDataOffset())
                        .put("data", Base64.encodeToString(data, Base64.NO_WRAP)));
            }
            return ResponseBuilder.successResponse("LC_READ_2").put("fileList", files);
        } catch (Exception e) {
            return ResponseBuilder.errorResponse("LC_READ_2", e);
        }
    }
}
