package com.brivono.fs.trframework;

/**
 * Each constant names one framework feature that can be switched on or off.
 */
public enum TRFeature
{
	/**
	 * Enables or disables beacon logging
	 */
	BeaconLogging,

	/**
	 * Enables or disables geolocation sync
	 */
	GeolocationSync,

	/**
	 * Turn on or off client-side public keys.
	 */
	PublicKeys,

	/**
	 * Turn binary firmware sets on or off.
	 */
	BinaryFirmwareSets,

	/**
	 * Enable use of auth tokens while authenticating.
	 */
	AuthToken
}
