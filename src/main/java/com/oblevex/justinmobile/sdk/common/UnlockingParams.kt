package com.oblevex.justinmobile.sdk.common

/**
 * Contains information required to customize
 * the unlocking mode parameters in conjunction with the supported BLE versions.
 *
 * @property unlockingMode Contains the available unlocking modes.
 * @property technologyVersion Contains the supported BLE technology versions.
 * Note: 'technologyVersion' and 'unlockingMode' are independent parameters.
 */
class UnlockingParams(val unlockingMode: UnlockingMode, val technologyVersion: TechnologyVersion) {

    /**
     * Builder pattern used to simplify the setup of the [UnlockingParams]
     * @property unlockingMode A UnlockingMode that defines the unlocking method.
     * @property technologyVersion A TechnologyVersion that specifies the BLE protocol version.
     */
    data class Builder(
        private var unlockingMode: UnlockingMode = UnlockingMode.STANDARD_MODE,
        private var technologyVersion: TechnologyVersion = TechnologyVersion.V1,
    ) {
        /**
         * Create a [UnlockingParams] for the builder current state.
         * @return the object created.
         */
        fun build() = UnlockingParams(unlockingMode, technologyVersion)

        /**
         * Sets the BLE technology version in the builder to assign it to the [UnlockingParams] instance.
         * @param technologyVersion technology version. [TechnologyVersion].
         * @return the same builder instance.
         */
        fun technologyVersion(technologyVersion: TechnologyVersion) = apply { this.technologyVersion = technologyVersion }

        /**
         * Sets the unlocking mode in the builder to assign it to the [UnlockingParams] instance.
         * @param unlockingMode the unlocking mode. Standard or Office Mode [UnlockingMode].
         * @return the same builder instance.
         */
        fun unlockingMode(unlockingMode: UnlockingMode) = apply { this.unlockingMode = unlockingMode }
    }
}
