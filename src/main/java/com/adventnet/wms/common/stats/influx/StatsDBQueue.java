/*
 * Holds the bytes written for one database and retention policy until a sender takes them. add,
 * remove and size all lock on the object, so a remove never splits a single add.
 */
package com.adventnet.wms.common.stats.influx;

import java.io.ByteArrayOutputStream;

/**
 * The bytes waiting to be sent to one database and retention policy.
 */
class StatsDBQueue {

    private final String key;
    private final String database;
    private final String rp;
    /**
     * Not final because remove replaces it with a fresh buffer.
     */
    private ByteArrayOutputStream data = new ByteArrayOutputStream();

    StatsDBQueue(String key, String database, String rp) {
        this.key = key;
        this.database = database;
        this.rp = rp;
    }

    synchronized void add(byte[] bytes) {
        data.write(bytes, 0, bytes.length);
    }

    /**
     * Takes all the bytes waiting.
     */
    synchronized byte[] remove() {
        // Copying then swapping under the same lock hands over everything added so far; an empty
        // queue yields a zero-length array.
        byte[] bytes = data.toByteArray();
        data = new ByteArrayOutputStream();
        return bytes;
    }

    synchronized int size() {
        return data.size();
    }

    String key() {
        return key;
    }

    String database() {
        return database;
    }

    String rp() {
        return rp;
    }
}
