package com.oblevex.justinmobile.obscured

/**
 * Communication backends of the SDK that can be enabled or disabled.
 */
enum class Backend {
    HCE
}
