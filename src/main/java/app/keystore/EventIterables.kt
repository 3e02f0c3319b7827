package app.keystore

object EventIterables {
    fun of(event: EventBase): Iterable<EventBase> = listOf(event)
}
