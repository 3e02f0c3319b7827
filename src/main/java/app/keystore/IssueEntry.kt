package app.keystore

/** A key was issued to the endpoint by a server command. */
class IssueEntry : ApiDataBase(EventBase.NamedEvent("key_issued"))
