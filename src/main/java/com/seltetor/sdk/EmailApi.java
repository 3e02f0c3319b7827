/*
 * Sends one email request through the inherited execute call. Fields of EmailParameters are copied
 * into a string parameter map, and null optional fields become empty strings. Email content
 * entries are turned into a JSON array that travels in a separate data map. The isMainClient flag
 * chooses both the init parameters and the client name. The single-argument overload is the same
 * call with that flag set to false.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.config.AppConfig;
import com.seltetor.models.EmailContent;
import com.seltetor.models.EmailParameters;
import com.seltetor.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailApi extends BaseAPI {

    private static final String EMAIL_URL = "/email";
    /**
     * These are public EmailType values for callers; sendEmail sends whatever getEmailType returns
     * and does not check it against them.
     */
    public static final String EMAIL_TYPE_PACKING = "PackingList";
    public static final String EMAIL_TYPE_CONCIERGE = "ConciergeRequest";
    public static final String EMAIL_TYPE_ITINERARY = "ItineraryList";
    public static final String EMAIL_TYPE_CONTACT_US = "ContactUs";

    public EmailApi(Context appContext) {
        super(appContext);
    }

    /**
     * Send email
     *
     * @param emailParameters Email parameters is used as email params & also used to pass the additional data in the Post request.
     * @param responseCallback http response callback
     */
    public void sendEmail(EmailParameters emailParameters, HttpCallback responseCallback) {
        // Delegates with isMainClient false, so the request uses getInitParams(false) and the
        // client name from AppConfig.
        sendEmail(emailParameters, false, responseCallback);
    }

    public void sendEmail(EmailParameters emailParameters, boolean isMainClient, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams(isMainClient);
        Map<String, Object> data = new TreeMap<String, Object>();
        // The flag picks the client name: the MainClientName property when true, AppConfig's
        // client name when false; the same flag also went to getInitParams above.
        String clientName = isMainClient ? Utils.getProperties().getProperty("MainClientName") : AppConfig.getInstance().getClientName();
        params.put("Client", clientName);
        params.put("Language", Locale.getDefault().getLanguage());
        // EmailType is the only field sent without an empty-string fallback, so a null type is
        // passed through as is.
        params.put("EmailType", emailParameters.getEmailType() );
        params.put("ReturnEmailAddress", emailParameters.getReturnEmailAddress() != null ? emailParameters.getReturnEmailAddress() : "");
        params.put("EmailAddress", emailParameters.getEmailAddress() != null ? emailParameters.getEmailAddress() : "");
        params.put("DataToSend", emailParameters.getDataToSend() != null ? emailParameters.getDataToSend() : "");
        params.put("ConfirmationNumber", emailParameters.getConfirmationNumber() != null ? emailParameters.getConfirmationNumber() : "");
        params.put("FirstName", emailParameters.getFirstName() != null ? emailParameters.getFirstName() : "");
        params.put("LastName", emailParameters.getLastName() != null ? emailParameters.getLastName() : "");
        // Use additional data.
        if(emailParameters.getEmailContents() != null) {
            JSONArray jsonEmailContents = new JSONArray();
            // Content dates are written month/day/year with a 24-hour clock (HH), unlike the
            // 12-hour format used elsewhere in this SDK.
            DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            for (int i = 0; i < emailParameters.getEmailContents().size(); i ++) {
                // Each entry is cast to EmailContent; if the cast or a JSON put throws, that entry
                // is silently skipped, so the array can hold fewer items than the list.
                try {
                    JSONObject jsonObject = new JSONObject();
                    // A null content date is sent as an empty ContentDate rather than leaving the
                    // key out.
                    String stringDate = ((EmailContent) emailParameters.getEmailContents().get(i)).getContentDate() == null ? "" : sdf.format(((EmailContent) emailParameters.getEmailContents().get(i)).getContentDate());
                    jsonObject.put("ContentName", ((EmailContent) emailParameters.getEmailContents().get(i)).getContentName());
                    jsonObject.put("ContentDate", stringDate);
                    jsonEmailContents.put(jsonObject);
                } catch (Exception ignore){
                }
            }
            // EmailContents goes in the data map, not in params; when there is no content list, an
            // empty string is stored instead of an empty array.
            data.put("EmailContents", jsonEmailContents);
        } else {
            data.put("EmailContents", "");
        }
        execute(EMAIL_URL, 1, params, 1, EmailResponse.class, null, responseCallback, data);
    }

    /**
     * The capitalized field names Message and Success are the JSON keys Gson matches by default
     * when it fills this class.
     */
    public class EmailResponse extends BaseVO {
        private String Message;
        private boolean Success;

        public String getMessage() {
            return Message;
        }

        public void setMessage(String message) {
            Message = message;
        }

        public boolean isSuccess() {
            return Success;
        }

        public void setSuccess(boolean success) {
            Success = success;
        }
    }
}
