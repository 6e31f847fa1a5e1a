/*
 * Keeps a registry of FilePriorityCard objects that can be checked for membership. init must run
 * before adding or verifying, because it creates the backing vector, and every access locks the
 * manager.
 */
package jp.norsavia.firecat.priority;

import jp.norsavia.util.AttrContext;
import jp.norsavia.util.UniqueObjVector;

public class PriorityManager {
	
	private AttrContext initAttrContext=null;
	
	private UniqueObjVector filePriorityVector=null;
	
	private boolean fg_class_inited=false;
	public PriorityManager() {
	}
	/**
	 * Only the first call takes effect; later calls keep the original context and the cards
	 * already added.
	 */
	public void init(AttrContext attrContext) {
		synchronized(this) {
			if(!fg_class_inited) {
				this.initAttrContext=attrContext;
				this.filePriorityVector=new UniqueObjVector();
				fg_class_inited=true;
			}
		}
	}
	public void addFilePriorityCard(FilePriorityCard filePriorityCard) {
		synchronized(this) {
			this.filePriorityVector.addObj(filePriorityCard);
		}
	}
	/**
	 * FilePriorityCard does not override equals, so a new card built with the same two strings is
	 * still a different object from one that was added.
	 */
	public boolean verifyFilePriorityCard(FilePriorityCard filePriorityCard) {
		synchronized(this) {
			boolean ret_bool=false;
			if(this.filePriorityVector.indexOf(filePriorityCard)!=-1) {
				ret_bool=true;
			}
			return ret_bool;
		}
	}
}
