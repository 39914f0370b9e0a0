/*
 * Keeps entries in a TreeMap keyed by due time, with a set of entries under each key, and every
 * access synchronized on that map. touch adds an entry, update moves it to another time and remove
 * drops it. The checker thread started in the constructor sleeps for the interval, then walks
 * every bucket due by now. The expired entries it collects go to handleExpired only after the lock
 * is released, so the handler runs outside it.
 */
package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks entries by their expiry time. A daemon thread named after the listener wakes at its
 * interval and looks at every entry whose time has come: one that isInvalidEntry says no longer
 * belongs to that time is dropped, an expired one is handed to handleExpired, and any other stays
 * to be looked at again.
 */
public abstract class VariableTimeOutListener {

    private static final Logger LOGGER = Logger.getLogger(VariableTimeOutListener.class.getName());

    /**
     * One time can hold many entries, and an entry touched under two times is kept under both.
     */
    private final TreeMap<Long, Set<Object>> entries = new TreeMap<Long, Set<Object>>();
    private final long interval;

    protected VariableTimeOutListener(String name, long interval) {
        this.interval = interval;
        Thread checker = new Thread(name) {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(VariableTimeOutListener.this.interval);
                        checkExpired();
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        // getName() here is the thread's name, which is the name given to the
                        // listener.
                        LOGGER.log(Level.WARNING, getName() + " check failed", e);
                    }
                }
            }
        };
        checker.setDaemon(true);
        checker.start();
    }

    public abstract boolean isExpired(Object entry);

    /**
     * time is the bucket key the entry was found under.
     */
    public abstract boolean isInvalidEntry(Object entry, long time);

    public abstract void handleExpired(ArrayList list);

    public void touch(long time, Object entry) {
        synchronized (entries) {
            Set<Object> set = entries.get(time);
            if (set == null) {
                set = new HashSet<Object>();
                entries.put(time, set);
            }
            set.add(entry);
        }
    }

    /**
     * Holding the lock across both steps means the checker never sees the entry under neither
     * time.
     */
    public void update(long oldTime, long newTime, Object entry) {
        synchronized (entries) {
            remove(oldTime, entry);
            touch(newTime, entry);
        }
    }

    public void remove(long time, Object entry) {
        synchronized (entries) {
            Set<Object> set = entries.get(time);
            // An emptied set is dropped with its key; for example removing the only entry at 1000
            // deletes key 1000, so the checker never walks empty buckets.
            if (set != null && set.remove(entry) && set.isEmpty()) {
                entries.remove(time);
            }
        }
    }

    private void checkExpired() {
        ArrayList expired = new ArrayList();
        synchronized (entries) {
            // headMap is inclusive, so a bucket due exactly now is checked; removing through this
            // view's iterator removes the bucket from entries itself.
            Iterator<Map.Entry<Long, Set<Object>>> due = entries.headMap(System.currentTimeMillis(), true).entrySet().iterator();
            while (due.hasNext()) {
                Map.Entry<Long, Set<Object>> bucket = due.next();
                Iterator<Object> it = bucket.getValue().iterator();
                while (it.hasNext()) {
                    Object entry = it.next();
                    if (isInvalidEntry(entry, bucket.getKey())) {
                        it.remove();
                    } else if (isExpired(entry)) {
                        expired.add(entry);
                        it.remove();
                    }
                }
                if (bucket.getValue().isEmpty()) {
                    due.remove();
                }
            }
        }
        // handleExpired is only called when at least one entry expired.
        if (!expired.isEmpty()) {
            handleExpired(expired);
        }
    }
}
