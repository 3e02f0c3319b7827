package app.keystore

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class ScanModeProperty(receiver: BleReaderController) : MutablePropertyReference0(receiver) {
        override val name: String get() = StringDecoder.decode(
            "",
            (XorKeyC.key() xor 0xc160dc7d.toInt()).toChar(),
            (XorKeyC.key() xor 0xc160dc2a.toInt()).toChar(),
            (XorKeyD.key() xor 0x478fad19).toChar()
        )
        override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(BleReaderController::class.java)
        override fun getSignature(): String = StringDecoder.decode(
            "",
            (CharKeyProvider.key() xor 0xe2ad9283.toInt()).toChar(),
            (CharKeyProvider.key() xor 0xe2ad9260.toInt()).toChar(),
            (XorKeyD.key() xor 0x478fad19).toChar()
        )
        override fun get(): Any? = (receiver as BleReaderController).advertiser
        override fun set(value: Any?) { (receiver as BleReaderController).advertiser = value as BleConnectionManager }
    }
