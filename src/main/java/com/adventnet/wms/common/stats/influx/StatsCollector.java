/*
 * Sleeps for the interval, then asks each StatsDB record for the lines gathered up to the current
 * time, and queues non-null results for upload as UTF-8 bytes. For every measurement other than
 * influx_write_usage it also adds the number of lines sent to that usage stat, under the same
 * database.
 */
package com.adventnet.wms.common.stats.influx;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every interval (setting wms.stats.interval, in milliseconds, 60000 by default) collects the
 * lines each stat record holds and uploads them, counting the lines of each measurement under
 * "influx_write_usage".
 */
class StatsCollector implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(StatsCollector.class.getName());
    private static final String USAGE_KEY = "influx_write_usage";

    @Override
    public void run() {
        Thread.currentThread().setName("StatsCollector");
        // Read once when the thread starts, so changing the property later has no effect on this
        // loop.
        long interval = Long.getLong("wms.stats.interval", 60000L);
        while (true) {
            try {
                Thread.sleep(interval);
                long now = System.currentTimeMillis();
                // Copying the values first lets the loop walk a fixed snapshot even if the map
                // changes during the pass.
                for (StatRecord record : new ArrayList<StatRecord>(StatsDB.getStatsMap().values())) {
                    String lines = record.collect(now);
                    if (lines == null) {
                        continue;
                    }
                    StatsByteArrayUploader.upload(record.getStatType(), record.getDatabase(), record.getRp(), lines.getBytes(StandardCharsets.UTF_8));
                    // Skipping the usage measurement keeps its own lines from being counted again,
                    // which would add usage entries every pass.
                    if (!USAGE_KEY.equals(record.getMeasurement())) {
                        // Example: "a v=1\nb v=2" counts 2; split drops trailing empty strings, so
                        // a final newline adds nothing.
                        StatsDB.addData(USAGE_KEY, record.getDatabase(), record.getMeasurement(), StatsDB.getPrd(), lines.split("\n").length);
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "PS --> Cannot collect stats", e);
            }
        }
    }
}
