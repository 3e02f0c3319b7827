package app.keystore

/** The thread that runs the controllers' tasks one after another. */
interface TaskQueue : BleDeviceHandle {
    /** True when no task is running or waiting. */
    val isIdle: Boolean

    fun enqueue(task: Any)
}
