package com.adventnet.wms.common.stats.influx;

import org.json.JSONArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One stat, read from its definition
 * {@code [[stattype, database, rp, measurement, instant, range, sampletime, ...], [tag names],
 * [string field names], [value field names]]}:
 * <ul>
 * <li>0 stat type: picks the StatsDispatcher that ships the lines;</li>
 * <li>1 database and 2 retention policy (empty for the default) the lines are written to;</li>
 * <li>3 measurement;</li>
 * <li>4 instant: true sends each call's line at once instead of aggregating it;</li>
 * <li>5 range: true keeps every call as a point of its own, with the time of the call;</li>
 * <li>6 sample time in milliseconds: a number above 0 aggregates per sample of that length;</li>
 * <li>later positions, and empty ones, are not read.</li>
 * </ul>
 * The values of a call are the stat key, then the tags, string fields and value fields in the
 * definition's order; a value left out or null is left out of the line. Aggregated calls sum their
 * values per set of tags and string fields until StatsCollector collects them. Lines are in line
 * protocol with a time in milliseconds.
 */
class StatRecord {

    private final String statType;
    private final String database;
    private final String rp;
    private final String measurement;
    private final boolean instantDispatch;
    private final boolean rangeData;
    private final long sampleTimeInMills;
    private final String[] tags;
    private final String[] stringFields;
    private final String[] valueFields;

    /** Sums per list of tag and string-field values; a sampled stat's list starts with its sample number. */
    private final ConcurrentHashMap<List<Object>, List<Number>> stats = new ConcurrentHashMap<List<Object>, List<Number>>();
    /**
     * Finished lines, each with the time of its call, held until collect takes them.
     */
    private final ConcurrentLinkedQueue<String> rangePoints = new ConcurrentLinkedQueue<String>();

    StatRecord(String statKey, String statDef) {
        JSONArray def = new JSONArray(statDef);
        JSONArray header = def.getJSONArray(0);
        this.statType = header.getString(0);
        this.database = header.getString(1);
        this.rp = header.getString(2);
        this.measurement = header.getString(3);
        // Positions 4 to 6 may be missing; the stat is then aggregated, not ranged and not
        // sampled.
        this.instantDispatch = header.optBoolean(4, false);
        this.rangeData = header.optBoolean(5, false);
        this.sampleTimeInMills = header.optLong(6, 0L);
        this.tags = names(def.getJSONArray(1));
        this.stringFields = names(def.getJSONArray(2));
        this.valueFields = names(def.getJSONArray(3));
    }

    private static String[] names(JSONArray array) {
        String[] names = new String[array.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = array.getString(i);
        }
        return names;
    }

    boolean isInstantDispatch() {
        return instantDispatch;
    }

    boolean isRangeData() {
        return rangeData;
    }

    boolean isSampleTimeAvailable() {
        return sampleTimeInMills > 0;
    }

    long getSampleTimeInMills() {
        return sampleTimeInMills;
    }

    ConcurrentHashMap getStats() {
        return stats;
    }

    String getStatType() {
        return statType;
    }

    String getDatabase() {
        return database;
    }

    String getRp() {
        return rp;
    }

    String getMeasurement() {
        return measurement;
    }

    /**
     * Adds the values to the sums of their tags and string fields; for a sampled stat values[1] is
     * the sample number that StatsDB put in.
     */
    void addData(Object[] values) {
        // values[0] is the stat key, so tags begin at 1, or at 2 after the sample number. For
        // example, with samples, two tags and one string field, the key is [sample, values[2],
        // values[3], values[4]] and the numbers start at values[5].
        int start = isSampleTimeAvailable() ? 2 : 1;
        List<Object> key = new ArrayList<Object>();
        if (start == 2) {
            key.add(values[1]);
        }
        for (int i = start; i < start + tags.length + stringFields.length; i++) {
            // Missing trailing values count as null, so shorter calls with the same values get the
            // same key.
            key.add(i < values.length ? values[i] : null);
        }
        // ConcurrentHashMap runs merge atomically per key, so calls on one key from several
        // threads are summed without loss.
        stats.merge(key, Arrays.asList(numbers(values, start + tags.length + stringFields.length)), StatRecord::sum);
    }

    void addRangeData(Object[] values) {
        // Each point takes the time of its call, so range calls are never merged.
        String line = line(values, 1, System.currentTimeMillis());
        if (line != null) {
            rangePoints.add(line);
        }
    }

