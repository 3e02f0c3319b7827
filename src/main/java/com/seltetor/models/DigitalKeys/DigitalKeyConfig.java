package com.seltetor.models.DigitalKeys;

import com.seltetor.sdk.BaseVO;

import static com.seltetor.models.DigitalKeys.DigitalKeyInterfaceApiType.AssaAbloyVostio;
import static com.seltetor.models.DigitalKeys.DigitalKeyInterfaceApiType.DigitalKeyInterfaceApiTypeNone;
import static com.seltetor.models.DigitalKeys.DigitalKeyInterfaceType.AssaAbloy;
import static com.seltetor.models.DigitalKeys.DigitalKeyInterfaceType.Dormakaba;
import static com.seltetor.models.DigitalKeys.DigitalKeyInterfaceType.Miwa;
import static com.seltetor.models.DigitalKeys.DigitalKeyInterfaceType.None;
import static com.seltetor.models.DigitalKeys.DigitalKeyInterfaceType.Onity;
import static com.seltetor.models.DigitalKeys.DigitalKeyInterfaceType.Salto;

/**
 * Plain settings holder. Booleans start false, both interface codes start at 0 (read back as
 * None), and strings stay null until set.
 */
public class DigitalKeyConfig extends BaseVO {

    private boolean IsActive;
    private String DigitalKeyDisclaimer;
    /**
     * Raw vendor code. Only 1 to 5 name a vendor; DigitalKeyInterfaceType() turns any other value
     * into None.
     */
    private int DigitalKeyInterfaceType;
    private String FrameworkSyncUrl;
    private String FrameworkCode;
    private String FrameworkUsername;
    private String FrameworkPassword;
    private boolean EnableKeySharing;
    private boolean ShowDigitalKeyBranding;
    private boolean ForceUserLogin;
    private String DigitalKeyBrandingUrl;
    private String DigitalKeyHelpImageUrl;
    /**
     * Kept as one string; any splitting into separate statuses is left to whoever reads it.
     */
    private String ReservationStatusList;
    private boolean LookupKeyByEmail;
    private String EmailLookupDescription;
    private String DigitalKeySuccessInstructions;
    private String DigitalKeySkipInstructionsMessage;

    private String DigitalKeyOpeningInstructionsText;
    private String DigitalKeySuccessOpenDifferentDoor;
    private String DigitalKeysSuccessGoHome;
    private String DigitalKeyRequestInstructions;
    private String ReservationStatusFailureMessage;
    private String ReservationStatusPreArrivalFailureMessage;
    private String DigitalKeyShareDefaultCountry;
    private boolean ShowInstructionsScreenBeforeConfirmation;
    private String NoKeysExistErrorMessage;
    private String NoKeysExistErrorMessageTitle;
    private boolean ShowDisclaimerWarningPrompt;

    /**
     * Raw API code. Only 1 maps to AssaAbloyVostio; every other value reads as
     * DigitalKeyInterfaceApiTypeNone.
     */
    private int DigitalKeyInterfaceApiType;
    private boolean UseWalletKey;
    private String WalletPassPreviewImageUrl;

    // Get Is Active
    public boolean getIsActive() {
        return IsActive;
    }

    // Set Is Active
    public void setActive(boolean value) {
        IsActive = value;
    }

    // Get Digital Key Disclaimer
    public String getDigitalKeyDisclaimer() {
        return DigitalKeyDisclaimer;
    }

    // Set Digital Key Disclaimer
    public void setDigitalKeyDisclaimer(String value) {
        DigitalKeyDisclaimer = value;
    }

    // Get Digital Key Interface Type
    public int getDigitalKeyInterfaceType() {
        // Returns the stored code unchecked. An unknown code such as 7 comes back as 7 here, while
        // the enum accessor gives None.
        return DigitalKeyInterfaceType;
    }

    // Set Digital Key Interface Type
    public void setDigitalKeyInterfaceType(int value) {
        // No range check: any int is stored, and an out-of-range value shows up only as None
        // through DigitalKeyInterfaceType().
        DigitalKeyInterfaceType = value;
    }

    // Get Digital Key Interface Type
    public DigitalKeyInterfaceType DigitalKeyInterfaceType() {
        // Vendor constants are statically imported because, inside this class, the simple name
        // DigitalKeyInterfaceType means the int field. DigitalKeyInterfaceType.AssaAbloy would
        // therefore not resolve to the enum constant.
        DigitalKeyInterfaceType retVal;
        // Maps explicit codes, not ordinal(), so reordering the enum does not change the result.
        // For example 3 gives Dormakaba, while 0, -1 and 6 all give None.
        switch (DigitalKeyInterfaceType) {
            case 1:
                retVal = AssaAbloy;
                break;
            case 2:
                retVal = Onity;
                break;
            case 3:
                retVal = Dormakaba;
                break;
            case 4:
                retVal = Salto;
                break;
            case 5:
                retVal = Miwa;
                break;
            default:
                // The default catches 0 and every unknown code, so this method never returns null.
                retVal = None;
                break;
        }
        return retVal;
    }

