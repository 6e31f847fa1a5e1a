/*
 * Turns a tag prefix and tag name into an ITag for page processing. The tag manager class for a
 * prefix is looked up first in the host-level HostContextTagManager and only then in this object's
 * own prefix table, so a host registration wins over a local one. getTag creates the manager on
 * first use by loading that class through the weppli core's class loader, caches the instance per
 * prefix and asks it for the tag. reuseTag returns a tag to the cached manager, so getTag must
 * already have run for that prefix.
 */
package jp.norsavia.firecat.weppli;

import jp.norsavia.firecat.host.HostContextTagManager;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.StrAttrContext;
import jp.norsavia.weppli.WebletRtException;
import jp.norsavia.weppli.nsp.IPageTagManager;
import jp.norsavia.weppli.nsp.ntag.ITag;
import jp.norsavia.weppli.nsp.ntag.ITagManager;
import jp.norsavia.weppli.nsp.ntag.TagRtException;

public class WeppliContextTagManager implements IPageTagManager {
	// ns->classname
	StrAttrContext ns_classnameAttrContext=null;
	// ns->instance
	AttrContext ns_tagManagerAttrContext=null;
	/**
	 * Consulted before the local table in both lookups.
	 */
	HostContextTagManager hostContextTagManager=null;
	/**
	 * Supplies the class loader that tag manager classes are loaded through.
	 */
	WeppliContextCore weppliContextCore=null;

	public WeppliContextTagManager( WeppliContextCore weppliContextCore, HostContextTagManager hostContextTagManager ){
		ns_classnameAttrContext=new StrAttrContext();
		ns_tagManagerAttrContext=new AttrContext();
		this.hostContextTagManager=hostContextTagManager;
		this.weppliContextCore=weppliContextCore;
	}
	// ns に対する ITagManager classname が登録されているかどうか調べる
	public boolean hasTagManagerInfo( String prefix ){
		boolean ret_bool=false;
		ret_bool=hostContextTagManager.hasTagManagerInfo( prefix );
		// The local table is checked only when the host reports nothing for this prefix.
		if( ret_bool == false ){
			ret_bool=ns_classnameAttrContext.hasAttr( prefix );
		}
		return ret_bool;
	}

	// ns に対する ITagManager classname を取得する
	public String getTagManagerClassNameForPrefix( String prefix ){
		String ret_str=null;
		ret_str=hostContextTagManager.getTagManagerClassNameForPrefix( prefix );
		if( ret_str == null ){
			ret_str=ns_classnameAttrContext.getAttr( prefix );
		}
		return ret_str;
	}

	// ns に ITagManager実装クラスを設定する
	public void setTagManagerInfo( String prefix, String classname ){
		// Only the local table changes: a host registration for the same prefix still wins, and a
		// manager already cached by getTag keeps being used.
		ns_classnameAttrContext.setAttr( prefix, classname );
	}

	// TagManager の登録情報を削除する
	// WARNING: ns に対応する ITagManager が生成されている場合は解放されない点に注意
	public void removeTagManagerInfo( String prefix ){
		ns_classnameAttrContext.removeAttr( prefix );
	}


	// タグ情報を取得する
	public ITag getTag( String prefix, String tag_name ){
		ITag retTag=null;
		String tag_manager_classname=null;
		try{
			// TagManager のインスタンスを取得する
			ITagManager iTagManager=(ITagManager)ns_tagManagerAttrContext.getAttr( prefix );
			// 存在しない場合はクラスから生成して保持する
			if( iTagManager == null ){
				// With no class name here, or a manager that returns null for the tag, retTag
				// stays null and the Unknown Tag exception below is thrown.
				tag_manager_classname=getTagManagerClassNameForPrefix( prefix );
				if( tag_manager_classname != null ){
					ClassLoader classLoader=weppliContextCore.getClassLoader();
					Class tag_managerClass=classLoader.loadClass( tag_manager_classname );
					if( tag_managerClass != null ){
						// The class needs an accessible no-argument constructor;
						// InstantiationException and IllegalAccessException from this call become
						// TagRtException below.
						iTagManager=(ITagManager)tag_managerClass.newInstance();
						// Later getTag and reuseTag calls for this prefix use this same instance.
						ns_tagManagerAttrContext.setAttr( prefix, iTagManager );
					}
				}
			}
			// TagManager のインスタンスからタグ情報を取得する
			if( iTagManager != null ){
				retTag=iTagManager.getTag( tag_name );
			}
		} catch( ClassNotFoundException cnfe ){
			throw new TagRtException( "TagManager Not Found: " + tag_manager_classname );
		} catch( InstantiationException ie ){
			throw new TagRtException( "TagManager could not be created: " + tag_manager_classname );
		} catch( IllegalAccessException iae ){
			throw new TagRtException( "TagManager access denied: " + tag_manager_classname );
		}
		// For example, prefix "x" and tag "y" with nothing found give the message Unknown Tag.
		// <x:y>.
		if( retTag == null ){
			throw new WebletRtException( "Unknown Tag. <" + prefix + ":" + tag_name + ">" );
		}
		return retTag;
	}
	// タグ情報を再利用する
	public void reuseTag( String prefix, ITag iTag ){
		// Only the cache is read, so if getTag never created a manager for this prefix,
		// iTagManager is null and the next line throws NullPointerException.
		ITagManager iTagManager=(ITagManager)ns_tagManagerAttrContext.getAttr( prefix );
		iTagManager.reuseTag( iTag );
	}
}
