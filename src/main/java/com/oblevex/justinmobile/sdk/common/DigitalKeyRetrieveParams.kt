package com.oblevex.justinmobile.sdk.common

/**
 * Contains information to retrieve a digital key.
 *
 * @property installationId the installation id.
 * @property unitId the unit id.
 */
data class DigitalKeyRetrieveParams(val installationId: String? = null, val unitId: String? = null)
