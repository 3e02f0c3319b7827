package com.oblevex.justinmobile.sdk.model

import com.oblevex.justinmobile.obscured.KeyTag
import com.oblevex.justinmobile.obscured.TagContainer

open class DigitalKey(hexData: String) : TagContainer(hexData) {

    @Synchronized
    open fun merge(updatedDigitalKey: DigitalKey): DigitalKey {
        tagSet.removeAll {
            val current: KeyTag? = getKeyTag(it)

            // remove tags from this that are not present in updatedDigitalKey.
            // be careful: a non-replaceable tag whose flags lack REMOVE_IF_ABSENT is kept.
            var remove = (updatedDigitalKey.getKeyTag(it) == null)
            // A tag with no KeyTag here counts as replaceable and is removed.
            remove = remove &&
                    ((current?.isReplaceable() != false) || (current?.flags()?.lastIndexOf(KeyTag.TagFlag.REMOVE_IF_ABSENT) != -1))

            return@removeAll remove
        }
        tagSet.forEach {
            // replace tags on this that are present in updatedDigitalKey with keys from updatedDigitalKey,
            // but only when this tag is replaceable or the new one is flagged to overwrite.
            val current: KeyTag? = getKeyTag(it)
            val updated: KeyTag? = updatedDigitalKey.getKeyTag(it)

            if (updated != null) {
                if (current!!.isReplaceable()) {
                    keyTags[updated.keyId()] = updated
                } else if (updated.flags()!!.lastIndexOf(KeyTag.TagFlag.OVERWRITE_IF_PRESENT) != -1) {
                    keyTags[updated.keyId()] = updated
                }
            }
        }
        updatedDigitalKey.tagSet.forEach {
            // add tags to this that are not present in this, but are present in updatedDigitalKey.
            if (!containsKeyTag(it)) {
                keyTags[updatedDigitalKey.getKeyTag(it)!!.keyId()] = updatedDigitalKey.getKeyTag(it)!!
            }
        }
        return this
    }
}
