/*
 * Builds an HTTP/1.1 request from a URL plus added headers, parameters and body, writes it to an
 * NIO socket channel (directly, through an SSLWrapper, or through an HTTP proxy), and parses the
 * reply step by step as reads arrive. Callers configure the object and then call connect(), which
 * snapshots headers and parameters into an HttpRequestWrapper and hands the object to a
 * SelectorPoolFactory pool. writeData, doHandshake and readData take the channel or a SelectionKey
 * from that selector. readData collects bytes in byteBuffer, finds the end of the headers, then
 * handles a content-length, chunked or read-until-close body. Results go to EventDispatcher as
 * integer codes, which notifyListener maps to listener callbacks. For https through a proxy, the
 * inner ProxyImpl listener handles the CONNECT reply first, then restores the caller's listener
 * and re-registers the same channel for the tunnelled request.
 */
package com.adventnet.wms.common.nio;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Provides HTTP GET, POST, PUT and DELETE request capabilities through NIO;
 * results are reported through {@link HttpRequestWrapper}.
 */
public class HttpRequest {
  private static Logger logger = Logger.getLogger(HttpRequest.class.getName());
  /**
   * Set by setHSDone and read back by isHSDone; no other method here reads or changes it.
   */
  private boolean hsdone = false;
  protected boolean isSSL = false;
  protected ByteBuffer byteBuffer = null;
  protected ByteBuffer writeBB = null;
  protected String url = null;
  protected String host = null;
  protected String connecthost = null;
  protected String proxyUsername = "proxy";
  protected String proxyPassword = "proxy";
  protected int port = -1;
  protected int connectport = -1;
  private String uri = null;
  private String reqType = null;
  /**
   * Counts consecutive zero-byte reads and is reset by any positive read; readData throws once it
   * exceeds maxZeroReadCount.
   */
  protected int zeroReadCount = 0;
  protected int maxZeroReadCount = 25;
  protected static final int MAX_SIZE = 3072;
  /**
   * Capacity of the write buffer allocated in writeData, added to the header and URI sizes; the
   * MAX_SIZE base leaves room for the request line and CRLFs, and each setBody call grows it.
   */
  protected int inputdatasize = MAX_SIZE;
  private static String NEWLINE = "\r\n";
  protected HttpResponse response = null;
  protected boolean headerread = false;
  protected boolean isProxyConnectRequest = false;
  /**
   * Byte count of the status line and headers, including the closing blank line; set by
   * isHeaderComplete and used by parseResponse to split headers from body.
   */
  protected int headerLength = 0;
  /**
   * Non-null only while a content-length body is partly received; sized to the declared length and
   * filled across reads.
   */
  private ByteBuffer bodyBuffer = null;
  /**
   * Holds the current HTTP chunk while its data spans reads; null means the next bytes start with
   * a chunk-length line.
   */
  private ByteBuffer chunkBuffer = null;
  protected SSLWrapper ssl = null;
  protected SocketChannel sc = null;
  private ByteArrayOutputStream headerbaos = new ByteArrayOutputStream();
  private ByteArrayOutputStream bodybaos = null;
  protected HttpRequestWrapper requestWrapper = null;
  protected boolean https = false;
  private boolean requestComplete = false;
  private boolean headerComplete = false;
  private StringBuffer paramBuffer = new StringBuffer();
  private HashMap headerMap = new HashMap();
  private HashMap paramMap = new HashMap();
  protected HttpRequestEventListener listener = null;
  private HttpRequestEventListener requestListener = null;
  protected int readtimeout = 30000;
  protected long readexpiretime = -1L;
  protected long pingExpireTime = -1L;
  protected boolean closed = false;
  protected boolean timeoutstate = true;
  protected java.nio.channels.SelectionKey key = null;
  /**
   * True by default: chunked data is collected in streamBuffer and dispatched once at the end.
   * setAsyncMode(true) makes each chunk dispatch as it arrives.
   */
  private boolean bufferingConnection = true;
  /**
   * Collects a chunked body in buffering mode, or a body with neither content-length nor chunking,
   * until the terminator or close() turns it into the response.
   */
  private ByteArrayOutputStream streamBuffer = null;
  /**
   * Set when the first bytes are not an HTTP status line; readData then dispatches the 403
   * placeholder response and closes.
   */
  private boolean closeConnection = false;
  /**
   * Value 2 means the CRLF after the last chunk's data had not arrived, so the next chunk-length
   * parse must skip two bytes first.
   */
  private int pendingnlcut = 0;
  private int MAX_RESP_CHUNK_QUEUE_LIMIT = 25;
  /**
   * Starts as the byte count of the latest read and drops as headers and body bytes are consumed;
   * readData uses it to size partial copies.
   */
  protected int pendingcount = 0;
  private boolean delimited = false;
  private boolean highpriority = false;
  /**
   * Assembles one length-prefixed message inside the chunk stream in delimited mode; null while
   * waiting for the next length line.
   */
  private ByteBuffer delimitedBuffer = null;
  /**
   * Carries delimited-mode bytes that cannot be used yet, such as a length line whose CRLF has not
   * arrived.
   */
  private ByteArrayOutputStream delimbaos = new ByteArrayOutputStream();
  /**
   * Stops a second read-timeout entry when writeData runs again for the tunnelled request after a
   * proxy CONNECT.
   */
  protected boolean tmentryadded = false;
  private boolean requestSubmitted = false;
  /**
   * writeData holds this monitor for its whole run; getLockObject exposes it so other code can
   * share it.
   */
  protected Object lock = new Object();
  private boolean writeCompleted = false;
  /**
   * When true, the constructor accepts any request type, including null.
   */
  private boolean http2 = false;

  public HttpRequest(String url, int port, String reqType, HttpRequestEventListener listener) throws Exception {
    this(url, port, reqType, listener, false);
  }

