/*
 * Supplies TimeoutPolicy with the current time from currentMillis().
 */
package app.keystore

class SessionTimeout : TimeoutPolicy {
    override fun now(): Long {
        return currentMillis()
    }
}
