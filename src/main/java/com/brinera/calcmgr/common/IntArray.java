/*
 * Keeps a growable list of Integer values in an ArrayList, boxing plain int values on add.
 */
package com.brinera.calcmgr.common;

import java.util.ArrayList;

/** This object represents a list of Integers
*/
public class IntArray {
    protected ArrayList<Integer> list;

    public IntArray() {
        this( 10 );
    }

    /**
     * capacity only sizes the backing list at first; the list grows past it as values are added.
     */
    public IntArray( int capacity ) {
        list = new ArrayList<Integer>( capacity );
    }

    public int size() { return list.size(); }
    public boolean isEmpty() { return list.isEmpty(); }

    public Integer[] toArray() {
        return (list.toArray( new Integer[list.size()] ));
    }

    
    public void add (Integer o) { list.add (o); } 
    public void add (int o) {
        list.add( new Integer (o));
    }

    public void clear() { list.clear(); }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
     */
    public Integer get (int index) {
        return( list.get(index) );
    }
        
}
