/*
 * Checks that StatsDB sums data by stat key and tag values and ships the results as InfluxDB
 * line-protocol text to a local stats server, which keeps the lines per database. Class setup
 * loads two key definitions, points the seed list at that server and initializes StatsDB for prd
 * testprd, with wms.stats.interval set to 200 so that dispatch comes quickly. awaitLines polls for
 * up to 10 seconds. The other tests cover error reporting, concurrent seed rotation, and
 * StatRecord's sampled and range collection, called directly with chosen times.
 */
package com.adventnet.wms.common.stats.influx;

import com.adventnet.wms.common.stats.influx.conf.StatsConf;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.StatsServerStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StatsDBTest {

    private static StatsServerStandIn statsServer;

    @BeforeClass
    public static void startStatsServer() throws Exception {
        statsServer = new StatsServerStandIn(0);
        System.setProperty("wms.stats.interval", "200");
        Hashtable<String, String> defs = new Hashtable<>();
        // As used here, the first array holds a type, the target database, a third entry, the
        // measurement name and a flag that must be true for addDataInstant; it is followed by tag
        // keys, string fields and numeric fields.
        defs.put("api_hits", "[[\"qos\",\"qos_test\",\"\",\"api_hits\",false],[\"api\",\"status\"],[\"ip\"],[\"count\",\"time\"]]");
        defs.put("api_instant", "[[\"metric\",\"metric_test\",\"autogen\",\"api_instant\",true],[\"api\"],[],[\"count\"]]");
        assertTrue(StatsConf.loadStatsKeyDef(defs));
        StatsConf.setSeedList(new ArrayList<>(Arrays.asList("127.0.0.1:" + statsServer.getPort())));
        assertTrue(StatsDB.initialize("testprd"));
    }

    @AfterClass
    public static void stopStatsServer() {
        statsServer.stop();
    }

    /**
     * Polls every 50 ms for up to 10 s and returns all of the database's lines once any one
     * contains part; otherwise it fails and lists what did arrive.
     */
    private static List<String> awaitLines(String database, String part) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            List<String> lines = statsServer.getLines(database);
            for (String line : lines) {
                if (line.contains(part)) {
                    return lines;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no line with " + part + " in " + statsServer.getLines(database));
    }

    @Test
    public void addedDataIsSummedAndShipped() throws Exception {
        StatsDB.addData("api_hits", "send", "200", "10.0.0.5", 1, 15);
        // Same tags twice, so count sums to 2 and time to 15 + 25 = 40; integer values are written
        // with an i suffix.
        StatsDB.addData("api_hits", "send", "200", "10.0.0.5", 1, 25L);
        // A double time keeps its decimal, 2.5, and gets no i suffix.
        StatsDB.addData("api_hits", "recv", "500", "10.0.0.5", 1, 2.5);
        // The instant line carries the timestamp passed in rather than a collection time, and
        // stands alone in its database.
        StatsDB.addDataInstant(1700000000000L, "api_instant", "now", 3);
        List<String> lines = awaitLines("qos_test", "api=recv");
        awaitLines("qos_test", "api=send");
        // Tags follow the measurement, the string field ip is quoted, and a timestamp ends the
        // line.
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.matches("api_hits,api=send,status=200 ip=\"10.0.0.5\",count=2i,time=40i \\d+")));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.matches("api_hits,api=recv,status=500 ip=\"10.0.0.5\",count=1i,time=2.5 \\d+")));
        assertEquals(Arrays.asList("api_instant,api=now count=3i 1700000000000"), awaitLines("metric_test", "api_instant"));
    }

    @Test
    public void undefinedOrWrongKindOfKeyIsReportedUnderStatsdberror() throws Exception {
        StatsDB.addData("no_such_stat", "x", 1);
        // api_hits is not flagged as instant, so addDataInstant refuses it.
        StatsDB.addDataInstant(1L, "api_hits", "send", "200", "ip", 1, 1);
        // Each error is counted into statsdb_api, with the key, the reason and the prd as tags.
        awaitLines("statsdb_api", "statskey=no_such_stat,responsecode=statKey_not_defined,prd=testprd,errortype=stats_error count=1i");
        awaitLines("statsdb_api", "statskey=api_hits,responsecode=statKey_not_instant_dispatch");
        awaitLines("errorinfo_api", "testprd_error,modulecode=1,errorcode=2 count=1i");
    }

    @Test
    public void dispatcherThreadsShareTheSeedRotation() throws Exception {
        // The original seeds are restored at the end so that later tests still reach the server.
        List<String> seeds = StatsConf.getSeedList();
        // Two entries for the same server, so getServer has a list to rotate through.
        StatsConf.setSeedList(new ArrayList<>(Arrays.asList("127.0.0.1:" + statsServer.getPort(), "localhost:" + statsServer.getPort())));
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> {
                try {
                    // Four threads make 800000 calls in total; any throwable is collected and
                    // fails the test afterwards.
                    for (int n = 0; n < 200000; n++) {
                        StatsConf.getServer();
                    }
                } catch (Throwable t) {
                    failures.add(t);
                }
            });
            threads[i].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        StatsConf.setSeedList(seeds);
        assertTrue(failures.toString(), failures.isEmpty());
    }

    @Test
    public void sampledStatsAreCollectedOnceTheirSampleEnds() {
        // The seventh entry of the first array, 60000, sets the sample length; the sixth entry is
        // empty.
        StatRecord sampled = new StatRecord("s", "[[\"qos\",\"db\",\"\",\"m\",false,,60000],[\"a\"],[],[\"count\"]]");
        assertTrue(sampled.isSampleTimeAvailable());
        sampled.addData(new Object[]{"s", 2L, "x", 1});
        // The second element is the sample: two adds under sample 2 sum to count 2, stamped 2 ×
        // 60000 = 120000.
        sampled.addData(new Object[]{"s", 2L, "x", 1});
        sampled.addData(new Object[]{"s", 3L, "x", 5});
        sampled.addData(new Object[]{"s", 4L, "x", 7});
        // At 180010 sample 2 has ended and is returned, while sample 3 with count 5 is still open,
        // so the next collect yields null.
        assertEquals("m,a=x count=2i 120000", sampled.collect(3 * 60000 + 10));
        assertNull("the sample in progress stays", sampled.collect(3 * 60000 + 20));
        // an update for a time in sample 3 drops that sample's sum, which would overwrite it
        sampled.dispatchUpdatedData(3 * 60000 + 30, new Object[]{"s", "x", 9});
        // The update at 180030 falls in sample 3 and drops its sum of 5, so at 300000 only sample
        // 4 is left: count 7 stamped 240000.
        assertEquals("m,a=x count=7i 240000", sampled.collect(5 * 60000));
    }

    @Test
    public void rangeDataKeepsEveryPointAndLinesAreEscaped() {
        // A tenth entry of true marks range data; action and source are tags, note is a string
        // field and time is numeric.
        StatRecord range = new StatRecord("r", "[[\"qos\",\"db\",\"\",\"m\",false,true,,,,true],[\"action\",\"source\"],[\"note\"],[\"time\"]]");
        assertTrue(range.isRangeData());
        range.addRangeData(new Object[]{"r", "on notify", "a,b", "say \"hi\"", 7});
        // Empty or null tags and fields are left out, which gives "m time=9i".
        range.addRangeData(new Object[]{"r", "", null, null, 9});
        // A point with no numeric value produces no line, so only two lines remain.
        range.addRangeData(new Object[]{"r", "x", "y", "z"});
        // collect joins every point, one per line.
        String[] lines = range.collect(0).split("\n");
        assertEquals(2, lines.length);
        // Spaces and commas in tag values are backslash-escaped, as are quotes inside a string
        // field; the regex doubles each backslash.
        assertTrue(lines[0], lines[0].matches("m,action=on\\\\ notify,source=a\\\\,b note=\"say \\\\\"hi\\\\\"\",time=7i \\d+"));
        assertTrue(lines[1], lines[1].matches("m time=9i \\d+"));
    }
}
