/*
 * Sends newline-separated stat batches for one stat type to a stats server over HTTP. add appends
 * a record to a byte queue per database (or database and rp) and signals that queue through lbqwd.
 * The run loop, on this thread, picks a server in round-robin order, takes a signalled queue,
 * removes its bytes and streams them as a chunked request. A server that fails is kept out of
 * rotation for two minutes through connectionTimeoutMap. Failed or rejected sends are reported
 * back through StatsDB.addData.
 */
package com.adventnet.wms.common.stats.influx;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;

class StatsDispatcher extends Thread {

    private final String statType;
    /**
     * One queue per key from add. Each is created on first use and kept for the life of the
     * dispatcher.
     */
    private final Hashtable<String, StatsDBQueue> statsDBQueueMap = new Hashtable<>();
    private final LBQWithoutDuplicates<StatsDBQueue> lbqwd = new LBQWithoutDuplicates<>();
    /**
     * Maps a server address to the time in ms until which it is skipped. Only the run thread reads
     * or writes it.
     */
    private Hashtable<String, Long> connectionTimeoutMap = new Hashtable<String, Long>();

    public StatsDispatcher(String statType) {
        setName("StatsDispatcher_" + statType);
        this.statType = statType;
    }

    protected void add(String db, String rp, byte[] data) {
        // The key is the database alone, or db_rp when rp is given. For example, db "stats" with
        // rp "weekly" gives "stats_weekly".
        String key = db;
        if (rp != null && !rp.isEmpty()) {
            key = db + "_" + rp;
        }
        try {
            StatsDBQueue queue = statsDBQueueMap.get(key);
            if (queue == null) {
                queue = new StatsDBQueue(key, db, rp);
                statsDBQueueMap.put(key, queue);
            }
            // The data is appended before the queue is signalled, so a queue taken by run always
            // holds what it was signalled for.
            queue.add(data);
            // The newline separates this record from the next one appended to the same queue.
            queue.add("\n".getBytes());
            lbqwd.add(queue);
        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
        // Copy buffer size in bytes passed to streamData.
        int streamSize = 32768;
        while (true) {
            String wnet = null;
            try {
                wnet = getIpFromSeedList();
                // With no server available, the loop starts again without taking a queue, so
                // queued data keeps waiting.
                if (CommonUtil.isEmpty(wnet)) {
                    continue;
                }
                StatsDBQueue sq = lbqwd.take();
                if(sq.size() <= 0 || CommonUtil.isEmpty(wnet) || (wnet.split(":").length != 2)){
                    continue;
                }
                byte[] data = sq.remove();
                HttpConnection con = new HttpConnection("http://" + wnet + "/api/stats", 60000, 5000);
                con.addHeader("x-streammode", "1");
                con.addHeader("stattype", statType);
                con.addHeader("database", sq.database());
                con.addHeader("rp", sq.rp());
                InputStream is = new ByteArrayInputStream(data);
                // The body is sent in chunks, so the size of the batch need not be known before
                // sending.
                HttpURLConnection urlConn = con.getChunkedStreamingConnection(true);
                OutputStream os = urlConn.getOutputStream();
                try {
                    streamData(is, os, streamSize);
                    // streamData has already closed the output stream, which ends the request
                    // body. Only then is the reply read.
                    int responseCode = urlConn.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        StatsDB.addData("statsdberror", sq.key(), responseCode, StatsDB.getPrd(), StatsDB.INFLUX_ERROR, 1);
                    }
                } catch (Exception e) {
                    // A send that fails without a reply is counted too, and the server is backed off.
                    StatsDB.addData("statsdberror", sq.key(), -1, StatsDB.getPrd(), StatsDB.INFLUX_ERROR, 1);
                    // Rethrown so that the outer catch puts this server on back-off.
                    throw e;
                } finally {
                    urlConn.disconnect();
                }
            } catch (Exception e) {
                // back off from this server for two minutes
                connectionTimeoutMap.put(wnet, System.currentTimeMillis() + 120_000);
            }
        }
    }

    /**
     * Returns the next server from the StatsConf rotation that is not backing off. An expired
     * back-off entry is removed and that server is used. When the map holds as many servers as the
     * seed list, the first expired entry is used, or else the next server in rotation regardless.
     * Otherwise the method recurses, which moves the cursor on. For example, with seeds A, B, C
     * and only A backing off, a call that lands on A returns B.
     */
    private String getIpFromSeedList() {
        String wnet = StatsConf.getServer();
        if (connectionTimeoutMap.containsKey(wnet)) {
            if (connectionTimeoutMap.get(wnet) < System.currentTimeMillis()) {
                connectionTimeoutMap.remove(wnet);
                return wnet;
            } else {
                if (connectionTimeoutMap.size() == StatsConf.getSeedList().size()) {
                    for (String server : connectionTimeoutMap.keySet()) {
                        if (connectionTimeoutMap.get(server) < System.currentTimeMillis()) {
                            connectionTimeoutMap.remove(server);
                            return server;
                        }
                    }
                    return StatsConf.getServer();
                } else {
                    return getIpFromSeedList();
                }
            }
        }
        return wnet;
    }

    /**
     * Copies is to os in streamSize chunks, flushing after each chunk, then closes both streams. A
     * failure while copying is swallowed, so the caller still goes on to read the response code.
     */
    private static void streamData(InputStream is, OutputStream os, int streamSize)
            throws Exception {
        if (is == null || os == null) {
            throw new NullPointerException();
        }
        if (streamSize < 1) {
            throw new Exception("invalid streamSize");
        }
        byte[] buffer = new byte[streamSize];
        try {
            int length;
            while ((length = is.read(buffer)) > -1) {
                os.write(buffer, 0, length);
                os.flush();
            }
        } catch (Exception e) {
            // write failures are ignored; the streams are still closed below
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
            try {
                os.close();
            } catch (Exception e) {
            }
        }
    }
}
