/*
 * Element node with prefix "nspi" and local name "PageDirective", set by its only constructor.
 */
package jp.norsavia.firecat.nsp.node;

import jp.norsavia.util.xml.ElementNodeImpl;

public class PageDirectiveNodeImpl extends ElementNodeImpl {

    public PageDirectiveNodeImpl() {
        setPrefix("nspi");
        setNodeLocalName("PageDirective");
    }
}
