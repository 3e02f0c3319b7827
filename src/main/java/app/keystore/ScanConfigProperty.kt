package app.keystore

import kotlin.jvm.internal.MutablePropertyReference0

class ScanConfigProperty(receiver: ReaderController) : MutablePropertyReference0(receiver) {
        override fun get(): Any? = (receiver as ReaderController).session
        override fun set(value: Any?) { (receiver as ReaderController).session = value as BleReaderController }
        override val name: String get() = StringDecoder.decodeText("", (CharKeyProvider.key() xor 0xe2ad9246.toInt()).toChar(), (CharKeyProvider.key() xor 0xe2ad92d0.toInt()).toChar())
        override fun getOwner(): kotlin.reflect.KDeclarationContainer = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(ReaderController::class.java)
        override fun getSignature(): String = StringDecoder.decodeText("", (XorKeyC.key() xor 0xc160dc57.toInt()).toChar(), (XorKeyD.key() xor 0x478fad1f).toChar())
    }
