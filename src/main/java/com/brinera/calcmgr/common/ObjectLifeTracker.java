/*
 * Counts live instances per concrete class and records, for each instance, the call path that
 * created it, so that leaks can be found through tables and snapshot comparisons. Constructors and
 * finalizers report into objectCreated and objectFinalized. Those calls update one shared Counter
 * per class in fileList. takeSnapshot copies the counters into a two-slot rotation, and
 * getSnapshotDiff subtracts the older slot from the newer one. The reporting methods all flatten
 * counters into five-column rows that sort orders by a chosen column. When the TRACK_OBJECT_LIFE
 * property is absent, every method does nothing and returns null or an empty array.
 */
package com.brinera.calcmgr.common;

import com.brinera.calcmgr.xml.XmlUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ObjectLifeTracker {
    /**
     * Maps each class name to its live Counter. It stays null when tracking is off, so each public
     * method tests it before touching either map.
     */
    private static RWHashMap<String, Counter>                 fileList  = null;

    /**
     * Holds at most two sorted counter copies, under SNAPSHOT1 (older) and SNAPSHOT2 (newer).
     */
    private static RWHashMap<String, Counter[]>               snapshots = null;
    private static final String                               SNAPSHOT1 = "snapshot1";
    private static final String                               SNAPSHOT2 = "snapshot2";

    static {
        // Only the property's presence is checked, at class load, so setting it later does not
        // enable tracking.
        if ((System.getProperty("TRACK_OBJECT_LIFE") != null)) {
            fileList = new RWHashMap<String, Counter>();
            snapshots = new RWHashMap<String, Counter[]>();
        }
    }

    /**
     * Records one creation of object under objectClass and remembers the current call path for it.
     * Any failure, such as a null argument, is swallowed.
     */
    public static void objectCreated(Object object, Class<?> objectClass) {
        if (fileList != null) {
            try {
                String className = objectClass.getName();

                // Counts an instance only under its own runtime class, so a superclass that passes
                // its own class for the same object adds nothing.
                if (object.getClass().getName().equals(className)) {
                    // The identity hash in hex identifies the instance; decrement later uses the
                    // same key to drop its creation path.
                    String objectID = Integer.toHexString(System.identityHashCode(object));
                    Counter counter = fileList.get(className);

                    // On first sight the Counter constructor already counts this instance, so
                    // increment is only called for later ones.
                    if (counter == null) {
                        fileList.put(className, counter = new Counter(className, objectID));
                    } else {
                        counter.increment(objectID);
                    }
                }
            } catch (Throwable e) {}

        }
    }

    /**
     * Counts one disposal and forgets the instance's creation path. Classes never seen by
     * objectCreated are ignored.
     */
    public static void objectFinalized(Object object, Class<?> objectClass) {
        if (fileList != null) {
            try {
                String className = objectClass.getName();

                if (object.getClass().getName().equals(className)) {
                    Counter counter = fileList.get(className);

                    if (counter != null) {
                        String objectID = Integer.toHexString(System.identityHashCode(object));
                        counter.decrement(objectID);
                    }
                }
            } catch (Throwable e) {}

        }
    }

    public static void clearSnapshot() {
        if (fileList != null) {
            snapshots.clear();
        }
    }

    /**
     * Returns the creation paths recorded for one class, as built by Counter.getStackTrace, or an
     * empty array when the class is unknown or tracking is off.
     */
    public static String[] getSnapshotDetails(String className) {
        if (fileList != null) {
            try {
                Counter counter = fileList.get(className);

                if (counter == null) {
                    return Util.EMPTY_STRINGS;
                } else {
                    return counter.getStackTrace();
                }
            } finally {
                ;
            }
        } else {
            return Util.EMPTY_STRINGS;
        }
    }

    /**
     * Copies every counter while holding the map's read lock, stores the copy as the newest
     * snapshot, and returns the current rows sorted by sortCol (0 to 4).
     */
    public static Object[][] takeSnapshot(final int sortCol, final boolean asc) {
        if (fileList != null) {
            try {
                fileList.readLock();

                /*
                 * Copy the counters into an array so the snapshot can be sorted and kept.
                 */
                final String[] keys = fileList.keySet().toArray(new String[fileList.size()]);
                final Counter[] counters = new Counter[keys.length];

                for (int i = 0; i < keys.length; i++) {
                    // Object.clone is shallow: the copy freezes the counts, but its stack map is
                    // the same object as the live counter's.
                    counters[i] = (Counter) fileList.get(keys[i]).clone();
                }

                // Counter.compareTo orders names in reverse, so the stored snapshot is kept in
                // descending name order.
                Arrays.sort(counters);

                // The first call fills slot 1 and the second fills slot 2. From the third call on,
                // slot 2 moves to slot 1 and the new copy takes slot 2, so slot 2 is always the
                // latest.
                if (!snapshots.containsKey(SNAPSHOT1)) {
                    snapshots.put(SNAPSHOT1, counters);
                } else if (!snapshots.containsKey(SNAPSHOT2)) {
                    snapshots.put(SNAPSHOT2, counters);
                } else {
                    snapshots.put(SNAPSHOT1, snapshots.get(SNAPSHOT2));
                    snapshots.put(SNAPSHOT2, counters);
                }

                final Object[][] objects = new Object[counters.length][5];

                for (int i = 0; i < counters.length; i++) {
                    Counter c = counters[i];
                    getInfo(c, objects[i]);
                }
                return sort(objects, sortCol, asc);
            } finally {
                fileList.readUnlock();
            }
        }
        return null;
    }

    /**
     * Returns per-class changes between the two stored snapshots, sorted like takeSnapshot. It
     * returns null until takeSnapshot has run at least twice.
     */
    public static Object[][] getSnapshotDiff(final int sortCol, final boolean asc) {
        if (fileList != null) {
            // counters1 is the newer snapshot and counters2 the older, so the results read as
            // newer minus older.
            final Counter[] counters1 = snapshots.get("snapshot2");
            final Counter[] counters2 = snapshots.get("snapshot1");

            if ((counters1 == null) || (counters2 == null)) {
                return null;
            } else {
                final Map<String, Counter> data = new HashMap<String, Counter>();

                // Clones are taken so the subtraction below does not alter the stored snapshot
                // counters.
                for (Counter counter : counters1) {
                    data.put(counter.getName(), (Counter) counter.clone());
                }

                for (Counter counter : counters2) {
                    Counter c = data.get(counter.getName());

                    // A class present only in the older snapshot is reported with its older values
                    // unchanged, not negated.
                    if (c == null) {
                        data.put(counter.getName(), (Counter) counter.clone());
                    } else {
                        // For example, newer count 10 and created 15 against older count 4 and
                        // created 6 gives count 6 and created 9. maxCount is not subtracted and
                        // keeps the newer value.
                        c.count -= counter.count;
                        c.totalCreated -= counter.totalCreated;
                        c.totalDisposed -= counter.totalDisposed;
                    }
                }

                final Object[][] objects = new Object[data.size()][5];
                int i = 0;

                for (final Iterator<String> it = data.keySet().iterator(); it.hasNext();) {
                    Counter c = data.get(it.next());
                    getInfo(c, objects[i]);
                    i++;
                }

                return sort(objects, sortCol, asc);
            }
        }
        return null;
    }

    /**
     * Builds rows straight from the live counters under the read lock, without storing a snapshot.
     */
    public static Object[][] getObjectInfo(final int sortCol, final boolean asc) {
        if (fileList != null) {
            try {
                fileList.readLock();

                final int count = fileList.size();
                final Object[][] objects = new Object[count][5];
                int i = 0;

                for (final Iterator<String> it = fileList.keySet().iterator(); it.hasNext();) {
                    Counter c = fileList.get(it.next());
                    getInfo(c, objects[i]);
                    i++;
                }

                return sort(objects, sortCol, asc);
            } finally {
                fileList.readUnlock();
            }
        }

        return null;
    }

    /**
     * Fills one row as [name, live count, peak count, total created, total disposed]. The column
     * indexes are the ones sort expects.
     */
    private static void getInfo(Counter c, Object[] objects) {
        objects[0] = c.getName();
        objects[1] = new Integer(c.count);
        objects[2] = new Integer(c.maxCount);
        objects[3] = new Long(c.totalCreated);
        objects[4] = new Long(c.totalDisposed);
    }

    /**
     * Sorts the rows in place and returns the same array. Columns 1 and 2 compare as Integer,
     * columns 3 and 4 as Long, and any other column by its string form.
     */
    private static Object[][] sort(final Object[][] objects, final int sortingCol,
            final boolean ascending) {
        Arrays.sort(objects, new Comparator<Object[]>() {
            public int compare(Object[] o1, Object[] o2) {
                switch (sortingCol) {
                    case 1:
                    case 2:
                        if (ascending) {
                            return ((Integer) o1[sortingCol]).compareTo((Integer) o2[sortingCol]);
                        } else {
                            return ((Integer) o2[sortingCol]).compareTo((Integer) o1[sortingCol]);
                        }
                    case 3:
                    case 4:
                        if (ascending) {
                            return ((Long) o1[sortingCol]).compareTo((Long) o2[sortingCol]);
                        } else {
                            return ((Long) o2[sortingCol]).compareTo((Long) o1[sortingCol]);
                        }
                }

                // Reached for column 0, the class name. The result is plain lexical order.
                if (ascending) {
                    return o1[sortingCol].toString().compareTo(o2[sortingCol].toString());
                } else {
                    return o2[sortingCol].toString().compareTo(o1[sortingCol].toString());
                }
            }
        });

        return objects;
    }

    /**
     * Per-class tally of live, peak, created and disposed instances, plus creation paths keyed by
     * trace text. Mutators and most getters synchronize on the counter.
     */
    public static class Counter
            implements Cloneable, Comparable<Counter> {
        /**
         * Maps a formatted creation trace to the set of instance ids created along that path. The
         * ids are the map's keys.
         */
        private Map<String, Map<String, String>> stack       = new HashMap<String, Map<String, String>>();
        private String                           className;
        /**
         * These start at 1 because a Counter is only built when the first instance of its class is
         * reported.
         */
        private int                              count       = 1;
        private int                              maxCount    = 1;
        private long                             totalCreated  = 1;
        private long                             totalDisposed = 0;

        public Counter(String className, String objectID) {
            this.className = className;
            addStackTrace(objectID);
        }

        public String getName() {
            return className;
        }

        public synchronized int getCount() {
            return count;
        }

        public synchronized int getMaxCount() {
            return maxCount;
        }

        public synchronized long getTotalCreated() {
            return totalCreated;
        }

        public synchronized long getTotalDisposed() {
            return totalDisposed;
        }

        /**
         * Raises the peak whenever the live count passes it. For example, count 3 with max 3
         * becomes 4 with max 4.
         */
        public synchronized void increment(String objectID) {
            if (++count > maxCount) {
                maxCount = count;
            }

            totalCreated++;
            addStackTrace(objectID);
        }

        /**
         * Decrements the totals even when the id is not found, so counts stay right when paths are
         * missing.
         */
        public synchronized void decrement(String objectID) {
            count--;
            totalDisposed++;

            for (Iterator it = stack.keySet().iterator(); it.hasNext();) {
                String key = (String) it.next();
                Map map = (Map) stack.get(key);

                if (map.containsKey(objectID)) {
                    map.remove(objectID);

                    // clean up if necessary
                    if (map.size() == 0) {
                        stack.remove(key);
                    }

                    // Stops at the first trace holding the id, so at most one entry is removed for
                    // each disposal.
                    return;
                }
            }
        }

        /**
         * Captures the caller's stack now and adds objectID under that trace, creating the trace's
         * entry on first use.
         */
        private void addStackTrace(String objectID) {
            final String trace = printStackTrace(new Throwable());
            Map<String, String> map = (Map) stack.get(trace);

            if (map == null) {
                map = new HashMap<String, String>();
                stack.put(trace, map);
            }

            // only the key is used
            map.put(objectID, null);
        }

        /**
         * Renders the stack as "File.java(line)" lines. Frames 0 to 2 are skipped because they are
         * this call chain: addStackTrace, the constructor or increment, and objectCreated.
         */
        private String printStackTrace(Throwable t) {
            final StringBuilder b = StringBufferCache.getBuffer();

            try {
                StackTraceElement[] trace = t.getStackTrace();
                int count;

                // Scans from the outermost frame inward to the first one in the application's
                // package, which becomes the last frame printed. Frames beyond it belong to
                // outside callers.
                for (count = trace.length - 1; count >= 3; count--) {
                    String className = trace[count].getClassName();

                    if (className.startsWith("com.brinera.calcmgr")) {
                        break;
                    }
                }

                // Prints only application-package frames that have a known line number (greater
                // than 0) between the creating caller and that limit.
                for (int i = 3; i <= count; i++) {
                    String className = trace[i].getClassName();
                    int lineNum = trace[i].getLineNumber();

                    if (lineNum > 0 && className.startsWith("com.brinera.calcmgr")) {
                        b.append(trace[i].getFileName());
                        b.append("(");
                        b.append(String.valueOf(lineNum));
                        b.append(")\n");
                    }
                }

                return b.toString();
            } finally {
                StringBufferCache.releaseBuffer(b);
            }
        }

        /**
         * Returns one XML-escaped entry per distinct creation path, each prefixed with how many
         * tracked instances created there are still alive.
         */
        public synchronized String[] getStackTrace() {
            final String[] traces = new String[stack.size()];
            final Iterator<String> it = stack.keySet().iterator();
            int i = 0;

            while (it.hasNext()) {
                String key = it.next();
                final Map<String, String> map = (Map) stack.get(key);
                key = XmlUtil.escapeXMLString(key, true, true);

                // A trace whose id set is empty is shown in a highlighted span instead of with a
                // count.
                if ((map != null) && (map.size() == 0)) {
                    traces[i] = "<span style=\"color: #ff0066\">" + key + "</span>";
                } else {
                    traces[i] = "Count: " + String.valueOf((map != null) ? map.size() : 0) + "\n"
                            + key;
                }

                i++;
            }

            return traces;
        }

        /**
         * Compares o's name to this one's, so sorting yields descending class-name order.
         */
        public int compareTo(Counter o) {
            return o.getName().compareTo(getName());
        }

        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }

            if (!(object instanceof Counter)) {
                return false;
            }

            return ((Counter) object).className.equals(className);
        }

        public int hashCode() {
            return className.hashCode();
        }

        /**
         * Returns a field-by-field copy that shares the stack map with this counter.
         */
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

}
