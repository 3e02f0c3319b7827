package app.keystore

/** The application-side service a reader controller reports to. */
class ApplicationService