    void dispatchData(long timems, Object[] values) {
        String line = line(values, 1, timems);
        if (line != null) {
            StatsByteArrayUploader.upload(statType, database, rp, line.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Sends the values at once as the point of that time, which replaces a point written before
     * for the same series and time; what is held for those tags (of a sampled stat, in the sample
     * that the time falls in) is dropped, so that it cannot overwrite this point later.
     */
    void dispatchUpdatedData(long timems, Object[] values) {
        List<Object> key = new ArrayList<Object>();
        if (isSampleTimeAvailable()) {
            // For example, with 60000 ms samples a time of 125000 falls in sample 2.
            key.add(timems / sampleTimeInMills);
        }
        for (int i = 1; i < 1 + tags.length + stringFields.length; i++) {
            key.add(i < values.length ? values[i] : null);
        }
        stats.remove(key);
        dispatchData(timems, values);
    }

    /**
     * Takes the lines held so far: every range point, and the sums of aggregated calls, of a sampled
     * stat only those of samples that have ended. Returns null when there are none.
     */
    String collect(long now) {
        StringBuilder lines = new StringBuilder();
        for (String point; (point = rangePoints.poll()) != null; ) {
            append(lines, point);
        }
        // Left at 0 for unsampled stats and not read then.
        long currentSample = isSampleTimeAvailable() ? now / sampleTimeInMills : 0;
        Iterator<Map.Entry<List<Object>, List<Number>>> it = stats.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<List<Object>, List<Number>> entry = it.next();
            List<Object> key = entry.getKey();
            long time = now;
            // Index 0 stands for the stat key, so line reads from 1 as it does for a call's
            // values.
            Object[] values = new Object[1 + key.size() + valueFields.length];
            int start = 0;
            if (isSampleTimeAvailable()) {
                long sample = ((Number) key.get(0)).longValue();
                // The current sample and later ones may still get calls, so they wait. With 60000
                // ms samples and now at 125000, sample 2 waits and sample 1 is written at time
                // 60000.
                if (sample >= currentSample) {
                    continue;
                }
                time = sample * sampleTimeInMills;
                start = 1;
            }
            // Removing takes in any sum merged after the iterator read the entry. Null means
            // another collect has already taken it.
            List<Number> sums = stats.remove(key);
            if (sums == null) {
                continue;
            }
            for (int i = start; i < key.size(); i++) {
                values[1 + i - start] = key.get(i);
            }
            // The sums follow the tag and string-field values, as value fields follow them in a
            // call.
            System.arraycopy(sums.toArray(), 0, values, 1 + key.size() - start, sums.size());
            append(lines, line(values, 1, time));
        }
        return lines.length() == 0 ? null : lines.toString();
    }

    private static void append(StringBuilder lines, String line) {
        if (line != null) {
            if (lines.length() > 0) {
                lines.append('\n');
            }
            lines.append(line);
        }
    }

    private Number[] numbers(Object[] values, int from) {
        Number[] numbers = new Number[valueFields.length];
        for (int i = 0; i < numbers.length; i++) {
            Object value = from + i < values.length ? values[from + i] : null;
            if (value instanceof Number) {
                numbers[i] = (Number) value;
            } else if (value != null) {
                try {
                    // Text such as "3" becomes a Double, so its field is written as a float, not
                    // an integer.
                    numbers[i] = Double.valueOf(value.toString());
                } catch (NumberFormatException e) {
                    // not a number: the field is left out
                }
            }
        }
        return numbers;
    }

    private static List<Number> sum(List<Number> a, List<Number> b) {
        Number[] sums = new Number[a.size()];
        for (int i = 0; i < sums.length; i++) {
            Number x = a.get(i);
            Number y = b.get(i);
            if (x == null || y == null) {
                // A field missing from one call keeps the other call's value.
                sums[i] = x == null ? y : x;
            } else if (isWhole(x) && isWhole(y)) {
                // Whole numbers stay long and are written as integers. One double makes the sum a
                // double. Long sums wrap on overflow.
                sums[i] = x.longValue() + y.longValue();
            } else {
                sums[i] = x.doubleValue() + y.doubleValue();
            }
        }
        return Arrays.asList(sums);
    }

    private static boolean isWhole(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    /**
     * The line protocol line of values laid out from index start as tags, string fields and value
     * fields; null when no value field is set.
     */
    private String line(Object[] values, int start, long time) {
        StringBuilder line = new StringBuilder(escape(measurement, false));
        int i = start;
        for (String tag : tags) {
            Object value = i < values.length ? values[i] : null;
            // An empty tag value is left out, the same as a null one.
            if (value != null && !value.toString().isEmpty()) {
                line.append(',').append(escape(tag, false)).append('=').append(escape(value.toString(), false));
            }
            i++;
        }
        StringBuilder fields = new StringBuilder();
        for (String field : stringFields) {
            Object value = i < values.length ? values[i] : null;
            // An empty string field is still written, as "".
            if (value != null) {
                appendField(fields, field, '"' + escape(value.toString(), true) + '"');
            }
            i++;
        }
        boolean hasValue = false;
        Number[] numbers = numbers(values, i);
        for (int v = 0; v < numbers.length; v++) {
            if (numbers[v] != null) {
                // Whole numbers get the integer suffix, e.g. 5 becomes 5i; others are written as
                // they are, e.g. 2.5.
                appendField(fields, valueFields[v], isWhole(numbers[v]) ? numbers[v].longValue() + "i" : numbers[v].toString());
                hasValue = true;
            }
        }
        // Only value fields count here; string fields alone give no line.
        if (!hasValue) {
            return null;
        }
        return line.append(' ').append(fields).append(' ').append(time).toString();
    }

    private static void appendField(StringBuilder fields, String name, String value) {
        if (fields.length() > 0) {
            fields.append(',');
        }
        fields.append(escape(name, false)).append('=').append(value);
    }

    private static String escape(String text, boolean quoted) {
        if (quoted) {
            // Backslashes are escaped first, so the backslashes added for quotes are not doubled.
            // For example, a"b becomes a\"b.
            return text.replace("\\", "\\\\").replace("\"", "\\\"");
        }
        // Names and tag values escape comma, equals and space: a b=c becomes a\ b\=c.
        return text.replace(",", "\\,").replace("=", "\\=").replace(" ", "\\ ");
    }
}
