/*
 * Holds the static configuration the stats code reads: stat definitions keyed by stat key, the
 * seed list of stats servers and this host's address. Definitions can be merged in at any time
 * through initialize or loadStatsKeyDef. initErrorMonitoring adds the built-in error and usage
 * definitions that StatsDB itself writes to. getServer hands out seed servers in round-robin
 * order.
 */
package com.adventnet.wms.common.stats.influx.conf;

import com.adventnet.wms.common.stats.influx.StatsDB;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatsConf {

    private static String serverIP;

    static {
        try {
            // Resolved once, at class load. It stays null if the local host cannot be resolved.
            serverIP = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
        }
    }

    /**
     * Round-robin cursor, shared across all callers; getServer moves it under the class lock.
     */
    private static int serversMapIndex = 0;
    private static List<String> seedList = new ArrayList<String>();
    private static final ConcurrentHashMap<String, String> STATS_DEFS = new ConcurrentHashMap<String, String>();

    public static boolean initialize(Map<String, String> statsDefs) {
        try {
            // Merges into the existing definitions. A null map, or a null key or value, makes
            // putAll throw and the method return false.
            STATS_DEFS.putAll(statsDefs);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static List<String> getSeedList() {
        return seedList;
    }

    public static synchronized String getServer() {
        int size = seedList.size();
        if (size <= 0) {
            return null;
        } else if (size == 1) {
            return seedList.get(0);
        }
        // The index is reset here rather than at increment time, so a list that has shrunk since
        // the last call is still indexed in range. With three servers, successive calls return
        // entries 0, 1, 2, 0.
        if (serversMapIndex >= size) {
            serversMapIndex = 0;
        }
        return seedList.get(serversMapIndex++);
    }

    public static void setSeedList(List<String> seedList) {
        // Stores the caller's list itself, so later changes the caller makes to that list are seen
        // by getServer.
        StatsConf.seedList = seedList;
    }

    public static boolean loadStatsKeyDef(Hashtable<String, String> defs) {
        try {
            STATS_DEFS.putAll(defs);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static ConcurrentHashMap<String, String> getStatDefs() {
        return STATS_DEFS;
    }

    public static String getServerIp() {
        return serverIP;
    }

    public static void initErrorMonitoring() {
        errorInstrumentation();
        moduleInstrumentation();
        monitorInfluxUsage();
    }

    private static void errorInstrumentation() {
        //Capturing error from Stat Record
        STATS_DEFS.put("statsdberror", "[[\"metric\",\"statsdb_api\",\"\","
                + "\"error\",false],"
                + "[\"statskey\",\"responsecode\",\"prd\",\"errortype\"],[],"
                + "[\"count\"]]");
    }

    private static void moduleInstrumentation() {
        // The measurement name embeds the current product name, giving for example "chat_error",
        // so StatsDB.getPrd must already be set when this runs.
        STATS_DEFS.put("moduleerror", "[[\"metric\",\"errorinfo_api\",\"\","
                + "\"" + StatsDB.getPrd() + "_error\",false],"
                + "[\"modulecode\",\"errorcode\"],[],"
                + "[\"count\"]]");
        
        STATS_DEFS.put("modulefailure", "[[\"metric\",\"errorinfo_api\",\"\","
                + "\"overall\",false],"
                + "[\"servertype\",\"modulecode\"],[],"
                + "[\"count\"]]");
    }

    private static void monitorInfluxUsage() {
        STATS_DEFS.put("influx_write_usage", "[[\"qos\",\"qos_statsdb_api\",\"\","
        		+ "\"influx_write_usage\",false],"
                + "[\"db\",\"msr\",\"prd\"],[],"
                + "[\"count\"]]");
    }
}
