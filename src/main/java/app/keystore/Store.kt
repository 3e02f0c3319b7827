/*
 * Storage operations for keyed values and events; report forwards a StorageException to add as an
 * event.
 */
package app.keystore

interface Store {
    fun remove(key: String)

    fun putValue(endpoint: String, value: Int)

    fun clear()

    fun add(values: EventBase)

    fun bindAccessor(accessor: EventBase.Accessor)

    fun report(failure: StorageException) = add(failure)
}
