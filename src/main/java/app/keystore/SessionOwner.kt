/*
 * Implements the SDK's reader connection controller by forwarding each call to the BLE scan
 * service, the HCE service component, the NFC network reader activity, the network reader
 * controller or the scan configuration's root opening trigger. Scan starts go through
 * scheduleScan. It starts BLE scanning only while this process has foreground importance;
 * otherwise, while the retry count is positive, it posts a ScanRetryTask to a lazily built Handler
 * to run 200 ms later. startScanning and stopScanning both clear that Handler's queue first, so a
 * pending retry cannot outlive a newer start or a stop. System managers are looked up through a
 * private reified helper that maps each requested manager class to its service name.
 */
package app.keystore

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.SearchManager
import android.app.UiModeManager
import android.app.job.JobScheduler
import android.app.usage.NetworkStatsManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaRouter
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Handler
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ServiceNotInForegroundException
import com.assaabloy.mobilekeys.api.hce.HceService
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController
import com.assaabloy.mobilekeys.api.network.NfcTagNetworkReaderActivity
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The context is used only to take its application context; the other three arguments are held for
 * the session's lifetime and returned or delegated to.
 */
internal class SessionOwner(
    context: Context,
    private val scanConfiguration: ScanConfiguration,
    private val nfcParameters: NfcParameters,
    private val networkReaderController: NetworkReaderController,
) : ReaderConnectionController {

    /**
     * Holds the service lookup helper and the static entry point into the private scheduleScan.
     */
    companion object {
        // Resolves the system service of type T through its service name
        @Suppress("UNCHECKED_CAST")
        private inline fun <reified T : Any> Context.getSystemService(): T {
            // Inside this extension, the one-argument call resolves to Context's own
            // getSystemService(String) member, because members win over extensions, so the lambda
            // does not recurse into this helper.
            val serviceGetter: (String) -> Any? = { getSystemService(it) }
            // Every listed class except ActivityManager gets its name from StringDecoder2, fed
            // with characters computed at call time by xoring key() results with fixed constants;
            // any class not listed throws UnsupportedServiceException carrying its simple name.
            val serviceConstantName = when (T::class) {
                PowerManager::class -> StringDecoder2.decodeText("",
                    (CharKeySourceD.key() xor 0x478fad5c).toChar(),
                    (CharKeySource.key() xor 0xe2ad92d4.toInt()).toChar())

                WindowManager::class -> StringDecoder2.decode("",
                    (CharKeySourceD.key() xor 0x478fadd3).toChar(),
                    (XorKeyC.key() xor 0xb619710c.toInt()).toChar(),
                    (0xe2ad92d4.toInt() xor CharKeySource.key()).toChar())

                LayoutInflater::class -> StringDecoder2.decodeText("",
                    (CharKeySourceD.key() xor 0x478fadc6).toChar(),
                    (XorKeyC.key() xor 0xb6197163.toInt()).toChar())

                // The only branch that uses a platform constant directly, and the one
                // isAppInForeground relies on.
                ActivityManager::class -> Context.ACTIVITY_SERVICE

                AlarmManager::class -> StringDecoder2.decodeText("",
                    (CharKeySource.key() xor 0xe2ad9212.toInt()).toChar(),
                    (CharKeySourceD.key() xor 0x478fad1e).toChar())

                NotificationManager::class -> StringDecoder2.decodeText("",
                    (CharKeySourceC.key() xor 0xc160dc6e.toInt()).toChar(),
                    (CharKeySource.key() xor 0xe2ad92d8.toInt()).toChar())

                KeyguardManager::class -> StringDecoder2.decodeText("",
                    (CharKeySourceD.key() xor 0x478fad3e).toChar(),
                    (CharKeySourceD.key() xor 0x478fad17).toChar())

                LocationManager::class -> StringDecoder2.decode("",
                    (CharKeySourceD.key() xor 0x478fad9b).toChar(),
                    (XorKeyC.key() xor 0xb61971b3.toInt()).toChar(),
                    (CharKeySource.key() xor 0xe2ad92d0.toInt()).toChar())

                SearchManager::class -> StringDecoder2.decode("",
                    (XorKeyC.key() xor 0xb6197117.toInt()).toChar(),
                    (CharKeySourceD.key() xor 0x478fad85).toChar(),
                    (0xe2ad92d3.toInt() xor CharKeySource.key()).toChar())

                Vibrator::class -> StringDecoder2.decodeText("",
                    (CharKeySourceD.key() xor 0x478fadf3).toChar(),
                    (CharKeySource.key() xor 0xe2ad92d3.toInt()).toChar())

                ConnectivityManager::class -> StringDecoder2.decodeText("",
                    (CharKeySourceD.key() xor 0x478fad41).toChar(),
                    (CharKeySourceC.key() xor 0xc160dc9c.toInt()).toChar())

                WifiManager::class -> StringDecoder2.decode("",
                    (CharKeySourceD.key() xor 0x478fad8b).toChar(),
                    (XorKeyC.key() xor 0xb6197174.toInt()).toChar(),
                    (0x478fad1c xor CharKeySourceD.key()).toChar())

                AudioManager::class -> StringDecoder2.decode("",
                    (CharKeySourceC.key() xor 0xc160dc2b.toInt()).toChar(),
                    (CharKeySourceD.key() xor 0x478fad6c).toChar(),
                    (XorKeyC.key() xor 0xb6197167.toInt()).toChar())

                MediaRouter::class -> StringDecoder2.decodeText("",
                    (CharKeySourceC.key() xor 0xc160dc41.toInt()).toChar(),
                    (CharKeySourceD.key() xor 0x478fad1a).toChar())

                TelephonyManager::class -> StringDecoder2.decodeText("",
                    (CharKeySource.key() xor 0xe2ad929a.toInt()).toChar(),
                    (CharKeySource.key() xor 0xe2ad92d2.toInt()).toChar())

                InputMethodManager::class -> StringDecoder2.decode("",
                    (XorKeyC.key() xor 0xb6197173.toInt()).toChar(),
                    (CharKeySource.key() xor 0xe2ad92e8.toInt()).toChar(),
                    (CharKeySourceD.key() xor 0x478fad18).toChar())

                UiModeManager::class -> StringDecoder2.decodeText("",
                    (CharKeySourceD.key() xor 0x478fadd8).toChar(),
                    (CharKeySourceD.key() xor 0x478fad1c).toChar())

                DownloadManager::class -> StringDecoder2.decodeText("",
                    (CharKeySourceC.key() xor 0xc160dc6c.toInt()).toChar(),
                    (CharKeySourceC.key() xor 0xc160dc9f.toInt()).toChar())

                BluetoothManager::class -> StringDecoder2.decodeText("",
                    (XorKeyC.key() xor 0xb61971ea.toInt()).toChar(),
                    (CharKeySource.key() xor 0xe2ad92d9.toInt()).toChar())

                BatteryManager::class -> StringDecoder2.decodeText("",
                    (CharKeySourceC.key() xor 0xc160dc26.toInt()).toChar(),
                    (CharKeySourceC.key() xor 0xc160dc9f.toInt()).toChar())

                JobScheduler::class -> StringDecoder2.decode("",
                    (CharKeySource.key() xor 0xe2ad92b9.toInt()).toChar(),
                    (CharKeySource.key() xor 0xe2ad924f.toInt()).toChar(),
                    (XorKeyC.key() xor 0xb6197160.toInt()).toChar())

                SubscriptionManager::class -> StringDecoder2.decodeText("",
                    (CharKeySourceD.key() xor 0x478fad2e).toChar(),
                    (XorKeyC.key() xor 0xb6197161.toInt()).toChar())

                NetworkStatsManager::class -> StringDecoder2.decode("",
                    (CharKeySource.key() xor 0xe2ad921f.toInt()).toChar(),
                    (CharKeySourceC.key() xor 0xc160dc8f.toInt()).toChar(),
                    (CharKeySource.key() xor 0xe2ad92d5.toInt()).toChar())

                else -> throw UnsupportedServiceException(T::class.simpleName!!)
            }
            // Because T is reified, this cast is checked: a manager of another class throws
            // ClassCastException, and a null result from the platform throws rather than being
            // returned, since T is non-null.
            return serviceGetter(serviceConstantName) as T
        }

        /**
         * A companion member may call the private scheduleScan, so this gives outside code a
         * static way to make one scan attempt with a given retry count.
         */
        @JvmStatic
        fun runScheduledScan(sessionOwner: SessionOwner, retry: Int) {
            sessionOwner.scheduleScan(retry)
        }
    }

    /**
     * The application context lives as long as the process, so keeping it instead of the passed
     * context avoids holding an activity; all component toggles and service calls use it.
     */
    private val appContext = context.applicationContext
    private val logger: Logger = LoggerFactory.getLogger(SessionOwner::class.java)!!

    /**
     * HandlerFactory is lazy's initializer, so no Handler exists until a start, stop or retry
     * first needs one; lazy's default mode synchronizes that first creation.
     */
    private val handler: Handler by lazy(HandlerFactory)

    /**
     * Starts the BLE scan service only when the process is in the foreground; otherwise retry > 0
     * posts one delayed task and retry <= 0 ends the attempt silently.
     */
    private fun scheduleScan(retry: Int) {
        if (isAppInForeground()) {
            BleScanService.startScanning(appContext)
        } else {
            if (retry > 0) {
                // The task receives this instance and the unchanged retry count; startScanning's
                // queue clear is what stops stale tasks from stacking.
                handler.postDelayed(ScanRetryTask(this, retry), 200)
            }
        }
    }

    /**
     * Looks up this process by pid in the running process list and treats it as foreground only at
     * importance IMPORTANCE_FOREGROUND or more important.
     */
    private fun isAppInForeground(): Boolean {
        val activityManager = appContext.applicationContext.getSystemService<ActivityManager>()
        val runningAppProcesses = activityManager.runningAppProcesses
        runningAppProcesses?.let {
            val myPid = android.os.Process.myPid()
            val myProcess = it.find { it.pid == myPid }

            // Lower importance values mean more important: 100 passes, 125 (a foreground service)
            // fails, and a missing entry becomes Int.MAX_VALUE and fails.
            return (myProcess?.importance ?: Int.MAX_VALUE) <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }

        // A null process list from ActivityManager counts as not foreground.
        return false
    }

    /**
     * Builds the full reader list through listReaders just to take its size.
     */
    override fun countReaders(): Int {
        return listReaders().size
    }

    /**
     * Disables the HCE service component in the package manager, so the system stops routing card
     * emulation to it until enableHce runs.
     */
    override fun disableHce() {
        AndroidComponentUtil.toggleComponent(appContext, HceService::class.java, false)
    }

    /**
     * A static switch, so it affects the NFC network reader activity for every session, not just
     * this one.
     */
    override fun disableNetworkOpeningsViaNfc() {
        NfcTagNetworkReaderActivity.setEnabled(false)
    }

    override fun enableHce() {
        AndroidComponentUtil.toggleComponent(appContext, HceService::class.java, true)
    }

    override fun enableNetworkOpeningsViaNfc() {
        NfcTagNetworkReaderActivity.setEnabled(true)
    }

    /**
     * Not part of the interface; exposes the controller that the network methods below delegate
     * to.
     */
    fun getNetworkReaderController(): NetworkReaderController {
        return networkReaderController
    }

    /**
     * Asks the controller on every call rather than caching, so it reflects the controller's
     * current configuration.
     */
    override fun getNetworkParameters(): NetworkParameters? {
        return networkReaderController.networkConfiguration()
    }

    override fun getNfcParameters(): NfcParameters? {
        return nfcParameters
    }

    override fun getScanConfiguration(): ScanConfiguration {
        return scanConfiguration
    }

    /**
     * Reports whether the BLE scan service is running at all, whichever caller started it.
     */
    override fun isScanning(): Boolean {
        return AndroidComponentUtil.isServiceRunning(appContext, BleScanService::class.java)
    }

    /**
     * Listing and opening readers both go through the same root opening trigger from the scan
     * configuration.
     */
    override fun listReaders(): MutableList<Reader> {
        return scanConfiguration.rootOpeningTrigger.listReaders()
    }

    /**
     * Uri.parse does not validate its input, so malformed strings still reach the controller as a
     * Uri.
     */
    override fun openNetworkReader(networkUri: String) {
        networkReaderController.openNetworkReader(Uri.parse(networkUri))
    }

    override fun openReader(reader: Reader, openingType: OpeningType) {
        scanConfiguration.rootOpeningTrigger.openReader(reader, openingType)
    }

    override fun startForegroundScanning(notification: Notification?) {
        // A foreground service needs a notification, so null is rejected before the scan service
        // is touched.
        if (notification == null) {
            throw IllegalArgumentException(
                StringDecoder2.decodeText("",
                    (CharKeySourceC.key() xor 0xc160dcd4.toInt()).toChar(),
                    (CharKeySource.key() xor 0xe2ad92d2.toInt()).toChar())
            )
        }

        BleScanService.startForegroundScanning(appContext, notification)
    }

    override fun startScanning() {
        // When the configuration does not allow background scanning, this entry point refuses to
        // start and throws.
        if (!scanConfiguration.allowBackgroundScanning()) {
            throw ServiceNotInForegroundException(
                StringDecoder2.decodeText("",
                    (CharKeySourceC.key() xor 0xc160dc9b.toInt()).toChar(),
                    (CharKeySource.key() xor 0xe2ad92d3.toInt()).toChar())
            )
        }

        // Drops any pending retry task before scheduling, so repeated calls do not pile up delayed
        // starts.
        handler.removeCallbacksAndMessages(null)
        // Tries immediately and, if not in the foreground, posts a retry 200 ms later carrying a
        // count of 3.
        scheduleScan(3)
    }

    override fun stopScanning() {
        // Pending retries are removed first so one cannot restart scanning after this stop.
        handler.removeCallbacksAndMessages(null)
        BleScanService.stopScanning(appContext)
    }

}
