/*
 * Abstract lookup from tags to key bytes, filled by its constructors either from one tag and key
 * or from a list of Entry objects. Callers test for a tag with containsTag and read its bytes with
 * getKeyBytes.
 */
package app.keystore;

import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.ArrayUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TagKeyTable {

    public final Map<SeosTag, byte[]> entries = new HashMap<>();

    /**
     * Single tag entry shortcut
     */
    public TagKeyTable(SeosTag tag, byte [] key) {
        entries.put(tag, ArrayUtils.copy(key));
    }

    /**
     * Tag-key entry
     */
    public static class Entry {
        private final SeosTag tag;
        private final byte[] key;

        public Entry(SeosTag tag, byte[] key) {
            this.tag = tag;
            this.key = ArrayUtils.copy(key);
        }

        public static SeosTag getTag(Entry entry) {
            return entry.tag;
        }

        public static byte[] getKey(Entry entry) {
            // Returns the entry's own array, which the list constructor then stores in the map as
            // is.
            return entry.key;
        }
    }

    /**
     * Create a table based on {@link Entry} collection
     * @param tagPointers tag-key pointer collection
     */
    public TagKeyTable(List<Entry> tagPointers) {
        for (Entry entry : tagPointers) {
            // A repeated tag replaces the earlier value, so the last entry in the list wins.
            entries.put(Entry.getTag(entry), Entry.getKey(entry));
        }
    }

    public boolean containsTag(SeosTag tag) {
        return entries.containsKey(tag);
    }

    public byte[] getKeyBytes(SeosTag tag) {
        // An absent tag makes get return null, so call containsTag first.
        return ArrayUtils.copy(entries.get(tag));
    }
}
