package app.keystore

/** Life-cycle of the scanning service. */
interface ScanListener {
    fun onStart()

    fun onStop()

    fun onPause()

    fun onResume()

    fun onDestroy()
}
