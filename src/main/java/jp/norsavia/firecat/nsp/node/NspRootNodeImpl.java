/*
 * Serves as the document root of the page node tree, with node and local name set to "Root", and
 * reports whether any node under it needs server-side work. The no-argument check starts from the
 * root itself; the one-argument form walks the children depth first, checking each node before its
 * subtree and stopping at the first match.
 */
package jp.norsavia.firecat.nsp.node;

import jp.norsavia.util.xml.ADomNode;
import jp.norsavia.util.xml.DocumentNodeImpl;
import jp.norsavia.util.xml.ElementNodeImpl;
import jp.norsavia.util.xml.NodeListImpl;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class NspRootNodeImpl extends DocumentNodeImpl {

    public NspRootNodeImpl() {
        node_name = "Root";
        local_name = "Root";
    }

    
    /*
     * Does any node below this root contain a server-script or
     * a $-expression (for any one of its attributes)?
     */
    public boolean containsServerScriptOrVarExpressionInChild() {
        return containsServerScriptOrVarExpressionInChild(this);
    }
    
    /*
     * Do any of the descendant nodes of the passed in DOM Node 
     * contain a server-script or a $-expression for their attributes?
     */
    public boolean containsServerScriptOrVarExpressionInChild(ADomNode parentDomNode) {
        // Only descendants are examined, never parentDomNode itself. A child matches if it is a
        // ServerScriptFragmentNodeImpl, PrintExpressionNodeImpl or
        // ServerScriptFunctionFragmentNodeImpl, or an element with an attribute holding a
        // $-expression; the subtree of a matching child is not searched.
        boolean ret_bool = false;
        
        NodeListImpl local_childNodeList = (NodeListImpl)(parentDomNode.getChildNodes());
        int child_node_count = local_childNodeList.getLength();
        
        for (int i = 0; i < child_node_count; i++) {
            ADomNode aDomNode = (ADomNode)local_childNodeList.item(i);
            
            if ((aDomNode instanceof ServerScriptFragmentNodeImpl) 
                    || (aDomNode instanceof PrintExpressionNodeImpl) 
                    || (aDomNode instanceof ServerScriptFunctionFragmentNodeImpl)) {
                ret_bool = true;
            }
            else {
                if (aDomNode instanceof ElementNodeImpl) {
                    ElementNodeImpl elementNodeImpl = (ElementNodeImpl)aDomNode;
                    NamedNodeMap elementAttrs = elementNodeImpl.getAttributes();
                    
                    int attr_count = elementAttrs.getLength();
                    
                    for (int j = 0; j < attr_count; j++) {
                        Node attrNode = elementAttrs.item(j);
                        attrNode.getNodeName();
                        String attr_value = attrNode.getNodeValue();
                        
                        // Attribute values for which isSpecified returns false are skipped before
                        // the trim below.
                        if (!isSpecified(attr_value)) {
                            continue;
                        }
                        
                        String temp_attr_value = attr_value.trim();
                        // The trimmed value must both start with "${" and end with "}", so "
                        // ${user.name} " matches but "Hi ${x}" does not.
                        if (temp_attr_value.startsWith("${") && temp_attr_value.endsWith("}")) {
                            ret_bool = true;
                            break;
                        }
                    }
                }
                
                if (!ret_bool) {
                    //Nothing found on this node itself, so look at its children
                    ret_bool = containsServerScriptOrVarExpressionInChild(aDomNode);
                }
            }
            
            if (ret_bool) {
                break;
            }
        }
        
        return ret_bool;
    }
}
