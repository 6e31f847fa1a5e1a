/*
 * Exposes a FESI ESRowSet to Rhino scripts; each jsFunction_ method forwards to the wrapped row
 * set and converts the result with Utils.convertFesiToRhino. Instances come from
 * Database.executeRetrieval through the scope's RowSet constructor. The column names become
 * enumerable ids, so for-in lists them.
 */
package jp.norsavia.firecat.nsp.rhino.fesiext;

import java.util.Arrays;

import FESI.Exceptions.EcmaScriptException;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class RowSet extends ScriptableObject {
	/**
	 * Null on the prototype made by the no-argument constructor; the jsFunction_ methods then
	 * fail, while getIds falls back to the default ids.
	 */
	private ESRowSet esRowSet = null;

	public RowSet() {
		
	}
	
	public RowSet(ESRowSet esRowSet) {
		this.esRowSet = esRowSet;
	}
	
	/**
	 * Database.executeRetrieval constructs this through Rhino with the ESRowSet as the only
	 * argument; any other object makes the cast throw ClassCastException.
	 */
	public void jsConstructor(Object esRowSet) {
		this.esRowSet = (ESRowSet)esRowSet;
	}
	
	@Override
	public String getClassName() {
		return "RowSet";
	}

	/** for (c in rs) gives the column names; the prototype has none. */
	@Override
	public Object[] getIds() {
		if (esRowSet == null) {
			return super.getIds();
		}
		// FESI columns are numbered from 1, so slot 0 holds column 1's name; a three-column set
		// gives three ids.
		Object[] ids = new Object[esRowSet.getColumnCount()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = esRowSet.getColumnName(i + 1).toString();
		}
		return ids;
	}

	/** for-in skips the ids that has() denies. */
	@Override
	public boolean has(String name, Scriptable start) {
		// Column names count as present even though no property holds them, so has() agrees with
		// getIds().
		return super.has(name, start) || Arrays.asList(getIds()).contains(name);
	}
	
	public Object jsFunction_next() throws EcmaScriptException {
		Object ret_obj = esRowSet.next();
		ret_obj = Utils.convertFesiToRhino(ret_obj);
		return ret_obj;
	}
	
	public Object jsFunction_hasMoreRows() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.hasMoreRows());
	}
	
	public Object jsFunction_getLastError() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.getLastError());
	}
	
	public Object jsFunction_getMetaData() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.getMetaData());
	}
	
	public Object jsFunction_release() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.release());
	}
	
	public Object jsFunction_getColumnCount() throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.getColumnCount());
	}
	
	public Object jsFunction_getColumnName(int idx) throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.getColumnName(idx));
	}
	
	public Object jsFunction_getColumnDatatypeNumber(int idx) throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.getColumnDatatypeNumber(idx));
	}
	
	public Object jsFunction_getColumnDatatypeName(int idx) throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.getColumnDatatypeName(idx));
	}
	
	public Object jsFunction_getColumnItem(String propertyName) throws EcmaScriptException {
		return Utils.convertFesiToRhino(esRowSet.getColumnItem(propertyName));
	}
}
