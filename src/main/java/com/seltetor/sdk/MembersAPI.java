package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.CallResult;
import com.seltetor.models.MemberConfigResult;
import com.seltetor.models.MemberDetail;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.MemberRegisterRequest;
import com.seltetor.models.MessageResult;

import java.util.Map;

public class MembersAPI extends BaseAPI {
    private static final String LOGIN_URL = "/members/login";
    private static final String LOGOUT_URL = "/members/logout";
    private static final String MEMBER_INFO_URL = "/members/member-info";
    private static final String MEMBER_DETAILS_URL = "/members/member-details";
    private static final String VALIDATE_LOGIN_URL = "/members/validate-login";
    private static final String VALIDATE_URL = "/members/validate";
    private static final String MFA_OPTOUT_URL = "/members/mfa-optout";
    private static final String ISSUE_PASSCODE_URL = "/members/issue-passcode";
    private static final String MEMBER_CONFIG_URL = "/members/member-config";
    private static final String REGISTER_URL = "/members/register";
    private static final String RESET_PASSWORD_URL = "/members/reset-password";
    private static final String MESSAGES_URL = "/members/messages";
    private static final String DELETE_MESSAGE_URL = "/members/delete-message";

    public MembersAPI(Context context) {
        super(context);
    }

    /**
     * Log a member in.
     *
     * @param email            member email
     * @param password         member password
     * @param responseCallback http response callback, MemberInfo
     */
    public void login(String email, String password, HttpCallback responseCallback) {
        login(email, password, "", false, responseCallback);
    }

    /**
     * Log a member in, with email and password or with the portal id of a portal login.
     *
     * @param email            member email
     * @param password         member password
     * @param portalId         portal id of a login made in the member portal ("" when none)
     * @param isMainClient     use the main client (multi-property app)
     * @param responseCallback http response callback, MemberInfo
     */
    public void login(String email, String password, String portalId, boolean isMainClient, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams(isMainClient);
        params.put("Email", email);
        params.put("Password", password);
        if (portalId != null && portalId.length() > 0)
            params.put("IqPortalId", portalId);
        execute(LOGIN_URL, 1, params, 1, MemberInfo.class, null, responseCallback);
    }

    /**
     * Log a member out.
     *
     * @param memberToken      member token
     * @param responseCallback http response callback, CallResult
     */
    public void logout(String memberToken, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        params.put("MemberToken", memberToken);
        execute(LOGOUT_URL, 1, params, 1, CallResult.class, null, responseCallback);
    }

    /**
     * Member information of a logged in member.
     *
     * @param memberToken      member token
     * @param responseCallback http response callback, MemberInfo
     */
    public void memberDetails(String memberToken, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        params.put("MemberToken", memberToken);
        execute(MEMBER_INFO_URL, 0, params, 1, MemberInfo.class, null, responseCallback);
    }

    /**
     * Member details (name, loyalty level) of a logged in member.
     *
     * @param memberToken      member token
     * @param isMainClient     use the main client (multi-property app)
     * @param responseCallback http response callback, MemberDetail
     */
    public void memberDetails(String memberToken, boolean isMainClient, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams(isMainClient);
        params.put("MemberToken", memberToken);
        execute(MEMBER_DETAILS_URL, 0, params, 1, MemberDetail.class, null, responseCallback);
    }

    /**
     * Validate a member login, with the passcode of a multi-factor login when one is given.
     *
     * @param memberToken      member token
     * @param isMainClient     use the main client (multi-property app)
     * @param memberId         member id
     * @param memberAuthToken  member auth token
     * @param passcode         passcode sent to the member
     * @param responseCallback http response callback, MemberInfo
     */
    public void memberValidateLogin(String memberToken, boolean isMainClient, String memberId, String memberAuthToken,
                                    String passcode, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams(isMainClient);
        putIfNotNull(params, "MemberToken", memberToken);
        putIfNotNull(params, "MemberId", memberId);
        putIfNotNull(params, "MemberAuthToken", memberAuthToken);
        putIfNotNull(params, "Passcode", passcode);
        execute(VALIDATE_LOGIN_URL, 1, params, 1, MemberInfo.class, null, responseCallback);
    }

    /**
     * Check that a member session is still valid.
     *
     * @param memberToken      member token
     * @param memberAuthToken  member auth token
     * @param memberReference  member reference
     * @param responseCallback http response callback, MemberInfo
     */
    public void memberValidate(String memberToken, String memberAuthToken, String memberReference, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        putIfNotNull(params, "MemberToken", memberToken);
        putIfNotNull(params, "MemberAuthToken", memberAuthToken);
        putIfNotNull(params, "MemberReference", memberReference);
        execute(VALIDATE_URL, 0, params, 1, MemberInfo.class, null, responseCallback);
    }

