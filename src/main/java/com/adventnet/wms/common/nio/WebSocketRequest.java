/*
 * Runs a WebSocket client session on top of the NIO HTTP request machinery. connect adds the
 * upgrade headers and hands the request to a selector pool, and parseResponse accepts the reply
 * only if it agrees to upgrade. After that, readData splits incoming bytes into frames with
 * getReadFrame and builds payloads that may span several reads, and addFrame joins fragments into
 * whole messages for the response. Outgoing messages are framed and masked as soon as they are
 * written and wait in writeQueue until the handshake is done. doPing and the timestamps keep the
 * idle and inactivity checks working.
 */
package com.adventnet.wms.common.nio;

import com.adventnet.wms.common.Base64;
import com.adventnet.wms.common.exception.WMSCommunicationException;
import com.adventnet.wms.common.exception.WMSException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

/**
 * <p>
 * This class connects to the url and executes the request and returns a
 * response to the application handler.
 * </p>
 * 
 */
public class WebSocketRequest extends HttpRequest {

	private static Logger logger = Logger.getLogger(WebSocketRequest.class.getName());

	/**
	 * Set only by a successful upgrade reply; until then readData parses no frames and write only
	 * queues.
	 */
	private boolean handshakedone = false;
	/**
	 * Payload of the frame being received, kept across reads while it is still incomplete; null
	 * between frames. rf holds that frame's header.
	 */
	private ByteBuffer wsdataBuffer = null;
	private ReadFrame rf = null;

	// Used for the handshake key and the frame masking keys
	private Random random = new SecureRandom();

	/**
	 * WebSocket protocol version sent in the Sec-WebSocket-Version header.
	 */
	private final int VERSION = 13;
	protected int readtimeout = 5 * 60 * 1000;

	public static final int OPCODE_CONTINUATION = 0x0;
	public static final int OPCODE_TEXT = 0x1;
	public static final int OPCODE_BINARY = 0x2;
	public static final int OPCODE_CLOSE = 0x8;
	public static final int OPCODE_PING = 0x9;
	public static final int OPCODE_PONG = 0xA;

	/**
	 * In milliseconds; sets when the next ping is due and, multiplied by five, the inactivity
	 * limit.
	 */
	private int ping_interval = 15 * 1000;
	/**
	 * lastpingtime is updated by doPing and lastresptime by each non-empty read; isInactive
	 * compares the two.
	 */
	private long lastpingtime = System.currentTimeMillis();
	private long lastresptime = System.currentTimeMillis();

	/**
	 * Holds WriteFrame objects in order until they can be sent; it is drained from the head by
	 * flushWriteQueue and doPing.
	 */
	private ConcurrentLinkedQueue writeQueue = new ConcurrentLinkedQueue();

	// The frames of a fragmented message, gathered until its final frame
	private ByteArrayOutputStream fragments = new ByteArrayOutputStream();

	/**
	 * Always issues a GET, since the upgrade handshake is an HTTP GET.
	 */
	public WebSocketRequest(String url, int port, HttpRequestEventListener listener) throws Exception {
		super(url, port, "GET", listener);
	}

	/**
	 * The handshake key is 16 random bytes in Base64. The headers must be added before
	 * createRequestWrapper so they are part of the request that is sent.
	 */
	@Override
	public void connect() throws IOException {
		addHeader("Upgrade", "websocket");
		addHeader("Connection", "Upgrade");
		addHeader("Sec-WebSocket-Version", "" + VERSION);
		addHeader("Sec-WebSocket-Key", Base64.encodeByte(getRandomBytes(16)), false);
		createRequestWrapper();
		SelectorPoolFactory.getInstance(port).connect(host, port, this);
	}

	/**
	 * Converts seconds to milliseconds. The new value is used the next time a ping expiry is
	 * scheduled.
	 */
	public void setPingInterval(int seconds) {
		ping_interval = seconds * 1000;
	}

