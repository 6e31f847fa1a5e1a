/*
 * DOM Comment node for a server-side comment. Its constructor sets node_name to "ServerComment"
 * and appends the given text to the buffer inherited from CharDataImpl.
 */
package jp.norsavia.firecat.nsp.node;

import jp.norsavia.util.xml.CharDataImpl;

import org.w3c.dom.Comment;

/**
 <h1 id="ServerCommentNode">ServerCommentNode</h1>
 */
public class ServerCommentNodeImpl extends CharDataImpl implements Comment{
    
    public ServerCommentNodeImpl(String comment_str) {
        
        super();
        
        this.node_name = "ServerComment";
        this.strBuffer.append(comment_str);
        
    }

}
