/*
 * Moves stat lines from any calling thread onto one consumer thread, which passes each batch to
 * the StatsDispatcher kept for its stat type. The static upload appends a four-item array to a
 * shared unbounded queue. run takes the arrays in order and makes, starts and stores a dispatcher
 * the first time a stat type appears. It then adds the database, retention policy and bytes to
 * that dispatcher.
 */
package com.adventnet.wms.common.stats.influx;

import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands the collected and instant lines to the StatsDispatcher of their stat type, starting one
 * dispatcher per stat type as it is first needed.
 */
class StatsByteArrayUploader implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(StatsByteArrayUploader.class.getName());
    private static final LinkedBlockingQueue<Object[]> UPLOADS = new LinkedBlockingQueue<Object[]>();
    /**
     * Only run reads or writes this map.
     */
    private final Hashtable<String, StatsDispatcher> dispatchers = new Hashtable<String, StatsDispatcher>();

    static void upload(String statType, String database, String rp, byte[] lines) {
        UPLOADS.add(new Object[]{statType, database, rp, lines});
    }

    @Override
    public void run() {
        Thread.currentThread().setName("StatsByteArrayUploader");
        while (true) {
            try {
                // Blocks until an upload arrives; an interrupt here ends the loop through the
                // return below.
                Object[] upload = UPLOADS.take();
                String statType = (String) upload[0];
                StatsDispatcher dispatcher = dispatchers.get(statType);
                if (dispatcher == null) {
                    dispatcher = new StatsDispatcher(statType);
                    dispatcher.setDaemon(true);
                    dispatcher.start();
                    dispatchers.put(statType, dispatcher);
                }
                dispatcher.add((String) upload[1], (String) upload[2], (byte[]) upload[3]);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // Any other failure loses just that one upload, and the loop goes on with the
                // next.
                LOGGER.log(Level.WARNING, "PS --> Cannot hand stats to the dispatcher", e);
            }
        }
    }
}
