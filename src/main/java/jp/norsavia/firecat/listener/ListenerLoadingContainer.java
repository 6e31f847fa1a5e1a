/*
 * Registers listener class names as keys in an AttrContext with null values, then creates the
 * instances lazily through the container class loader when getAllListenerInstances runs, caching
 * each one under its name. setClassLoader must come before the first instantiation, because
 * Class.forName uses whichever loader is set at that moment; with no loader set, only the
 * bootstrap loader is searched. clearAllListenerInstances keeps the names but resets their
 * instances, so the next lookup builds fresh ones, while the remove methods drop names entirely.
 * Most methods lock on the container itself.
 */
package jp.norsavia.firecat.listener;

import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigRtException;

/**
* リスナーインスタンス・コンテナの実装。
*/
public class ListenerLoadingContainer {

  protected ClassLoader containerClassLoader = null;

  /**
   * Maps each listener class name to its cached instance, or to null until one has been created.
   */
  protected AttrContext listenerContext = null;

  public ListenerLoadingContainer() {
    listenerContext = new AttrContext();
  }

  public ClassLoader getClassLoader() {
    synchronized (this) {
      return containerClassLoader;
    }
  }

  public void setClassLoader(ClassLoader classLoader) {
    synchronized (this) {
      containerClassLoader = classLoader;
    }
  }

  public void clearAllListenerInstances() {
    synchronized (this) {
      // Each key is kept with a null value, so getAllListenerInstances creates a new instance for
      // it on its next call.
      String[] keys = listenerContext.getAttrKeys();
      int length = keys.length;
      for (int i=0; i < length; i++) {
        listenerContext.setAttr(keys[i], null);
      }
    }
  }

  public boolean hasListener(String listener_class_name) {
    // Reads the registration without taking the container lock.
    return listenerContext.hasAttr(listener_class_name);
  }

  /**
   * Returns one entry per registered class name. A null cached entry is instantiated and the new
   * instance is stored back for later calls. An entry stays null if that class cannot
   * be loaded.
   */
  public Object[] getAllListenerInstances() {
    synchronized (this) {
      String[] keys = listenerContext.getAttrKeys();
      int length = keys.length;
      Object[] ret_arr = new Object[length];
      for (int i=0; i < length; i++) {
        Object temp_obj = listenerContext.getAttr(keys[i]);
        if (temp_obj == null) {
          // Example: with names A and B registered and B unable to load, the result is two slots
          // with B's set to null, and B is tried again on the next call.
          temp_obj = instantiateObject(keys[i]);
          if (temp_obj != null) {
            listenerContext.setAttr(keys[i], temp_obj);
          }
        }
        ret_arr[i] = temp_obj;
      }
      return ret_arr;
    }
  }

  public void setListenerInfo(String listener_class_name) {
    synchronized (this) {
      listenerContext.setAttr(listener_class_name, null);
    }
  }

  public void removeListenerInfo(String listener_class_name) {
    synchronized (this) {
      listenerContext.removeAttr(listener_class_name);
    }
  }

  public void removeAllListenerInfos() {
    synchronized (this) {
      listenerContext.removeAllAttrs();
    }
  }

  protected Object instantiateObject(String class_name) {
    synchronized (this) {
      Object ret_obj = null;
      try {
        // Passing true runs the class's static initialiser, so a failing initialiser surfaces as
        // ExceptionInInitializerError, which is caught below and turned into null.
        Class clazz = Class.forName(
          class_name, 
          true, 
          containerClassLoader);
        // A class without an accessible no-argument constructor raises InstantiationException or
        // IllegalAccessException, which also turns into null.
        ret_obj = clazz.newInstance();
        if (ret_obj == null) {
          throw new ConfigRtException("Class not found: " + class_name);
        }
      } catch (java.lang.ExceptionInInitializerError eiie){
        ret_obj = null;
      } catch (java.lang.NoClassDefFoundError ncdfe){
        ret_obj = null;
      } catch (java.lang.InstantiationException ie) {
        ret_obj = null;
      } catch (java.lang.IllegalAccessException iae) {
        ret_obj = null;
      } catch (java.lang.ClassNotFoundException cnfe) {
        ret_obj = null;
      }
      return ret_obj;
    }
  }
}
