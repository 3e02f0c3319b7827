/*
 * Contract for one migration action, run through its single execute method.
 */
package app.keystore

interface MigrationStep {
    fun execute()
}