  /**
   * Parses host, port and path out of url, checks the method, and queues the default headers; port
   * -1 means the port comes from the URL or the scheme default.
   */
  public HttpRequest(String url, int port, String reqType, HttpRequestEventListener listener, boolean http2)
      throws Exception {
    this.url = url;
    host = getHost(); // for building final host header
    connecthost = host;
    this.port = port;

    if (this.port == -1) {
      this.port = getPort();
    }

    // connecthost and connectport name the socket endpoint, while host and port name the origin;
    // setProxy changes only the connect pair.
    connectport = this.port;
    uri = getURI();
    this.reqType = reqType;
    this.listener = listener;
    requestListener = listener;
    this.http2 = http2;
    if (!http2) {
      if (reqType == null || !(reqType.equals("GET") || reqType.equals("POST") || reqType.equals("PUT")
          || reqType.equals("DELETE"))) {
        throw new Exception("Request type invalid");
      }
    }

    // isHttps also sets the https field, which the wrapper and the proxy request line read later.
    if (isHttps()) {
      isSSL = true;
    }

    // Must follow the port lookup because the Host header includes the port; for an https URL with
    // no explicit port this writes "Host: <host>:443".
    intializeDefaultParams();
    byteBuffer = ByteBuffer.allocate(MAX_SIZE);
  }

  /**
   * Replaces the read buffer and drops any unread bytes, so it belongs before reads begin.
   */
  public void setReadBufferSize(int size) {
    byteBuffer = ByteBuffer.allocate(size);
  }

  public void setProxy(String host, int port) throws IOException {
    setProxy(host, port, null, null);
  }

  /**
   * Must be called before connect(), which connects to connecthost and connectport. For plain http
   * the request goes to the proxy in absolute form (writeData compares connecthost with host) and
   * carries Proxy-Authorization when both credentials are given. For https it switches to CONNECT
   * mode: isSSL is cleared so the CONNECT goes out unencrypted, and ProxyImpl receives its reply.
   * parseResponse restores SSL afterwards.
   */
  public void setProxy(String host, int port, String username, String password) throws IOException {
    this.connecthost = host;
    this.connectport = port;
    proxyUsername = username;
    proxyPassword = password;

    if (username != null && password != null && !isSSL) { // A TUNNEL SENDS THEM IN ITS CONNECT ALONE
      Base64.Encoder encoder = Base64.getEncoder();
      addHeader("Proxy-Authorization",
          "Basic " + encoder.encodeToString((username + ":" + password).getBytes("UTF-8")), false);
    }

    if (isSSL) { // HTTP CONNECT METHOD REQUIRED
      isProxyConnectRequest = true;
      isSSL = false;

      // SWITCH OVER THE LISTENER TO ISOLATED IMPL THAT LISTENS TO RESPONSES FOR
      // CONNECT ALONE
      ProxyImpl impl = new ProxyImpl();
      impl.setRequest(this);
      listener = impl;
    }
  }

  /**
   * Passing true turns buffering off and drops any stream buffer, so chunked data is dispatched
   * per chunk, or per delimited message when setDelimited is used.
   */
  public void setAsyncMode(boolean isAsync) {
    bufferingConnection = !isAsync;

    if (!bufferingConnection) { // async mode does not buffer the stream
      clearEOFBuffer();
    }
  }

  /**
   * Only takes effect in async chunked mode: each chunk's data is treated as a stream of
   * decimal-length-prefixed messages, rebuilt by doDelimitedCheck.
   */
  public void setDelimited() {
    delimited = true;
  }

  public void setHighPriority() {
    highpriority = true;
  }

  public boolean isHighPriority() {
    return highpriority;
  }

  /**
   * The limit is passed to each HttpResponse created once headers complete, so it must be set
   * before the reply arrives.
   */
  public void setResponseChunkQueueLimit(int limit) {
    MAX_RESP_CHUNK_QUEUE_LIMIT = limit;
  }

  /**
   * Used by ProxyImpl after a successful CONNECT so the next readData treats incoming bytes as the
   * headers of a new response.
   */
  public void resetDefaults() {
    headerComplete = false;
    headerread = false;
    requestComplete = false;
  }

