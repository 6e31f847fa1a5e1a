/*
 * Vector-backed list of hot-config objects that ignores duplicates: add skips an object that is
 * already present and remove skips one that is absent, both judged through indexOf.
 */
package jp.norsavia.firecat.config;

import java.util.Vector;

public class GenericHotConfigObjList implements HotConfigObjList{
  Vector hotConfigVector = null;

  public GenericHotConfigObjList(){
    this.hotConfigVector = new Vector();
  }

  public void add(IHotConfigurableObj hotConfig){
    if (this.hotConfigVector.indexOf(hotConfig) == -1){
      this.hotConfigVector.add(hotConfig);
    }
  }

  public void remove(IHotConfigurableObj hotConfig){
    if (this.hotConfigVector.indexOf(hotConfig) != -1){
      this.hotConfigVector.remove(hotConfig);
    }
  }

  public int getLength(){
    return this.hotConfigVector.size();
  }
  /**
   * The index must lie between 0 and getLength()-1, or the Vector throws.
   */
  public IHotConfigurableObj getItemAt(int index){
    return (IHotConfigurableObj)this.hotConfigVector.get(index);
  }
}
