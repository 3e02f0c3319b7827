package com.seltetor.sdk;

import android.content.Context;

import com.google.gson.Gson;
import com.seltetor.models.CallResult;
import com.seltetor.models.Message;
import com.seltetor.models.MessageCenter.MessagesUpdateResponse;
import com.seltetor.models.MessageResult;
import com.seltetor.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NotificationAPI extends BaseAPI {
    private static final String NOTIFICATIONS_LIST_URL = "/notifications/list";
    private static final String REGISTER_DEVICE_URL = "/notifications/register-device";
    private static final String UPDATE_NOTIFICATION_URL = "/notifications/update";
    private static final String UPDATE_NOTIFICATION_COLLECTION_URL = "/notifications/update-collection";
    private static final String DELETE_NOTIFICATION_URL = "/notifications/delete";

    public NotificationAPI(Context context) {
        super(context);
    }

    /**
     * Messages of the message center for this device (and the logged in member).
     *
     * @param responseCallback http response callback, MessageResult
     */
    public void getNotificationsList(HttpCallback responseCallback) {
        execute(NOTIFICATIONS_LIST_URL, 0, getMemberParams(), 1, MessageResult.class, null, responseCallback);
    }

    /**
     * Register this device for push messages.
     *
     * @param responseCallback http response callback (may be null), CallResult
     * @param memberToken      member token (may be null)
     * @param registrationId   push registration id
     */
    public void registerDevice(HttpCallback responseCallback, String memberToken, String registrationId) {
        Map<String, String> params = getInitParams();
        if (memberToken != null)
            params.put("MemberToken", memberToken);
        if (registrationId != null)
            params.put("RegistrationId", registrationId);
        execute(REGISTER_DEVICE_URL, 1, params, 1, CallResult.class, null, responseCallback);
    }

    /**
     * Save the read state of a message.
     *
     * @param message          message
     * @param responseCallback http response callback, MessagesUpdateResponse
     */
    public void updateNotification(Message message, HttpCallback responseCallback) {
        Map<String, String> params = getMemberParams();
        params.put("MessageGuid", String.valueOf(message.getMessageGuid()));
        params.put("IsRead", String.valueOf(message.getIsRead()));
        execute(UPDATE_NOTIFICATION_URL, 1, params, 1, MessagesUpdateResponse.class, null, responseCallback);
    }

    /**
     * Save the read state of several messages.
     *
     * @param messages         messages
     * @param responseCallback http response callback, MessagesUpdateResponse
     */
    public void updateNotificationCollection(List<Message> messages, HttpCallback responseCallback) {
        Map<String, String> params = getMemberParams();
        params.put("Messages", new Gson().toJson(messages));
        execute(UPDATE_NOTIFICATION_COLLECTION_URL, 1, params, 1, MessagesUpdateResponse.class, null, responseCallback);
    }

    /**
     * Delete a message.
     *
     * @param messageGuid      message id
     * @param responseCallback http response callback, CallResult
     */
    public void deleteNotification(UUID messageGuid, HttpCallback responseCallback) {
        Map<String, String> params = getMemberParams();
        params.put("MessageGuid", String.valueOf(messageGuid));
        execute(DELETE_NOTIFICATION_URL, 1, params, 1, CallResult.class, null, responseCallback);
    }

    private Map<String, String> getMemberParams() {
        Map<String, String> params = getInitParams();
        String memberToken = Utils.getToken(context);
        if (memberToken != null)
            params.put("MemberToken", memberToken);
        return params;
    }
}
