/*
 * Base for cartons whose element may not contain child elements: it supplies empty hooks for the
 * configuration steps and rejects children.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.AHotConfigurableObj;
import jp.norsavia.firecat.config.IHotConfigurableObj;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

/**
 * 汎用のキータグベース
 * 子を許容しないタイプの場合
 */
public abstract class AChildlessCartonBase extends AHotConfigurableObj {

	public AChildlessCartonBase() {
		super();
	}


	/**
	 * Any node handed here fails with a ConfigException that names this element.
	 */
	@Override
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode) throws ConfigException {
		throw new ConfigException(getElement_name() + ": Child not allowed.");
	}

	@Override
	protected void processBeforeUpdateChildNodes() throws ConfigException {
	}

	@Override
	protected void processBeginConfig() {
	}


	@Override
	protected void processCommitConfig() {
	}


	@Override
	protected void processRollbackConfig() {
	}


}
