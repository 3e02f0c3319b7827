package app.keystore

/** Handle of the scan session a platform gives. */
interface SessionHandle