	/**
	 * Only runs frame parsing once the handshake is done. Reads of zero bytes are counted, and the
	 * request fails after maxZeroReadCount of them in a row.
	 */
	public void readData(SelectionKey key) throws IOException, CancelledKeyException {

		if (this.key == null) {
			this.key = key;
		}

		// Reading data from channel
		int count = -1;

		if (isSSL) {
			if (ssl.doHandshake(key)) {
				count = ssl.read();
				byteBuffer = ssl.getDataBuffer();
			}
		} else {
			count = ((SocketChannel) key.channel()).read(byteBuffer);
		}

		// Any data at all counts as a response for isInactive.
		if (count > 0) {
			zeroReadCount = 0;
			lastresptime = System.currentTimeMillis();
			// Skip the header. Then Parse The DATA
			if (isHeaderComplete(byteBuffer) && handshakedone) {

				// Reading Data

				int pendingcount = count;

				// pendingcount starts as the byte count of this read and drops by each payload
				// that is taken. A frame still in progress from an earlier read is resumed here
				// without parsing a header.
				while (true) {

					if (wsdataBuffer == null) {

						try {
							rf = getReadFrame(byteBuffer);
						} catch (WMSException wex) {
							// keep the partial frame header for the next read
							this.key.interestOps(SelectionKey.OP_READ);
							// getReadFrame leaves the position unchanged when it throws, so
							// compact keeps the partial header bytes for the next read.
							byteBuffer.compact();
							return;
						}

						if (rf.isCloseFrame()) {
							close();
							EventDispatcher.process(this, -4);
							return;
						}

						int plsize = rf.getPayloadSize();

						if (plsize < 0) {
							close();
							EventDispatcher.process(this, -4);
							return;
						}

						// An empty data frame adds nothing. It is passed on only when a fragmented
						// message is pending, so an empty final continuation still completes that
						// message.
						if (plsize == 0) {
							if (rf.isValidFrame() && fragments.size() > 0) {
								addFrame(rf, new byte[0]);
							}
							continue;
						}

						wsdataBuffer = ByteBuffer.allocate(plsize);

						int clen  = plsize;

						// clen is the part of the payload present in this read, at most plsize.
						if( byteBuffer.remaining() < plsize ) {
						clen = byteBuffer.remaining();
						}
						if (clen > 0) {
							byte[] wsresponse = new byte[clen];
							byteBuffer.get(wsresponse);

							wsdataBuffer.put(wsresponse);

							// The whole payload was present, so it is delivered now and parsing
							// goes on with any bytes that follow it.
							if( clen == plsize ) {

								if (rf.isValidFrame()) {
									addFrame(rf, wsresponse);
								}

								rf = null;
								key.interestOps(SelectionKey.OP_READ);

								int chunkDatalen = wsresponse.length;
								pendingcount -= chunkDatalen;

								wsresponse = null;
								wsdataBuffer = null;

								if( byteBuffer.hasRemaining() ) {
									continue;
								}
							}
							else {
								key.interestOps(SelectionKey.OP_READ);
							}
						}
						else {
							key.interestOps(SelectionKey.OP_READ);
						}
					}

					// The buffer is used up. A partly filled wsdataBuffer stays for the next
					// readData call to finish.
					if (!byteBuffer.hasRemaining()) {
						key.interestOps(SelectionKey.OP_READ);
						clearBuffer(byteBuffer);
						break;
					}

					// Resuming a payload that still needs more than this read brought: take
					// everything and wait. For example, with 300 bytes needed, 100 received
					// earlier and 150 now, 200 are still needed, which is more than 150, so all
					// 150 are stored.
					if (!((wsdataBuffer.limit() - wsdataBuffer.position()) <= pendingcount)) {
			
						byte[] data = new byte[pendingcount];
						byteBuffer.get(data);
						wsdataBuffer.put(data);
						data = null;
						clearBuffer(byteBuffer);
						key.interestOps(SelectionKey.OP_READ);

						break;
					}

                                        // This read holds the rest of the payload, so only the
                                        // missing bytes are taken, the frame is delivered, and the
                                        // loop goes on to the next header.
                                        byte data[] = new byte[(wsdataBuffer.limit() - wsdataBuffer.position())];
                                        byteBuffer.get(data);
                                        wsdataBuffer.put(data);
                                        int dataLen = data.length;

                                        byte[] wsData = new byte[wsdataBuffer.limit()];

                                        wsdataBuffer.flip();
                                        wsdataBuffer.get(wsData);

                                        if (rf.isValidFrame()) {
                                                addFrame(rf, wsData);
                                        }

                                        rf = null;
                                        wsData = null;
                                        wsdataBuffer = null;
                                        key.interestOps(SelectionKey.OP_READ);
					pendingcount -= dataLen;
					data = null;
				}
			} else {
				key.interestOps(SelectionKey.OP_READ);
			}
		}

		else if (count < 0) {
			// A read of -1 means the peer closed the stream.
			throw new IOException("Read -1");
		} else if (count == 0) {
			zeroReadCount++;
			key.interestOps(SelectionKey.OP_READ);

			if (zeroReadCount > maxZeroReadCount) {
				throw new IOException("Key Read Count = 0 : Max Crossed");
			}
		}
	}

