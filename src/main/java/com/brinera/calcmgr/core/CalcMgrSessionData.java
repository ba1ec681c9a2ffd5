/*
 * Caches per-session data. It keeps a map of cached objects, where each value is either a single
 * object or a nested Map of objects, and also a clipboard, user arrays per application key,
 * providers, products, and the CSS user and provisioning API. Package-private accessors let
 * same-package code fill and read it. Counting, listing and releasing flatten exactly one level of
 * nested Map. release() tears things down in order, and afterwards the object map is null, so
 * getObjectData returns null and the put, update and remove methods do nothing.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.UserBean;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.RWArrayList;
import com.brinera.calcmgr.common.StreamWriter;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.IProvider;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.security.CSSAuthenticate;
import com.brinera.css.CSSUserProvisioningAPIIF;
import com.brinera.css.common.CSSUserIF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CalcMgrSessionData {

  /**
   * Values are either plain objects or a Map of objects. The field becomes null only in release(),
   * which is why every accessor checks it.
   */
  private Map<Object, Object>         objects = new HashMap<Object, Object>();
  /**
   * Created lazily by addToClipboard and set back to null by clearClipboard.
   */
  private RWArrayList<Object>         clipBoard = null;
  private Map<String, UserBean[]>     users = null;
  private List<IProvider>             providers = null;
  private Product[]                   products = null;

  // CSS user and user provisioning APIs

  private CSSUserIF             userIF;
  /**
   * Filled lazily by getUserProvisioningAPI or set directly through setUserProvisioningAPI.
   */
  private CSSUserProvisioningAPIIF   userProvisioningAPI;

  Object getObjectData(Object key) {
    if (objects != null) return objects.get(key);
    return null;
  }

  /**
   * Inserts only when the key has no non-null value, so an existing entry is kept; use
   * updateObjectData to overwrite.
   */
  void putObjectData(Object key, Object object) {
     if (objects != null && objects.get(key) == null)
         objects.put(key, object);
  }

  void updateObjectData(Object key, Object object) {
      if (objects != null) objects.put(key, object);
  }

  void removeObjectData(Object key) {
      if (objects != null) objects.remove(key);
  }

  /**
   * Counts leaf entries: a nested Map contributes its own size. For example, one plain value plus
   * a Map of three gives 4, and an empty Map adds nothing.
   */
  int getObjectCount() {

       if (objects != null) {
           Iterator<Object>  en = objects.keySet().iterator();
           Object obj;
           int count = 0;
           while (en.hasNext()) {
               obj = objects.get(en.next());
               if (obj instanceof Map) {
                  Map<?, ?> t   = (Map<?, ?>) obj;
                  Iterator<?> e = t.keySet().iterator();
                  while (e.hasNext()) {
                      e.next();
                      count++;
                   }
               } else count++;
           }
           return count;
       }
       return 0;
  }

   /**
    * Uses the same flattened count as getObjectCount and writes it to the debug log with the user
    * ID and message.
    */
   void printSizes(String userID, String msg) {

       Iterator<Object> en = objects.keySet().iterator();
       Object obj;
       int count = 0;

       while (en.hasNext()) {
           obj = objects.get(en.next());
           if (obj instanceof Map) {
               Map<?, ?> t = (Map<?, ?>) obj;
               Iterator<?> e = t.keySet().iterator();
               while (e.hasNext()) {
                   e.next();
                   count++;
                }
            } else count++;
        }
        CalcMgrSession.logger.logDebugMsg("Cache["+userID+"] - "
                                          + msg + " [" + count + "] Items");
   }

  /**
   * A type of zero or less lists every cached object; a positive type keeps only the key equal to
   * that Integer. For example, 5 matches an Integer key 5 but not a String key "5".
   */
  Object[] getObjects(int object_type) {

     // The list is borrowed from ArrayListCache and handed back in finally, after toArray has
     // copied its contents into a new array.
     ArrayList<Object> list = ArrayListCache.getArrayList();

     try {
         Integer objectType = object_type > 0 ?
                              new Integer(object_type) : null;
         Object obj;
         Map<?, ?> t;
         Iterator<?> e;

         if (objects != null) {
            Iterator<Object> en = objects.keySet().iterator();
            while (en.hasNext()) {
                Object key = en.next();
                if (objectType != null && !key.equals(objectType))
                    continue;

                obj = objects.get(key);
                if (obj instanceof Map) {
                    t = (Map<?, ?>) obj;
                    e = t.keySet().iterator();

                    while (e.hasNext()) list.add(t.get(e.next()));
                 } else
                     list.add(obj);
            }
        }
        return list.toArray();

       } finally {
          ArrayListCache.releaseList(list);
       }
  }

  /**
   * Calls a no-argument method named release on the object by reflection; null objects are
   * skipped.
   */
  void releaseObject(Object obj) {

     if (obj != null) Util.invokeMethod(obj, "release");
  }

  CSSUserIF getCSSUser(){
     return userIF;
  }

    void setCSSUserInfo(CSSUserIF user){
        setCSSUser(user);
    }

  void setCSSUser(CSSUserIF user){
    userIF    = user;
  }

  // user provisioning api is created lazily

  CSSUserProvisioningAPIIF getUserProvisioningAPI(String token){
      if ( userProvisioningAPI == null )
      {
        try
        {
            CSSAuthenticate cssAuth = CSSAuthenticate.getCSSAuthenticate();
            userProvisioningAPI = cssAuth.getUserProvisionAPI(token);

        }
        catch ( Throwable t )
        {
          GenericLogger.logStackTrace(t);
        }
      }

      return userProvisioningAPI;
  }

  void setUserProvisioningAPI(CSSUserProvisioningAPIIF api){
      userProvisioningAPI = api;
  }

  /**
   * Null objects are ignored; duplicates are kept.
   */
  void addToClipboard(Object object) {

      if (object != null) {
            if (clipBoard == null) clipBoard = new RWArrayList<Object>();
            clipBoard.add(object);
      }
  }

  Object[] getClipboardObjects() {

      // Returns the shared empty constant rather than null when nothing has been copied.
      if (clipBoard == null) return Util.EMPTY_OBJECTS;
      return clipBoard.toArray();
  }

  /**
   * Returns null when no users are stored yet or none are stored for this key.
   */
  UserBean[] getUsers(String app) {
      if (users != null)
         return users.get(app);
      return null;
  }

  void setUsers(String appKey, UserBean[] array) {
       if (users == null) users = new HashMap<String, UserBean[]>();
       users.put(appKey, array);
  }

  Product[] getProducts() {
      return products;
  }

  void setProducts(Product[] products){
      this.products = products;
  }

  List<IProvider> getProviderList() {
      return providers;
  }

  /**
   * Null providers are ignored. The list keeps registration order, which is the order
   * unregisterProviders uses.
   */
  void addProvider(IProvider provider) {

       if (provider != null) {
           if (providers == null) providers = new ArrayList<IProvider>();
           providers.add(provider);
       }
  }

  void clearClipboard() {
     if (clipBoard != null) {
         clipBoard.clear();
         clipBoard = null;
     }
  }

  /**
   * Each unregister call has its own try, so one failing provider does not stop the others; the
   * list is then dropped.
   */
  void unregisterProviders() {

     if (providers != null) {

         for (int i = 0; i < providers.size(); i++) {
            try {
               IProvider provider = providers.get(i);
               provider.unregister();
            } catch (Throwable th) {
              GenericLogger.logStackTrace(th);
            }
         }

        providers.clear();
        providers = null;
      }
  }

  void releaseProducts() {

      if (products != null) {

         // One try covers the whole loop, so a Throwable from one product skips the rest of the
         // products; the array is nulled either way.
         try {
            for (int i = 0; i < products.length; i++)
                products[i].release();
         } catch (Throwable t) {}

         products = null;
      }
  }

  /**
   * Releases the values inside nested maps but not the maps themselves. The outer map is cleared
   * but kept; release() nulls it afterwards.
   */
  void releaseObjects() {

     if (objects != null) {

        try {
          Map<?, ?> t;
          Iterator<?> e;
          Object obj;

          Iterator<?> en = objects.keySet().iterator();
          while (en.hasNext()) {
              Object key = en.next();
              obj = objects.get(key);

              if (obj instanceof Map) {
                  t = (Map<?, ?>) obj;
                  e = t.keySet().iterator();

                  while (e.hasNext()) {
                      obj = t.get(e.next());
                      releaseObject(obj);
                   }
              } else
                  releaseObject(obj);
           }

           objects.clear();

         } catch (Throwable t) {}
      }
  }

   /**
    * Writes the size of each collection to the trace. Here a nested Map counts as one object,
    * unlike getObjectCount, and any failure while writing is ignored.
    */
   public void getCurrentState(Object trace) {

       try {

           StreamWriter.writeln(trace, "    Objects: "
                        + (objects != null ? objects.size() : 0));
           StreamWriter.writeln(trace, "    ClipBoard: "
                        + (clipBoard != null ? clipBoard.size() : 0));
           StreamWriter.writeln(trace, "    Users: "
                        + (users != null ? users.size() : 0));
           StreamWriter.writeln(trace, "    Providers: "
                        + (providers != null ? providers.size() : 0));
           StreamWriter.writeln(trace, "    Products: "
                        + (products != null ? products.length : 0));

       } catch (Throwable t ) {
      }
   }

   /**
    * Objects are released first, while the map still exists, and only then are the collections
    * cleared and nulled.
    */
   void release() {

      releaseObjects();
      clearClipboard();
      releaseProducts();
      unregisterProviders();

      if (objects != null) {
        objects.clear();
        objects = null;
      }

      if (clipBoard != null) {
        clipBoard.clear();
        clipBoard = null;
      }

      if (users != null) {
        users.clear();
        users = null;
      }
      
      userIF = null;
      userProvisioningAPI = null;
      
      products = null;
      providers = null;
  }
}
