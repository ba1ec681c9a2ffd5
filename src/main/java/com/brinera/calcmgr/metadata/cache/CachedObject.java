/*
 * Holds one MetadataCache entry as a timed value with a usage count: register and unregister in
 * MetadataCache move the count through incrementUsage and decrementUsage under a write lock, and
 * expired takes the entry out of the map.
 */
package com.brinera.calcmgr.metadata.cache;

import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.provider.ProviderKey;
import com.brinera.calcmgr.thread.TimedObject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CachedObject<T> extends TimedObject<T> {
        /**
         * Starts at 1 because an entry is created for its first registration.
         */
        int count = 1;
        ProviderKey key;
        private final ReadWriteLock lock = new ReentrantReadWriteLock();
        private final Lock w = lock.writeLock();

        public CachedObject (ProviderKey key, T object) {
        	super (object,
        			ConfigurationManager.getProperty("METADATA_CACHE_TIMEOUT", 10),
        			TimeUnit.MINUTES,
        			false
			);

        	this.key = key;
        }

        /**
         * Nulling key makes any later call do nothing, so the map entry is removed and released
         * only once.
         */
        public void expired () {
        	if (key != null) {
            	MetadataCache.remove (key);
            	super.setObject (null);
            	key = null;
        	}
        }

        void incrementUsage () {
        	w.lock();
        	try {
                if (count == 0) super.remove();
                count++;
        	} finally {
        		w.unlock();
        	}
        }

        /**
         * Clamps at 0, so surplus unregister calls leave count at 0 instead of going negative, and
         * each call that lands on 0 calls timeStamp again.
         */
        void decrementUsage () {
        	w.lock();
        	try {
                count--;
                if (count <= 0) {
                    count = 0;
                	super.timeStamp();
                }
        	} finally {
        		w.unlock();
        	}
        }
        
        public int getReferenceCount() {
        	return count;
        }
    }
