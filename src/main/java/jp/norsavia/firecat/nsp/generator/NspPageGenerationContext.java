/*
 * Holds state shared by every generator working on one page. It carries the NspGenerator that
 * picks generators for child nodes, a flag for whether the page contains server script, and a
 * name-keyed attribute store that delegates each call to an AttrContext.
 */
package jp.norsavia.firecat.nsp.generator;

import jp.norsavia.firecat.nsp.NspGenerator;
import jp.norsavia.util.AttrContext;

/**
 *
 * <P>Title: 論理型： 「NSP即行型」（Native-Script-Page-On-The-Fly）</P>
 * <P>Description: NSP即行型エンジンでの１ページ生成ごとのコンテキスト用クラス</P>
 */
public class NspPageGenerationContext {
    /**
     * Created once per context, so an attribute set by one generator is visible to every later
     * generator sharing this context.
     */
    private AttrContext pageGenerationAttrContext = new AttrContext();
    private boolean fg_contains_server_script = false;
    /**
     * Null until setNspGenerator runs. ANodeSrcGenerator.configureNode reads it, so it must be set
     * before generation starts.
     */
    private NspGenerator nspGenerator = null;

/**
 * @return the nspGenerator
 */
    public NspGenerator getNspGenerator() {
        return nspGenerator;
    }

    /**
     * @param nspGenerator the nspGenerator to set
     */
    public void setNspGenerator(NspGenerator nspGenerator) {
        this.nspGenerator = nspGenerator;
    }

    public boolean containsServerScript()
    {
        return fg_contains_server_script;
    }

    public void setFg_contains_server_script(boolean fg_contains_server_script)
    {
        this.fg_contains_server_script = fg_contains_server_script;
    }

    /**
     * AttrContextのgetAttr()のラッパー
     */
    public Object getAttribute(String param_attr_name)
    {
        return pageGenerationAttrContext.getAttr(param_attr_name);
    }

    /**
     * AttrContextのgetAttrKeys()のラッパー
     */
    public String[] getAttributeNames()
    {
        return pageGenerationAttrContext.getAttrKeys();
    }

    /**
     * AttrContextのremoveAttr()のラッパー
     */
    public void removeAttribute(String param_attr_name)
    {
        pageGenerationAttrContext.removeAttr(param_attr_name);
    }

    /**
     * AttrContextのsetAttr()のラッパー
     */
    public void setAttribute(String param_attr_name, Object param_attr_value)
    {
        pageGenerationAttrContext.setAttr(param_attr_name, param_attr_value);
    }
}
