/*
 * Carries only the EMPTY error code and passes no key-value entries.
 */
package app.keystore

class EmptyAkeEvent : ApiDataBase(
    errorCode = ErrorCodeBase.Code.EMPTY
)
