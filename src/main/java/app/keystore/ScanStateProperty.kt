package app.keystore

class ScanStateProperty(receiver: AppServices) : kotlin.jvm.internal.MutablePropertyReference0(receiver) {
        override fun get(): Any? = (receiver as AppServices).scanState
        override fun set(value: Any?) { (receiver as AppServices).scanState = value as AppServices.ScanState }
        override val name: String get() = StringDecoder.decode("", (XorKeyD.key() xor 0x478fad35).toChar(), (XorKeyC.key() xor 0xc160dcd2.toInt()).toChar(), (CharKeyOne.key() xor 0xb6197163.toInt()).toChar())
        override fun getOwner(): kotlin.reflect.KDeclarationContainer = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(AppServices::class.java)
        override fun getSignature(): String = StringDecoder.decodeText("", (CharKeyProvider.key() xor 0xe2ad9230.toInt()).toChar(), (CharKeyProvider.key() xor 0xe2ad92d6.toInt()).toChar())
    }