	/**
	 * Queues a message for the listener once its final frame has come.
	 */
	private void addFrame(ReadFrame frame, byte[] payload) {
		// Payloads build up until a frame with the FIN bit set; the joined message then becomes
		// one response chunk, followed by event 3.
		fragments.write(payload, 0, payload.length);
		if (frame.finSet) {
			response.addChunk(fragments.toByteArray());
			fragments.reset();
			EventDispatcher.process(this, 3);
		}
	}

	public ReadFrame getReadFrame(ByteBuffer bb) throws WMSException {

		// Reads with absolute gets from the current position and moves the position past the
		// header only on success. Example: bytes 0x81 0x05 give FIN set, opcode 1 (text), payload
		// 5, and the position moves by 2.
		int i = bb.position();

		int payloadSize = -1;
		boolean finSet = true;
		int opcode = 0x0;

		if (bb.remaining() == 0) {
			throw new WMSException("Insufficient Data");
		}

		byte header = bb.get(i);
		i++;

		finSet = (((header >> 7) & 0x1) == 0x1) ? true : false;
		opcode = (header & 0x0F);

		// A close frame is returned before any length bytes are needed.
		if (opcode == OPCODE_CLOSE) {
			return new ReadFrame(opcode);
		}

		if (bb.remaining() < 2) {
			throw new WMSException("Insufficient Data");
		}

		byte plen = bb.get(i);
		i++;

		// plen is a signed byte, so a length byte with its top bit set is negative, matches no
		// branch and ends up as size 0. Example: 0x7E 0x01 0x00 selects the two-byte form and
		// gives 256.
		if (plen > 0 && plen < 126) {
			payloadSize = plen;
		} else if (plen == 126) {
			if (bb.remaining() < 4) {
				throw new WMSException("Insufficient Data");
			}
			payloadSize = (((bb.get(i) & 0xFF) << 8) | (bb.get(i + 1) & 0xFF));
			i += 2;
		} else if (plen == 127) {
			if (bb.remaining() < 10) {
				throw new WMSException("Insufficient Data");
			}
			// Joins eight big-endian length bytes into an int.
			payloadSize = (((((((bb.get(i) & 0xFF) << 8 | bb.get(i + 1) & 0xFF) << 8 | bb.get(i + 2) & 0xFF) << 8
					| bb.get(i + 3) & 0xFF) << 8 | bb.get(i + 4) & 0xFF) << 8 | bb.get(i + 5) & 0xFF) << 8
					| bb.get(i + 6) & 0xFF) << 8 | bb.get(i + 7) & 0xFF;
			i += 8;
		}

		// A length of 0, or any value left at -1, becomes 0.
		if (payloadSize < 1) {
			payloadSize = 0;
		}

		bb.position(i);

		return new ReadFrame(opcode, payloadSize, finSet);
	}

	/**
	 * <p>
	 * Parses the response and exits once the header is completed.
	 * </p>
	 * 
	 * @param bb
	 * @throws IOException
	 */

	public void parseResponse(ByteBuffer bb) throws IOException {

		if (!headerread) {

			// Only the first headerLength bytes are read as header text; the status line is split
			// into version, code and message.
			bb.flip();
			byte headerData[] = new byte[headerLength];
			bb.get(headerData);

			BufferedReader br = new BufferedReader(new StringReader(new String(headerData)));

			String line = br.readLine();
			String[] tokens = line.split(" ", 3);

			String version = tokens[0];

			// Response code
			String responsecode = tokens[1];

			// responsestatus message
			String responsestatusmsg = tokens[2];

			response.setResponseCode(responsecode);
			response.setResponseMessage(responsestatusmsg);

			while ((line = br.readLine()) != null && !line.equals("")) {
				// Header names are stored in lower case so that the "upgrade" and "connection"
				// lookups below match whatever case the server uses.
				tokens = line.split(": ", 2);

				if (tokens.length == 2) {
					response.addHeader(tokens[0].toLowerCase(), tokens[1]);
				} else {
					logger.info("MALFORMWRONGHEADER " + line);
				}
			}

			headerData = null;

			// Connection may list several tokens, such as "keep-alive, Upgrade", so it is split on
			// spaces, commas and semicolons before looking for "upgrade".
			if (response.getResponseHeader("upgrade") != null && response.getResponseHeader("upgrade").toLowerCase().equals("websocket")
					&& response.getResponseHeader("connection") != null && Arrays.asList(response.getResponseHeader("connection").toLowerCase().split("[\\s,;]+")).contains("upgrade")) {

				// Starts ping tracking and replaces the read timeout, then sends the messages that
				// were queued before the handshake finished.
				handshakedone = true;
				response.prepareWSResponseQueue();
				pingExpireTime = System.currentTimeMillis() + ping_interval;
				PingTimeOutListener.TRACKER.touch(pingExpireTime, this);
				ReadTimeOutListener.TRACKER.remove(readexpiretime, this);
				flushWriteQueue();
			}

			else {
				// Any other reply reports event -1 and closes the connection.
				EventDispatcher.process(this, -1);
				close();
			}
		}

		headerread = true;
	}

