/*
 * Groups reader settings, an opening trigger action and a reader into one value, and builds its
 * equality, hash and text from all three fields.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.Reader
import kotlin.jvm.internal.Intrinsics

data class OpeningConfig(val settings: ReaderSettings, val openingAction: OpeningTriggerAction, val readerObject: Reader) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Any other type, including null, is unequal.
        if ((other is OpeningConfig) == false) {
            return false
        }
        val openingConfig = other as OpeningConfig
        // Fields are compared as settings, openingAction, then readerObject, and comparison stops
        // at the first mismatch.
        return Intrinsics.areEqual(this.settings, openingConfig.settings) && Intrinsics.areEqual(this.openingAction, openingConfig.openingAction) && Intrinsics.areEqual(this.readerObject, openingConfig.readerObject)
    }

    override fun hashCode(): Int {
        // Uses the usual 31-multiplier combination of the non-null fields. For example, field
        // hashes 1, 2 and 3 give (1*31+2)*31+3 = 1026.
        return (((this.settings.hashCode() * 31) + this.openingAction.hashCode()) * 31) + this.readerObject.hashCode()
    }

    // Labels are decoded at runtime.
    override fun toString(): String {
        // Each of the four labels is decoded from characters made by XORing a key function result
        // with a constant. The field values are appended between the labels in declaration order.
        return StringBuilder(StringDecoder.decodeText(
            "",
            (key2() xor -491941227).toChar(),
            (key3() xor 1200598301).toChar()
        )).append(this.settings)
            .append(StringDecoder.decode(
                "",
                (key1() xor -1239846423).toChar(),
                (key1() xor -1239846540).toChar(),
                (key3() xor 1200598298).toChar()
            )).append(this.openingAction)
            .append(StringDecoder.decodeText(
                "",
                (key2() xor -491941287).toChar(),
                (key2() xor -491941168).toChar()
            )).append(this.readerObject)
            .append(StringDecoder.decode(
                "",
                (key3() xor 1200598412).toChar(),
                (key1() xor -1239846427).toChar(),
                (key1() xor -1239846555).toChar()
            )).toString()
    }
}
