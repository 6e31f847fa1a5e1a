/*
 * Gives hot-configurable cartons empty begin, commit and rollback hooks, so a subclass overrides
 * only those it needs.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.AHotConfigurableObj;

/**
 * 汎用のキータグベース
 */
public abstract class ACartonBase extends AHotConfigurableObj {


	public ACartonBase() {
		super();
	}




	protected void processBeginConfig() {
	}

	protected void processCommitConfig() {
	}


	protected void processRollbackConfig() {
	}


}
