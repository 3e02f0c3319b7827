package com.oblevex.justinmobile.obscured

import java.util.EnumMap

/**
 * Manages the running state of each [Backend] type.
 *
 * Backends that do **not** have an explicit entry in the state map are treated as running.
 *
 * Initialization uses double-checked locking on the holder class.
 */
internal class BackendStateHolder private constructor() {
    companion object {
        @Volatile private var instance: BackendStateHolder? = null
        private lateinit var mStateMap: MutableMap<Backend, Boolean>

        /**
         * Creates the instance and the EnumMap in one locked step. Once instance is set, later
         * calls skip the lock.
         */
        private fun ensureInitialized() {
            if (instance == null) {
                synchronized(BackendStateHolder::class.java) {
                    if (instance == null) {
                        instance = BackendStateHolder()
                        mStateMap = EnumMap(Backend::class.java)
                    }
                }
            }
        }

        /**
         * Returns whether [backend] is currently considered running.
         *
         * Defaults to `true` (running) when [backend] has no explicit entry in the state map.
         */
        fun isRunning(backend: Backend?): Boolean {
            ensureInitialized()
            // EnumMap never holds a null key, so a null backend always reads as running.
            return if (mStateMap.containsKey(backend)) {
                // The !! cannot fail here, because an entry exists and stored values are non-null
                // Booleans.
                mStateMap[backend]!!
            } else {
                true
            }
        }

        /** Sets the running state of [backend]. */
        fun setRunning(backend: Backend, running: Boolean) {
            ensureInitialized()
            mStateMap[backend] = running
        }
    }
}
