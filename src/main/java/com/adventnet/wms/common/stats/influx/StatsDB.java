/*
 * Keeps a process-wide table of stat records, one per definition key from StatsConf, and sends
 * each add call to the record named by its first argument. initialize must run first. It stores
 * the product name, builds the records, requires a non-empty seed list and starts the collector
 * and uploader threads. Until it succeeds, every add call returns without effect. Problems with
 * unknown or malformed keys are written as stats through the same add path.
 */
package com.adventnet.wms.common.stats.influx;

import com.adventnet.wms.common.components.constants.ComponentConstants;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatsDB {

    private static final Logger LOGGER = Logger.getLogger(StatsDB.class.getName());
    private static String prd = null;
    /**
     * Gates every add call. It turns true only after a non-empty seed list is found and the worker
     * threads have been started.
     */
    private static boolean initialized = false;
    private static final Hashtable<String, StatRecord> STAT_MAP = new Hashtable<>();
    public static final String STATS_ERROR = "stats_error";
    public static final String INFLUX_ERROR = "influx_http_error";

    public static boolean initialize() {
        return initialize("Unknown");
    }

    public static boolean initialize(String prd) {
        
        // Set before initErrorMonitoring because that call embeds this value in the moduleerror
        // measurement name. With the calls in the other order, that name would be built from null.
        StatsDB.prd = prd;
        StatsConf.initErrorMonitoring();
        try {
            ConcurrentHashMap<String, String> statsDefs = StatsConf.getStatDefs();
            Enumeration<String> enuKey = statsDefs.keys();
            while (enuKey.hasMoreElements()) {
                String statKey = enuKey.nextElement();
                try {
                    String statDef = statsDefs.get(statKey);
                    StatRecord stat = new StatRecord(statKey, statDef);
                    // A later initialize replaces records that have the same key, so definitions
                    // loaded since the last call take effect.
                    STAT_MAP.put(statKey, stat);
                } catch (Exception e) {
                    recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_MALFORMED.getErrorCode(), 1);
                    StatsDB.addData("statsdberror", statKey, "StatsKey_NotInitialized", getPrd(),STATS_ERROR, 1);
                }
            }
            
            ArrayList<String> seedList = (ArrayList) StatsConf.getSeedList();
            // With no seed server there is nowhere to send data, so initialization fails. This
            // also clears a flag that an earlier successful call had set.
            if (seedList == null || seedList.isEmpty()) {
                LOGGER.severe("PS-> Seed List is not initialised");
                StatsDB.initialized = false;
                return false;
            }
            
            // Repeat calls only rebuild the records. The worker threads are not started again
            // while the flag is already set.
            if (StatsDB.initialized) {
                return true;
            }
            Thread statsCollector = new Thread(new StatsCollector());
            statsCollector.start();
            Thread statsByteArrayUploader = new Thread(new StatsByteArrayUploader());
            statsByteArrayUploader.start();
            StatsDB.initialized = true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "PS --> Cannot initialised StatsDB", e);
        }
        return StatsDB.initialized;
    }

    public static void addData(Object... values) {

        if (!StatsDB.initialized) {
            return;
        }

        // values[0] is the stat key. The string concatenation turns a null into "null" instead of
        // throwing.
        String statKey = "" + values[0];
        StatRecord record = STAT_MAP.get(statKey);
        if (record == null) {
            // An unknown key is counted as a module error and is also reported under statsdberror,
            // with the reason text in its responsecode slot.
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_NOT_INITIALIZED.getErrorCode(), 1);
            addData("statsdberror", values[0], "statKey_not_defined", getPrd(), STATS_ERROR, 1);
            return;
        }
        if (record.isRangeData()) {
            record.addRangeData(values);
        }else if (record.isInstantDispatch()) {
            record.dispatchData(System.currentTimeMillis(),values);
        } else if (record.isSampleTimeAvailable()){
            values = addPos(values, System.currentTimeMillis() / record.getSampleTimeInMills());
            record.addData(values);
        } else {
            record.addData(values);
        }
    }

    public static void addDataInstant(long timems, Object... values) {

        if (!StatsDB.initialized) {
            return;
        }

        String statKey = "" + values[0];
        StatRecord record = STAT_MAP.get(statKey);
        if (record == null) {
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_NOT_INITIALIZED.getErrorCode(), 1);
            addData("statsdberror", values[0], "statKey_not_defined", getPrd(), STATS_ERROR, 1);
            return;
        }
        // Only instant-dispatch records accept a caller-supplied timestamp. Any other kind of
        // record is reported as a statsdberror and the values are dropped.
        if (record.isInstantDispatch()) {
            record.dispatchData(timems, values);
        } else {
            addData("statsdberror", values[0], "statKey_not_instant_dispatch", getPrd(), STATS_ERROR, 1);
        }
    }
    
    public static void updateDataInstantly(long timems, Object... values){
        if (!StatsDB.initialized) {
            return;
        }
        String statKey = "" + values[0];
        StatRecord record = STAT_MAP.get(statKey);
        if (record == null) {
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_NOT_INITIALIZED.getErrorCode(), 1);
            addData("statsdberror", values[0], "statKey_not_defined", getPrd(), STATS_ERROR, 1);
            return;
        }
        // Unlike addDataInstant, this does not check the dispatch kind; the values go to the
        // record whatever its kind.
        record.dispatchUpdatedData(timems, values);
    }

    /**
     * Returns a copy one slot longer, with num at index 1 and the old elements from index 1
     * shifted right. src must hold at least the key.
     */
    private static Object[] addPos(Object[] src, long num) {
        Object[] temp = new Object[src.length + 1];
        System.arraycopy(src, 0, temp, 0, 1);
        System.arraycopy(src, 1, temp, 2, src.length - 1);
        temp[1] = num;
        return temp;
    }

    /**
     * Returns the live table, not a copy, so callers in this package see records that are added or
     * replaced later.
     */
    protected static Hashtable getStatsMap() {
        return STAT_MAP;
    }

    public static ArrayList<String> getStatKeys() {
        // A snapshot of the keys, so later changes to the table do not change the returned list.
        return new ArrayList(STAT_MAP.keySet());
    }
    
    public static ConcurrentHashMap getStats(String statkey){
      // The key must be registered. For an unknown key, get returns null and this call throws
      // NullPointerException.
      return STAT_MAP.get(statkey).getStats();  
    }

    public static boolean isInitialized() {
        return initialized;
    }
   
    public static String getPrd(){
        return prd;
    }
    
    /**
     * Writes two stats with the same count: modulefailure, with the product name in its servertype
     * slot, and moduleerror, with the module and error codes. Both keys are defined by
     * StatsConf.initErrorMonitoring, which initialize calls first.
     */
    public static void recordError(int moduleCode, int errorCode, long count) {
        recordFailure(moduleCode, count);
        addData("moduleerror", moduleCode, errorCode, count);
    }

    private static void recordFailure(int moduleCode, long count) {
        addData("modulefailure", StatsDB.getPrd(), moduleCode, count);      
    }  
}
