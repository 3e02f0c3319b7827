package app.keystore

class ValueHolder<T> private constructor() {
    var value: T? = null
    constructor(value: T?) : this() {
        this.value = value
    }

    companion object {
        private val EMPTY = ValueHolder<Any>()

        // Every caller shares the same empty holder instance.
        @JvmStatic
        fun <T> empty(): ValueHolder<T> = EMPTY as ValueHolder<T>
    }
}
