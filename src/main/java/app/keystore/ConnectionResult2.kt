package app.keystore

/** Outcome of a connector's setup job. */
interface ConnectionResult2 : SetupHandler
