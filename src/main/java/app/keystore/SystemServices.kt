/*
 * Maps a requested Android manager type to its system service and offers a helper that starts a
 * block as a background task. getSystemManager is inline and reified, so each call site checks T's
 * class against a fixed set of framework manager classes. For a match, the name passed to
 * getSystemService is assembled at run time by StringDecoder from characters built by XORing a
 * key-provider result with a constant, and the service is cast to T. Any other type ends in
 * UnsupportedServiceException. The two functions share no state.
 */
package app.keystore

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.KeyguardManager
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
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

// Looks up the system service matching the requested manager type through the application context.
inline fun <reified T : Any> getSystemManager(context: Context): T {
    // Every lookup goes through the application-wide context, whichever Context subclass the
    // caller passes in.
    val applicationContext = context.applicationContext
    // KClass equality matches only the exact listed classes, so asking for a subclass, a supertype
    // or Any falls through to the else branch.
    return when (T::class) {
        // Each service name comes from StringDecoder, given an empty first argument plus two or
        // three computed characters. Each character is a key-provider Int XORed with a constant,
        // then narrowed by toChar, which keeps only the low 16 bits; for example, an Int of
        // 0x12340056 becomes the Char 0x0056. The name therefore depends on what keyA, keyB, keyC
        // and keyD return at run time.
        WindowManager::class -> applicationContext.getSystemService(StringDecoder.decodeText("", (CharKeyOne.keyD() xor 0xb6197184.toInt()).toChar(), (CharKeyOne.keyD() xor 0xb6197164.toInt()).toChar())) as T
        // Branches that supply three characters call decode and branches that supply two call
        // decodeText; which decoder is used follows the character count.
        ActivityManager::class -> applicationContext.getSystemService(StringDecoder.decode("", (CharKeyProvider.keyB() xor 0xe2ad9265.toInt()).toChar(), (XorKeyC.keyC() xor 0xc160dce2.toInt()).toChar(), (CharKeyProvider.keyB() xor 0xe2ad92d0.toInt()).toChar())) as T
        // Because T is reified and non-null, the cast fails with an exception rather than
        // returning null when getSystemService yields null or an object of another class.
        PowerManager::class -> applicationContext.getSystemService(StringDecoder.decodeText("", (CharKeyProvider.keyB() xor 0xe2ad92bf.toInt()).toChar(), (CharKeyProvider.keyB() xor 0xe2ad92d6.toInt()).toChar())) as T
        Vibrator::class -> applicationContext.getSystemService(StringDecoder.decodeText("", (XorKeyC.keyC() xor 0xc160dc24.toInt()).toChar(), (XorKeyD.keyA() xor 0x478fad1e).toChar())) as T
        // This branch's middle character uses the same keyA expression as the Vibrator branch, so
        // both names share that character.
        NotificationManager::class -> applicationContext.getSystemService(StringDecoder.decode("", (CharKeyProvider.keyB() xor 0xe2ad929c.toInt()).toChar(), (XorKeyD.keyA() xor 0x478fad1e).toChar(), (CharKeyProvider.keyB() xor 0xe2ad92d2.toInt()).toChar())) as T
        SearchManager::class -> applicationContext.getSystemService(StringDecoder.decodeText("", (XorKeyD.keyA() xor 0x478fad77).toChar(), (CharKeyOne.keyD() xor 0xb619716e.toInt()).toChar())) as T
        AlarmManager::class -> applicationContext.getSystemService(StringDecoder.decodeText("", (XorKeyD.keyA() xor 0x478fad4c).toChar(), (XorKeyC.keyC() xor 0xc160dc98.toInt()).toChar())) as T
        LayoutInflater::class -> applicationContext.getSystemService(StringDecoder.decodeText("", (XorKeyC.keyC() xor 0xc160dc01.toInt()).toChar(), (XorKeyC.keyC() xor 0xc160dc9e.toInt()).toChar())) as T
        KeyguardManager::class -> applicationContext.getSystemService(StringDecoder.decodeText("", (CharKeyOne.keyD() xor 0xb6197180.toInt()).toChar(), (CharKeyOne.keyD() xor 0xb6197160.toInt()).toChar())) as T
        LocationManager::class -> applicationContext.getSystemService(StringDecoder.decodeText("", (XorKeyC.keyC() xor 0xc160dc3a.toInt()).toChar(), (CharKeyProvider.keyB() xor 0xe2ad92d2.toInt()).toChar())) as T
        AudioManager::class -> applicationContext.getSystemService(StringDecoder.decode("", (XorKeyC.keyC() xor 0xc160dca6.toInt()).toChar(), (XorKeyD.keyA() xor 0x478fad3c).toChar(), (CharKeyOne.keyD() xor 0xb6197165.toInt()).toChar())) as T
        ConnectivityManager::class -> applicationContext.getSystemService(StringDecoder.decodeText("", (CharKeyProvider.keyB() xor 0xe2ad9208.toInt()).toChar(), (XorKeyC.keyC() xor 0xc160dc98.toInt()).toChar())) as T
        WifiManager::class -> applicationContext.getSystemService(StringDecoder.decode("", (XorKeyD.keyA() xor 0x478faddd).toChar(), (CharKeyOne.keyD() xor 0xb6197153.toInt()).toChar(), (CharKeyProvider.keyB() xor 0xe2ad92d7.toInt()).toChar())) as T
        TelephonyManager::class -> applicationContext.getSystemService(StringDecoder.decode("", (XorKeyC.keyC() xor 0xc160dc11.toInt()).toChar(), (CharKeyOne.keyD() xor 0xb619716e.toInt()).toChar(), (XorKeyD.keyA() xor 0x478fad1c).toChar())) as T
        InputMethodManager::class -> applicationContext.getSystemService(StringDecoder.decodeText("", (CharKeyOne.keyD() xor 0xb6197112.toInt()).toChar(), (XorKeyD.keyA() xor 0x478fad16).toChar())) as T
        UiModeManager::class -> applicationContext.getSystemService(StringDecoder.decode("", (CharKeyOne.keyD() xor 0xb61971cb.toInt()).toChar(), (XorKeyC.keyC() xor 0xc160dcbc.toInt()).toChar(), (XorKeyD.keyA() xor 0x478fad1d).toChar())) as T
        MediaRouter::class -> applicationContext.getSystemService(StringDecoder.decode("", (CharKeyProvider.keyB() xor 0xe2ad9262.toInt()).toChar(), (XorKeyC.keyC() xor 0xc160dc62.toInt()).toChar(), (XorKeyC.keyC() xor 0xc160dc99.toInt()).toChar())) as T
        DownloadManager::class -> applicationContext.getSystemService(StringDecoder.decodeText("", (CharKeyOne.keyD() xor 0xb61971db.toInt()).toChar(), (XorKeyC.keyC() xor 0xc160dc98.toInt()).toChar())) as T
        BluetoothManager::class -> applicationContext.getSystemService(StringDecoder.decode("", (CharKeyOne.keyD() xor 0xb61971cd.toInt()).toChar(), (XorKeyD.keyA() xor 0x478fadb3).toChar(), (CharKeyOne.keyD() xor 0xb6197164.toInt()).toChar())) as T
        BatteryManager::class -> applicationContext.getSystemService(StringDecoder.decodeText("", (CharKeyOne.keyD() xor 0xb61971a3.toInt()).toChar(), (XorKeyC.keyC() xor 0xc160dc9a.toInt()).toChar())) as T
        JobScheduler::class -> applicationContext.getSystemService(StringDecoder.decodeText("", (XorKeyC.keyC() xor 0xc160dca4.toInt()).toChar(), (CharKeyOne.keyD() xor 0xb6197161.toInt()).toChar())) as T
        SubscriptionManager::class -> applicationContext.getSystemService(StringDecoder.decodeText("", (XorKeyD.keyA() xor 0x478fad54).toChar(), (XorKeyC.keyC() xor 0xc160dc99.toInt()).toChar())) as T
        // A type not listed reaches the else branch. There, simpleName!! throws a
        // NullPointerException before UnsupportedServiceException can be built if the class has no
        // simple name, as with anonymous or local classes.
        NetworkStatsManager::class -> applicationContext.getSystemService(StringDecoder.decode("", (CharKeyOne.keyD() xor 0xb619710a.toInt()).toChar(), (CharKeyProvider.keyB() xor 0xe2ad921e.toInt()).toChar(), (XorKeyD.keyA() xor 0x478fad19).toChar())) as T
        else -> throw UnsupportedServiceException(T::class.simpleName!!)
    }
}

// Runs the given block on an AsyncTask worker thread.
fun runInBackground(function: () -> Unit) {
    // Each call wraps its block in a new BackgroundTask and starts it at once with execute().
    // Nothing is returned, so callers get no handle to wait on, cancel or read the outcome of the
    // work.
    BackgroundTask(function).execute()
}
