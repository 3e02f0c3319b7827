package app.keystore

/** How long a vault write took and how many bytes it wrote. */
class WriteTimings(elapsedMillis: Int, size: Int) :
    ApiDataBase(EventBase.NamedEvent("vault_write"), "elapsed" to elapsedMillis, "size" to size)