    // Get Framework Sync Url
    public String getFrameworkSyncUrl() {
        return FrameworkSyncUrl;
    }

    // Set Framework Sync Url
    public void setFrameworkSyncUrl(String value) {
        FrameworkSyncUrl = value;
    }

    // Get Framework Code
    public String getFrameworkCode() {
        return FrameworkCode;
    }

    // Set Framework Code
    public void setFrameworkCode(String value) {
        FrameworkCode = value;
    }

    // Get Framework Username
    public String getFrameworkUsername() {
        return FrameworkUsername;
    }

    // Set Framework Username
    public void setFrameworkUsername(String value) {
        FrameworkUsername = value;
    }

    // Get Framework Password
    public String getFrameworkPassword() {
        return FrameworkPassword;
    }

    // Set Framework Password
    public void setFrameworkPassword(String value) {
        FrameworkPassword = value;
    }

    // Get Enable Key Sharing
    public boolean getEnableKeySharing() {
        return EnableKeySharing;
    }

    // Set Enable Key Sharing
    public void setEnableKeySharing(boolean value) {
        EnableKeySharing = value;
    }

    // Get Show Digital Key Branding
    public boolean getShowDigitalKeyBranding() {
        return ShowDigitalKeyBranding;
    }

    // Set Show Digital Key Branding
    public void setShowDigitalKeyBranding(boolean value) {
        ShowDigitalKeyBranding = value;
    }

    // Get Force User Login
    public boolean getForceUserLogin() {
        return ForceUserLogin;
    }

    // Set Force User Login
    public void setForceUserLogin(boolean value) {
        ForceUserLogin = value;
    }

    // Get Digital Key Branding Url
    public String getDigitalKeyBrandingUrl() {
        return DigitalKeyBrandingUrl;
    }

    // Set Digital Key Branding Url
    public void setDigitalKeyBrandingUrl(String value) {
        DigitalKeyBrandingUrl = value;
    }

    // Get Digital Key Help Image Url
    public String getDigitalKeyHelpImageUrl() {
        return DigitalKeyHelpImageUrl;
    }

    // Set Digital Key Help Image Url
    public void setDigitalKeyHelpImageUrl(String value) {
        DigitalKeyHelpImageUrl = value;
    }

    // Get Reservation Status List
    public String getReservationStatusList() {
        return ReservationStatusList;
    }

    // Set Reservation Status List
    public void setReservationStatusList(String value) {
        ReservationStatusList = value;
    }

    // Get Lookup Key By Email
    public boolean getLookupKeyByEmail() {
        return LookupKeyByEmail;
    }

    // Set Lookup Key By Email
    public void setLookupKeyByEmail(boolean value) {
        LookupKeyByEmail = value;
    }

    // Get Email Lookup Description
    public String getEmailLookupDescription() {
        return EmailLookupDescription;
    }

    // Set Email Lookup Description
    public void setEmailLookupDescription(String value) {
        EmailLookupDescription = value;
    }

    // Get Digital Key Success Instructions
    public String getDigitalKeySuccessInstructions() {
        return DigitalKeySuccessInstructions;
    }

    // Set Digital Key Success Instructions
    public void setDigitalKeySuccessInstructions(String value) {
        DigitalKeySuccessInstructions = value;
    }

    // Get Digital Key Success Open Different Door
    public String getDigitalKeySuccessOpenDifferentDoor() {
        return DigitalKeySuccessOpenDifferentDoor;
    }

    // Set Digital Key Success Open Different Door
    public void setDigitalKeySuccessOpenDifferentDoor(String value) {
        DigitalKeySuccessOpenDifferentDoor = value;
    }

    // Get Digital Keys Success Go Home
    public String getDigitalKeysSuccessGoHome() {
        return DigitalKeysSuccessGoHome;
    }

    // Set Digital Keys Success Go Home
    public void setDigitalKeysSuccessGoHome(String value) {
        DigitalKeysSuccessGoHome = value;
    }

    // Get Digital Key Request Instructions
    public String getDigitalKeyRequestInstructions() {
        return DigitalKeyRequestInstructions;
    }

    // Set Digital Key Request Instructions
    public void setDigitalKeyRequestInstructions(String value) {
        DigitalKeyRequestInstructions = value;
    }

