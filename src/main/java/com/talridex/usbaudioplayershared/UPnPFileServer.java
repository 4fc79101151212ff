/*
 * Runs a small HTTP server on an OS-chosen port from which UPnP renderers fetch queued tracks,
 * either as the raw file bytes or as a WAV stream produced live by a native output device. A
 * daemon accept thread hands each connection to its own session thread, which parses the request,
 * matches the URI against keys registered by addServeInfo and picks the file or stream path. For
 * streams it reads per-renderer preferences, builds range-aware headers with createWavResponse and
 * writes a 44-byte RIFF header plus packed PCM in sendWav. Setting killed through stop ends both
 * send loops, and lastDevice with lastTrack lets a repeated request for one track reuse its
 * device.
 */
package com.talridex.usbaudioplayershared;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.DsdOutputMode;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;
import com.talridex.usbplayernative.UPnPStreamOutputDevice;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the listening socket, the table of servable URLs and the device-reuse state that every
 * session thread reads and writes; none of these fields are guarded by locks, and serveInfos is a
 * plain HashMap changed by addServeInfo, clear and removeServeInfo while sessions iterate it.
 */
class UPnPFileServer{
    /**
     * Source of the audio server, the preferences context, the UPnP handler with its selected
     * renderer, the network chunk size and the playback settings that each session uses.
     */
    MediaPlaybackService playbackService;
    private final ServerSocket serverSocket;
    private final Thread serverThread;
    /**
     * Set only by stop; sendFile and sendWav check it on every loop pass so a running transfer
     * ends, and sendWav deletes its native device only when this flag is set.
     */
    AtomicBoolean killed = new AtomicBoolean(false);

