/*
 * Holds list elements on disk: each element is Java-serialized and appended to a temporary file,
 * while memory keeps only the int file offset for each position. get seeks to an offset and
 * deserializes from there, so reads and writes share one file pointer. Only index-based access,
 * size, clear and toArray work; search, iteration and bulk operations throw
 * IllegalArgumentException. dispose deletes the file and nulls the fields, after which the list
 * cannot be used.
 */
package com.brinera.calcmgr.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class FileArrayList<E> implements List<E> {
    CRandomAccessFile file = null;
    /**
     * Offsets are kept as int, so a record is reachable only while it starts below
     * Integer.MAX_VALUE bytes into the file.
     */
    ArrayList<Integer> list = new ArrayList();
    /**
     * Reused for every write and reset first, so it holds one serialized record at a time.
     */
    MyByteArrayOutputStream out = new MyByteArrayOutputStream();
    MyInputStream inp = new MyInputStream();
    /**
     * Closest common superclass of every element written so far; it stays null until the first
     * write, and while null, toArray() and toArray(int, int) return null.
     */
    Class<?> compClass = null;

    public FileArrayList() throws Exception {
        File f = File.createTempFile("File", ".tmp");
        file = new CRandomAccessFile(f, "rw");
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public boolean contains(Object o) {
        throw new IllegalArgumentException();
    }

    public Iterator<E> iterator() {
        throw new IllegalArgumentException();
    }

    public E[] toArray() {
        if (compClass != null) {
            E[] newObjects = (E[]) Array.newInstance(compClass, list.size());
            for (int index = 0; index < newObjects.length; index++) {
                newObjects[index] = get(index);
            }
            return newObjects;
        }
        return null;
    }

    public <T> T[] toArray(T[] a) {
        T[] newObjects = null;
        if (a == null) {
            if (compClass != null) {
                return (T[]) toArray();
            }
            else {
                return null;
            }
        }
        // An array of exactly size() is filled in place; any other length, larger or smaller, gets
        // a new array of exactly size().
        if (a.length != size()) {
            newObjects = (T[]) Array.newInstance(a.getClass().getComponentType(), list.size());
        }
        else {
            newObjects = a;
        }

        for (int index = 0; index < newObjects.length; index++) {
            newObjects[index] = (T) get(index);
        }
        return newObjects;
    }

    public <T> T[] toArray(int fromIndex, int length) {
        if (compClass == null) {
            return null;
        }
        // Example: with 10 elements, fromIndex 7 and length 5, size becomes min(5, 3) = 3 and
        // elements 7 to 9 are returned.
        int size = size() - fromIndex;

        if (length < size) {
            size = length;
        }

        T[] newObjects = (T[]) Array.newInstance(compClass, size);

        for (int index = 0; index < newObjects.length; index++) {
            newObjects[index] = (T) get(fromIndex + index);
        }
        return newObjects;
    }

    public boolean add(E e) {
        try {
            // A null element throws here, and the exception is rethrown wrapped in
            // RuntimeException.
            compClass = commonClass(e.getClass());
            long loc = write(e);
            list.add(new Integer((int) loc));
        }
        catch (Throwable t) {
            throw new RuntimeException(t);
        }

        return false;
    }

    public boolean remove(Object o) {
        throw new IllegalArgumentException();
    }

    public boolean containsAll(Collection<?> c) {
        throw new IllegalArgumentException();
    }

    public boolean addAll(Collection<? extends E> c) {
        throw new IllegalArgumentException();
    }

    public boolean addAll(int index, Collection<? extends E> c) {
        throw new IllegalArgumentException();
    }

    public boolean removeAll(Collection<?> c) {
        throw new IllegalArgumentException();
    }

    public boolean retainAll(Collection<?> c) {
        throw new IllegalArgumentException();
    }

    public void clear() {
        // Only the offsets are dropped; the file keeps its bytes and later writes append after
        // them.
        list.clear();
    }

    public E get(int index) {
        Integer loc = list.get(index);

        if (loc == null) {
            return null;
        }

        try {
            return getObject(loc);
        }
        catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public E set(int index, E element) {
        try {
            compClass = commonClass(element.getClass());
            // The new value is appended as a fresh record; the bytes of the replaced one stay in
            // the file.
            long loc = write(element);
            list.set(index, new Integer((int) loc));
        }
        catch (Throwable t) {
        }

        return null;
    }

    public void add(int index, E element) {
        try {
            compClass = commonClass(element.getClass());
            long loc = write(element);
            list.add(index, new Integer((int) loc));
        }
        catch (Throwable t) {
        }
    }

    public E remove(int index) {
        // Later offsets shift down one index; the record itself stays in the file.
        list.remove(index);
        return null;
    }

    public int indexOf(Object o) {
        throw new IllegalArgumentException();
    }

    public int lastIndexOf(Object o) {
        throw new IllegalArgumentException();
    }

    public ListIterator<E> listIterator() {
        throw new IllegalArgumentException();
    }

    public ListIterator<E> listIterator(int index) {
        throw new IllegalArgumentException();
    }

    public List<E> subList(int fromIndex, int toIndex) {
        throw new IllegalArgumentException();
    }

    private Class<?> commonClass(Class<?> c) {
        if (compClass == null) {
            return c;
        }
        Class<?> k = compClass;
        // Example: Integer then Long gives Number, and Integer then String gives Object; the loop
        // ends at Object, which is assignable from any class.
        while (!k.isAssignableFrom(c)) {
            k = k.getSuperclass();
        }
        return k;
    }

    private E getObject(Integer loc) throws Exception {
        file.seek(loc.longValue());

        // Every write used its own ObjectOutputStream, so each record begins with a stream header
        // and needs a new ObjectInputStream here.
        ObjectInputStream s = new ObjectInputStream(inp);
        try {
            Object o = s.readObject();
            return (E) o;
        }
        finally {
            // Closing s also closes inp, but InputStream.close does nothing by default, so the
            // file stays open for later reads.
            FileUtils.close(s);
        }
    }

    private long write(E obj) throws Exception {
        out.reset();

        ObjectOutputStream s = new ObjectOutputStream(out);
        try {
            file.seekToEnd();

            // The record's start offset is taken before any of its bytes are written.
            long newPos = file.getFilePointer();

            s.writeObject(obj);
            out.write(file);
            return newPos;
        }
        finally {
            FileUtils.close(s);
        }
    }

    public void dispose() {
        if (list != null) {
            list.clear();
            list = null;
        }

        if (file != null) {
            file.closeAndDelete();
            file = null;
        }

        FileUtils.close(out);
        FileUtils.close(inp);
        out = null;
        inp = null;
    }

    private class MyByteArrayOutputStream extends ByteArrayOutputStream {
        public void write(CRandomAccessFile file) throws Exception {
            file.write(buf, 0, count);
        }
    }

    private class MyInputStream extends InputStream {
        public int read() throws IOException {
            // Masking to 0..255 keeps a byte of 0xFF from reading as -1, which would signal end of
            // stream.
            return file.readByte() & 0xFF;
        }
    }
}