    // Get Digital Key Skip Instructions Message
    public String getDigitalKeySkipInstructionsMessage() {
        return DigitalKeySkipInstructionsMessage;
    }

    // Set Digital Key Skip Instructions Message
    public void setDigitalKeySkipInstructionsMessage(String value) {
        DigitalKeySkipInstructionsMessage = value;
    }

    // Get Digital Key Open Instructions Text
    public String getDigitalKeyOpeningInstructionsText() { return DigitalKeyOpeningInstructionsText; }

    // Set Digital Key Open Instructions Text
    public void setDigitalKeyOpeningInstructionsText(String value) { DigitalKeyOpeningInstructionsText = value; }

    // Get Reservation Status Failure Message
    public String getReservationStatusFailureMessage() {
        return ReservationStatusFailureMessage;
    }

    // Set Reservation Status Failure Message
    public void setReservationStatusFailureMessage(String value) {
        ReservationStatusFailureMessage = value;
    }

    // Get Reservation Status Pre Arrival Failure Message
    public String getReservationStatusPreArrivalFailureMessage() {
        return ReservationStatusPreArrivalFailureMessage;
    }

    // Set Reservation Status Pre Arrival Failure Message
    public void setReservationStatusPreArrivalFailureMessage(String value) {
        ReservationStatusPreArrivalFailureMessage = value;
    }

    // Get the default country code for key sharing
    public String getDigitalKeyShareDefaultCountry() {
        return DigitalKeyShareDefaultCountry;
    }

    // Set the default country code for key sharing
    public void setDigitalKeyShareDefaultCountry(String value) { DigitalKeyShareDefaultCountry = value; }

    // Get whether or not the instructions screen is enabled before the confirmation screen
    public boolean getShowInstructionsScreenBeforeConfirmation() {
        return ShowInstructionsScreenBeforeConfirmation;
    }

    // Set whether or not the instructions screen is enabled before the confirmation screen
    public void setShowInstructionsScreenBeforeConfirmation(boolean value) { ShowInstructionsScreenBeforeConfirmation = value; }

    // Get the no keys found message
    public String getNoKeysExistErrorMessage() {
        return NoKeysExistErrorMessage;
    }

    // Set the no keys found message
    public void setNoKeysExistErrorMessage(String value) {
        NoKeysExistErrorMessage = value;
    }

    // Get the message title for the no keys found message
    public String getNoKeysExistErrorMessageTitle() {
        return NoKeysExistErrorMessageTitle;
    }

    // Set the message title for the no keys found message
    public void setNoKeysExistErrorMessageTitle(String value) {
        NoKeysExistErrorMessageTitle = value;
    }

    // Get Digital Key Interface API Type
    public int getDigitalKeyInterfaceApiType() {
        return DigitalKeyInterfaceApiType;
    }

    // Set Digital Key Interface API Type
    public void setDigitalKeyInterfaceApiType(int value) {
        DigitalKeyInterfaceApiType = value;
    }

    // Get Digital Key Interface API Type
    public DigitalKeyInterfaceApiType DigitalKeyInterfaceApiType() {
        // Here the declared type resolves to the enum. Constants are statically imported for the
        // same reason as in DigitalKeyInterfaceType().
        DigitalKeyInterfaceApiType retVal;
        // Only code 1 is recognised. 0 (the default) and any other value give
        // DigitalKeyInterfaceApiTypeNone, never null.
        switch (DigitalKeyInterfaceApiType) {
            case 1:
                retVal = AssaAbloyVostio;
                break;
            default:
                retVal = DigitalKeyInterfaceApiTypeNone;
                break;
        }
        return retVal;
    }

    // Get whether or not to use wallet key
    public boolean getUseWalletKey() {
        return UseWalletKey;
    }

    // Set whether or not to use wallet key
    public void setUseWalletKey(boolean value) {
        UseWalletKey = value;
    }

    // Get wallet pass preview image URL
    public String getWalletPassPreviewImageUrl() {
        return WalletPassPreviewImageUrl;
    }

    // Set wallet pass preview image URL
    public void setWalletPassPreviewImageUrl(String value) { WalletPassPreviewImageUrl = value; }

    // Get whether or not the disclaimer warning prompt is enabled
    public boolean isShowDisclaimerWarningPrompt() {
        // Read with an is- prefix, unlike the get- prefix used by most flags in this class.
        return ShowDisclaimerWarningPrompt;
    }

    // Set whether or not the disclaimer warning prompt is enabled
    public void setShowDisclaimerWarningPrompt(boolean value) {
        ShowDisclaimerWarningPrompt = value;
    }
}
