/*
 * Tracks a running flag for each backend in one process-wide map, which is created lazily the
 * first time any accessor is called. Each accessor calls initialize first, so the map always
 * exists before it is read or written.
 */
package com.oblevex.justinmobile.obscured

import java.util.EnumMap

class BackendState private constructor() {
    companion object BackendStateController {
        @Volatile
        private lateinit var instance: BackendState
        private lateinit var mStateMap: MutableMap<Backend, Boolean>

        /**
         * Double-checked locking on the class object means only one thread creates the instance
         * and the map. The map has no check of its own; it is built in the same step that sets the
         * instance.
         */
        private fun initialize() {
            if (!::instance.isInitialized) {
                synchronized(BackendState::class.java) {
                    if (!::instance.isInitialized) {
                        instance = BackendState()
                        mStateMap = EnumMap(Backend::class.java)
                    }
                }
            }
        }

        /**
         * A backend that was never set yields false, and so does a null argument, because
         * EnumMap.containsKey returns false for null.
         */
        fun isRunning(backend: Backend?): Boolean {
            initialize()
            if (mStateMap.containsKey(backend)) {
                return mStateMap[backend]!!
            }
            return false
        }

        fun setRunning(backend: Backend, running: Boolean) {
            initialize()
            mStateMap[backend] = running
        }
        fun getRunningBackends(): Set<Backend> {
            initialize()
            return mStateMap.filterValues { it }.keys
        }
    }
}
