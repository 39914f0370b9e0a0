package com.adventnet.wms.common.stats.influx;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A blocking queue that holds an element once: adding one that is already waiting does nothing.
 */
class LBQWithoutDuplicates<E> extends LinkedBlockingQueue<E> {

    @Override
    public synchronized boolean add(E e) {
        // Synchronized, so two adds of one element cannot both pass the contains check.
        return contains(e) || super.add(e);
    }
}
