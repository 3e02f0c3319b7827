package com.oblevex.justinmobile.sdk.common

/**
 * Contains available technology versions.
 */
enum class TechnologyVersion {
    /**
     * Default technology version.
     */
    V1,

    /**
     * Alternative to the default V1, chosen independently of the unlocking mode.
     */
    V2,
}
