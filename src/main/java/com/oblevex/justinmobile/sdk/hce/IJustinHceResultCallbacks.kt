package com.oblevex.justinmobile.sdk.hce

/**
 * Result callbacks of [JustinHce] (the key is not updated in the reader).
 */
interface IJustinHceResultCallbacks : IJustinHceResultBaseCallbacks
