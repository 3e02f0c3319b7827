package com.seltetor.models;

import com.seltetor.sdk.BaseVO;
import java.util.List;

public class MemberInfo extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String MemberId;
    private String MemberToken;
    private String MemberName;
    private String MemberEmail;
    private String MemberFirstName;
    private String MemberLastName;
    private String MemberPortalLink;
    private String MemberBookingLink;
    private String MemberMessageCenterLink;
    private String MemberReference;
    private String MemberAuthToken;
    private String MemberAuthTokenExpiration;
    private String MemberPhotoUrl;
    private String MemberExternalId;
    private MemberDetail MemberDetail;
    private List<MemberCookie> MemberCookies;
    private boolean NonMemberAccount;
    private boolean DemoMember;
    private boolean MfaRequired;
    private boolean AllowMfaOptout;
    private boolean MemberCardHideDescription;
    private boolean MemberCardPreferQRCode;
    private String UserMessage;
    private int LoggedInMemberIdentity;

    public String getMemberId() {
        return MemberId;
    }

    public String getMemberToken() {
        return MemberToken;
    }

    public void setMemberToken(String memberToken) {
        MemberToken = memberToken;
    }

    public String getMemberName() {
        return MemberName;
    }

    public void setMemberName(String memberName) {
        MemberName = memberName;
    }

    public String getMemberEmail() {
        return MemberEmail;
    }

    public void setMemberEmail(String memberEmail) {
        MemberEmail = memberEmail;
    }

    public String getMemberFirstName() {
        return MemberFirstName;
    }

    public void setMemberFirstName(String memberFirstName) {
        MemberFirstName = memberFirstName;
    }

    public String getMemberLastName() {
        return MemberLastName;
    }

    public void setMemberLastName(String memberLastName) {
        MemberLastName = memberLastName;
    }

    public String getMemberPortalLink() {
        return MemberPortalLink;
    }

    public void setMemberPortalLink(String memberPortalLink) {
        MemberPortalLink = memberPortalLink;
    }

    public String getMemberBookingLink() {
        return MemberBookingLink;
    }

    public void setMemberBookingLink(String memberBookingLink) {
        MemberBookingLink = memberBookingLink;
    }

    public String getMemberMessageCenterLink() {
        return MemberMessageCenterLink;
    }

    public String getMemberReference() {
        return MemberReference;
    }

    public void setMemberReference(String memberReference) {
        MemberReference = memberReference;
    }

    public String getMemberAuthToken() {
        return MemberAuthToken;
    }

    public void setMemberAuthToken(String memberAuthToken) {
        MemberAuthToken = memberAuthToken;
    }

    public String getMemberAuthTokenExpiration() {
        return MemberAuthTokenExpiration;
    }

    public void setMemberAuthTokenExpiration(String memberAuthTokenExpiration) {
        MemberAuthTokenExpiration = memberAuthTokenExpiration;
    }

    public String getMemberPhotoUrl() {
        return MemberPhotoUrl;
    }

    public void setMemberPhotoUrl(String memberPhotoUrl) {
        MemberPhotoUrl = memberPhotoUrl;
    }

    public String getMemberExternalId() {
        return MemberExternalId;
    }

    public void setMemberExternalId(String memberExternalId) {
        MemberExternalId = memberExternalId;
    }

    public MemberDetail getMemberDetail() {
        return MemberDetail;
    }

    public void setMemberDetail(MemberDetail memberDetail) {
        MemberDetail = memberDetail;
    }

    public List<MemberCookie> getMemberCookies() {
        return MemberCookies;
    }

    public void setMemberCookies(List<MemberCookie> memberCookies) {
        MemberCookies = memberCookies;
    }

    public boolean isNonMemberAccount() {
        return NonMemberAccount;
    }

    public void setNonMemberAccount(boolean nonMemberAccount) {
        NonMemberAccount = nonMemberAccount;
    }

    public boolean isDemoMember() {
        return DemoMember;
    }

    public void setDemoMember(boolean demoMember) {
        DemoMember = demoMember;
    }

    public boolean getMfaRequired() {
        return MfaRequired;
    }

    public boolean getAllowMfaOptout() {
        return AllowMfaOptout;
    }

    public boolean getMemberCardHideDescription() {
        return MemberCardHideDescription;
    }

    public boolean getMemberCardPreferQRCode() {
        return MemberCardPreferQRCode;
    }

    public String getUserMessage() {
        return UserMessage;
    }

    public void setUserMessage(String userMessage) {
        UserMessage = userMessage;
    }

    public LoggedInMemberIdentity LoggedInMemberIdentity() {
        switch (LoggedInMemberIdentity) {
            case 1:
                return com.seltetor.models.LoggedInMemberIdentity.LoggedInMemberIdentityRegular;
            case 2:
                return com.seltetor.models.LoggedInMemberIdentity.LoggedInMemberIdentityStaff;
            default:
                return com.seltetor.models.LoggedInMemberIdentity.LoggedInMemberIdentityUnknown;
        }
    }
}
