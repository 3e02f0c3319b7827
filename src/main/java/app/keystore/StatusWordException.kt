package app.keystore

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.seos.access.apdu.StatusWord

/**
 * Subclass of [MobileKeysException] that carries the specific
 * [statusWord][StatusWord] that caused the failure.
 */
class StatusWordException : MobileKeysException {

    /**
     * The specific [StatusWord] result code that caused this
     * [StatusWordException] to be thrown.
     */
    val statusWord: StatusWord

    /**
     * Constructs a [StatusWordException].
     *
     * @param message
     * The description of the failure.
     *
     * @param cause
     * The [MobileKeysException] that caused this [StatusWordException] to be thrown.
     *
     * @param statusWord
     * The specific [StatusWord] result code that caused this
     * [StatusWordException] to be thrown.
     */
    constructor(message: String, cause: MobileKeysException, statusWord: StatusWord) :
            super(message, cause.errorCode, cause, statusWord) {
        this.statusWord = statusWord
    }

    constructor(message: String, statusWord: StatusWord) :
            this(message, null as Throwable?, statusWord)

    constructor(message: String, cause: Throwable?, statusWord: StatusWord) :
            super(message, MobileKeysApiErrorCode.INTERNAL_ERROR, cause, statusWord) {
        this.statusWord = statusWord
    }
}