    /**
     * Keep or opt out of the multi-factor login.
     *
     * @param memberToken      member token
     * @param memberAuthToken  member auth token
     * @param memberReference  member reference
     * @param memberId         member id
     * @param optOut           true to keep the multi-factor login, false to opt out
     * @param responseCallback http response callback, MemberInfo
     */
    public void memberMfaOptout(String memberToken, String memberAuthToken, String memberReference, String memberId,
                                boolean optOut, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        putIfNotNull(params, "MemberToken", memberToken);
        putIfNotNull(params, "MemberAuthToken", memberAuthToken);
        putIfNotNull(params, "MemberReference", memberReference);
        putIfNotNull(params, "MemberId", memberId);
        params.put("MfaOptout", String.valueOf(optOut));
        execute(MFA_OPTOUT_URL, 1, params, 1, MemberInfo.class, null, responseCallback);
    }

    /**
     * Send a new login passcode to the member.
     *
     * @param memberId         member id
     * @param memberAuthToken  member auth token
     * @param responseCallback http response callback, MemberInfo
     */
    public void memberIssuePasscode(String memberId, String memberAuthToken, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        putIfNotNull(params, "MemberId", memberId);
        putIfNotNull(params, "MemberAuthToken", memberAuthToken);
        execute(ISSUE_PASSCODE_URL, 1, params, 1, MemberInfo.class, null, responseCallback);
    }

    /**
     * Options of the registration form (titles, countries).
     *
     * @param isMainClient     use the main client (multi-property app)
     * @param responseCallback http response callback, MemberConfigResult
     */
    public void memberConfig(boolean isMainClient, HttpCallback responseCallback) {
        execute(MEMBER_CONFIG_URL, 0, getInitParams(isMainClient), 1, MemberConfigResult.class, null, responseCallback);
    }

    /**
     * Register a new member.
     *
     * @param request          registration form
     * @param isMainClient     use the main client (multi-property app)
     * @param responseCallback http response callback, MemberInfo of the new member
     */
    public void memberRegister(MemberRegisterRequest request, boolean isMainClient, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams(isMainClient);
        putIfNotNull(params, "Title", request.getTitle());
        putIfNotNull(params, "FirstName", request.getFirstName());
        putIfNotNull(params, "LastName", request.getLastName());
        putIfNotNull(params, "Email", request.getEmail());
        putIfNotNull(params, "Password", request.getPassword());
        putIfNotNull(params, "Company", request.getCompany());
        putIfNotNull(params, "Address", request.getAddress());
        putIfNotNull(params, "Address2", request.getAddress2());
        putIfNotNull(params, "City", request.getCity());
        putIfNotNull(params, "State", request.getState());
        putIfNotNull(params, "PostalCode", request.getPostalCode());
        putIfNotNull(params, "Country", request.getCountry());
        putIfNotNull(params, "Phone", request.getPhone());
        putIfNotNull(params, "Phone2", request.getPhone2());
        putIfNotNull(params, "Fax", request.getFax());
        putIfNotNull(params, "DateOfBirth", request.getDateOfBirth());
        putIfNotNull(params, "PrevConfNum", request.getPrevConfNum());
        execute(REGISTER_URL, 1, params, 1, MemberInfo.class, null, responseCallback);
    }

    /**
     * Send a password reset email.
     *
     * @param email            member email
     * @param responseCallback http response callback, CallResult
     */
    public void resetPassword(String email, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        params.put("Email", email);
        execute(RESET_PASSWORD_URL, 1, params, 1, CallResult.class, null, responseCallback);
    }

    /**
     * Messages of a member.
     *
     * @param memberToken      member token
     * @param responseCallback http response callback, MessageResult
     */
    public void getMessages(String memberToken, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        params.put("MemberToken", memberToken);
        execute(MESSAGES_URL, 0, params, 1, MessageResult.class, null, responseCallback);
    }

    /**
     * Delete a message of a member.
     *
     * @param memberToken      member token
     * @param messageId        message id
     * @param responseCallback http response callback, CallResult
     */
    public void deleteMessage(String memberToken, int messageId, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        params.put("MemberToken", memberToken);
        params.put("MessageId", Integer.toString(messageId));
        execute(DELETE_MESSAGE_URL, 1, params, 1, CallResult.class, null, responseCallback);
    }

    private static void putIfNotNull(Map<String, String> params, String key, String value) {
        if (value != null)
            params.put(key, value);
    }
}
