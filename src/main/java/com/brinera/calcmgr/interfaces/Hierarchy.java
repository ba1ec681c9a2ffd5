/*
 * A node in a parent-linked chain, each node holding one object. The lookups walk from this node
 * upward through getParent until it returns null, testing each node's object with
 * isAssignableFrom. The two getParents methods borrow a pooled list from ArrayListCache and return
 * it in finally, so the results are copied into an array first.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.common.ArrayListCache;

import java.util.ArrayList;

public class Hierarchy implements IHierarchy {
    IHierarchy parent;
    Object object;

    public Hierarchy() {
    }
    
    /**
     * @param parent
     * @param object
     */
    public Hierarchy(IHierarchy parent, Object object) {
        this.parent = parent;
        this.object = object;
    }

    public IHierarchy getParent() {
        return this.parent;
    }

    public Object getObject() {
        return this.object;
    }
    
    /**
     * Returns every node up the chain whose object is an instance of the given type
     * @param type
     * @return
     */
    public IHierarchy []getParents(Class<?> type){
        IHierarchy h = this;
        ArrayList<IHierarchy> list = ArrayListCache.getArrayList();
        try {
            while(h != null){
                Object o = h.getObject();
                // A null object never matches, while subclasses and implementations do. So
                // getParents(Object.class) returns every node whose object is non-null.
                if (o != null && type.isAssignableFrom(o.getClass())) {
                    list.add(h);
                }
                h = h.getParent();
            }
            if(list.size() > 0){
                // toArray copies the list, so the returned array stays valid after the pooled list
                // is released.
                return list.toArray(new IHierarchy[list.size()]);
            }
            else{
                // Returns the shared empty constant instead of allocating a new zero-length array.
                return IHierarchy.EMPTY_ARRAY;
            }
        }
        finally{
        	ArrayListCache.releaseList(list);
        }
    }

    public IHierarchy getNearParent(Class<?> type) {
        IHierarchy h = this;
        // Starts with this node itself and returns the first match going upward, or null if none
        // matches.
        while(h != null){
            Object o = h.getObject();
            if (o != null && type.isAssignableFrom(o.getClass())) {
                return h;
            }
            else{
                h = h.getParent();
            }
        }
        
        return null;
    }
    
    public IHierarchy getFarParent(Class<?> type) {
        IHierarchy h = this;
        IHierarchy r = null;
        while(h != null){
            Object o = h.getObject();
            if (o != null && type.isAssignableFrom(o.getClass())) {
                // Overwritten on every match, so the result is the match closest to the root. For
                // example, if this node and the root both match, the root is returned.
                r = h;
            }
            h = h.getParent();
        }
        
        return r;
    }
    
    /**
     * Returns this node and all of its ancestors
     * @return
     */
    public IHierarchy []getParents(){
        IHierarchy h = this;
        ArrayList<IHierarchy> list = ArrayListCache.getArrayList();
        try {
            while(h != null){
                list.add(h);
                h = h.getParent();
            }
            // Ordered from this node to the root. The array is never empty, because it always
            // includes this node.
            return list.toArray(new IHierarchy[list.size()]);
        }
        finally{
        	ArrayListCache.releaseList(list);
        
        }
    }
    
    /**
     * Clears only this node's links. Ancestors are left untouched, and a later walk from this node
     * stops here.
     */
    public void dispose() {
        this.parent = null;
        this.object = null;
    }
}
