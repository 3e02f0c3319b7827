package app.keystore

class ScanSessionProperty(receiver: ReaderController) : kotlin.jvm.internal.MutablePropertyReference0(receiver) {
        override fun get(): Any? = (receiver as ReaderController).session
        override fun set(value: Any?) { (receiver as ReaderController).session = value as BleReaderController }
        override val name: String get() = StringDecoder.decode("", (CharKeyProvider.key() xor 0xe2ad923b.toInt()).toChar(), (XorKeyD.key() xor 0x478fad42).toChar(), (CharKeyProvider.key() xor 0xe2ad92d6.toInt()).toChar())
        override fun getOwner(): kotlin.reflect.KDeclarationContainer = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(ReaderController::class.java)
        override fun getSignature(): String = StringDecoder.decodeText("", (XorKeyD.key() xor 0x478fade3).toChar(), (CharKeyOne.key() xor 0xb6197164.toInt()).toChar())
    }
