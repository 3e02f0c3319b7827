package app.keystore

/**
 * Declares interface members for objects which filter [EventBase] objects.
 */
interface RecordFilter : Filterable {
    /**
     * Returns an [EventBase] to keep in place of the one passed to the method, or null if that
     * [EventBase] should be excluded.
     */
    fun select(event: EventBase): EventBase?

    /**
     * Returns the non-null results of [select] for every event in [events].
     */
    override fun filterAll(events: Iterable<EventBase>): List<EventBase> {
        val eventList: MutableList<EventBase> = java.util.ArrayList<EventBase>()
        for (event: EventBase in events) {
            val result: EventBase? = select(event)
            if ((result != null)) {
                eventList.add(result)
            }
        }
        return eventList
    }
}
