/*
 * Contract for reducing an iterable of events to another iterable.
 */
package app.keystore

interface Filterable {
    fun filterAll(events: Iterable<EventBase>): Iterable<EventBase>
}
