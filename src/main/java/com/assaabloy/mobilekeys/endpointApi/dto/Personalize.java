package com.assaabloy.mobilekeys.endpointApi.dto;

/** Personalization of the endpoint. */
public class Personalize extends SetupCommand {
}
