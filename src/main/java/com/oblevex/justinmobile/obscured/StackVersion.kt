package com.oblevex.justinmobile.obscured

enum class StackVersion(val version: String) {
    /**
     * Default fallback stack.
     */
    STACK_UNKNOWN("FFFF"),

    //List of known stacks.
    STACK_0100("0100"),
    STACK_0200("0200");

    /**
     * Based on the current enum you can return an array of bytes with the stack version value.
     *
     * @return An array of bytes with the stack version value.
     */
    fun getStackBytes(): ByteArray = when(this) {
        // Every known stack yields the same bytes; only STACK_UNKNOWN reaches the else branch.
        STACK_0100, STACK_0200 -> byteArrayOf(0x90.toByte(), 0x00.toByte())
        else -> byteArrayOf(0x6f.toByte(), 0x00.toByte())
    }
}
