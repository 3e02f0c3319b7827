package app.keystore;

/**
 * JSON transformation interface 
 */

public interface JsonTransformer 
{
    /**
     * This method is used to transform/map data.
     * @param parent the parent node
     * @return ChildNode2
     */
     ChildNode2 transform(TreeNode parent);
}