    /**
     * Binds the socket and starts the accept thread before returning, so getPort is valid as soon
     * as construction succeeds; an IOException from binding propagates and no thread is started.
     */
    public UPnPFileServer(MediaPlaybackService playbackService) throws IOException {
        this.playbackService = playbackService;
        // Kept separately so clear can drop the native stream devices without going through
        // playbackService.
        audioServer = playbackService.audioServer;

        // Port 0 lets the operating system choose any free port; getPort reports the chosen number
        // to whatever builds the track URLs.
        serverSocket = new ServerSocket(0);

        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop has no exit condition of its own: stop closes serverSocket, accept
                    // then throws SocketException, and that exception is swallowed to end the
                    // thread quietly.
                    while (true) {
                        Socket socket = serverSocket.accept();
                        Progress.appendVerboseLog("Socket accepted!");

                        // The session constructor starts its own thread, so accept goes straight
                        // back to waiting; no reference to the session is kept.
                        new UPnPHttpSession(socket);
                    }
                } catch (SocketException e) {
                    // ignore
                } catch (IOException e) {
                    // Any other IOException is logged and also ends the accept loop, after which
                    // no new connections are served.
                    Progress.logE("while UPnPHTTPServer", e);
                }
            }
        }, "UPnPHTTPServer");

        // A daemon thread does not keep the process alive on shutdown.
        serverThread.setDaemon(true);
        serverThread.start();
    }

    /**
     * Serves exactly one HTTP/1.0 request per connection: run parses the request, finds the
     * ServeInfo, prepares a stream provider and device, sends the response, and always clears the
     * matched ServeInfo's inUse flag before returning.
     */
    private class UPnPHttpSession implements Runnable {
        private Socket socket;
        /**
         * The thread is started from inside the constructor, so run may already be executing
         * before the caller's next statement.
         */
        UPnPHttpSession(Socket socket) {
            this.socket = socket;

            Thread thread = new Thread(this, "UPnPHTTPServer session");
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Per-session state: uri and serveInfo are set by run, m_UPnPStreamOutputDevice is chosen
         * in run and used by sendWav; serveInfo stays null until a URI has matched, which the
         * final cleanup in run checks.
         */
        String uri = "";
        ServeInfo serveInfo = null;
        UPnPStreamOutputDevice m_UPnPStreamOutputDevice = null;

        /**
         * Decodes parameters in percent-encoded URI-format ( e.g.
         * "name=Jack%20Daniels&pass=Single%20Malt" ) and adds them to given Properties. NOTE: this doesn't support multiple identical keys due to the simplicity of Properties -- if you need multiples, you might want
         * to replace the Properties with a Hastable of Vectors or such.
         */
        private void parseParams(String params, Properties p) throws InterruptedException {
            // A null parameter string leaves p untouched.
            if (params == null)
                return;

            // Splits on '&'; pieces without '=' are dropped and a repeated key overwrites the
            // earlier one, so "a=1&b&a=2" leaves only a=2 in p.
            StringTokenizer st = new StringTokenizer(params, "&");
            while (st.hasMoreTokens()) {
                String e = st.nextToken();
                int sep = e.indexOf('=');
                if (sep >= 0)
                    p.put(decodePercent(e.substring(0, sep)).trim(),
                            decodePercent(e.substring(sep + 1)));
            }
        }

        /**
         * Parses the Request-Line and any additional headers and puts the method, the uri, the parameters and the headers into Properties.
         */
        private void parseRequest(BufferedReader in, Properties pre, Properties parms, Properties headers) throws InterruptedException {
            // Every failure path goes through sendError, which writes a response and then throws
            // InterruptedException, so the caller sees an exception rather than a normal return.
            try {
                // Read the request line
                String inLine = in.readLine();
                // An empty stream leaves pre empty, so run reads method and uri back as null.
                if (inLine == null)
                    return;
                StringTokenizer st = new StringTokenizer(inLine);
                if (!st.hasMoreTokens())
                    sendError("400 Bad Request",
                            "BAD REQUEST: Syntax error. Usage: GET /example/file.html");

                String method = st.nextToken();

                // The method is recorded before the URI token is checked.
                pre.put("method", method);

                if (!st.hasMoreTokens())
                    sendError(
                            "400 Bad Request",
                            "BAD REQUEST: Missing URI. Usage: GET /example/file.html");

                String uri = st.nextToken();

                // Decode parameters from the URI
                int qmi = uri.indexOf('?');
                // Splitting at the first raw '?' before percent-decoding keeps an encoded %3F in
                // the path from being taken as the query separator.
                if (qmi >= 0) {
                    parseParams(uri.substring(qmi + 1), parms);
                    uri = decodePercent(uri.substring(0, qmi));
                } else
                    uri = decodePercent(uri);

                // If there's another token, it's protocol version,
                // followed by HTTP headers. Ignore version but parse headers.
                // Header names are lowercased since they are
                // case insensitive and vary by client.
                if (st.hasMoreTokens()) {
                    // Headers are read only when a third token (the protocol version) follows the
                    // URI, so a bare "GET /x" line is processed without headers.
                    String line = in.readLine();
                    while (line != null && line.trim().length() > 0) {
                        int p = line.indexOf(':');
                        // Lines without a colon are skipped, and only the first colon splits name
                        // from value, so "Host: a:80" keeps "a:80" as the value.
                        if (p >= 0)
                            headers.put(line.substring(0, p).trim().toLowerCase(), line.substring(p + 1).trim());
                        line = in.readLine();
                    }
                }

                // The leading slash is stripped, turning "/abc.x.flac" into "abc.x.flac", which
                // run then tests with contains against the serveInfos keys.
                pre.put("uri", uri.startsWith("/") ? uri.substring(1) : uri);
            } catch (IOException ioe) {
                sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            }
        }

        /**
         * Decodes the percent encoding scheme. <br/>
         * For example: "an+example%20string" -> "an example string"
         */
        private String decodePercent(String str) throws InterruptedException {
            // '+' becomes a space and each "%XX" is parsed as one hex byte cast to a char, so
            // "a%41+b" decodes to "aA b" and a multi-byte UTF-8 sequence comes out as one char per
            // byte.
            try {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < str.length(); i++) {
                    char c = str.charAt(i);
                    switch (c) {
                        case '+':
                            sb.append(' ');
                            break;
                        case '%':
                            sb.append((char) Integer.parseInt(str.substring(i + 1,
                                    i + 3), 16));
                            // Skips the two hex digits that were just consumed.
                            i += 2;
                            break;
                        default:
                            sb.append(c);
                            break;
                    }
                }
                return sb.toString();
            } catch (Exception e) {
                // A truncated or non-hex escape such as a trailing "%4" makes substring or
                // parseInt throw, which is turned into a 400 response.
                sendError("400 Bad Request",
                        "BAD REQUEST: Bad percent-encoding.");
                return null;
            }
        }

        /**
         * Parses multipart/form-data content; uploaded files are saved to temporary files.
         */
        private void parseMultipart(String boundary, byte[] fbuf, BufferedReader in, Properties parms, Properties files) throws InterruptedException {
            // Uses two views of the same body: the text reader walks part headers and text field
            // values line by line, while bpositions gives the byte offset of every boundary in
            // fbuf so file parts can be cut out as raw bytes.
            try {
                int[] bpositions = indexOfAll(fbuf, boundary.getBytes());
                // Starts at 1 and is bumped once per part, so part n (counting from 1) lies
                // between bpositions[n-1] and bpositions[n], which the file branch indexes as
                // boundarycount-2 and boundarycount-1.
                int boundarycount = 1;

                String mpline = in.readLine();
                while (mpline != null) {
                    if (mpline.indexOf(boundary) == -1) {
                        sendError(
                                "400 Bad Request",
                                "BAD REQUEST: Content type is multipart/form-data but next chunk does not start with boundary. Usage: GET /example/file.html");
                    }
                    boundarycount++;
                    Properties item = new Properties();
                    mpline = in.readLine();
                    while (mpline != null && mpline.trim().length() > 0) {
                        int p = mpline.indexOf(':');
                        if (p != -1)
                            item.put(mpline.substring(0, p).trim().toLowerCase(),
                                    mpline.substring(p + 1).trim());
                        mpline = in.readLine();
                    }
                    if (mpline != null) {
                        String contentDisposition = item.getProperty("content-disposition");
                        if (contentDisposition == null) {
                            sendError(
                                    "400 Bad Request",
                                    "BAD REQUEST: Content type is multipart/form-data but no content-disposition info found. Usage: GET /example/file.html");
                        }
                        StringTokenizer st = new StringTokenizer(
                                contentDisposition, "; ");
                        Properties disposition = new Properties();
                        while (st.hasMoreTokens()) {
                            String token = st.nextToken();
                            int p = token.indexOf('=');
                            if (p != -1)
                                disposition.put(
                                        token.substring(0, p).trim().toLowerCase(),
                                        token.substring(p + 1).trim());
                        }
                        String pname = disposition.getProperty("name");
                        // Removes the surrounding quotes, so name="field" gives field; the name is
                        // expected to arrive quoted.
                        pname = pname.substring(1, pname.length() - 1);

                        String value = "";
                        // A part without its own content-type is treated as a text field: its
                        // lines are concatenated until the line carrying the next boundary, from
                        // which only the text before the CRLF and dashes is kept.
                        if (item.getProperty("content-type") == null) {
                            while (mpline != null && mpline.indexOf(boundary) == -1) {
                                mpline = in.readLine();
                                if (mpline != null) {
                                    int d = mpline.indexOf(boundary);
                                    if (d == -1)
                                        value += mpline;
                                    else
                                        value += mpline.substring(0, d - 2);
                                }
                            }
                        } else {
                            // More parts than boundaries found in the raw bytes means the two
                            // views disagree; sendError then throws and ends parsing.
                            if (boundarycount > bpositions.length) {
                                sendError("500 Internal Server Error",
                                        "Error processing request");
                            }
                            // Skips the part headers that follow the previous boundary, giving the
                            // offset of the first content byte.
                            int offset = findHeaderEnd(fbuf,
                                    bpositions[boundarycount - 2]);

                            // The 4 bytes taken off the length are the CRLF and the two dashes
                            // that precede the next boundary string in the raw body.
                            String path = saveTempFile(fbuf, offset,
                                    bpositions[boundarycount - 1] - offset - 4);
                            files.put(pname, path);
                            // For a file part the parameter value is the client's quoted file name
                            // without quotes, while files maps the field name to the temporary
                            // path.
                            value = disposition.getProperty("filename");
                            value = value.substring(1, value.length() - 1);
                            // Moves the text reader past the file's content lines so the outer
                            // loop resumes at the next boundary line.
                            do {
                                mpline = in.readLine();
                            } while (mpline != null && mpline.indexOf(boundary) == -1);
                        }
                        parms.put(pname, value);
                    }
                }
            } catch (IOException ioe) {
                sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            }
        }

        /**
         * Find the byte positions where multipart boundaries start.
         */
        public int[] indexOfAll(byte[] data, byte[] pattern) {
            // Collects the start offset of each non-overlapping match of pattern in data; on a
            // mismatch i is set back to the match start so the next pass retries one byte later.
            // With pattern "ab" and data "aab", the first 'a' starts a match, the second 'a'
            // breaks it, scanning resumes at offset 1, and the result is [1].
            Vector<Integer> v = new Vector<Integer>();
            int matchcount = 0, startmatch = -1;
            for (int i = 0; i < data.length; i++) {
                if (data[i] == pattern[matchcount]) {
                    if (matchcount == 0)
                        startmatch = i;
                    matchcount++;
                    if (matchcount == pattern.length) {
                        v.addElement(new Integer(startmatch));
                        matchcount = 0;
                        startmatch = -1;
                    }
                } else {
                    i -= matchcount;
                    matchcount = 0;
                    startmatch = -1;
                }
            }
            int[] ret = new int[v.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = v.elementAt(i).intValue();
            }
            return ret;
        }

        /**
         * Retrieves the content of a sent file and saves it to a temporary file. The full path to the saved file is returned.
         */
        private String saveTempFile(byte[] b, int offset, int len) {
            // Returns an empty path when len is not positive or when creating or writing the
            // temporary file fails; otherwise returns the absolute path of a new file in
            // java.io.tmpdir holding len bytes of b from offset.
            String path = "";
            if (len > 0) {
                String tmpdir = System.getProperty("java.io.tmpdir");
                try {
                    File temp = File.createTempFile("NanoHTTPD", "", new File(tmpdir));
                    OutputStream fstream = new FileOutputStream(temp);
                    fstream.write(b, offset, len);
                    fstream.close();
                    path = temp.getAbsolutePath();
                } catch (Exception e) { // Catch exception if any
                    System.err.println("Error: " + e.getMessage());
                }
            }
            return path;
        }

        /**
         * Returns the offset just after the blank line that ends the multipart headers starting at the given offset.
         */
        private int findHeaderEnd(final byte[] buf, int offset) {
            // Each && step advances splitbyte, so the loop stops on CRLFCRLF and the returned
            // value is the index just past its final '\n'; if those four bytes sit at offsets 10
            // to 13, the result is 14.
            int splitbyte;
            for (splitbyte = offset; splitbyte < buf.length; splitbyte++) {
                if (buf[splitbyte] == '\r' && buf[++splitbyte] == '\n' && buf[++splitbyte] == '\r' && buf[++splitbyte] == '\n')
                    break;
            }
            return splitbyte + 1;
        }

        @Override
        public void run() {
            try {
                // Passes a name for this thread to the native AudioServer before any native calls
                // are made from it.
                AudioServer.associateName("UPnPHTTPSession");

                InputStream is = socket.getInputStream();
                if (is == null)
                    return;

                // Read the first 8192 bytes.
                // The full header should fit in here.
                byte[] buf = new byte[8192];
                // A single read is taken as the header block; only what arrived in that read is
                // parsed as request line and headers.
                int rlen = is.read(buf, 0, 8192);

                if (rlen <= 0)
                    return;

                // Create a BufferedReader for parsing the header.
                ByteArrayInputStream hbais = new ByteArrayInputStream(buf, 0, rlen);

                BufferedReader inBR = new BufferedReader(new InputStreamReader(hbais));

                // Decode the header into params and header java properties
                Properties pre = new Properties();
                Properties parms = new Properties();
                Properties headers = new Properties();
                Properties files = new Properties();

                parseRequest(inBR, pre, parms, headers);
                final String method = pre.getProperty("method");
                uri = pre.getProperty("uri");

                // Long.MAX_VALUE marks "no Content-Length"; the pending calculation below tests
                // for this value to skip reading a body.
                long size = 0x7FFFFFFFFFFFFFFFl;
                String contentLength = headers.getProperty("content-length");
                if (contentLength != null) {
                    try {
                        // Integer.parseInt is used, so a malformed value or one above 2147483647
                        // leaves the no-length marker in place.
                        size = Integer.parseInt(contentLength);
                    } catch (NumberFormatException ex) {
                    }
                }

                // We are looking for the byte separating header from body.
                // It must be the last byte of the first two sequential new lines.
                boolean sbfound = false;
                int sb = 0;
                // Leaves sb on the last '\n' of the first CRLFCRLF, and the increment after the
                // loop moves it to the first body byte. For "GET / HTTP/1.0\r\n\r\n" (18 bytes) sb
                // stops at 17 and becomes 18, equal to rlen, so no body bytes were in the first
                // read.
                while (sb < rlen) {
                    if (buf[sb] == '\r' && buf[++sb] == '\n' && buf[++sb] == '\r' && buf[++sb] == '\n') {
                        sbfound = true;
                        break;
                    }
                    sb++;
                }
                sb++;

                long pending = size;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (sb < rlen)
                    baos.write(buf, sb, rlen - sb);
                // Body bytes already in the first read are kept and counted against pending; if
                // none are left, a missing separator or an absent Content-Length sets pending to 0
                // so no further reads block.
                if (sb < rlen)
                    pending -= rlen - sb + 1;
                else if (!sbfound || pending == 0x7FFFFFFFFFFFFFFFl)
                    pending = 0;

                // The header buffer is no longer needed; the rest of the body is read in 512-byte
                // pieces.
                buf = new byte[512];
                // Stops once pending is used up or a read returns -1 at end of stream.
                while (rlen >= 0 && pending > 0) {
                    rlen = is.read(buf, 0, 512);
                    pending -= rlen;
                    if (rlen > 0) {
                        baos.write(buf, 0, rlen);
                    }
                }

                // fbuf holds only the body, and the reader over it serves the POST parsing below;
                // GET requests leave both unused.
                byte[] fbuf = baos.toByteArray();
                ByteArrayInputStream bais = new ByteArrayInputStream(fbuf);
                BufferedReader in = new BufferedReader(new InputStreamReader(bais));

                // If the method is POST, there may be parameters
                // in data section, too, read it:
                if (method.equalsIgnoreCase("POST")) {
                    // The first token of the content-type header decides between multipart parsing
                    // and URL-encoded parsing of the body.
                    String contentType = "";
                    String contentTypeHeader = headers.getProperty("content-type");

                    // Space and semicolon both act as delimiters, so "multipart/form-data;
                    // boundary=abc" yields the type token first and "boundary=abc" next.
                    StringTokenizer st = new StringTokenizer(contentTypeHeader, "; ");
                    if (st.hasMoreTokens()) {
                        contentType = st.nextToken();
                    }

                    if (contentType.equalsIgnoreCase("multipart/form-data")) {
                        // Handle multipart/form-data
                        if (!st.hasMoreTokens()) {
                            sendError("400 Bad Request",
                                    "BAD REQUEST: Content type is multipart/form-data but boundary missing. Usage: GET /example/file.html");
                        }
                        // The boundary expression must split on '=' into exactly two tokens;
                        // "boundary=abc" gives the boundary abc.
                        String boundaryExp = st.nextToken();
                        st = new StringTokenizer(boundaryExp, "=");
                        if (st.countTokens() != 2) {
                            sendError(
                                    "400 Bad Request",
                                    "BAD REQUEST: Content type is multipart/form-data but boundary syntax error. Usage: GET /example/file.html");
                        }
                        st.nextToken();
                        String boundary = st.nextToken();

                        parseMultipart(boundary, fbuf, in, parms, files);
                    } else {
                        // Handle application/x-www-form-urlencoded
                        String postLine = "";
                        // Reads 512 chars at a time until end of body or until the text ends in
                        // CRLF, then trims it and parses it like a query string.
                        char pbuf[] = new char[512];
                        int read = in.read(pbuf);
                        while (read >= 0 && !postLine.endsWith("\r\n")) {
                            postLine += String.valueOf(pbuf, 0, read);
                            read = in.read(pbuf);
                        }
                        postLine = postLine.trim();
                        parseParams(postLine, parms);
                    }
                }

                // The first serveInfos key contained in the URI wins; keys are a random UUID plus
                // "." plus a file name, and HashMap iteration order is unspecified.
                Map.Entry<String, ServeInfo> match = null;
                for (Map.Entry<String, ServeInfo> e : serveInfos.entrySet()) {
                    if (uri.contains(e.getKey())) {
                        match = e;
                        break;
                    }
                }
                if (match == null) {
                    // Just in case ...
                    Progress.appendErrorLog("Uri " + uri + " was not found in map!");
                    // sendError always throws InterruptedException, so control passes to the catch
                    // for Exception below, which logs it, and then to the inUse cleanup.
                    sendError("500 Internal Server Error", "SERVER INTERNAL ERROR");
                    return;
                }

                serveInfo = match.getValue();

                // Preferences are read once per request; DenseNetworkLogging only adds log lines
                // and does not change behaviour.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(playbackService);
                boolean denseLogging = sp.getBoolean("DenseNetworkLogging", false);

                // Streamed entries admit one session at a time: compareAndSet claims inUse, and if
                // it is taken the session retries 30 times 10 ms apart (about 300 ms) before
                // answering 403. File entries skip the claim, so several range requests can read
                // one file together.
                if (!serveInfo.serveFile && !serveInfo.inUse.compareAndSet(false, true)) {
                    Logger.logError("----------> Was in use!");
                    boolean acquired = false;
                    for (int i = 0; i < 30; i++) {
                        Thread.sleep(10);
                        if (serveInfo.inUse.compareAndSet(false, true)) {
                            acquired = true;
                            break;
                        }
                    }
                    if (!acquired) {
                        if(denseLogging)
                            Progress.appendErrorLog("FORBIDDEN: only one client allowed " + ESDHTTPClient.cleanURL(serveInfo.trackInfo.getFileName()));
                        sendError("403 Forbidden", "FORBIDDEN: only one client allowed!");
                        return;
                    } else {
                        if(denseLogging)
                            Progress.appendVerboseLog("Survived in use!");
                    }
                }

                // Serve on
                serveInfo.inUse.set(true);

                // Streams are always announced as audio/wav; only file mode derives the type from
                // the track's extension.
                String mimeType = "audio/wav";
                if(serveInfo.serveFile && serveInfo.trackInfo != null) {
                    mimeType = mimeTypeForExtension(AppUtils.getFileExtension(serveInfo.trackInfo.getFileName()));
                }


                StreamProviderCallbacks model = serveInfo.source.model;

                // A provider is cached on the ServeInfo; sendWav clears it after a stream ends, so
                // the next streamed request opens a fresh one.
                IStreamProvider streamProvider = serveInfo.streamProvider;
                if(streamProvider==null) {
                    // A connected model opens the track asynchronously; the latch turns the
                    // callback into a blocking wait of up to 3 seconds, and onComplete without
                    // onStreamReady leaves holder[0] null.
                    if(model.isConnected()) {
                        IStreamProvider[] holder = new IStreamProvider[1];
                        CountDownLatch latch = new CountDownLatch(1);

                        model.openTrackAsync(serveInfo.trackInfo, new StreamCallback2() {
                            @Override
                            public void onStreamReady(String url, IStreamProvider sp) {
                                holder[0] = sp;  // Save the result
                                latch.countDown();
                            }

                            @Override
                            public void onComplete() {
                                if(denseLogging)
                                    Progress.appendErrorLog("openAsync failed for " + ESDHTTPClient.cleanURL(serveInfo.trackInfo.getFileName()));
                                Logger.logError("onNegativeResult");
                                latch.countDown();
                            }
                        });

                        // Block until the stream provider is ready or opening failed
                        if (!latch.await(3000, TimeUnit.MILLISECONDS)) {
                            // On timeout the session releases inUse and closes the socket without
                            // writing any response.
                            if(denseLogging)
                                Progress.appendErrorLog("Waited 3 seconds");
                            Logger.logError("Waited 3 seconds!");
                            serveInfo.inUse.set(false);
                            socket.close();
                            return;
                        }

                        streamProvider = holder[0];
                    }
                    else if(model instanceof FileQueueLoader) {
                        if(denseLogging)
                            Progress.appendVerboseLog("Creating stream provider for FolderPlaybackModel");

                        // A folder-based model gets a native provider opened directly from the
                        // track's path.
                        streamProvider = NativeProviderFactory.newFileStreamProviderFromPath(serveInfo.trackInfo.getFileName());
                    }

                    // The result, null included, is cached; a null provider makes
                    // createFileResponse return 404 in file mode.
                    serveInfo.streamProvider = streamProvider;
                }

                // r stays null when no response could be built, which is answered with a 500
                // below.
                Response2 r = null;
                boolean upSample = false;
                boolean incomingMQA = false;
                // 32 bits unless renderer preferences lower it; sendWav maps 24 and 16 to 3 and 2
                // bytes and anything else to 4.
                int maxResolution = 32;
                if(!serveInfo.serveFile) {
                    // HERE STREAMING SPEC
                    boolean reusedDevice;
                    // Reuse needs the same ESDTrackInfo object (reference equality) as the last
                    // stream and a device that still has a current queue item; the device is
                    // stopped and keeps its queued source, so setNextDataSource is skipped below.
                    // A renderer re-requesting the same URL with a Range header takes this path.
                    if (serveInfo.trackInfo == lastTrack && lastDevice != null && lastDevice.getFileQueue().getCurrent() != null) {
                        Progress.appendVerboseLog("=================> Reusing last m_UPnPStreamOutputDevice " + lastDevice + " for " + serveInfo.trackInfo.getTitle());
                        m_UPnPStreamOutputDevice = lastDevice;
                        m_UPnPStreamOutputDevice.stop(false);
                        reusedDevice = true;
                    } else {
                        // Any other track drops the reuse state and gets a newly created native
                        // device.
                        lastTrack = null;
                        lastDevice = null;
                        m_UPnPStreamOutputDevice = playbackService.audioServer.createUPnPStreamOutputDevice();
                        Progress.appendVerboseLog("new m_UPnPStreamOutputDevice " + String.format("%x", UPnPStreamOutputDevice.getCPtr(m_UPnPStreamOutputDevice)) + " for " + serveInfo.trackInfo.getTitle());

                        // A null device from createUPnPStreamOutputDevice is reported to the user
                        // as the trial limit and answered with a 500.
                        if (m_UPnPStreamOutputDevice == null) {
                            Progress.showMessage(playbackService.getString(StringIds.trialLimitExceeded));
                            sendError("500 Internal Server Error", "Exceeded trial limit");
                            return;
                        }
                        reusedDevice = false;
                    }

                    boolean isMQADecoder = false;
                    int maxSampleRate = 0;
                    boolean bitPerfect = false;

                    // Renderer-specific settings apply only when the selected renderer's UDN is
                    // reachable; otherwise the defaults stay: no MQA decoder, maxSampleRate 0, no
                    // upsampling, no bit-perfect and 32-bit output.
                    if (playbackService.getUpnpHandler() != null && playbackService.getUpnpHandler().getSelectedRenderer() != null
                            && playbackService.getUpnpHandler().getSelectedRenderer().getDevice() != null
                            && playbackService.getUpnpHandler().getSelectedRenderer().getDevice().getIdentity() != null
                            && playbackService.getUpnpHandler().getSelectedRenderer().getDevice().getIdentity().getUdn() != null
                    ) {
                        String udn = playbackService.getUpnpHandler().getSelectedRenderer().getDevice().getIdentity().getUdn().toString();

                        // Default resolution first!
                        int defaultResolution = 24;
                        // The default resolution is 24, raised to 32 for renderers whose friendly
                        // name starts with one particular vendor prefix; any exception while
                        // reading the name keeps 24.
                        try {
                            if (playbackService.getUpnpHandler().getSelectedRenderer().getDevice().getDetails() != null
                                    && playbackService.getUpnpHandler().getSelectedRenderer().getDevice().getDetails().getFriendlyName() != null
                                    && playbackService.getUpnpHandler().getSelectedRenderer().getDevice().getDetails().getFriendlyName().startsWith("Shanling Corporation")) {
                                defaultResolution = 32;
                            }
                        } catch (Exception e) {
                            Progress.logE("defaultResolution2", e);
                        }

                        // Each setting is stored under the renderer's UDN plus "|||" plus a
                        // setting name, so different renderers keep separate values; the
                        // sample-rate limit defaults to 192000.
                        isMQADecoder = sp.getBoolean(udn + "|||IsMQADecoder", false);
                        maxSampleRate = sp.getInt(udn + "|||LimitSampleRate", 192 * 1000);
                        upSample = sp.getBoolean(udn + "|||Upsampling", false);
                        bitPerfect = sp.getBoolean(udn + "|||BitPerfect", false);
                        maxResolution = sp.getInt(udn + "|||LimitResolution", defaultResolution);

                        Progress.appendLog("Max res selected = " + maxResolution);

                        m_UPnPStreamOutputDevice.setOptions(isMQADecoder, maxSampleRate);
                        // The bit-perfect preference survives only when audioServer.canDoMQA()
                        // returns 16.
                        bitPerfect = bitPerfect && (playbackService.audioServer.canDoMQA() == 16);
                    }

                    // A bit-perfect MQA track with a 32-bit limit is sent at 24 bits instead.
                    if(maxResolution == 32 && serveInfo.trackInfo.getM_MQA() && bitPerfect)
                        maxResolution = 24;

                    int chunkSize = playbackService.getNetworkChunkSize();

                    // For an MQA track going to a renderer not flagged as MQA decoder, bit-perfect
                    // stays on only if the device reports 24-bit resolution, and incomingMQA
                    // records the same result for the sample-rate queries that follow.
                    if(bitPerfect && serveInfo.trackInfo.getM_MQA() && !isMQADecoder) {
                        bitPerfect = incomingMQA = m_UPnPStreamOutputDevice.getResolution() == 24;
                    }

                    // Bit-perfect is dropped when the file's rate exceeds the renderer's limit,
                    // for example 352800 against 192000.
                    if(bitPerfect && maxSampleRate > 0 && serveInfo.trackInfo.getSampleRate() > maxSampleRate) {
                        bitPerfect = false;
                    }

                    // Recorded on the shared ServeInfo so the decision outlives this session.
                    serveInfo.bitPerfect = bitPerfect;
                    if(bitPerfect)
                        Progress.appendVerboseLog("---> bitPerfect = " + bitPerfect);

                    if(denseLogging)
                        Progress.appendVerboseLog("   isMQADecoder = " + isMQADecoder + ", maxSampleRate = " + maxSampleRate + ", upSample = " + upSample + ", bitPerfect = " + bitPerfect+ ", maxResolution = " + maxResolution);

                    boolean setNextState = true;
                    // Only a newly created device gets the track queued; a false result from
                    // setNextDataSource means no response is built.
                    if (!reusedDevice) {
                        serveInfo.trackInfo.setDelayedAVCodecInit(false);

                        Progress.appendVerboseLog("CALL setNextDataSource from UPnPHTTPServer, serve stream, bp = " + bitPerfect);

                        setNextState = m_UPnPStreamOutputDevice.getFileQueue().setNextDataSource(serveInfo.trackInfo,
                                false, true, bitPerfect, streamProvider, false,
                                DsdOutputMode.LLLL_RRRR, chunkSize, playbackService.library.getPlaybackSettings());
                    }

                    // Remembered so a following request for the same track can reuse this device.
                    lastDevice = m_UPnPStreamOutputDevice;
                    lastTrack = serveInfo.trackInfo;

                    if (setNextState) {
                        int dataSR = serveInfo.trackInfo.getSampleRate();

                        int dt = 0;
                        // dt is 2 only when upsampling is on and the stream is not bit-perfect,
                        // otherwise 0.
                        if(!bitPerfect && upSample)
                            dt = 2;

                        int deviceSR = m_UPnPStreamOutputDevice.getActualDeviceSampleRate(dt, incomingMQA);

                        // -1 signals failure; the AudioServer's global rate is used if positive,
                        // otherwise the file's own rate.
                        if(deviceSR==-1) // Error
                        {
                            if (AudioServer.getSampleRate() > 0) {
                                Progress.appendErrorLog("=======> Something went wrong, taking AS rate " + AudioServer.getSampleRate());
                                deviceSR = AudioServer.getSampleRate();
                            }
                            else // use data SR
                            {
                                Progress.appendErrorLog("=======> Something went wrong, taking file rate " + dataSR);
                                deviceSR = dataSR;
                            }
                        }

                        // The chosen device rate and resolution feed computeWavLength here, so the
                        // announced length and the RIFF header written by sendWav agree when
                        // sendWav gets the same device rate.
                        r = createWavResponse(headers, mimeType, serveInfo.trackInfo, deviceSR, maxResolution);
                    } else
                        r = null;
                }
                else
                {
                    Progress.appendVerboseLog("UPnPHTTPServer: FILE");
                    // HERE FILE SERVING SPEC
                    r = createFileResponse(uri, headers, streamProvider, mimeType);
                }

                if(r == null) {
                    sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: Serve() returned a null response.");
                } else {

                    // File mode first publishes the track's rate to AudioServer and sends a
                    // metadata-changed notice, then sends the bytes.
                    if(serveInfo.serveFile) {
                        if(serveInfo.trackInfo.getSampleRate()>0) {
                            Progress.appendVerboseLog("Setting AS sr to " + serveInfo.trackInfo.getSampleRate());
                            playbackService.notifyChange("com.talridex.usbaudioplayershared.metachanged");
                            AudioServer.setSampleRate(serveInfo.trackInfo.getSampleRate());
                        }
                        Progress.appendVerboseLog("-------------> SERVE FILE DIRECTLY");
                        sendFile(r.status, r.mimeType, r.headers, r.data, serveInfo, streamProvider, r.rangeStart);
                    }
                    else {
                        Progress.appendVerboseLog("-------------> STREAM UAPP AUDIO TO WAV");
                        // data is null here, which selects sendWav's PCM streaming branch rather
                        // than its fixed-body branch.
                        sendWav(r.status, r.mimeType, r.headers, r.data, r.rangeStart, upSample?2:0, incomingMQA, maxResolution);
                    }
                }

                in.close();
                is.close();
            } catch (IOException ioe) {
                try {
                    // A failure while sending the 500 itself is ignored, since the connection is
                    // already unusable.
                    sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
                } catch (Throwable t) {
                }
            } catch (Exception ioe) {
                // Catches the InterruptedException that sendError throws on every error response,
                // along with any other failure.
                Progress.logE("OK", ioe);
            }

            // Runs on every exit after a ServeInfo matched, error paths included, so the next
            // session can claim it.
            if(serveInfo!=null) {
                serveInfo.inUse.set(false);
            }

            Logger.logVerbose("EXIT HTTPSession " + this);

        }

        /**
         * Sends error response
         */
        private void sendError(String status, String msg) throws InterruptedException {
            // Writes the status with a text/plain body through sendWav's fixed-body branch, then
            // throws InterruptedException; every caller relies on that throw to stop processing
            // the request.
            sendWav(status, "text/plain", null, new ByteArrayInputStream(msg.getBytes()), 0, 0, false, 32);
            throw new InterruptedException();
        }

        /**
         * Sends the HTTP response to the client, including all headers.
         */
        private void sendFile(String status, String mimeType, Properties header, InputStream data,
                              ServeInfo serveInfo, IStreamProvider sp, long rangeStart) {
            // Writes the status line, Content-Type, a Date unless one was supplied and every
            // response header, then a blank line, then raw bytes from the stream provider starting
            // at rangeStart; data is only closed, never sent.
            try {
                if (status == null)
                    throw new Error("sendResponse(): Status can't be null.");

                OutputStream outStream = socket.getOutputStream();
                PrintWriter pw = new PrintWriter(outStream);
                pw.print("HTTP/1.0 " + status + " \r\n");

                if (mimeType != null)
                    pw.print("Content-Type: " + mimeType + "\r\n");

                // Properties keys are case-sensitive, so only a header stored exactly as "Date"
                // suppresses the generated one.
                if (header == null || header.getProperty("Date") == null)
                    pw.print("Date: " + formatHttpDate(new Date()) + "\r\n");

                if (header != null) {
                    Enumeration<Object> e = header.keys();
                    while (e.hasMoreElements()) {
                        // Properties enumeration order is unspecified, so header order can differ
                        // between responses.
                        String key = (String) e.nextElement();
                        String value = header.getProperty(key);
                        Logger.logVerbose("Send back " + key + ", " + value);
                        pw.print(key + ": " + value + "\r\n");
                    }
                }

                pw.print("\r\n");
                pw.flush();

                if (sp != null) {

                    Logger.logVerbose("Server: seek " + rangeStart);
                    // The provider is positioned at the requested byte before reading.
                    sp.seek(rangeStart, 0);

                    // remaining counts to the end of the file: for a 10,000,000-byte file and
                    // rangeStart 4,000,000 it is 6,000,000, sent in 184 reads of up to 32,768
                    // bytes.
                    long remaining = sp.getFileSize() - rangeStart;
                    int read;
                    byte[] buf = new byte[32 * 1024];
                    boolean first = true;
                    while (remaining > 0 && !killed.get()) {
                        // The min keeps each request within the 32 KiB buffer, which also makes
                        // the int cast fit.
                        read = sp.getRawData(buf, (int) Math.min(remaining, buf.length));
                        if (first) {
                            Logger.logVerbose("readfile " + read + ", pending = " + remaining);
                            first = false;
                        }
                        // A non-positive read is treated as end of data and stops sending.
                        if (read <= 0) {
                            Logger.logError("BREAK");

                            break;
                        }

                        outStream.write(buf, 0, read);
                        remaining -= read;
                    }

                    Progress.appendVerboseLog("Serving file done: m_kill = " + killed.get());
                } else
                    Progress.appendErrorLog("IStreamProvider was null!");

                // HTTP/1.0 without keep-alive: closing the output stream marks the end of the
                // body.
                outStream.flush();
                outStream.close();

                if (data != null)
                    data.close();
            } catch (IOException ioe) {
                // Socket exceptions, as when the renderer hangs up mid-transfer, are not logged;
                // the data stream and socket are closed either way.
                if (!ioe.getMessage().contains("java.net.SocketException"))
                    Progress.logE("sendResponseFile", ioe);
                try {
                    Logger.logVerbose("Close socket");
                    if (data != null)
                        data.close();
                    socket.close();
                } catch (Throwable t) {
                }
            } catch (Exception e) {
                Progress.logE("send response based on file", e);
                // Any other failure drops this ServeInfo from serveInfos, so its URL no longer
                // resolves on later requests.
                removeServeInfo(serveInfo);
            }
        }

        /**
         * Sends the HTTP response to the client, including all headers.
         */
        private void sendWav(String status, String mimeType, Properties header, InputStream data,
                             long rangeStart, int srMode, boolean MQA24bps, int maxResolution) {
            // Has two modes: with data, writes exactly the bytes that available() reports (used by
            // sendError); with null data, streams PCM rendered by m_UPnPStreamOutputDevice,
            // preceded by a WAV header when the request starts at byte 0.
            try {
                if (status == null) {
                    throw new Error("sendResponse(): Status can't be null.");
                }
                OutputStream outStream = socket.getOutputStream();
                PrintWriter pw = new PrintWriter(outStream);
                pw.print("HTTP/1.0 " + status + " \r\n");

                pw.print("Content-Type: " + mimeType + "\r\n");

                if (header == null || header.getProperty("Date") == null)
                    pw.print("Date: " + formatHttpDate(new Date()) + "\r\n");

                if (header != null) {
                    Enumeration<Object> e = header.keys();
                    while (e.hasMoreElements()) {
                        String key = (String) e.nextElement();
                        String value = header.getProperty(key);
                        pw.print(key + ": " + value + "\r\n");
                    }
                }

                pw.print("\r\n");
                pw.flush();

                if (data != null) {

                    int available;
                    // For a ByteArrayInputStream available() is the whole remaining length, so the
                    // full message is written.
                    available = data.available(); // Get number of bytes that are instantly available
                    int pending = available;
                    byte[] buffer = new byte[2048];
                    int read;
                    while (pending > 0) {
                        read = data.read(buffer, 0, Math.min(pending, buffer.length));
                        if (read <= 0)
                            break;
                        outStream.write(buffer, 0, read);
                        pending -= read;
                    }
                } else {
                    // The device rate is queried again with srMode and the MQA flag; on -1 only
                    // the AudioServer rate is tried, with no fallback to the file rate as in run.
                    int deviceRate = m_UPnPStreamOutputDevice.getActualDeviceSampleRate(srMode, MQA24bps);

                    if (deviceRate == -1) // Error
                    {
                        if (AudioServer.getSampleRate() > 0) {
                            Progress.appendErrorLog("=======> Something went wrong, taking AS rate " + AudioServer.getSampleRate());
                            deviceRate = AudioServer.getSampleRate();
                        }
                    }
                    // Post-processing is set up for the device rate before preparePlayback starts
                    // the device.
                    m_UPnPStreamOutputDevice.initPostProcessing(deviceRate);
                    int dataSampleRate = serveInfo.trackInfo.getSampleRate();
                    // Recorded so getSampleRateFor can report the rate actually streamed for this
                    // track.
                    serveInfo.deviceSampleRate = deviceRate;
                    Progress.appendVerboseLog("Start serving WAV fileSampleRate = " + dataSampleRate + ", deviceSampleRate = " + deviceRate + ", res = " + maxResolution);

                    // 24 maps to 3 bytes and 16 to 2 bytes; any other value, including the default
                    // 32, gives 4 bytes per sample.
                    int resolutionBytes = 4;
                    int resolutionBits = 32;
                    if (maxResolution == 24) {
                        resolutionBytes = 3;
                        resolutionBits = 24;
                    } else if (maxResolution == 16) {
                        resolutionBytes = 2;
                        resolutionBits = 16;
                    }

                    int resolution_bits = resolutionBits;
                    int total_audio_channels = 2;

                    // Stereo frame size and byte rate: 24-bit at 96000 Hz gives a block_align of 6
                    // and a byte_rate of 576000.
                    int block_align = total_audio_channels * (resolution_bits / 8);
                    int byte_rate = deviceRate * block_align;

                    // Uses the same formula as createWavResponse, so the header sizes match the
                    // announced Content-Length for the same rate.
                    int wavStreamLen = computeWavLength(serveInfo.trackInfo, deviceRate, resolutionBytes);

                    Progress.appendVerboseLog("wavStreamLen = " + wavStreamLen + ", resolutionBytes = " + resolutionBytes);
                    // 44 means the duration is unknown; the length is then taken as
                    // Integer.MAX_VALUE and streaming ends only when the device runs out of data.
                    if (wavStreamLen == 44) {
                        wavStreamLen = Integer.MAX_VALUE;
                    }

                    // bPS channels
                    int blockAlignBytes = (resolutionBytes * 2 * 8) / 8;

                    // Pad with zeros so that the samples written stay aligned to whole frames
                    if (rangeStart > 44) {
                        // A range that starts inside a frame is padded with zero bytes up to the
                        // next frame boundary: with 6-byte frames, rangeStart 53 is 9 bytes into
                        // the data, noise is 3, and 3 zero bytes are written.
                        long bytesIntoDataChunk = rangeStart - 44;

                        long noise = bytesIntoDataChunk % blockAlignBytes;
                        if (noise != 0) {
                            Logger.logError("---> NOISE! " + noise);
                            byte[] audioHeader = new byte[blockAlignBytes];
                            Arrays.fill(audioHeader, (byte) 0);
                            outStream.write(audioHeader, 0, (int) (blockAlignBytes - noise));
                        }
                    }
                    // The 44-byte PCM header goes out only for a request starting at byte 0; a
                    // range request continues straight inside the data chunk.
                    if (rangeStart == 0) {
                        byte[] audioHeader = new byte[44];
                        int wavStreamLenWithoutHeader = wavStreamLen - 44;
                        audioHeader[0] = 'R';
                        audioHeader[1] = 'I';
                        audioHeader[2] = 'F';
                        audioHeader[3] = 'F';

                        // Subtract 8 from the size as size doesn't include chunk header and size bytes
                        audioHeader[4] = (byte) ((wavStreamLen - 8) & 0xFF);
                        // Chunk sizes are little-endian; a wavStreamLen of 1,000,044 gives a RIFF
                        // size of 1,000,036.
                        audioHeader[5] = (byte) (((wavStreamLen - 8) >> 8) & 0xFF);
                        audioHeader[6] = (byte) (((wavStreamLen - 8) >> 16) & 0xFF);
                        audioHeader[7] = (byte) (((wavStreamLen - 8) >> 24) & 0xFF);

                        audioHeader[8] = 'W';
                        audioHeader[9] = 'A';
                        audioHeader[10] = 'V';
                        audioHeader[11] = 'E';

                        // Start fmt chunk
                        audioHeader[12] = 'f';
                        audioHeader[13] = 'm';
                        audioHeader[14] = 't';
                        audioHeader[15] = ' ';
                        // The fmt chunk is 16 bytes long, format code 1 marks integer PCM, and
                        // bytes 22 to 23 hold the channel count.
                        audioHeader[16] = 16;

                        audioHeader[17] = 0;
                        audioHeader[18] = 0;
                        audioHeader[19] = 0;

                        audioHeader[20] = 1;
                        audioHeader[21] = 0;
                        audioHeader[22] = (byte) total_audio_channels;
                        audioHeader[23] = 0;

                        // Sample rate and byte rate follow as 32-bit little-endian values, lowest
                        // byte first.
                        audioHeader[24] = (byte) (deviceRate & 0xff); // LSB first
                        audioHeader[25] = (byte) ((deviceRate >> 8) & 0xff);
                        audioHeader[26] = (byte) ((deviceRate >> 16) & 0xff);
                        audioHeader[27] = (byte) ((deviceRate >> 24) & 0xff);
                        audioHeader[28] = (byte) (byte_rate & 0xff); // LSB first
                        audioHeader[29] = (byte) ((byte_rate >> 8) & 0xff);
                        audioHeader[30] = (byte) ((byte_rate >> 16) & 0xff);
                        audioHeader[31] = (byte) ((byte_rate >> 24) & 0xff);

                        // Block align and bits per sample each fit in their low byte because the
                        // largest values are 8 and 32.
                        audioHeader[32] = (byte) block_align;
                        audioHeader[33] = 0;
                        audioHeader[34] = (byte) resolution_bits;
                        audioHeader[35] = 0;

                        audioHeader[36] = 'd';
                        audioHeader[37] = 'a';
                        audioHeader[38] = 't';
                        audioHeader[39] = 'a';

                        // The data chunk size is everything after the 44-byte header.
                        audioHeader[40] = (byte) (wavStreamLenWithoutHeader & 0xFF);
                        audioHeader[41] = (byte) ((wavStreamLenWithoutHeader >> 8) & 0xFF);
                        audioHeader[42] = (byte) ((wavStreamLenWithoutHeader >> 16) & 0xFF);
                        audioHeader[43] = (byte) ((wavStreamLenWithoutHeader >> 24) & 0xFF);

                        outStream.write(audioHeader, 0, audioHeader.length);
                    }
                    // i_seekTo is the byte offset into the PCM data, 0 for a request from the
                    // start.
                    long i_seekTo = 0;
                    if (rangeStart != 0) {
                        i_seekTo = rangeStart - 44;
                    }

                    // Converts the byte offset into frames and milliseconds: with 24-bit stereo,
                    // rangeStart 6,044 gives i_seekTo 6,000, framesOffset 1,000, and at a
                    // byte_rate of 576000 a msec of 10.
                    long framesOffset = (i_seekTo / (total_audio_channels * resolutionBytes));
                    int total_length = wavStreamLen - 44;
                    long framesToRead = (total_length / (total_audio_channels * resolutionBytes)) - framesOffset;
                    long msec = (long) (((double) i_seekTo / byte_rate) * 1000);
                    Progress.appendVerboseLog("wav i_seekTo = " + rangeStart + " bytes, msec = " + msec + ", framesToRead = " + framesToRead + ", bytes to read = " + total_length);

                    // A range at or past the end of the stream sends nothing further and only
                    // logs.
                    if (rangeStart < wavStreamLen) {

                        int[] result = new int[]{-1};
                        // The frame offset is passed only when device and file rates match, since
                        // frames at the device rate don't line up with the file's frames
                        // otherwise; 0 is passed in that case and msec carries the position.
                        if (m_UPnPStreamOutputDevice.preparePlayback((int) msec, (deviceRate == dataSampleRate) ? framesOffset : 0,
                                2048 * 32, MediaPlaybackService.isMediaItem(serveInfo.source.model),
                                srMode, 4, false, false, false, result)) {
                            // One block is 65536 stereo frames: 131072 ints, packed into 131072
                            // times resolutionBytes bytes.
                            int[] intBuffer = new int[2048 * 32 * 2];
                            byte[] byteBuffer = new byte[2048 * 32 * 2 * resolutionBytes];
                            boolean doneSending = false;
                            int written = 0;
                            int oneTime = 0;
                            while (!killed.get() && !doneSending) {
                                // A non-positive read is taken as end of data: one zero-filled
                                // block is written, cut to the remaining framesToRead when that is
                                // between 1 and 65535 frames, and the loop ends.
                                int read = m_UPnPStreamOutputDevice.getDataForNativePlaybackInt(intBuffer, 2048 * 32, false);
                                if (read <= 0) {
                                    Progress.appendVerboseLog("getDataForNativePlaybackInt end of file? before: framesToRead = " + framesToRead + " for " + serveInfo.trackInfo.getTitle());
                                    Arrays.fill(intBuffer, 0);

                                    if (resolutionBytes == 4) {
                                        for (int n = 0; n < intBuffer.length; ++n) {
                                            pack32BitSample(byteBuffer, n * 4, intBuffer[n]);
                                        }
                                    } else if (resolutionBytes == 3) {
                                        for (int n = 0; n < intBuffer.length; ++n) {
                                            pack24BitSample(byteBuffer, n * 3, intBuffer[n]);
                                        }
                                    } else if (resolutionBytes == 2) {
                                        for (int n = 0; n < intBuffer.length; ++n) {
                                            pack16BitSample(byteBuffer, n * 2, intBuffer[n]);
                                        }
                                    }
                                    if (framesToRead > 0 && framesToRead < intBuffer.length / total_audio_channels) {
                                        Progress.appendVerboseLog("write left " + framesToRead);
                                        outStream.write(byteBuffer, 0, (int) framesToRead * 2 * resolutionBytes);
                                        written += framesToRead;
                                    } else {
                                        outStream.write(byteBuffer, 0, byteBuffer.length);
                                        written += 2048 * 32;
                                    }

                                    doneSending = true;
                                    framesToRead = 0;
                                } else {
                                    // A positive read is counted as a full block of 65536 frames
                                    // whatever count was returned, and the full byte buffer is
                                    // written below.
                                    framesToRead -= 2048 * 32;
                                    written += 2048 * 32;
                                }

                                if (!doneSending) {
                                    if (resolutionBytes == 4) {
                                        for (int n = 0; n < intBuffer.length; ++n) {
                                            pack32BitSample(byteBuffer, n * 4, intBuffer[n]);
                                        }
                                    } else if (resolutionBytes == 3) {
                                        for (int n = 0; n < intBuffer.length; ++n) {
                                            pack24BitSample(byteBuffer, n * 3, intBuffer[n]);
                                        }
                                    } else if (resolutionBytes == 2) {
                                        for (int n = 0; n < intBuffer.length; ++n) {
                                            pack16BitSample(byteBuffer, n * 2, intBuffer[n]);
                                        }
                                    }
                                }

                                if (oneTime == 0) {
                                    Logger.logVerbose("written = " + written + ", framesToRead = " + framesToRead + ", this = " + this);
                                    oneTime++;
                                }
                                if (!doneSending)
                                    outStream.write(byteBuffer, 0, byteBuffer.length);
                            }
                            // written counts frames, so the byte total is written times 2 times
                            // resolutionBytes plus the 44-byte header.
                            Progress.appendVerboseLog("END: written = " + written + ", framesToRead = " + framesToRead + ", this = " + this + ", written bytes = " + ((written * 2 * resolutionBytes) + 44));

                            // Clearing the provider makes the next request for this ServeInfo open
                            // a fresh one.
                            serveInfo.streamProvider = null;

                        } else {
                            Progress.appendErrorLog("Prepare playback failed!");
                        }
                    } else {
                        Progress.appendErrorLog("Seek to end!");
                    }
                }
                Progress.appendVerboseLog("Ready! this = " + this + ", dev = " + String.format("%x", UPnPStreamOutputDevice.getCPtr(m_UPnPStreamOutputDevice)));

                outStream.flush();
                outStream.close();

                if (data != null)
                    data.close();
            } catch (IOException ioe) {
                // Couldn't write? No can do.
                Progress.logE("sendResponseWAV", ioe);
                // After a write failure the socket is closed; the device is still stopped below.
                try {
                    socket.close();
                } catch (Throwable t) {
                }
            }
            // The device is always stopped after sending but deleted only when the server is being
            // killed, so lastDevice can still be reused by the next request for the same track.
            if (m_UPnPStreamOutputDevice != null) {
                m_UPnPStreamOutputDevice.stop(false);
                if(killed.get())
                    UPnPStreamOutputDevice.delete(m_UPnPStreamOutputDevice);
            }
        }
    }


    /**
     * SimpleDateFormat keeps mutable state, so formatHttpDate locks it while session threads
     * format dates concurrently.
     */
    private static final SimpleDateFormat httpDateFormat;

    static {
        // Formats English day and month names in GMT, the form used by HTTP Date headers.
        httpDateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'",Locale.US);
        httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private static String formatHttpDate(Date date) {
        synchronized (httpDateFormat) {
            return httpDateFormat.format(date);
        }
    }

    /**
     * Four extensions get fixed types, and any other is lowercased and appended, so "FLAC" becomes
     * "audio/flac".
     */
    public static String mimeTypeForExtension(String extension) {
        extension = extension.toLowerCase();
        String mime;
        if (extension.contentEquals("mp3"))
            mime = "audio/mpeg";
        else if (extension.contentEquals("wma"))
            mime = "audio/x-ms-wma";
        else if (extension.contentEquals("dsf"))
            mime = "audio/x-dsf";
        else if (extension.contentEquals("wv"))
            mime = "audio/x-wavpack";
        else
            mime = "audio/" + extension;
        return mime;
    }

    /**
     * Carries status, content type, an optional body and headers from the create methods to
     * sendFile or sendWav.
     */
    static class Response2 {
        /**
         * HTTP status after processing, e.g. "200 OK"
         */
        public String status;
        /**
         * MIME type of content, e.g. "text/html"
         */
        public String mimeType;
        /**
         * Data of the response, may be null.
         */
        public InputStream data;
        /**
         * Headers for the HTTP response. Use addHeader() to add lines.
         */
        public Properties headers = new Properties();

        /**
         * Byte offset at which sending starts; set only on 206 responses and 0 otherwise.
         */
        long rangeStart = 0;

        /**
         * Basic constructor.
         */
        public Response2(String status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        /**
         * Adds given line to the header.
         */
        public void addHeader(String name, String value) {
            // Properties keys are case-sensitive, so names must match exactly for later lookups
            // such as the Date check.
            headers.put(name, value);
        }

        /**
         * Convenience method that makes an InputStream out of given text.
         */
        public Response2(String status, String mimeType, String txt) {
            // The text is encoded as UTF-8 into an in-memory body stream.
            this.status = status;
            this.mimeType = mimeType;
            this.data = new ByteArrayInputStream(txt.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * GETs a file
     */
    public Response2 createFileResponse(String uri, Properties header,
                                       IStreamProvider streamProvider, String mimeType) {
        // Parses only "bytes=start-end" forms whose start is present. "bytes=500-" on a 1000-byte
        // file sets startFrom before the empty end fails to parse, giving 206 with Content-Range
        // bytes 500-999/1000 and Content-Length 500; "bytes=-500" has its dash at index 0, is
        // ignored, and yields a 206 from byte 0.
        Logger.logVerbose("createResponseForFile uri = " + uri);
        if (streamProvider == null)
            return new Response2("404 Not Found", "text/plain",
                    "Error 404, file not found.");

        Response2 res = null;
        try {
            // Support (simple) skipping:
            long startFrom = 0;
            long endAt = -1;
            String range = header.getProperty("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException nfe) {
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is requested
            long contentSize = streamProvider.getFileSize();
            // A start at or past the file size is answered with 416 and a Content-Range giving the
            // real size.
            if (range != null && startFrom >= 0) {
                if (startFrom >= contentSize) {
                    res = new Response2("416 Requested Range Not Satisfiable", "text/plain", "");
                    res.addHeader("Content-Range", "bytes 0-0/" + contentSize);
                } else {
                    if (endAt < 0)
                        endAt = contentSize - 1;
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0)
                        newLen = 0;

                    res = new Response2("206 Partial Content", mimeType, (InputStream) null);
                    res.addHeader("Content-Length", "" + newLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/"
                            + contentSize);
                    res.rangeStart = startFrom;
                }
            } else {
                res = new Response2("200 OK", mimeType, (InputStream) null);
                res.addHeader("Content-Length", "" + contentSize);
            }
        } catch (Exception ioe) {
            res = new Response2("403 Forbidden", "text/plain",
                    "FORBIDDEN: Reading file failed.");
        }

        // Accept-Ranges is added to every response, errors included.
        res.addHeader("Accept-Ranges", "bytes"); // Announce that the file
        // server accepts partial
        // content requests
        return res;
    }

    /**
     * Parses Range like createFileResponse but sizes the body with computeWavLength, so the
     * announced length depends on the device rate and resolution rather than on the file's size.
     */
    public Response2 createWavResponse(Properties header, String mimeType, ESDTrackInfo info, int deviceSampleRate, int maxResolution) {

        if (info == null) {
            Progress.appendErrorLog("createResponseForWAVStream i_info == null");
            return new Response2("404 Not Found", "text/plain",
                    "Error 404, file not found.");
        }

        Logger.logVerbose("createResponseForWAVStream " + info.getTitle());

        Response2 res = null;
        try {
            // Support (simple) skipping:
            long startFrom = 0;
            long endAt = -1;
            String range = header.getProperty("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException nfe) {
                    }
                }
            }

            // maxResolution divided by 8 gives bytes per sample, for example 24 gives 3, which
            // matches sendWav's mapping for 16, 24 and 32.
            long contentSize = computeWavLength(info, deviceSampleRate, maxResolution/8);

            // 44 means the duration is unknown; a 200 announcing Integer.MAX_VALUE bytes is
            // returned at once, with any Range ignored.
            if (contentSize == 44)
            {
                Progress.appendErrorLog("Length couldn't be determined, switch to chunked encoding");
                // Length unknown: announce the maximum length
                res = new Response2("200 OK", mimeType, (InputStream) null);
                res.addHeader("Content-Length", Integer.toString(Integer.MAX_VALUE));
                res.addHeader("Content-Range", "bytes " + 0 + "-" + 0 + "/");
                return res;
            }

            if (range != null && startFrom >= 0) {
                // Only a start beyond the length gets 416; a start equal to the length still gets
                // a 206 whose Content-Length is 0.
                if (startFrom > contentSize) {
                    Progress.appendErrorLog("Reply range not satisfiable");
                    res = new Response2("416 Requested Range Not Satisfiable", "text/plain", "");
                    res.addHeader("Content-Range", "bytes 0-0/" + contentSize);
                } else {
                    if (endAt < 0)
                        endAt = contentSize - 1;
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0)
                        newLen = 0;

                    res = new Response2("206 Partial Content", mimeType, (InputStream) null);
                    res.addHeader("Content-Length", "" + newLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/"
                            + contentSize);
                    res.rangeStart = startFrom;
                }
            } else {
                res = new Response2("200 OK", mimeType, (InputStream) null);
                res.addHeader("Content-Length", "" + contentSize);
            }
        } catch (Exception ioe) {
            res = new Response2("403 Forbidden", "text/plain",
                    "FORBIDDEN: Reading file failed.");
        }

        res.addHeader("Accept-Ranges", "bytes"); // Announce that the file
        // server accepts partial
        // content requests
        return res;
    }

    /**
     * State for one served URL: the queue item and track, whether raw file bytes or a WAV stream
     * are served, the single-client claim, the cached provider and the rate and bit-perfect
     * outcome of the last stream.
     */
    public static class ServeInfo {
        // Current musicqueue item
        public MediaQueue.QueueItem source;
        public ESDTrackInfo trackInfo;
        public boolean serveFile;
        /**
         * Claimed with compareAndSet by streaming sessions and cleared when each session ends.
         */
        public AtomicBoolean inUse; // True if one socket is using the ServeInfo item
        public IStreamProvider streamProvider;
        /**
         * Stays -1 until sendWav records the device rate; getSampleRateFor treats values of 0 or
         * below as unknown.
         */
        public int deviceSampleRate = -1;
        public boolean bitPerfect = false;

        ServeInfo(MediaQueue.QueueItem source, boolean serveFile) {
            this.source = source;
            trackInfo = source.trackInfo;
            this.serveFile = serveFile;
            inUse = new AtomicBoolean(false);
            streamProvider = null;
        }
    }

    /**
     * Returns 44 plus the PCM byte count for stereo output at the device rate, in long arithmetic
     * clamped to Integer.MAX_VALUE. A 60-second 44100 Hz track at 24 bits gives 2,646,000 frames
     * and 15,876,044 bytes; resampled to 96000 Hz it gives 5,760,000 frames and 34,560,044 bytes.
     * A track with no frame count and no duration gives exactly 44, the marker callers use for
     * "length unknown".
     */
    private int computeWavLength(ESDTrackInfo i_info, int deviceSampleRate, int resolutionBytes) {
        int wavStreamLen=44;

        int durationInFrames = i_info.getDurationInFrames();
        if(durationInFrames==0 && i_info.getDuration()>0)
            durationInFrames = (int)(i_info.getDuration() * i_info.getSampleRate());

        int dataSampleRate = i_info.getSampleRate();
        if (dataSampleRate == deviceSampleRate)
        {
            wavStreamLen = (int) Math.min(wavStreamLen + (2L * durationInFrames * resolutionBytes), Integer.MAX_VALUE);
        }
        else
        {
            int frames = (int)(durationInFrames * ((double)deviceSampleRate / (double)dataSampleRate));
            wavStreamLen = (int) Math.min(wavStreamLen + (2L * frames * resolutionBytes), Integer.MAX_VALUE);
        }

        return wavStreamLen;
    }


    /**
     * Matches by reference and breaks right after removing, so the entry-set iterator is never
     * advanced after the map changes.
     */
    private void removeServeInfo(ServeInfo serveInfo) {
        boolean found = false;
        for (Map.Entry<String, ServeInfo> e : serveInfos.entrySet()) {
            if (e.getValue() == serveInfo) {
                Logger.logVerbose("Found serveInfo to remove!");

                found = true;
                serveInfos.remove(e.getKey());
                break;
            }
        }
        if (!found)
            Progress.appendErrorLog("Failed to find ServeInfo for removal! " + serveInfo.trackInfo.getTitle());
    }

    /**
     * Keeps the top 16 bits of a 32-bit sample, low byte first: 0x12345678 becomes 0x34, 0x12.
     */
    public static void pack16BitSample(byte b[], int i, int v) {
        b[i] = (byte) ((v >> 16) & 0xFF);
        b[i + 1] = (byte) ((v >> 24) & 0xFF);
    }

    /**
     * Keeps the top 24 bits, low byte first: 0x12345678 becomes 0x56, 0x34, 0x12.
     */
    public static void pack24BitSample(byte b[], int i, int v) {
        b[i] = (byte) ((v >> 8) & 0xFF);
        b[i + 1] = (byte) ((v >> 16) & 0xFF);
        b[i + 2] = (byte) ((v >> 24) & 0xFF);
    }

    /**
     * Writes all four bytes low byte first: 0x12345678 becomes 0x78, 0x56, 0x34, 0x12.
     */
    public static void pack32BitSample(byte b[], int i, int v) {
        b[i + 0] = (byte) ((v >> 0) & 0xFF);
        b[i + 1] = (byte) ((v >> 8) & 0xFF);
        b[i + 2] = (byte) ((v >> 16) & 0xFF);
        b[i + 3] = (byte) ((v >> 24) & 0xFF);
    }


    /**
     * Entry searched by findTrackByFileName; with no equals or hashCode of its own, the HashSet
     * compares entries by identity, so adding the same queue item twice stores two entries.
     */
    public static class TrackEntry{
        // Current musicqueue item
        public MediaQueue.QueueItem source;
        public ESDTrackInfo trackInfo;
        public int sampleRate = -1;
        public boolean bitPerfect = false;

        TrackEntry(MediaQueue.QueueItem source) {
            this.source = source;
            trackInfo = source.trackInfo;
        }
    }

    /**
     * Keyed by a random UUID plus "." plus file name, the same string that must appear in a
     * renderer's request URI.
     */
    HashMap<String, ServeInfo> serveInfos = new HashMap<String, ServeInfo>();
    HashSet<TrackEntry> trackEntries = new HashSet<TrackEntry>();
    AudioServer audioServer;
    /**
     * Device and track of the most recent stream, compared by run to decide on reuse and reset by
     * clear.
     */
    UPnPStreamOutputDevice lastDevice = null;
    ESDTrackInfo lastTrack = null;

    public void addTrack(MediaQueue.QueueItem nextItem) {
        TrackEntry trackEntry = new TrackEntry(nextItem);
        trackEntries.add(trackEntry);
    }

    /**
     * A fresh UUID prefix makes each registration its own key even for the same file, so each call
     * adds a new entry and keeps the previous ones.
     */
    public void addServeInfo(MediaQueue.QueueItem source, String fileName, boolean serveFile) {
        ServeInfo serveInfo = new ServeInfo(source, serveFile);

        String idx = UUID.randomUUID().toString();
        Logger.logVerbose("addServeInfo: " + idx + "." + fileName + " for " + source.trackInfo.getTitle() + ", this = " + this + ", i_serveFile = " + serveFile + ", cdFrames = " + source.trackInfo.getOffsetCDFramesInFile());

        serveInfos.put(idx + "." + fileName, serveInfo);
    }

    /**
     * Drops the reuse state, every registered URL and the native stream devices; sessions already
     * running keep their own references to their ServeInfo.
     */
    public void clear() {
        lastTrack = null;
        lastDevice = null;

        serveInfos.clear();
        if(audioServer!=null)
            audioServer.clearUPnPStreamOutputDevices();
    }

    /**
     * Linear search by exact file name; on a miss every known name is logged and null is returned.
     */
    ESDTrackInfo findTrackByFileName(String fileName)
    {
        for (TrackEntry e : trackEntries) {
            if(e.trackInfo.getFileName().contentEquals(fileName))
                return e.trackInfo;
        }
        Progress.appendErrorLog("getESDTrackInfoForURL: not found in map! " + trackEntries.size());
        Progress.appendErrorLog("Was looking for " + fileName);

        for (TrackEntry e : trackEntries) {
            Progress.appendErrorLog("D: " + e.trackInfo.getFileName());
        }
        return null;
    }

    /**
     * Compares the whole map key exactly, so the argument must be the full key including the "."
     * and file name part.
     */
    ESDTrackInfo findTrackByUuid(String uuid)
    {
        for (Map.Entry<String, ServeInfo> e : serveInfos.entrySet()) {
            if(e.getKey().contentEquals(uuid))
                return e.getValue().trackInfo;
        }
        Progress.appendErrorLog("getESDTrackInfoForUUID: not found in map!");
        return null;
    }

    /**
     * The port chosen by the operating system when the socket was bound.
     */
    int getPort() {
        if (serverSocket != null)
            return serverSocket.getLocalPort();
        else
            return -1;
    }

    /**
     * Matches tracks by native object pointer; returns the rate recorded by sendWav when positive,
     * otherwise the AudioServer's global rate, which is also the result when no entry matches.
     */
    public int getSampleRateFor(ESDTrackInfo esdTrackInfo) {
        for (Map.Entry<String, ServeInfo> e : serveInfos.entrySet()) {
            if(ESDTrackInfo.getCPtr(esdTrackInfo) ==  ESDTrackInfo.getCPtr(e.getValue().trackInfo))
            {
                if (e.getValue().deviceSampleRate > 0)
                    return e.getValue().deviceSampleRate;
                else
                    return AudioServer.getSampleRate();
            }
        }
        return AudioServer.getSampleRate();
    }

    /**
     * Sets killed first so running send loops see it, closes the socket to break accept out, then
     * waits for the accept thread; session threads are not joined.
     */
    public void stop() {
        try {
            killed.set(true);
            serverSocket.close();
            serverThread.join();
        } catch (Exception e) {
            Progress.logE("UPnPHTTPServer stop", e);
        }
    }

    /**
     * Matches on file name and CD-frame offset together, so tracks that share one file at
     * different offsets stay distinct; returns the first match in hash order, or null.
     */
    public ServeInfo findServeInfo(ESDTrackInfo ti) {
        for (Map.Entry<String, ServeInfo> e2 : serveInfos.entrySet()) {
            if(e2.getValue().trackInfo.getFileName().contentEquals(ti.getFileName()) &&
                    e2.getValue().trackInfo.getOffsetCDFramesInFile() ==  ti.getOffsetCDFramesInFile())
                return e2.getValue();
        }
        return null;
    }

    /**
     * Same match as findServeInfo but returns the map key, or an empty string when nothing
     * matches.
     */
    String findServeKey(ESDTrackInfo ti) {
        for (Map.Entry<String, ServeInfo> e2 : serveInfos.entrySet()) {
            if(e2.getValue().trackInfo.getFileName().contentEquals(ti.getFileName()) &&
                    e2.getValue().trackInfo.getOffsetCDFramesInFile() ==  ti.getOffsetCDFramesInFile())
                return e2.getKey();
        }
        return "";
    }

}