  /**
   * Written unencoded; these become the first header lines on the wire, ahead of anything added
   * later.
   */
  private void intializeDefaultParams() {
    try {
      addHeader("Host", host + ":" + port, false);
      addHeader("User-agent", "Java", false);
      addHeader("connection", "keep-alive", false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Restores the listener given to the constructor, undoing the ProxyImpl swap made by setProxy.
   */
  public void setRequestListener() {
    listener = requestListener;
  }

  /**
   * such as /listCustomers.jsp
   */
  public void setRequestURI(String reqUri) {
    this.uri = reqUri;
  }

  /**
   * time in milliseconds
   */
  public void setReadTimeout(int timeout) {
    readtimeout = timeout;
  }

  public int getReadTimeout() {
    return readtimeout;
  }

  /**
   * With false, writeData registers no read expiry and readData does not refresh one.
   */
  public void setTimeOutState(boolean state) {
    timeoutstate = state;
  }

  public String getHost() {
    return url.replaceAll("http://|https://|ws://|wss://", "").replaceAll(":.*", "").replaceAll("/.*", "");
  }

  /**
   * With no ":port" part, index 1 of the split is missing and the exception falls back to 443 for
   * https or wss and 80 otherwise; a non-numeric port takes the same fallback.
   */
  private int getPort() {
    try {
      String port = url.replaceAll("http://|https://|www.|ws://|wss://", "").replaceAll("/.*", "").split(":")[1];
      return Integer.parseInt(port);
    } catch (Exception ex) {
      if (isHttps()) {
        return 443;
      } else {
        return 80;
      }
    }
  }

  /**
   * Returns the path and any query from the first slash after the scheme; with no slash, indexOf
   * gives -1, substring throws, and "/" is used.
   */
  private String getURI() {
    try {
      String tmp = url.replaceFirst("^(http|https|ws|wss)://", "");
      return tmp.substring(tmp.indexOf("/"));
    } catch (Exception ex) {
      return "/";
    }
  }

  /**
   * For an https URL without a proxy, wraps the channel in an SSLWrapper for the origin host; in
   * proxy CONNECT mode isSSL is false here and the wrapper is built later in parseResponse. A
   * failure is only printed, which leaves ssl null.
   */
  public void setSocketChannel(SocketChannel sc) {
    try {
      this.sc = sc;
      if (isSSL) {
        // create SSLWrapper if its an SSL connection
        ssl = new SSLWrapper(sc, SSLManager.getSSLClientContext(getHost()), getHost());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setHSDone() {
    hsdone = true;
  }

  public boolean isHSDone() {
    return hsdone;
  }

  /**
   * checks if the protocol is https
   */
  public boolean isSSL() {
    return isSSL;
  }

  /**
   * Each element is cast to KeyValueProp and added unencoded; elements that fail the cast or the
   * write are skipped silently.
   */
  public void addHeader(ArrayList headerList) {
    for (int i = 0; i < headerList.size(); i++) {
      try {
        KeyValueProp param = (KeyValueProp) headerList.get(i);
        addHeader(param.getName(), param.getValue(), false);
      } catch (Exception e) {
	      // ignore
      }
    }
  }

  public void addHeader(String header, String value) throws IOException {
    addHeader(header, value, true);
  }

  /**
   * encodes by default
   */
  public void addHeader(String header, String value, boolean encode) throws IOException {
    if (encode) {
      value = URLEncoder.encode(value, "UTF-8");
    }
    headerMap.put(header, value);
    headerbaos.write((header + ": " + value + NEWLINE).getBytes("UTF-8"));
  }

  public void addParam(String param, String value) throws IOException {
    addParam(param, value, true);
  }

  /**
   * adds Get or Post parameters - encodes by default
   */
  public void addParam(String param, String value, boolean encode) throws IOException {
    if (encode) {
      value = URLEncoder.encode(value, "UTF-8");
    }

    if ((paramMap.size() > 0) && (paramBuffer.length() > 0)) {
      paramBuffer.append("&");
    }

    paramMap.put(param, value);
    paramBuffer.append(param + "=" + value);
  }

  /**
   * for POST data
   */
  public void setBody(String data) throws IOException {
    if (bodybaos == null) {
      bodybaos = new ByteArrayOutputStream();
    }

    if ((data != null) && !data.equals("")) {
      bodybaos.write(data.getBytes("UTF-8"));
      inputdatasize += bodybaos.toByteArray().length;
    }
  }

  /**
   * for POST data
   */
  public void setBody(byte[] data) throws IOException {
    if (bodybaos == null) {
      bodybaos = new ByteArrayOutputStream();
    }

    if ((data != null) && (data.length > 0)) {
      bodybaos.write(data);
      inputdatasize += bodybaos.toByteArray().length;
    }
  }

  /**
   * The wrapper must exist before the pool can report events. The pool is chosen by origin port
   * and priority, while the socket goes to connecthost and connectport, which is the proxy when
   * one is set.
   */
  public void connect() throws IOException {
    createRequestWrapper();

    if (highpriority) {
      SelectorPoolFactory.getHighPriorityInstance(port).connect(connecthost, connectport, this);
    } else {
      SelectorPoolFactory.getInstance(port).connect(connecthost, connectport, this);
    }
  }

  /**
   * Trying to register on already active read/write key for pipelining
   */
  public void registerReadWrite() throws IOException {
    if (highpriority) {
      SelectorPoolFactory.getHighPriorityInstance(port).registerReadWrite(sc, this);
    } else {
      SelectorPoolFactory.getInstance(port).registerReadWrite(sc, this);
    }
  }

  /**
   * generate and attach request wrapper
   */
  public void createRequestWrapper() {
    requestWrapper = new HttpRequestWrapper(host, port, reqType, https, url, (HashMap) headerMap.clone(),
        (HashMap) paramMap.clone());

    if (!isProxyConnectRequest) {
      headerMap = null;
      paramMap = null;
    }

    requestWrapper.setURI(uri);
  }

  /**
   * checks if url is https
   */
  private boolean isHttps() {
    if ((url.startsWith("https://") || url.startsWith("wss://"))) {
      https = true;
    } else {
      return false;
    }

    return https;
  }

  /**
   * writes the request to the channel, over ssl if required
   */
  public void writeData() throws IOException {
    synchronized(lock) {

    writeBB = ByteBuffer.allocate(inputdatasize + headerbaos.size() + (uri + paramBuffer).getBytes("UTF-8").length);

    // CONNECT names the origin host and port and always carries Proxy-Authorization from the
    // stored credentials. headerbaos is not sent here; it is kept for the tunnelled request.
    if (isProxyConnectRequest) {
      Base64.Encoder encoder = Base64.getEncoder();

      StringBuilder sBuilder = new StringBuilder();
      String fline = sBuilder.append("CONNECT ").append(host).append(":").append(port).append(" ").append("HTTP/1.1")
          .append(NEWLINE).append("Host").append(": ").append(host).append(":").append(port).append(NEWLINE)
          .append("Proxy-Authorization: Basic ")
          .append(encoder.encodeToString((proxyUsername + ":" + proxyPassword).getBytes("UTF-8"))).append(NEWLINE)
          .toString();
      writeBB.put(fline.getBytes("UTF-8"));
      writeBB.put(NEWLINE.getBytes());
    } else {
      // GET and DELETE carry parameters only as a query string on the request line and send no
      // body.
      if (reqType.equals("GET") || reqType.equals("DELETE")) {
        if (paramBuffer.length() > 0) {
          uri = uri + "?" + paramBuffer.toString();
        }

        String fline = null;

        // A differing connect host means a plain HTTP proxy, which needs the absolute form with
        // scheme, host and port in the request line.
        if (!connecthost.equals(host)) // FOR FORWARD PROXY FORMAT
        {
          StringBuilder sBuilder = new StringBuilder();
          fline = sBuilder.append(reqType).append(" ").append(https ? "https://" : "http://").append(host).append(":").append(port).append(uri).append(" ")
              .append("HTTP/1.1").append(NEWLINE).toString();
        } else {
          StringBuilder sBuilder = new StringBuilder();
          fline = sBuilder.append(reqType).append(" ").append(uri).append(" ").append("HTTP/1.1").append(NEWLINE)
              .toString();
        }

        writeBB.put(fline.getBytes("UTF-8"));
        writeBB.put(headerbaos.toByteArray());
        writeBB.put(NEWLINE.getBytes());
        writeCompleted = true;
      } else if (reqType.equals("POST") || reqType.equals("PUT")) {
        // POST and PUT also put parameters in the query string; the body comes only from setBody.
        // No Content-Length is generated here, so only headers passed to addHeader are sent.
        if (paramBuffer.length() > 0) {
          uri = uri + "?" + paramBuffer.toString();
        }

        String fline = null;

        if (!connecthost.equals(host)) // FOR FORWARD PROXY FORMAT
        {
          StringBuilder sBuilder = new StringBuilder();
          fline = sBuilder.append(reqType).append(" ").append(https ? "https://" : "http://").append(host).append(":").append(port).append(uri).append(" ")
              .append("HTTP/1.1").append(NEWLINE).toString();
        } else {
          StringBuilder sBuilder = new StringBuilder();
          fline = sBuilder.append(reqType).append(" ").append(uri).append(" ").append("HTTP/1.1").append(NEWLINE)
              .toString();
        }

        writeBB.put(fline.getBytes("UTF-8"));
        writeBB.put(headerbaos.toByteArray());
        writeBB.put(NEWLINE.getBytes("UTF-8"));

        if (bodybaos != null) {
          writeBB.put(bodybaos.toByteArray()); // Request Body
        }

        // A CRLF follows the body bytes.
        writeBB.put(NEWLINE.getBytes("UTF-8"));
        writeCompleted = true;
      }
    }

    // Keeps writing until the buffer drains, since one channel or SSL write may take only part of
    // it, and sleeps 1 ms between attempts.
    if (isSSL) {
      writeBB.flip();

      while (writeBB.hasRemaining()) {
        ssl.write(writeBB);

        try {
          Thread.sleep(1);
        } catch (Exception ex) {
        }
      }
    } else {
      writeBB.flip();

      while (writeBB.hasRemaining()) {
        sc.write(writeBB);

        try {
          Thread.sleep(1);
        } catch (Exception ex) {
        }
      }
    }

    // readData on an SSL connection skips reads until this is set.
    requestSubmitted = true;

    // Registers the read deadline once; readData later moves it forward with update and close
    // removes it.
    if (timeoutstate && !tmentryadded) {
      readexpiretime = System.currentTimeMillis() + readtimeout;
      ReadTimeOutListener.TRACKER.touch(readexpiretime, this);
      tmentryadded = true;
    }

    // FREE RESOURCES BACK
    if (!isProxyConnectRequest) {
      headerbaos = null;
      bodybaos = null;
    }

    writeBB = null;
  }
  }

  public long getReadExpireTime() {
    return readexpiretime;
  }

  public long getPingExpireTime() {
    return pingExpireTime;
  }

  /**
   * Returns false unconditionally, whatever time is passed.
   */
  public boolean isInvalidReadTimeoutEntry(long time) {
    return false;
  }

  public boolean isInvalidPingTimeoutEntry(long time) {
    return false;
  }

  /**
   * Returns false when the channel is closed, or when no channel is set and the call throws.
   */
  public boolean isConnectionOpen() {
    try {
      return sc.isOpen();
    } catch (Exception ex) {
      return false;
    }
  }

  public void doPing() {
  }

  /**
   * perfoms SSL Handshake
   */
  public boolean doHandshake(SelectionKey key) throws IOException {
    if (this.key == null) {
      this.key = key;
    }

    return ssl.doHandshake(key);
  }

  /**
   * Called for each readable event. It reads into byteBuffer (or takes the SSL wrapper's plaintext
   * buffer), then hands the bytes to header detection and to the chunked or plain body logic. It
   * re-arms OP_READ while more data is expected and closes once the response is complete.
   */
  public void readData(SelectionKey key) throws IOException, CancelledKeyException {
    if (this.key == null) {
      this.key = key;
    }

    int count = -1;

    if (isSSL) {
      // SKIP READ TILL WRITE COMPLETES
      if (!ssl.doHandshake(key) || !(requestSubmitted)) {
        return;
      }

      // After an SSL read, parsing works on the wrapper's data buffer, so byteBuffer is switched
      // to it.
      count = ssl.read();
      byteBuffer = ssl.getDataBuffer();
    } else {
      count = ((SocketChannel) key.channel()).read(byteBuffer);
    }

    if (count > 0) {
      zeroReadCount = 0;
      pendingcount = count;

      // Once headers are known, isHeaderComplete flips byteBuffer for reading; on the first
      // complete read, parseResponse has already taken the headers out and positioned it at the
      // body.
      if (isHeaderComplete(byteBuffer)) {
        // RESET READ TIMEOUT
        if (timeoutstate) {
          long oldTime = readexpiretime;
          readexpiretime = System.currentTimeMillis() + readtimeout;
          ReadTimeOutListener.TRACKER.update(oldTime, readexpiretime, this);
        }

        // Bytes arriving after the response finished are discarded.
        if (requestComplete)
        {
          key.interestOps(SelectionKey.OP_READ);
          clearBuffer(byteBuffer);

          return;
        } else {
          if (response.isChunked()) {
            int chunklength;

            while (true) {
              if (chunkBuffer == null) { // NEW CHUNK LENGTH LINE
                // Finishes a CRLF skip left over from the previous read before parsing the next
                // length line.
                if ((byteBuffer.remaining() >= 2) && (pendingnlcut == 2)) {
                  byteBuffer.position(byteBuffer.position() + 2);
                  pendingnlcut = 0;
                }

                // With no full length line yet, the partial bytes are moved to the front of the
                // buffer so the next read appends to them.
                if ((chunklength = getChunkLength(byteBuffer)) == -1) // REQUIRE MORE DATA
                {
                  key.interestOps(SelectionKey.OP_READ);
                  copyPending(byteBuffer);

                  return;
                } else if (chunklength == 0) // REQUEST COMPLETE
                {
                  // EVENT DISPATCH WHEN CON CLOSE TRIGGERS HERE - USED IN EOF SCENARIOS
                  if (bufferingConnection) {
                    if ((streamBuffer != null) && (streamBuffer.size() > 0)) {
                      response.addChunk(streamBuffer.toByteArray());
                      EventDispatcher.process(this, 3);
                      clearEOFBuffer();
                    }
                  }

                  clearBuffer(byteBuffer);

                  if (response.isChunked()) {
                    EventDispatcher.process(this, -5);
                  }

                  this.close();

                  return;
                }

                chunkBuffer = ByteBuffer.allocate(chunklength);

                int clen = chunklength;

                // Takes only what has arrived; the rest of the chunk is filled on later passes.
                if (byteBuffer.remaining() < chunklength) {
                  clen = byteBuffer.remaining();
                }

                if (clen > 0) {
                  byte[] chunk = new byte[clen];
                  byteBuffer.get(chunk);
                  chunkBuffer.put(chunk);

                  // The whole chunk arrived in this read, so it is emitted now: kept in
                  // streamBuffer, dispatched as event 3, or passed to delimited parsing.
                  if (clen == chunklength) {
                    if (bufferingConnection) {
                      try {
                        streamBuffer.write(chunk);
                        chunkBuffer = null;
                      } catch (Exception ee) {
                        ee.printStackTrace();
                      }
                    } else {
                      if (!delimited) // NOT DELIMITED: DISPATCH CHUNK AS IS
                      {
                        response.addChunk(chunk);
                        EventDispatcher.process(this, 3);
                      } else {
                        doDelimitedCheck(chunk);
                      }

                      chunkBuffer = null;
                    }

                    key.interestOps(SelectionKey.OP_READ);

                    // Skips the CRLF after the chunk data, or records it as pending when it has
                    // not arrived.
                    if (byteBuffer.remaining() >= 2) {
                      byteBuffer.position(byteBuffer.position() + 2);
                    } else {
                      pendingnlcut = 2; // CRLF INDICATION
                    }

                    int chunkDatalen = chunk.length;
                    pendingcount -= chunkDatalen;
                    chunk = null;

                    // More bytes may hold further chunks, so the loop parses the next length line.
                    if (byteBuffer.hasRemaining()) {
                      continue;
                    }
                  } else {
                    key.interestOps(SelectionKey.OP_READ);
                  }
                } else {
                  key.interestOps(SelectionKey.OP_READ);
                }
              }

              if (!byteBuffer.hasRemaining()) {
                key.interestOps(SelectionKey.OP_READ);
                clearBuffer(byteBuffer);

                return;
              }

              // WE HAVE A CHUNK LENGTH PARSED, NOW READ THAT AMOUNT AND LEAVE
              if (chunkBuffer.limit() - chunkBuffer.position() <= pendingcount) {
                byte[] data = new byte[chunkBuffer.limit() - chunkBuffer.position()];
                byteBuffer.get(data);
                chunkBuffer.put(data);

                int dataLen = data.length;

                // GENERATE CHUNK ARRAY AND RESET
                byte[] chunkData = new byte[chunkBuffer.limit()];
                chunkBuffer.flip();
                chunkBuffer.get(chunkData);

                if (bufferingConnection) {
                  try {
                    streamBuffer.write(chunkData);
                    chunkBuffer = null;
                    chunkData = null;
                  } catch (Exception eee) {
                    eee.printStackTrace();
                  }
                } else {
                  if (!delimited) // NOT DELIMITED: DISPATCH CHUNK AS IS
                  {
                    response.addChunk(chunkData);
                    EventDispatcher.process(this, 3);
                  } else {
                    doDelimitedCheck(chunkData);
                  }

                  chunkData = null;
                  chunkBuffer = null;
                }

                key.interestOps(SelectionKey.OP_READ);

                if (byteBuffer.remaining() >= 2) {
                  byteBuffer.position(byteBuffer.position() + 2);
                } else {
                  pendingnlcut = 2; // CRLF INDICATION
                }

                pendingcount -= dataLen;
                data = null;
              } else // HALT IN BETWEEN A CHUNK ITSELF, APPEND ITS DATA TO CHUNKBUFFER
              {
                byte[] data = new byte[pendingcount];
                byteBuffer.get(data);
                chunkBuffer.put(data);
                data = null;

                clearBuffer(byteBuffer);
                key.interestOps(SelectionKey.OP_READ);

                return;
              }
            }
          } else // NON-CHUNKED RESPONSE
          {
            if (!byteBuffer.hasRemaining()) {
              key.interestOps(SelectionKey.OP_READ);
              clearBuffer(byteBuffer);

              return;
            }

            // Continues a content-length body begun in parseResponse. Once the stored and new
            // bytes reach the declared length, the body is set, event 3 is dispatched and the
            // connection closed.
            if (bodyBuffer != null) {
              if ((bodyBuffer.limit() - bodyBuffer.position()) <= byteBuffer.remaining()) {
                byte[] data = new byte[bodyBuffer.limit() - bodyBuffer.position()];
                byteBuffer.get(data);
                bodyBuffer.put(data);
                data = null;

                // GENERATE BODY ARRAY AND RESET
                byte[] responseData = new byte[bodyBuffer.limit()];
                bodyBuffer.flip();
                bodyBuffer.get(responseData);
                response.setBody(responseData);
                responseData = null;

                EventDispatcher.process(this, 3);

                this.close();
                requestComplete = true; // REQUEST COMPLETES
                bodyBuffer = null;
              } else {
                byte[] data = new byte[pendingcount];
                byteBuffer.get(data);
                bodyBuffer.put(data);
                data = null;

                key.interestOps(SelectionKey.OP_READ);
              }
            } else if (streamBuffer != null) {
              byte[] data = new byte[pendingcount];
              byteBuffer.get(data);

              streamBuffer.write(data);

              data = null;

              key.interestOps(SelectionKey.OP_READ);
            }

            clearBuffer(byteBuffer);
          }
        }
      } else {
        // EXPLICITLY CLOSE THE CONNECTION
        // DO NOT REUSE
        if (closeConnection) {
          clearBuffer(byteBuffer);
          EventDispatcher.process(this, 3);
          this.close();
        } else {
          key.interestOps(SelectionKey.OP_READ);
        }
      }
    } else // ZERO BYTES OR EOF
    {
      // End of stream raises an IOException; zero-byte reads are allowed until more than
      // maxZeroReadCount happen in a row.
      if (count < 0) {
        throw new IOException("Read -1");
      } else if (count == 0) {
        zeroReadCount++;
        key.interestOps(SelectionKey.OP_READ);

        if (zeroReadCount > maxZeroReadCount) {
          throw new IOException("Key Read Count = 0 : Max Crossed");
        }
      }
    }
  }

  /**
   * checks if delimited chunk has joined in between two chunks
   */
  private void doDelimitedCheck(byte[] data) throws IOException {
    delimbaos.write(data);
    doDelimitedCheck();
  }

  /**
   * Two states: with delimitedBuffer null, it looks for a CRLF-terminated decimal length and
   * allocates that many bytes; otherwise it fills the buffer and dispatches a complete message as
   * event 3. Extra bytes recurse, so "5\r\nhelloX" dispatches "hello" and keeps "X" waiting for
   * its length line. A non-numeric prefix is dropped along with its CRLF.
   */
  private void doDelimitedCheck() throws IOException {
    byte chunk[] = delimbaos.toByteArray();

    if (delimitedBuffer == null) {
      boolean chunkpresent = false;

      for (int i = 0; (i < (chunk.length - 1)) && !chunkpresent; i++) {
        if ((chunk[i] == 13) && (chunk[i + 1] == 10)) {
          try {
            int delimlength = Integer.parseInt(new String(chunk, 0, i));
            delimitedBuffer = ByteBuffer.allocate(delimlength);
            delimbaos = new ByteArrayOutputStream();

            if (chunk.length >= (i + 2)) {
              delimbaos.write(chunk, i + 2, chunk.length - (i + 2));
              doDelimitedCheck();
            }

            chunkpresent = true;
          } catch (NumberFormatException ex) {
            delimbaos = new ByteArrayOutputStream();

            if (chunk.length >= (i + 2)) {
              delimbaos.write(chunk, i + 2, chunk.length - (i + 2));
              doDelimitedCheck();
            }

            chunkpresent = true; // THE REST WAS HANDLED ABOVE
          }
        }
      }
    } else {
      int remdatalength = delimitedBuffer.limit() - delimitedBuffer.position();

      if (chunk.length < remdatalength) {
        delimitedBuffer.put(chunk);
        delimbaos = new ByteArrayOutputStream();
      } else if (chunk.length == remdatalength) {
        delimitedBuffer.put(chunk, 0, remdatalength);
        byte result[] = new byte[delimitedBuffer.limit()];
        delimitedBuffer.flip();
        delimitedBuffer.get(result, 0, result.length);
        delimitedBuffer = null;
        response.addChunk(result);
        EventDispatcher.process(this, 3);
        delimbaos = new ByteArrayOutputStream();
      } else {
        delimitedBuffer.put(chunk, 0, remdatalength);
        byte result[] = new byte[delimitedBuffer.limit()];
        delimitedBuffer.flip();
        delimitedBuffer.get(result, 0, result.length);
        delimitedBuffer = null;
        response.addChunk(result);
        EventDispatcher.process(this, 3);
        delimbaos = new ByteArrayOutputStream();
        delimbaos.write(chunk, remdatalength, chunk.length - remdatalength);
        doDelimitedCheck();
      }
    }
  }

  /**
   * copies last un-processed data into the beginning of the same bytebuffer for
   * next try
   */
  private void copyPending(ByteBuffer bb) {
    int rem = bb.remaining();

    if (rem == 0) {
      bb.clear();

      return;
    }

    byte[] remdata = new byte[rem];
    bb.get(remdata);
    bb.clear();
    bb.put(remdata);
    remdata = null;
  }

  /**
   * For SSL, byteBuffer is the wrapper's own data buffer, so the wrapper is told to clear it as
   * well.
   */
  protected void clearBuffer(ByteBuffer bb) {
    if (isSSL) {
      ssl.clearDataBuffer();
    }

    bb.clear();
  }

  /**
   * cleans up the stream buffer used for EOF scenario
   */
  private void clearEOFBuffer() {
    try {
      if (streamBuffer != null) {
        streamBuffer.reset();
        streamBuffer.close();
        streamBuffer = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * checks if headers total data is available
   */
  protected boolean isHeaderComplete(ByteBuffer bb) throws IOException {
    if (headerComplete && headerread) {
      bb.flip();

      return true;
    }

    if (!headerComplete) {
      // A failed prefix check returns false with closeConnection set and a 403 response attached,
      // which readData treats as a non-HTTP reply.
      if (!isProperHttpResponse(bb)) {
        // CONTENT IS NOT PROPER HTTP RESPONSE
        closeConnection = true;
        response = new HttpResponse();
        response.setResponseCode("403");
        requestWrapper.setResponse(response);

        return headerComplete;
      }
    }

    for (int i = 0; (i <= (bb.position() - 4)) && !headerComplete; i++) {
      if ((bb.get(i) == 13) && (bb.get(i + 1) == 10) && (bb.get(i + 2) == 13) && (bb.get(i + 3) == 10)) {
        headerComplete = true;
        headerLength = i + 4;
      }
    }

    if (headerComplete) {
      response = new HttpResponse();
      response.setResponseChunkQueueLimit(MAX_RESP_CHUNK_QUEUE_LIMIT);
      requestWrapper.setResponse(response);
      parseResponse(bb);
    }

    return headerComplete;
  }

  /**
   * Compares absolute bytes 0 to 3, ignoring position, against fixed values; a failed read is
   * printed and counts as invalid.
   */
  protected boolean isProperHttpResponse(ByteBuffer tempbb) {
    boolean validResponse = false;

    try {
      if ((tempbb.get(0) == 72) && (tempbb.get(1) == 84) && (tempbb.get(2) == 84) && (tempbb.get(3) == 80)) {
        validResponse = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return validResponse;
  }

  /**
   * returns the current chunk length
   */
  protected int getChunkLength(ByteBuffer bb) throws IOException {
    int chunkcharcount = -1;
    boolean chunklengthpresent = false;
    int remaining = bb.remaining();
    int cntcharcount = 0;

    for (int j = bb.position(); (2 < remaining) && !chunklengthpresent; j++) // reading until CRLF to get chunklength
    {
      if ((bb.get(j) == 13) && (bb.get(j + 1) == 10)) {
        chunklengthpresent = true;
        chunkcharcount = cntcharcount;
      }

      remaining = remaining - 2;
      cntcharcount++;
    }

    if (chunklengthpresent) {
      byte[] lendata = new byte[chunkcharcount];
      bb.get(lendata);

      byte[] temp = new byte[2];
      bb.get(temp); // for reading the next CRLF byte
      String chunklen = new String(lendata);

      return Integer.parseInt(chunklen.trim(), 16);
    }

    return -1; // CANNOT GET THE CHUNK LENGTH
  }

  /**
   * reads and parses response headers
   */
  public void parseResponse(ByteBuffer bb) throws IOException {
    if (!headerread) {
      bb.flip();

      byte[] headerData = new byte[headerLength];
      bb.get(headerData);
      pendingcount -= headerData.length;

      BufferedReader br = new BufferedReader(new StringReader(new String(headerData)));
      // status line
      String line = br.readLine();

      String[] tokens = line.split(" ", 3);
      String version = tokens[0];
      String responsecode = tokens[1];
      String responsestatusmsg = tokens.length > 2 ? tokens[2] : "";
      response.setResponseCode(responsecode);
      response.setResponseMessage(responsestatusmsg);

      while (((line = br.readLine()) != null) && !line.equals("")) {
        tokens = line.split(": ", 2);

        if (tokens.length == 2) {
          response.addHeader(tokens[0].toLowerCase(), tokens[1]);
        } else {
          logger.info("MALFORMWRONGHEADER " + line);
        }
      }

      headerData = null;
    }

    headerread = true;

    // Buffered chunked mode needs a collector for the chunks that readData appends.
    if ((response.isChunked()) && bufferingConnection && (streamBuffer == null)) {
      streamBuffer = new ByteArrayOutputStream();
    }

    // A CONNECT reply is complete with its headers and goes to ProxyImpl as event 3. SSL is then
    // switched back on with a new SSLWrapper on the same channel, so the tunnelled request is
    // encrypted.
    if (isProxyConnectRequest) {
      requestComplete = true;
      EventDispatcher.process(this, 3);

      if (isHttps()) {
        isSSL = true;
        ssl = new SSLWrapper(sc, SSLManager.getSSLClientContext(getHost()), getHost());
      }

      isProxyConnectRequest = false;
    } else if (response.getResponseHeader("content-length") != null) {
      String respLength = response.getResponseHeader("content-length");
      int length = Integer.parseInt(respLength.trim());

      if (length == 0) {
        requestComplete = true;
        EventDispatcher.process(this, 3);
        this.close();

        return;
      } else
      {
        if (bb.remaining() == 0) {
          bodyBuffer = ByteBuffer.allocate(length);

          return;
        } else if ((length > 0) && (bb.remaining() >= length)) {
          byte[] data = new byte[length];
          bb.get(data);
          pendingcount -= data.length;
          response.setBody(data);
          data = null;

          requestComplete = true;
          EventDispatcher.process(this, 3);
          this.close();
        } else if ((bb.remaining() > 0) && (bb.remaining() < length)) {
          byte[] data = new byte[bb.remaining()];
          bb.get(data);
          pendingcount -= data.length;
          bodyBuffer = ByteBuffer.allocate(length);
          bodyBuffer.put(data);
          data = null;
        }
      }
    } else if (response.isChunked()) {
      // The chunked body, including any bytes already in bb, is handled by the loop in readData.
      return;
    } else {
      // With no length and no chunking, the body runs until the connection closes, so the bytes so
      // far go into streamBuffer.
      streamBuffer = new ByteArrayOutputStream();
      byte[] data = new byte[bb.remaining()];
      bb.get(data);
      pendingcount -= data.length;
      streamBuffer.write(data);
      data = null;

      return;
    }
  }

  /**
   * retrieves response
   */
  public HttpResponse getResponse() {
    return response;
  }

  /**
   * generates a 502 response in case of proxy failure
   */
  public HttpResponse getProxyErrorResponse(String message) {
    HttpResponse response = new HttpResponse();
    response.setResponseCode("502");
    response.setResponseMessage("Bad Gateway");

    try {
      response.setBody(message.getBytes("UTF-8"));
    } catch (Exception e) {
    }

    return response;
  }

  /**
   * closes the connection
   */
  public void close() {
    try {
      if (streamBuffer != null) {
        response.setBody(streamBuffer.toByteArray());
        EventDispatcher.process(this, 3);
        clearEOFBuffer();
      }
    } catch (Exception e) {
    }

    try {
      ReadTimeOutListener.TRACKER.remove(readexpiretime, this);
    } catch (Exception e) {
    }

    try {
      if (isSSL) {
        ssl.close();
      } else {
        sc.close();
      }
    } catch (Exception e) { // ENSURE CHANNEL IS CLOSED
    }

    try {
      key.channel().close();
    } catch (Exception e) { // ENSURE KEY IS CLOSED
    }

    try {
      key.cancel(); // ENSURE KEY IS CANCELLED FROM SELECTOR
    } catch (Exception e) {
    }

    closed = true;
  }

  public boolean isClosed() {
    return closed;
  }

  public Object getLockObject() {
    return lock;
  }

  /**
   * sends the request wrapper object to listener
   */
  public void notifyListener(int event) throws Exception {
    this.notifyListener(event, requestWrapper);
  }

  /**
   * Maps event codes to listener callbacks. For code 3, a status of 400 or above goes to
   * onResponseError. A 301 or 302 whose Location equals the wrapper's complete host throws. Any
   * other status goes to onResponse.
   */
  public void notifyListener(int event, HttpRequestWrapper requestWrapper) throws Exception {
    switch (event) {
      case 3: // response
        int code = response.getResponseCode();

        if (code >= 400) {
          listener.onResponseError(requestWrapper);

          return;
        } else if ((code == 301) || (code == 302)) {
          String location = response.getResponseHeader("Location");
          String orgHost = requestWrapper.getCompleteHost();

          if ((location != null) && location.equals(orgHost)) {
            throw new Exception("Circular Redirection");
          }
        }

        listener.onResponse(requestWrapper);

        break;

      case -5: // disconnect
        listener.onDisconnect(requestWrapper);

        break;

      // If the error callback throws, the listener is told of a disconnect instead.
      case -4: // response error
        try {
          listener.onResponseError(requestWrapper);
        } catch (Exception e) {
          listener.onDisconnect(requestWrapper);
        }

        break;

      case -1: // connect error
        listener.onConnectError(requestWrapper);

        break;

      case 1: // connect
        listener.onConnect(requestWrapper);

        break;

      case 2: // submit
        listener.onSubmit(requestWrapper);

        break;

      case -3: // submit error
        listener.onSubmitError(requestWrapper);

        break;

      case -2: // read timeout
        listener.onReadTimeout(requestWrapper);

        break;
    }
  }


  // ProxyImpl for CONNECT response
  class ProxyImpl implements HttpRequestEventListener {
    /**
     * The outer request whose listener and state these callbacks switch back after the CONNECT
     * exchange.
     */
    private HttpRequest request;

    public void setRequest(HttpRequest request) {
      this.request = request;
    }

    /**
     * event triggered when socket connection cant be established to the proxy.
     * Reported to the request listener as connect error
     */
    public void onConnectError(HttpRequestWrapper req) {
      logger.info("PROXY LISTENER :: ON CONNECT ERROR " + req);
      request.setRequestListener();

      req.setResponse(request.getProxyErrorResponse("Proxy connect failure"));

      try {
        request.notifyListener(-1);
      } catch (Exception ex) {
        logger.info(
            "FAILURE TO NOTIFY REQUEST LISTENER ON CONNECT ERROR :: " + req + " Exception " + ex.getMessage());
      }
    }

    /**
     * event triggered when the proxy does not respond in time. Reported to the
     * request listener as read timeout
     */
    public void onReadTimeout(HttpRequestWrapper req) {
      logger.info("PROXY LISTENER :: ON READ TIMEOUT " + req);
      request.setRequestListener();

      req.setResponse(request.getProxyErrorResponse("Proxy read timeout"));

      try {
        request.notifyListener(-2);
      } catch (Exception ex) {
        logger.info(
            "FAILURE TO NOTIFY REQUEST LISTENER ON READ TIMEOUT ERROR :: " + req + " Exception " + ex.getMessage());
      }
    }

    /**
     * event triggered when connection is established to the proxy. No need to
     * report as this is proxy impl
     */
    public void onConnect(HttpRequestWrapper req) {
      logger.info("PROXY LISTENER :: ON CONNECT" + req);
    }

    public void onSubmit(HttpRequestWrapper req) {
      logger.info("PROXY LISTENER :: ON SUBMIT " + req);
    }

    /**
     * Puts the caller's listener back, attaches a 502 reply and re-raises the submit error (-3) to
     * it.
     */
    public void onSubmitError(HttpRequestWrapper req) {
      logger.info("PROXY LISTENER :: ON SUBMIT ERROR " + req);
      request.setRequestListener();

      req.setResponse(request.getProxyErrorResponse("Proxy request submit failure"));

      try {
        request.notifyListener(-3);
      } catch (Exception ex) {
        logger.info("FAILURE TO NOTIFY REQUEST LISTENER ON SUBMIT ERROR :: " + req + " Exception " + ex.getMessage());
      }
    }

    /**
     * A 2xx CONNECT reply opens the tunnel: the caller's listener is restored, parse flags are
     * reset and the channel is re-registered so the real request is written through it. Any other
     * status is forwarded as event 3, and notifyListener routes codes of 400 and above to
     * onResponseError.
     */
    public void onResponse(HttpRequestWrapper req) {
      logger.info("PROXY LISTENER :: ON RESPONSE " + req + " , " + req.getResponse().getResponseCode());

      // IF RESPONSE IS SUCCESS
      if ((req.getResponse().getResponseCode() >= 200) && (req.getResponse().getResponseCode() <= 208)) {
        try {
          request.setRequestListener();
          request.resetDefaults();
          request.registerReadWrite();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      } else {
        request.setRequestListener(); // FORWARD THE PROXY RESPONSE TO THE REQUEST LISTENER
        try {
          request.notifyListener(3);
        } catch (Exception ex) {
          logger.info(
              "FAILURE TO NOTIFY REQUEST LISTENER ON RESPONSE :: " + req + " Exception " + ex.getMessage());
        }
      }
    }

    /**
     * Restores the caller's listener and passes the failure on as event -4 with the proxy's
     * response left on the wrapper.
     */
    public void onResponseError(HttpRequestWrapper req) {
      logger.info(
          "PROXY LISTENER :: ON RESPONSE ERROR " + req + " , " + req.getResponse().getResponseCode());
      request.setRequestListener();

      try {
        request.notifyListener(-4);
      } catch (Exception ex) {
        logger.info(
            "FAILURE TO NOTIFY REQUEST LISTENER ON RESPONSE ERROR :: " + req + " Exception " + ex.getMessage());
      }
    }

    /**
     * Restores the caller's listener and passes the disconnect on as event -5.
     */
    public void onDisconnect(HttpRequestWrapper req) {
      logger.info("PROXY LISTENER :: ON DISCONNECT " + req);
      request.setRequestListener();

      try {
        request.notifyListener(-5);
      } catch (Exception ex) {
        logger.info(
            "FAILURE TO NOTIFY REQUEST LISTENER ON RESPONSE ERROR :: " + req + " Exception " + ex.getMessage());
      }
    }
  }
}
