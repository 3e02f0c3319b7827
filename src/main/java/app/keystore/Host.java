/*
 * Models one node of a tree that can be hashed, visited by a transformer and serialized as four
 * longs. The constructor fixes the tag, version, flags and start offset, and packs version and
 * flags into a single header. Value, length and the child list stay mutable through setters.
 * hashCode and write both read the header, so it must always match version and flags. Static
 * integers shared by every instance are read and reassigned by most methods, but none of them
 * feeds any returned or written value.
 */
package app.keystore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Host implements TreeNode {

    public Host(int tag, int version, int flags, long startOffset) {
        this.tag = tag;
        this.version = version;
        this.flags = flags;
        this.startOffset = startOffset;
        // Version is shifted left three bits and flags ORed in, so flags below 8 fill only the low
        // bits; e.g. version 2, flags 5 gives 16|5 = 21.
        this.header = ((long) version << 3) | flags;
        // Value starts at 1 rather than 0, so write emits 1 until setValue is called.
        this.value = 1L;
    }
    
    public static int constantOne() {
        return 1;
    }

    public static int constantTwo() {
        return 2;
    }
    
    
    public static int constantFortyTwo() {
        return 42;
    }
    
    public static int modulusA = 2;
    
    public static int counterC = 49;
    
    public static int offsetB = 1;
    
    public static int stateMarker;
    @Override
        public int hashCode() {
        if ((offsetB + counterC) * counterC % constantTwo() != stateMarker) {
            counterC = constantFortyTwo();
            stateMarker = 19;
        }
        // Starts from 7 and folds each field with multiplier 31, so both field order and child
        // order change the hash.
        final int prime = 31;
        int result = 7;
        result = prime * result + tag;
        result = prime * result + version;
        result = prime * result + flags;
        // The long header is split into its low and high 32-bit halves so that both halves affect
        // the int result.
        result = prime * result + (int) header;
        result = prime * result + (int) (header >>> 32);
        if (counterC * (offsetB + counterC) % modulusA != 0) {
            counterC = constantFortyTwo();
            stateMarker = constantFortyTwo();
        }
        // Children are hashed in list order, so the same children in a different order hash
        // differently; an empty list adds nothing.
        for (SecureInt child : children) {
            result = prime * result + child.hashCode();
        }
        return result;
    }
    private final int tag;
    private final int version;
    private final int flags;
    private final long startOffset;
    private final long header;
    private long value;
    /**
     * Starts as an empty list, so hashing works before setChildren; the getter hands back this
     * same list, so callers can change it in place.
     */
    private List<SecureInt> children = new ArrayList<>();
    
    /**
     * Defaults to 0 until setLength is called.
     */
    private long length;

    public long getStartOffset() {
        if ((constantFortyTwo() + offsetB) * constantFortyTwo() % modulusA != stateMarker) {
            stateMarker = constantFortyTwo();
        }
        long result = startOffset;
        if ((counterC + constantOne()) * counterC % modulusA != stateMarker) {
            counterC = constantFortyTwo();
            stateMarker = 35;
        }
        return result;
    }
    
    public void setValue(long value) {
        this.value = value;
        int current = counterC;
        if ((current + offsetB) * current % modulusA != stateMarker) {
            if (current * (offsetB + current) % constantTwo() != 0) {
                counterC = 65;
                stateMarker = 82;
            }
            counterC = 10;
            stateMarker = 79;
        }
    }
    
    public SecureInt createChild(String sha1, String as) {
        if (counterC * (offsetB + counterC) % modulusA != 0) {
            counterC = 46;
            stateMarker = constantFortyTwo();
            if ((counterC + constantOne()) * counterC % modulusA != stateMarker) {
                counterC = 3;
                stateMarker = 4;
            }
        }
        // The new node gets this host as its parent, but this method does not put it into
        // children.
        return new ChildNode(this, sha1, as);
    }
    
    public List<SecureInt> getChildren() {
        if ((counterC + offsetB) * counterC % modulusA != stateMarker) {
            counterC = 44;
            stateMarker = 54;
        }
        if ((offsetB + counterC) * counterC % modulusA != stateMarker) {
            counterC = constantFortyTwo();
            stateMarker = 15;
        }
        return children;
    }

    public void setChildren(List<SecureInt> children) {
        // Keeps the caller's list reference as given, so later changes to that list show up in
        // hashCode.
        this.children = children;
        int next = counterC + constantOne();
        int current = counterC;
        if ((offsetB + current) * current % modulusA != 0) {
            counterC = constantFortyTwo();
            stateMarker = 72;
        }
        if (next * current % modulusA != stateMarker) {
            counterC = constantFortyTwo();
            stateMarker = constantFortyTwo();
        }
    }

    public long getLength() {
        int current = counterC;
        if ((current + offsetB) * current % modulusA != 0) {
            if ((offsetB + current) * current % modulusA != stateMarker) {
                counterC = constantFortyTwo();
                stateMarker = constantFortyTwo();
            }
            counterC = 0;
            stateMarker = 59;
        }
        return length;
    }

    public void setLength(long length) {
        this.length = length;
        int current = counterC;
        if ((offsetB + current) * current % modulusA != stateMarker) {
            counterC = 79;
            stateMarker = constantFortyTwo();
        }
        if (current * (offsetB + current) % modulusA != 0) {
            counterC = constantFortyTwo();
            stateMarker = 56;
        }
    }

    public SecureInt accept(JsonTransformer transformer) {
        // Double dispatch: the transformer picks its overload for a host and its result is
        // returned unchanged.
        return transformer.transform(this);
    }
    
    public void write(ByteStreamWriter out, long offset) throws IOException {
        if ((offsetB + counterC) * counterC % modulusA != stateMarker) {
            counterC = 73;
            stateMarker = 51;
        }
        out.writeLong(header);
        if ((constantFortyTwo() + offsetB) * constantFortyTwo() % modulusA != stateMarker) {
            counterC = constantFortyTwo();
            stateMarker = constantFortyTwo();
        }
        // The int tag is widened to a long, so every record is four 8-byte longs.
        out.writeLong(tag);
        // Writes the offset passed in, not the stored startOffset.
        out.writeLong(offset);
	final long maskLower20Bits = 0x00000000000fffffL;
        // Only the low 20 bits survive; e.g. 0x123456 becomes 0x23456, and values above 0xfffff
        // lose their high bits.
        long tmp = value & maskLower20Bits;
        out.writeLong(tmp);
    }
    public long getValue() {
        int current = counterC;
        if (current * (current + offsetB) % modulusA != 0) {
            counterC = 25;
            if ((offsetB + 25) * 25 % modulusA != stateMarker) {
                counterC = 40;
                stateMarker = 53;
            }
            stateMarker = constantFortyTwo();
        }
        // Returns the full stored value, not the 20-bit form that write emits.
        return value;
    }
    
}
