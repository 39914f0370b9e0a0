package com.adventnet.wms.common.components.net.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

/**
 * Builds WCP packets and converts them to and from their wire form, which both ends use. All
 * numbers are big-endian, all text UTF-8:
 * <pre>
 * long   packet id
 * int    packet type
 * long   flags
 * long   net-in time (-1 when not set)
 * int    number of header entries, then for each entry:
 *          int key length, key bytes, int value length, value bytes
 * int    payload type
 * int    payload length, then the payload bytes
 * </pre>
 * An ack is a packet of type 2 whose payload type is the type of the packet it acknowledges, with
 * the acknowledged packet's id, no header and no payload.
 */
public class WCPPacketizer {

    public static WCPPacket getPacketFromData(long packetId, int packetType, long flag, Hashtable<String, String> header, int payLoadType, byte[] data) {
        return new WCPPacket(packetId, packetType, flag, header, payLoadType, data);
    }

    /**
     * The ack of a packet: its id, type 2, and the acknowledged packet's type as payload type.
     */
    public static WCPPacket getPacketFromData(long packetId, int packetType, int ackedPacketType) {
        return new WCPPacket(packetId, packetType, WCPConstants.WCP_FLAG_EMPTY, null, ackedPacketType, null);
    }

    /**
     * Reads a packet from its wire form.
     *
     * @throws Exception if the bytes are not one whole packet
     */
    public static WCPPacket getDataFromPacket(byte[] data) throws Exception {
        // ByteBuffer is big-endian by default, which matches DataOutputStream in toBytes. Too few
        // bytes throw BufferUnderflowException, which is an Exception like the checks below.
        ByteBuffer in = ByteBuffer.wrap(data);
        long packetId = in.getLong();
        int packetType = in.getInt();
        long flag = in.getLong();
        long netInTime = in.getLong();
        int entries = in.getInt();
        // Each entry takes at least 8 bytes for its two lengths, so a larger count cannot fit in
        // what is left. For example, 40 bytes left allow at most 5 entries. Rejecting it here
        // stops a corrupt count before the loop.
        if (entries < 0 || entries > in.remaining() / 8) {
            throw new Exception("Invalid WCP header count " + entries);
        }
        Hashtable<String, String> header = new Hashtable<String, String>();
        for (int i = 0; i < entries; i++) {
            // The key is read in its own statement so that it is taken from the buffer before the
            // value.
            String key = readText(in);
            header.put(key, readText(in));
        }
        int payLoadType = in.getInt();
        byte[] payLoad = readBytes(in);
        // Extra bytes mean the data was more than one packet.
        if (in.hasRemaining()) {
            throw new Exception("Invalid WCP packet: " + in.remaining() + " bytes after the payload");
        }
        WCPPacket packet = new WCPPacket(packetId, packetType, flag, header, payLoadType, payLoad);
        // The net-in time is not a constructor argument, so it is set afterwards.
        packet.setNetInTime(netInTime);
        return packet;
    }

    static byte[] toBytes(WCPPacket packet) {
        try {
            // The fixed fields take 40 bytes (three longs and four ints besides the packet id);
            // the stream grows past 64 as needed.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(64 + packet.getPayLoadData().length);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(packet.getPacketId());
            out.writeInt(packet.getPacketType());
            out.writeLong(packet.getFlag());
            out.writeLong(packet.getNetInTime());
            Hashtable<String, String> header = packet.getHeaderAsTable();
            // Holding the table's lock keeps other threads from putting or removing while its size
            // and entries are written. The count therefore matches the entries that follow, and
            // the iteration cannot fail part way.
            synchronized (header) {
                out.writeInt(header.size());
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    // Lengths count UTF-8 bytes, not characters: "é" is one character but two
                    // bytes.
                    writeBytes(out, entry.getKey().getBytes(StandardCharsets.UTF_8));
                    writeBytes(out, entry.getValue().getBytes(StandardCharsets.UTF_8));
                }
            }
            out.writeInt(packet.getPayLoadType());
            writeBytes(out, packet.getPayLoadData());
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail.
            throw new IllegalStateException(e);
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readText(ByteBuffer in) throws Exception {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(ByteBuffer in) throws Exception {
        int length = in.getInt();
        // The length is checked before the array is made, so a corrupt length cannot allocate a
        // huge array or read past the packet.
        if (length < 0 || length > in.remaining()) {
            throw new Exception("Invalid WCP length " + length + " with " + in.remaining() + " bytes left");
        }
        byte[] bytes = new byte[length];
        in.get(bytes);
        return bytes;
    }
}
