package com.adventnet.wms.common;

import com.adventnet.wms.common.exception.WMSException;

/**
 * Ids unique across calls, threads and the nodes of a cluster. An id is, from the high bits down:
 * 40 bits of milliseconds since 2020-01-01 UTC, 3 bits of cluster id, 7 bits of node id and a
 * 9-bit sequence within the millisecond, so every id stays below 2^59.
 */
public class WmsUIDGenerator {

    private static final long EPOCH = 1577836800000L;
    private static final int SEQUENCE_BITS = 9;
    private static final int NODE_BITS = 7;
    private static final int CLUSTER_BITS = 3;

    private static long nodePart = -1L;
    private static long lastTime = -1L;
    private static long sequence = 0L;

    /**
     * Sets the node and cluster of this process once; a second call is refused.
     */
    public static synchronized void initialize(long nodeId, long clusterId) throws WMSException {
        // The refusal keeps the node part fixed for the life of the process.
        if (nodePart >= 0) {
            throw new WMSException("WmsUIDGenerator already initialized");
        }
        // For example, nodeId 5 and clusterId 2 give nodePart ((2 << 7) | 5) << 9 = 133632.
        if (nodeId < 0 || nodeId >= (1L << NODE_BITS) || clusterId < 0 || clusterId >= (1L << CLUSTER_BITS)) {
            throw new WMSException("Invalid node id " + nodeId + " or cluster id " + clusterId);
        }
        nodePart = ((clusterId << NODE_BITS) | nodeId) << SEQUENCE_BITS;
    }

    public static synchronized Long getUniqueId() throws WMSException {
        if (nodePart < 0) {
            throw new WMSException("WmsUIDGenerator not initialized");
        }
        long now = System.currentTimeMillis();
        // When the clock goes back, ids stay on lastTime, so they never go backward.
        if (now < lastTime) {
            now = lastTime;
        }
        if (now == lastTime) {
            // The 9-bit mask wraps 511 to 0.
            sequence = (sequence + 1) & ((1L << SEQUENCE_BITS) - 1);
            if (sequence == 0) {
                // This millisecond's sequence is used up: the ids go on in the next one.
                now = lastTime + 1;
            }
        } else {
            sequence = 0;
        }
        lastTime = now;
        // The time sits above 19 bits of cluster, node and sequence.
        return ((now - EPOCH) << (SEQUENCE_BITS + NODE_BITS + CLUSTER_BITS)) | nodePart | sequence;
    }
}
