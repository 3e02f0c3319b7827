package app.keystore

/** An event that only carries a table of default values. */
open class PropertyBag(defaults: ErrorCodeBase.Defaults) : ApiDataBase(defaults) {
    override fun getDefaults(): Map<String, Number> = emptyMap()
}
