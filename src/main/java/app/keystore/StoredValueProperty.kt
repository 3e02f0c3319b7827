/*
 * Gives reflective get and set access to the pages property of the one ReaderController instance
 * held as the receiver. get and set cast the receiver back to ReaderController on each call, while
 * name, getOwner and getSignature describe the property for Kotlin reflection.
 */
package app.keystore

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Bound mutable reference to [ReaderController.pages].
 */
class StoredValueProperty(
    receiver: ReaderController
) : MutablePropertyReference0(receiver) {

    override fun get(): Any? {
        return (receiver as ReaderController).pages
    }

    override val name: String get() {
        // The name is decoded again on every access rather than cached.
        return StringFingerprintTask.decode("", SeedMaskSource.seedMask().xor(0xb619713f.toInt()).toChar(), SeedMaskSource.seedMask().xor(0xb61971bc.toInt()).toChar(), ShiftMaskSource.shiftMask().xor(0xc160dc9b.toInt()).toChar())
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ReaderController::class.java)
    }

    override fun getSignature(): String {
        return StringFingerprintTask.decodeText("", ShiftMaskSource.shiftMask().xor(0xc160dc94.toInt()).toChar(), KeyMaskSource.keyMask().xor(0xe2ad92d9.toInt()).toChar())
    }

    /**
     * The cast to AppServices throws for null or for a value of any other type, leaving pages
     * unchanged.
     */
    override fun set(value: Any?) {
        (receiver as ReaderController).pages = value as AppServices
    }
}
