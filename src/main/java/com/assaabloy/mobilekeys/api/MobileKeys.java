package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.SessionParameters;

import java.util.List;

/** The endpoint's keys and the transactions that set up and update them. */
public interface MobileKeys {
    /** Session parameters of the administrative session: the applet itself, no ADF, no privacy keyset. */
    SessionParameters ADMIN_SESSION_PARAMS = new SessionParameters.Builder().setSelection(Select.selectEmptySeos()).build();

    void applicationStartup(MobileKeysCallback callback);

    void endpointSetup(MobileKeysCallback callback, String invitationCode);

    void endpointUpdate(MobileKeysCallback callback);

    boolean isEndpointSetupComplete() throws MobileKeysException;

    List<MobileKey> listMobileKeys() throws MobileKeysException;

    EndpointInfo getEndpointInfo() throws MobileKeysException;
}
