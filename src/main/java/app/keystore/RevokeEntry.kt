package app.keystore

/** A key was revoked from the endpoint by a server command. */
class RevokeEntry : ApiDataBase(EventBase.NamedEvent("key_revoked"))