	public void write(String msg) throws IOException {

		if (closed) {
			throw new IOException("Connection isn't alive");
		}

		try {

			// The frame is built and masked here, so a bad message fails at once and does not wait
			// in the queue.
			writeQueue.add(new WriteFrame(OPCODE_TEXT, msg));

		} catch (WMSCommunicationException wcex) {
			throw new IOException("Write Failure");
		}

		// Before the handshake the message stays queued and parseResponse sends it.
		if (handshakedone) {
			flushWriteQueue();
		}
	}

	public void write(byte[] msg) throws IOException {

		if (closed) {
			throw new IOException("Connection isn't alive");
		}

		try {
			writeQueue.add(new WriteFrame(OPCODE_BINARY, msg));
		} catch (WMSCommunicationException wcex) {
			throw new IOException("Write Failure");
		}

		if (handshakedone) {
			flushWriteQueue();
		}
	}

	private void flushWriteQueue() throws IOException {
		WriteFrame frame;

		// Sends frames in queue order and stops at the first failure, leaving the rest queued.
		while ((frame = (WriteFrame) writeQueue.poll()) != null) {
			try {
				writeWSData(frame);
			} catch (Exception e) {
				throw new IOException("Write Failure", e);
			}
		}
	}

	public void close() {

		// Each cleanup step has its own try, so a failure, such as a null key, does not skip the
		// later steps; closed is set last.
		try {
			writeWSData(new WriteFrame(OPCODE_CLOSE, ""));
		} catch (Exception e) {}

		PingTimeOutListener.TRACKER.remove(pingExpireTime, this);

		try {
			ReadTimeOutListener.TRACKER.remove(readexpiretime, this);
		} catch (Exception ex) {}

		try {
			if (isSSL) {
				ssl.close();
			} else {
				sc.close();
			}

		} catch (Exception e) {}

		try {
			key.channel().close();
		} catch (Exception e) {}
		try {
			key.cancel();
		} catch (Exception ex) {}

		closed = true;
	}

	public void doPing() {

		WriteFrame frame;

		try {
			// A queued message is sent in place of the ping; with nothing queued, a one-character
			// text frame keeps the link active.
			frame = (WriteFrame) writeQueue.poll();

			if (frame == null) {
				writeWSData(new WriteFrame(OPCODE_TEXT, "-"));
			} else {
				writeWSData(frame);
			}

			lastpingtime = System.currentTimeMillis();
			long oldTime = pingExpireTime;

			pingExpireTime = System.currentTimeMillis() + ping_interval;

			// Moves the tracker entry from the old expiry to the new one. Failures are ignored,
			// and the timestamps are then left unchanged.
			PingTimeOutListener.TRACKER.update(oldTime, pingExpireTime, this);
		} catch (Exception e) {}
	}

	public void writeWSData(WriteFrame frame) throws Exception {

		if (frame == null) {
			return;
		}

		// A non-blocking channel may accept only part of the buffer, so the loop retries with 1 ms
		// pauses until every byte is written, which blocks the calling thread meanwhile.
		ByteBuffer writeBB = ByteBuffer.wrap(frame.getBytes());

		if (isSSL) {
			while (writeBB.hasRemaining()) {
				ssl.write(writeBB);

				try {
					Thread.sleep(1);
				} catch (Exception ex) {}
			}
		} else {
			while (writeBB.hasRemaining()) {
				sc.write(writeBB);

				try {
					Thread.sleep(1);
				} catch (Exception ex) {}
			}
		}
	}

	public long getLastPingTime() {
		return lastpingtime;
	}

	public long getLastRespTime() {
		return lastresptime;
	}

