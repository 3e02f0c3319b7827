package com.oblevex.justinmobile.sdk.common

/**
 * Operation result reported by a lock (first byte of the audit tag).
 *
 * 0x00-0x0F: the lock opened ([Group.ACCEPTED]); 0x10-0x1F: the lock refused the key ([Group.REJECTED]);
 * 0x20-0x2F: the operation failed in the lock ([Group.FAILURE]); anything else is [Group.UNKNOWN_RESULT].
 */
object OpResult {

    /** Group of an operation result. */
    enum class Group {
        ACCEPTED,
        REJECTED,
        FAILURE,
        UNKNOWN_RESULT
    }

    /**
     * Returns the group of [opResult].
     */
    @JvmStatic
    fun getGroup(opResult: Int): Group = when (opResult) {
        in 0x00..0x0F -> Group.ACCEPTED
        in 0x10..0x1F -> Group.REJECTED
        in 0x20..0x2F -> Group.FAILURE
        else -> Group.UNKNOWN_RESULT
    }
}
