/*
 * Implements CredentialSource by rebuilding endpoint properties from the ApiSettingsProvider and
 * checking them against the device handle. sync opens a private SharedPreferences file and returns
 * FAILURE early when the handle is -1. Otherwise it builds the properties, checksums them with
 * SetupExecutor and compares that checksum to the handle. A match saves the properties' digest and
 * removes one preference key; a mismatch removes a different key.
 */
package app.keystore

import android.content.Context
import android.content.SharedPreferences
import app.keystore.CredentialSource.SessionResult
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.internal.util.ApiException

class EndpointSync(private val context: Context, private val endpointApi: ApiSettingsProvider, private val applicationProperties: List<ApplicationProperty>) : CredentialSource {

    // The preference file name is stored encoded and decoded at runtime.
    private fun loadPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences(
                    StringCipher.decodeTwoKeys("", (PrimaryKeySeed.value() xor 0x478fadf6).toChar(), (SecondaryKeySeed.value() xor 0xe2ad92d5.toInt()).toChar()),
                    0
            )

    @Throws(ApiException::class)
    override fun sync(): SessionResult = run {
        loadPreferences(context).let {
            endpointApi.deviceInfo.run {
                // A handle of -1 returns FAILURE without building properties or touching the
                // preferences.
                if (handle != -1L)
                    it.performSync(endpointApi.deviceInfo)
                else SessionResult.FAILURE
            }
        }
    }

    private fun SharedPreferences.performSync(deviceInfo: DeviceInfo): SessionResult =
            with(endpointApi) {
                EndpointPropertiesKt.buildEndpointProperties(endpointInfo, deviceInfo, configuration, applicationProperties.toTypedArray())
            }.let { SetupExecutor.checksumProperties(it) to it }
                    .run {
                        // The checksum must equal the handle exactly; for example, handle 42
                        // passes only if checksumProperties returns 42.
                        if (deviceInfo.handle == first) {
                            endpointApi.deviceInfo.saveDigest(second.digest())
                            edit().remove(StringCipher.decodeThreeKeys("", (TertiaryKeySeed.value() xor 0xc160dc03.toInt()).toChar(), (TertiaryKeySeed.value() xor 0xc160dcc6.toInt()).toChar(), (QuaternaryKeySeed.value() xor 0xb6197165.toInt()).toChar())).commit()
                            SessionResult.SUCCESS
                        } else {
                            edit().remove(StringCipher.decodeTwoKeys("", (PrimaryKeySeed.value() xor 0x478fad3d).toChar(), (SecondaryKeySeed.value() xor 0xe2ad92d8.toInt()).toChar())).commit()
                            SessionResult.FAILURE
                        }
                    }
}
