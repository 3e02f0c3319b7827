/*
 * Guards a handle that only one holder can own at a time. A caller acquires it with any object as
 * an identity token and must release it with that same object, optionally keeping it closed for a
 * hold-off period afterwards. All times come from the injected TimeoutPolicy, so a different clock
 * can be supplied. tryAcquire and release are synchronized, so the token, the acquire time and the
 * earliest next acquire time change together.
 */
package app.keystore

class ConnectionHandle(
    private val clock: TimeoutPolicy = SessionTimeout()
) {
    private var token: Any? = null
    private var acquiredAt: Long = 0L
    /**
     * The earliest clock time at which a new acquire may succeed; release sets it to now plus
     * holdMs.
     */
    private var notBefore: Long = 0L

    @Synchronized
    fun tryAcquire(candidate: Any): Boolean {
        val now = clock.now()
        // This succeeds only when nobody holds the handle and the hold-off has passed. For
        // example, a release at 1000 with holdMs 500 blocks acquires until now reaches 1500.
        if (token == null && now >= notBefore) {
            token = candidate
            acquiredAt = now
            return true
        }
        // A failed acquire also checks whether the current holder has overstayed, so it can throw
        // instead of returning false.
        checkSpacing(now)
        return false
    }

    @JvmOverloads
    @Synchronized
    fun release(candidate: Any, holdMs: Long = 0L): Boolean {
        // The comparison is by identity, so only the exact object passed to tryAcquire can
        // release; any other object leaves the state unchanged.
        return if (token === candidate) {
            notBefore = clock.now() + holdMs
            token = null
            true
        } else {
            false
        }
    }

    // Throws when the current holder has kept the handle longer than the acquire window.
    private fun checkSpacing(now: Long) {
        // There is no throw during the hold-off or within 20 s of acquiredAt. If acquired at 1000,
        // a failed attempt at 21000 returns quietly, while one at 21001 throws.
        if (now < notBefore || now <= acquiredAt + ACQUIRE_WINDOW_MS) return
        // The message joins the current time, acquiredAt, notBefore and the held token.
        throw IllegalStateException(
            u3adu3adu3adu3adu3ccu3adu3ad.ЅЅ0405Ѕ040504050405(
                "",
                (u3d1u3acu3acu3d1u3d1u3d1u3d1.ѻ047Bѻ047B047Bѻ047B() xor 0xb61971ce.toInt()).toChar(),
                (u3d1u3acu3acu3d1u3d1u3d1u3d1.ѻ047Bѻ047B047Bѻ047B() xor 0xb61971bd.toInt()).toChar(),
                (u3d1u3d1u3acu3d1u3d1u3d1u3d1.ѻѻ047B047Bѻѻ047B() xor 0xc160dc9d.toInt()).toChar()
            ) + now +
                u3adu3adu3adu3adu3ccu3adu3ad.ЅЅ0405Ѕ040504050405(
                    "",
                    (u3d1u3d1u3d1u3acu3d1u3d1u3d1.ѻѻ047Bѻ047Bѻ047B() xor 0x478fadc7).toChar(),
                    (u3d1u3d1u3d1u3acu3d1u3d1u3d1.ѻѻ047Bѻ047Bѻ047B() xor 0x478fadfd).toChar(),
                    (u3d1u3d1u3d1u3acu3d1u3d1u3d1.ѻѻ047Bѻ047Bѻ047B() xor 0x478fad1f).toChar()
                ) + acquiredAt +
                u3adu3adu3adu3adu3ccu3adu3ad.ЅЅЅЅ040504050405(
                    "",
                    (u3d1u3acu3d1u3d1u3d1u3d1u3d1.ѻѻѻ047Bѻѻ047B() xor 0xe2ad9206.toInt()).toChar(),
                    (u3d1u3d1u3acu3d1u3d1u3d1u3d1.ѻѻ047B047Bѻѻ047B() xor 0xc160dc9e.toInt()).toChar()
                ) + notBefore +
                u3adu3adu3adu3adu3ccu3adu3ad.ЅЅ0405Ѕ040504050405(
                    "",
                    (u3d1u3d1u3acu3d1u3d1u3d1u3d1.ѻѻ047B047Bѻѻ047B() xor 0xc160dc90.toInt()).toChar(),
                    (u3d1u3d1u3acu3d1u3d1u3d1u3d1.ѻѻ047B047Bѻѻ047B() xor 0xc160dc30.toInt()).toChar(),
                    (u3d1u3d1u3d1u3acu3d1u3d1u3d1.ѻѻ047Bѻ047Bѻ047B() xor 0x478fad1b).toChar()
                ) + token
        )
    }

    /**
     * This uses the same identity comparison as release.
     */
    fun isHeldBy(candidate: Any): Boolean = token === candidate

    private companion object {
        private const val ACQUIRE_WINDOW_MS = 20_000L
    }
}
