/*
 * Stores a list of performed migration names as API data under the MIGRATIONS error key, paired
 * with a key string that is decoded when each instance is built.
 */
package app.keystore

public class ExecutedMigrations(
        performedMigrations: List<String>
) : ApiDataBase(
        ErrorCodeBase.Keys.MIGRATIONS,
        "".decode((CharKeyC160.value() xor 0xc160dc74.toInt()).toChar(), (CharKeyB619.value() xor 0xb6197169.toInt()).toChar(), (CharKey478F.value() xor 0x478fad19.toInt()).toChar()) to performedMigrations
) {

    companion object {
        @JvmField
        val PERFORMED_MIGRATIONS_KEY = "".decode((CharKeyC160.value() xor 0xc160dc89.toInt()).toChar(), (CharKey478F.value() xor 0x478fad19.toInt()).toChar())
    } 
}