	public boolean isInactive() {
		// True only when nothing has arrived since the last ping and the silence is longer than
		// five intervals, which is 75000 ms at the default of 15000.
		return (lastresptime < lastpingtime) && (System.currentTimeMillis() - lastresptime) > ping_interval * 5;
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * The header of one received frame. The single-argument form is used only for close frames, so
	 * their size stays -1.
	 */
	class ReadFrame {

		private int payloadSize = -1;
		private int opcode = 0x0;
		private boolean finSet = true;

		public ReadFrame(int opcode) {
			this.opcode = opcode;
		}

		public ReadFrame(int opcode, int payloadSize, boolean finSet) {
			this.payloadSize = payloadSize;
			this.opcode = opcode;
			this.finSet = finSet;
		}

		public int getPayloadSize() {
			return payloadSize;
		}

		/**
		 * Only data opcodes are delivered; ping and pong payloads are read and dropped.
		 */
		public boolean isValidFrame() {
			return (opcode == OPCODE_TEXT || opcode == OPCODE_BINARY || opcode == OPCODE_CONTINUATION);
		}

		public boolean isCloseFrame() {
			return (opcode == OPCODE_CLOSE);
		}
	}

	/**
	 * One complete outgoing frame, encoded in full when it is constructed.
	 */
	class WriteFrame {

		private byte opcode;
		private byte[] data;

		public WriteFrame(int opcode, String strData) throws WMSCommunicationException {
			this(opcode, strData, true);
		}

		public WriteFrame(int opcode, byte[] byteData) throws WMSCommunicationException {
			this(opcode, byteData, true);
		}

		public WriteFrame(int opcode, String strData, boolean mask) throws WMSCommunicationException {

			try {
				this.opcode = (byte) opcode;
				data = prepareFrame(strData.getBytes("UTF-8"), mask);
			} catch (WMSCommunicationException wce) {
				throw wce;
			} catch (Exception e) {
				throw new WMSCommunicationException("Unable to prepare write frame [TEXT] : " + e.getMessage());
			}
		}

		public WriteFrame(int opcode, byte[] byteData, boolean mask) throws WMSCommunicationException {

			try {
				this.opcode = (byte) opcode;
				// Masking XORs the array in place, so a copy protects the caller's bytes.
				data = prepareFrame(byteData.clone(), mask);
			} catch (WMSCommunicationException wce) {
				throw wce;
			} catch (Exception e) {
				throw new WMSCommunicationException("Unable to prepare write frame [BINARY] : " + e.getMessage());
			}
		}

		public byte[] getBytes() {
			return data;
		}

		private byte[] prepareFrame(byte[] rawData, boolean mask) throws WMSCommunicationException {

			try {

				ByteArrayOutputStream wf = new ByteArrayOutputStream(rawData.length + 10);

				// The FIN bit is always set, so each message goes out as a single frame.
				wf.write((byte) (0x80 | opcode));

				int length = rawData.length;
				int lf = 0;

				// Example: 200 bytes with masking give the length byte 0xFE (126 with the mask
				// bit), then 0x00 0xC8.
				if (length < 126) {
					lf = length;
					lf = (mask) ? (0x80 | lf) : lf;
					wf.write((byte) lf);
				}

				else if (length <= 0xFFFF) {
					lf = 126;
					lf = (mask) ? (0x80 | lf) : lf;
					wf.write((byte) lf);

					byte[] b = new byte[2];
					b[0] = (byte) (length >>> 8);
					b[1] = (byte) (length & 0xFF);

					wf.write(b);
				}

				else if (length > 0xFFFF) {
					lf = 127;
					lf = (mask) ? (0x80 | lf) : lf;
					wf.write((byte) lf);

					byte[] b = new byte[8];
					b[0] = (byte) ((long) length >>> 56);
					b[1] = (byte) ((long) length >>> 48);
					b[2] = (byte) ((long) length >>> 40);
					b[3] = (byte) ((long) length >>> 32);
					b[4] = (byte) (length >>> 24);
					b[5] = (byte) (length >>> 16);
					b[6] = (byte) (length >>> 8);
					b[7] = (byte) (length & 0xFF);

					wf.write(b);
				}

				// A new 4-byte key for each frame; payload byte i is XORed with key byte i % 4.
				if (mask) {
					byte[] maskValue = getRandomBytes(4);
					wf.write(maskValue);
					for (int i = 0; i < rawData.length; i++) {
						rawData[i] ^= maskValue[i % 4];
					}
				}

				wf.write(rawData);

				return wf.toByteArray();

			} catch (Exception e) {
				throw new WMSCommunicationException("Unable to prepare write frame : " + e.getMessage());
			}
		}

		public boolean isCloseFrame() {
			return (opcode == OPCODE_CLOSE);
		}
	}

	/**
	 * Shares the SecureRandom used for the handshake key and the frame masks.
	 */
	private byte[] getRandomBytes(int len) {
		byte[] rb = new byte[len];
		random.nextBytes(rb);
		return rb;
	}
}
