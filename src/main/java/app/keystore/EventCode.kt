package app.keystore

/** An analytics event for a value that the event router selected. */
class EventCode(value: Int) : ApiDataBase(EventBase.NamedEvent("value"), "value" to value)
