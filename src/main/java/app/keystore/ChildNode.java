package app.keystore;

/** A named text value under a parent node. */
public class ChildNode implements ChildNode2 {
    private final TreeNode parent;
    private final String name;
    private final String value;

    public ChildNode(TreeNode parent, String name, String value) {
        this.parent = parent;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + (value == null ? 0 : value.hashCode());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ChildNode)) {
            return false;
        }
        ChildNode node = (ChildNode) other;
        return name.equals(node.name) && (value == null ? node.value == null : value.equals(node.value));
    }
}
