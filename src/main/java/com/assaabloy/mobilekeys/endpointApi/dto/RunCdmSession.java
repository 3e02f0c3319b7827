package com.assaabloy.mobilekeys.endpointApi.dto;

/** Run a credential data management session. */
public class RunCdmSession extends SetupCommand {
}
