/*
 * Streams an HTTP resource into caller-supplied byte buffers for audio playback. It uses either
 * one OkHttp client shared by every instance or a per-instance HttpURLConnection, chosen in init.
 * After init and setURL, fetchData hands out successive reads: doRequest opens the request lazily,
 * and seek reopens it at a byte offset with a Range header after a failed read, limited by a
 * 10-second window between reopens. When a URL refresher and expiry time are set, fetchData swaps
 * in a fresh URL shortly before expiry. Open and close counters, a speed history, and queues of
 * timing samples and error entries are static, so all instances share them.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.talridex.usbplayernative.AudioServer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

public class ESDHTTPClient {
    /**
     * Built once by the first init that takes the OkHttp path. After that, init returns early, so
     * later read-timeout or interceptor settings on any instance do not reach it.
     */
    private static OkHttpClient m_client = null;
    /**
     * Body of the open OkHttp response. Non-null means a stream is open. seek, cleanUp,
     * abortTransfer and fetchAndSetupNewURL close it, set it to null and increment s_closes.
     */
    private ResponseBody m_body;
    /**
     * Kept so abortTransfer can cancel a read that is blocked inside this call.
     */
    private Call m_call;
    /**
     * Recorded only when a request starts at offset 0. Values of zero or below turn off the
     * end-of-resource clamping in fetchDataForReal, and seek treats a negative value as unknown
     * length and always reopens.
     */
    private long m_contentLength = 0;
    /**
     * Absolute byte position in the resource. Every read advances it, seek sets it to the target
     * offset, and abortTransfer and cleanUp reset it to 0.
     */
    private long m_totalBytesRead = 0;
    /**
     * Time of the last recovery reopen. Another reopen-and-retry is attempted only once more than
     * 10000 ms have passed since then.
     */
    private long m_lastExceptionTime = 0;
    private UrlRefresher m_URLRefresherInterface = null;
    /**
     * Seconds since the epoch, because fetchData compares it with currentTimeMillis divided by
     * 1000. Long.MAX_VALUE turns URL renewal off.
     */
    private long m_expirationDate = Long.MAX_VALUE;
    private String m_trackID = "";
    /**
     * Counted across all instances and used only for logging. A warning is logged whenever opens
     * run more than 3 ahead of closes.
     */
    private static int s_opens = 0, s_closes = 0;
    /**
     * Fixed by init. It selects the transport for every later open, read and close.
     */
    private boolean m_useHTTPUrlConnection = false;
    private HttpURLConnection m_HttpURLConnection = null;
    private MediaPlaybackService m_service = null;
    /**
     * Re-read from preferences in init and again at each doRequest, so a change takes effect at
     * the next open.
     */
    private boolean m_denseNetworkLogging = false;
    /**
     * When true, reads go out in 16384-byte blocks plus a remainder. When false, each call issues
     * a single read of the whole clamped size.
     */
    private boolean m_subdivideInBlocks = true;
    /**
     * Used only when the shared OkHttp client is built. The HttpURLConnection path sets its own
     * fixed 2500 ms read timeout.
     */
    private int m_readTimeOut = 3200;
    private String m_title = "";
    private String m_debugInfo1 = "";
    private String m_debugInfo2 = "";
    /**
     * A socket error within 5000 ms after abortTransfer is treated as caused by that call rather
     * than by the network.
     */
    private long m_lastAbortTransferCallByApp = 0;

    private boolean m_requestIcy = false;
    private long m_icy_metaint = 0;
    /**
     * Keeps the wrong-clock dialog from appearing more than once every 15 minutes.
     */
    private long m_lastExpirationMessageTime = 0;
    /**
     * Added to the shared client only if it is set before that client is built.
     */
    private Interceptor m_customInterceptor = null;

    /**
     * Label from the constructor, used only in log messages.
     */
    private String m_associatedWith = "";
    private String m_url;
    /**
     * Holds at most 10 throughput values in bytes per second, measured on the OkHttp path, with
     * the oldest dropped first. logSpeed prints them.
     */
    private static ArrayList<Integer> s_lastNetworkSpeeds = new ArrayList<>();
    /**
     * handleException sets this to true and nothing here sets it back. From then on every seek
     * reopens, even when the position already matches.
     */
    private boolean m_alwaysForceSeekAfterSocketException = false;

    /**
     * Error record stamped at creation with hours, minutes, seconds and milliseconds in the
     * device's default time zone.
     */
    static class NetworkErrorEntry {
        public String message, title, time;
        NetworkErrorEntry(String title, String message) {
            this.title = title;
            this.message = message;
            // SimpleDateFormat is not thread-safe, so each entry formats with its own instance.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
            this.time = dateFormat.format(new Date());
        }
    }
    /**
     * Timing of one OkHttp fetch. The nanoTime bounds only mean something when compared with other
     * nanoTime values.
     */
    static class NetworkPerformanceSample {
        public String title;
        public long  startNanos, endNanos;
        public int bytesRead;

        NetworkPerformanceSample(String title, long startNanos, long endNanos, int bytesRead) {
            this.title = title;
            this.startNanos = startNanos;
            this.endNanos = endNanos;
            this.bytesRead = bytesRead;
        }
    }
    /**
     * Concurrent so other threads can read it while fetches append. fetchDataForReal drops samples
     * from the head once they ended more than 30 s ago.
     */
    public static ConcurrentLinkedQueue<NetworkPerformanceSample> s_networkPerformanceQueue = new ConcurrentLinkedQueue<NetworkPerformanceSample>();
    /**
     * Entries are appended here and nothing in this class removes them.
     */
    public static ConcurrentLinkedQueue<NetworkErrorEntry> s_networkErrorQueue = new ConcurrentLinkedQueue<NetworkErrorEntry>();

    /**
     * Returns a fresh URL for a track id. fetchAndSetupNewURL calls it on a helper thread and
     * reads the new expiry from the returned URL.
     */
    public interface UrlRefresher {
        String refreshUrl(String trackId);
    }

    /**
     * Opens a request starting at i_offset and returns true once a connection or body is ready.
     * Both transports count the open in s_opens. Neither treats an unexpected HTTP status as
     * failure: the HttpURLConnection path only logs a status other than 200 or 206, and the OkHttp
     * path accepts any response that has a body.
     */
    private synchronized boolean doRequest(long i_offset) {
        if (m_service != null)
            m_denseNetworkLogging = PreferenceManager.getDefaultSharedPreferences(m_service).getBoolean("DenseNetworkLogging", false);

        // An existing connection is reused as is. A new one is created only when none is held.
        if (m_useHTTPUrlConnection) {
            if (m_HttpURLConnection == null) {
                try {
                    m_service.logState("HttpURLConnection: Opening connection for " + cleanURL(m_url) + ", i_offset = " + i_offset);
                    URL url = new URL(m_url);
                    m_HttpURLConnection = (HttpURLConnection) url.openConnection();
                    // This fixed timeout applies to this transport no matter what
                    // setReadTimeOutMillis was given.
                    m_HttpURLConnection.setReadTimeout(2500);
                } catch (Exception e) {
                    Progress.appendErrorLog("HttpURLConnection: Exception in doRequest1 " + e);
                    return false;
                }
            }
            if (m_HttpURLConnection != null) {
                try {
                    // Only a request from the start reports the full length. A ranged request
                    // reports just the remainder, so keeping the first value lets fetchDataForReal
                    // clamp against the true end.
                    if (i_offset == 0) {
                        m_contentLength = m_HttpURLConnection.getContentLength();
                        m_service.logState("HttpURLConnection: contentLength = " + m_contentLength + " for " + cleanURL(m_url));
                    }

                    // The form "bytes=N-" asks for everything from N to the end. For example, an
                    // offset of 65536 sends "bytes=65536-".
                    if (i_offset > 0) {
                        m_HttpURLConnection.setRequestProperty("Range", "bytes=" + i_offset + "-");
                    }

                    // Sends the request and waits for the status line.
                    int response = m_HttpURLConnection.getResponseCode();

                    if (response != HttpURLConnection.HTTP_OK && response != HttpURLConnection.HTTP_PARTIAL) {
                        Progress.appendErrorLog("HttpURLConnection: response = " + response);
                    }

                    s_opens++;
                    if (s_opens > s_closes + 3) {
                        Progress.appendErrorLog("Error in ESDHTTPClient: opens = " + s_opens + ", closes = " + s_closes + ", m_url = " + cleanURL(m_url));
                    }
                } catch (Exception e) {
                    Progress.appendErrorLog("HttpURLConnection: Exception in doRequest " + e);
                    return false;
                }
            }

            return true;
        } else {
            Request request;

            // Offset 0 sends no Range header. Any other offset asks for the rest of the resource
            // from that byte.
            if (i_offset == 0)
                request = new Request.Builder().url(m_url).build();
            else
                request = new Request.Builder().url(m_url).addHeader("Range", "bytes=" + i_offset + "-").build();
            try {
                if (m_denseNetworkLogging)
                    m_service.logState("OPEN: dorequest call ");
                // Built on the static client, so the timeouts and interceptors from the first init
                // apply here.
                m_call = m_client.newCall(request);
                if (m_denseNetworkLogging)
                    m_service.logState("dorequest" + " call2");

                Response response = null;
                try {
                    // On an IOException the code logs the error and battery state, asks for a
                    // battery-optimisation exemption after a timeout or an unknown host, and then
                    // tries once more. A second IOException reaches the outer catch and the method
                    // returns false.
                    response = m_call.execute();
                } catch (IOException e) {
                    Progress.appendErrorLog("============> m_call.execute() failed: e = " + e + ", assoc = " + m_associatedWith + ", m_url = " + m_url);
                    if (m_service != null) {
                        m_service.logBattery();
                        if (e instanceof SocketTimeoutException ||
                                e instanceof UnknownHostException) {
                            m_service.askForBatteryOptimisationExemption();
                        }
                    }

                    try {
                        // An OkHttp Call can be executed only once, so the retry needs a new Call.
                        m_call = m_client.newCall(request);
                        response = m_call.execute();
                        Progress.appendErrorLog("============> m_call.execute() retried, response = " + response);
                    } catch (IllegalStateException e2) {
                        Progress.appendErrorLog("============> m_call.execute() retried, IllegalStateException " + e2);
                    }
                }
                // The response is counted as an open before its body is checked.
                if (response != null) {
                    m_body = response.body();
                    s_opens++;
                    if (m_denseNetworkLogging)
                        Progress.appendLog("doRequest: opens = " + s_opens + ", closes = " + s_closes + ", m_url = " + textURL());
                    if (s_opens > s_closes + 3)
                        Progress.appendErrorLog("Error in ESDHTTPClient: opens = " + s_opens + ", closes = " + s_closes + ", m_url = " + textURL());

                    // The length is taken from the body only for offset 0. OkHttp reports -1 when
                    // the server sends no length, which turns clamping off.
                    if (m_body != null) {
                        if (i_offset == 0) {
                            m_contentLength = m_body.contentLength();
                            if (m_denseNetworkLogging)
                                m_service.logState("contentLength = " + m_contentLength);
                        }
                        return true;
                    } else {
                        Progress.appendErrorLog("body was null!");
                        return false;
                    }
                } else
                    return false;
            } catch (Exception e) {
                Progress.appendErrorLog("Exception in doRequest! " + e + ", this = " + this);
                return false;
            }
        }
    }

    /**
     * Replaces the URL with a fresh one from the refresher and reopens at the current position, on
     * a helper thread that the caller joins. It then checks that the new expiry moved forward by
     * at least 60. If it did not, the clock warning is shown.
     */
    private void fetchAndSetupNewURL() {
        Progress.appendErrorLog("fetchAndSetupNewURL, old expirationDate = " + m_expirationDate);
        long oldExpirationDate = m_expirationDate;

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    AudioServer.associateName("ESDHTTPClient fetchAndSetupNewURL");

                    // If the refresher returns null, the expiry parse below fails inside its own
                    // try block and gives Long.MAX_VALUE. fetchData then sees the null URL and
                    // returns -1.
                    m_url = m_URLRefresherInterface.refreshUrl(m_trackID);
                    // A URL with no expiry marker gives Long.MAX_VALUE, which stops any further
                    // renewal.
                    m_expirationDate = getExpirationDateFromURL(m_url);

                    // Whichever handle is open is closed first, so s_closes keeps pace with the
                    // open that doRequest is about to count.
                    if (m_body != null) {
                        m_body.close();
                        s_closes++;
                        m_body = null;
                    } else if (m_useHTTPUrlConnection && m_HttpURLConnection != null) {
                        m_HttpURLConnection.disconnect();
                        s_closes++;
                        m_HttpURLConnection = null;
                    }

                    Progress.appendVerboseLog("fetchAndSetupNewURL: opens = " + s_opens + ", closes = " + s_closes + ", m_url = " + textURL());

                    // Reopens at m_totalBytesRead so the caller's next read continues at the same
                    // byte. The result is not checked here.
                    doRequest(m_totalBytesRead);
                } catch (Exception e) {
                    Progress.appendErrorLog("Exception in fetchAndSetupNewURL " + e);
                } finally {
                    AudioServer.removeTidFromLogStack();
                }
            }
        }, "fetchAndSetupNewURL");

        // The caller blocks until the refresh and reopen finish, so the next read already uses the
        // new URL.
        thread.start();
        try {
            thread.join();
        }catch (InterruptedException e) {
            Progress.appendErrorLog("InterruptedException in http fetchData " + e);
        }

        Progress.appendErrorLog("fetchAndSetupNewURL, new expirationDate = " + m_expirationDate);
        // For example, an old expiry of 1000 and a new one of 1030 differ by 30, below 60, so the
        // dialog appears unless one was shown in the last 15 minutes. A refreshed URL with no
        // marker gives Long.MAX_VALUE and never triggers it.
        if (m_expirationDate - oldExpirationDate < 60 && (System.currentTimeMillis() - m_lastExpirationMessageTime > 15 * 60 * 1000)) {
            Progress.appendErrorLog("Something is wrong with the date/time/timezone!");
            ErrorReporter.showErrorDialog(ScreenSlidePagerActivity.m_activity,
                    "The URL's are expiring too quickly. This usually means that your date/time/timezone is set incorrectly. Please correct this in the Android settings, otherwise a lot of problems with playback can occur!");
            m_lastExpirationMessageTime = System.currentTimeMillis();
        }
    }

    /**
     * Reads up to i_size bytes at the current position into buffer, starting at index
     * i_bytesAlreadyReadInThisBlock. That index is nonzero only when handleException resumes a
     * partly read block. It returns the bytes read, or a code: -1 end or failure, -20 open failed,
     * -102 interrupted, -103 socket closed by abortTransfer or repeated too fast, -104/-105 from
     * handleException, 0 with no client or after an OkHttp EOFException with nothing read.
     */
    private int fetchDataForReal(long i_size, byte[] buffer, boolean i_isMainThread, int i_bytesAlreadyReadInThisBlock) {
        // Used only to report elapsed time in exception logs.
        long startTime = System.currentTimeMillis();
        // The position at entry. HttpURLConnection retries seek back here so the whole request is
        // read again.
        long totalBytesReadStart = m_totalBytesRead;

        // With no connection held, one is opened from offset 0.
        if (m_useHTTPUrlConnection) {
            if (m_HttpURLConnection == null) {
                m_service.logState("HttpURLConnection: fetchDataForReal: m_HttpURLConnection == null, creating request, this = " + this);
                doRequest(0);
            }
            if (m_HttpURLConnection != null) {
                // once the size has been clamped to the content length, retries after an exception use the clamped size
                long retrySize = i_size;
                try {
                    if (m_denseNetworkLogging)
                        m_service.logState("Fetch " + i_size);

                    // Clamps the request to the bytes left. For example, with a length of 1000,
                    // 900 bytes read and i_size 4096, realSize becomes 100.
                    long realSize;
                    if (m_contentLength > 0)
                    {
                        if (m_totalBytesRead + i_size > m_contentLength)
                        {
                            realSize = m_contentLength - m_totalBytesRead;
                            m_service.logState("HttpURLConnection: Request more bytes than available! i_size = " + i_size +
                                    ", m_totalBytesRead + i_size = " + (m_totalBytesRead + i_size) + ", m_contentLength = " + m_contentLength);
                        } else
                            realSize = i_size;
                    } else
                        realSize = i_size;
                    retrySize = realSize;

                    // Zero or less means the position is at or past the end.
                    if (realSize <= 0)
                    {
                        m_service.logState("HttpURLConnection: Returning -1 (end of file)!");
                        return -1;
                    } else {
                        int bytesRead = 0;
                        // For example, realSize 40000 with blocks on gives 2 blocks of 16384 and a
                        // remainder of 7232. With blocks off, it is one block of 40000 and no
                        // remainder.
                        int blockSize = (int)realSize;
                        if (m_subdivideInBlocks)
                        {
                            int splitSize = 16384 * 1;
                            blockSize = splitSize;
                        }
                        // A short read from the stream is not topped up. The next block is written
                        // at the new offset, so the returned count can be smaller than realSize.
                        int nrBlocks = (int) (realSize / blockSize);
                        int bytesRemaining = (int) (realSize % blockSize);
                        long startTime1 = System.currentTimeMillis();
                        for (int i = 0; i < nrBlocks; i++) {
                            try {
                                int localRead = m_HttpURLConnection.getInputStream().read(buffer, bytesRead, blockSize);
                                // At end of stream, the bytes gathered so far are returned, or -1
                                // if there are none.
                                if (localRead < 0)
                                    return bytesRead > 0 ? bytesRead : -1;
                                m_totalBytesRead += localRead;
                                bytesRead += localRead;
                            } catch (SocketTimeoutException e) {
                                Progress.appendErrorLog("============> Socket time out!");
                                // A timeout reopens the stream where this request started and
                                // restarts the whole request through fetchData, at most once per 10 s. A
                                // timeout inside that window is swallowed and the loop moves on to
                                // the next block.
                                if (System.currentTimeMillis() - m_lastExceptionTime > 10000) {
                                    // Retry
                                    seek(totalBytesReadStart, false);
                                    m_lastExceptionTime = System.currentTimeMillis();
                                    m_service.logState("HttpURLConnection: ====> Calling fetchData again!");
                                    return fetchData(i_size, buffer);
                                }
                            }
                        }

                        // The tail that did not fill a whole block. A timeout here is not caught
                        // by the block loop's handler.
                        if (bytesRemaining > 0) {
                            int localRead = m_HttpURLConnection.getInputStream().read(buffer, bytesRead, bytesRemaining);
                            if (localRead < 0)
                                return bytesRead > 0 ? bytesRead : -1;
                            m_totalBytesRead += localRead;
                            bytesRead += localRead;
                        }
                        long endTime1 = System.currentTimeMillis();
                        long diffTime = endTime1 - startTime1;
                        // Logs any read pass slower than 40 ms.
                        if (diffTime > 40)
                            m_service.logState("Diff: bytesRead " + bytesRead +" of (" + realSize +") in " + diffTime + " msec");

                        return bytesRead;
                    }
                } catch (EOFException e1) {
                    Progress.appendErrorLog("HttpURLConnection: EOFException in fetchData! " + e1.getMessage() + ", " + e1);
                } catch (InterruptedIOException e1) {
                    Progress.appendErrorLog("HttpURLConnection: InterruptedIOException in fetchData! " + e1.getMessage() + " for " + cleanURL(m_url));
                    return -102;
                } catch (java.lang.IllegalStateException e1) {
                    Progress.appendErrorLog("HttpURLConnection: IllegalStateException in fetchData! " + e1.getMessage() + " for " + cleanURL(m_url));
                    return -102;
                } catch (ProtocolException e1) {
                    Progress.appendErrorLog("HttpURLConnection: ProtocolException in fetchData! " + e1.getMessage() + ", e = " + e1 +
                            ", timediff = " + (System.currentTimeMillis() - startTime));
                    logSpeed();
                    if (System.currentTimeMillis() - m_lastExceptionTime > 10000) {
                        Progress.appendErrorLog("HttpURLConnection: ====> Going to re-open stream!");
                        // Retry
                        seek(totalBytesReadStart, false);
                        m_lastExceptionTime = System.currentTimeMillis();
                        m_service.logState("HttpURLConnection: ====> Calling fetchData again!");

                        return fetchData(retrySize, buffer);
                    }
                } catch (SocketException e) {
                    if (System.currentTimeMillis() - m_lastAbortTransferCallByApp < 5000)
                    {
                        Progress.appendErrorLog("HttpURLConnection: SocketException, assuming we closed it ourselves");
                        logWifiOrMobileConnected();
                        return -103;
                    } else {
                        Progress.appendErrorLog("HttpURLConnection: SocketException, retry?" + e + ", " + e.getMessage());
                        if (System.currentTimeMillis() - m_lastExceptionTime > 10000) {
                            Progress.appendErrorLog("HttpURLConnection SocketException: ====> Going to re-open stream! m_lastExceptionTime = " + m_lastExceptionTime);
                            // Retry
                            seek(totalBytesReadStart, false);
                            m_lastExceptionTime = System.currentTimeMillis();
                            m_service.logState("HttpURLConnection: ====> Calling fetchData again!");

                            return fetchData(retrySize, buffer);
                        } else {
                            Progress.appendErrorLog("Exception came too quick, stop trying");
                            return -103;
                        }
                    }
                } catch (Exception e) {
                    Progress.appendErrorLog("HttpURLConnection: Exception in fetchData! " + e.getMessage() +  ", e = " + e +
                            ", timediff = " + (System.currentTimeMillis() - startTime) + "mt = " + i_isMainThread + ", url = " + cleanURL(m_url));
                    logSpeed();
                    if (System.currentTimeMillis() - m_lastExceptionTime > 10000) {
                        logWifiOrMobileConnected();
                        Progress.appendErrorLog("HttpURLConnection: ====> Going to re-open stream! m_lastExceptionTime = " + m_lastExceptionTime);
                        // Retry
                        seek(totalBytesReadStart, false);
                        m_lastExceptionTime = System.currentTimeMillis();
                        m_service.logState("HttpURLConnection: ====> Calling fetchData again!");

                        return fetchData(retrySize, buffer);
                    }
                }

                // Reached after an EOFException, or when a failure came before the 10 s retry
                // window had passed.
                return -1;
            } else {
                Progress.appendErrorLog("FetchDataForReal called without m_HttpURLConnection!");
                return -1;
            }
        } else if (m_client != null) {
            // Starts at the count an earlier attempt already placed in the buffer. New bytes land
            // after it, and the return value includes those earlier bytes.
            int bytesRead = i_bytesAlreadyReadInThisBlock;
            // once the size has been clamped to the content length, retries after an exception use the clamped size
            long retrySize = i_size;
            try {
                // Lazy open from offset 0. A failed open returns -20.
                if (m_body == null) {
                    if (!doRequest(0)) {
                        Progress.appendErrorLog("doRequest in fetchDataForReal returns false!");
                        return -20;
                    }
                }

                if (m_body == null) {
                    Progress.appendErrorLog("m_body still null!");
                    return -1;
                }
                BufferedSource source = m_body.source();
                long realSize;
                if (m_contentLength > 0)
                {
                    if (m_totalBytesRead + i_size > m_contentLength)
                    {
                        realSize = m_contentLength - m_totalBytesRead;
                    } else
                        realSize = i_size;
                } else
                    realSize = i_size;
                retrySize = realSize;

                if (realSize <= 0)
                {
                    return -541478725; // Magic 'end of stream' code!
                } else {

                    // Same block split as the other transport, in long arithmetic.
                    long blockSize = realSize;
                    if (m_subdivideInBlocks)
                    {
                        blockSize = 16384 * 1;
                    }
                    long nrBlocks = realSize / blockSize;
                    long bytesRemaining = realSize % blockSize;
                    long startTime1 = System.currentTimeMillis();
                    long startTimeNanos = System.nanoTime();
                    for (long i = 0; i < nrBlocks; i++) {
                        try {
                            // readByteArray(n) returns exactly n bytes or throws EOFException. A
                            // stream that ends early therefore reaches the EOFException handler,
                            // and the method returns the bytes read so far, or 0.
                            byte[] result = source.readByteArray(blockSize);

                            // readByteArray either returns all blockSize bytes or throws, so
                            // localRead equals blockSize.
                            int localRead = result.length;
                            System.arraycopy(result, 0, buffer, bytesRead, result.length);
                            m_totalBytesRead += localRead;
                            bytesRead += localRead;
                        } catch (SocketTimeoutException e) {
                            String logMsg = "============> OkHttp: Socket time out! blockNr = " + i + ", this = " + this;
                            s_networkErrorQueue.add(new NetworkErrorEntry(m_title, logMsg));
                            Progress.appendErrorLog(logMsg);
                            // With forceSeek false, seek at the current position reopens only when
                            // the length is negative or m_alwaysForceSeekAfterSocketException is
                            // set. Otherwise the same body keeps being read.
                            if (System.currentTimeMillis() - m_lastExceptionTime > 10000) {
                                s_networkErrorQueue.add(new NetworkErrorEntry(m_title, "Seek back"));
                                // Retry
                                seek(m_totalBytesRead, false);
                                s_networkErrorQueue.add(new NetworkErrorEntry(m_title, "OkHttp seek done, retry"));
                                m_lastExceptionTime = System.currentTimeMillis();
                                Progress.appendErrorLog("OkHttp: ====> Calling fetchData again!");

                                // Asks only for what is still missing. For example, i_size 65536
                                // entered with 0 already read fails after two blocks with
                                // bytesRead 32768. The nested call then fetches 32768 more into
                                // the buffer starting at index 32768.
                                return fetchDataForReal(i_size - (bytesRead - i_bytesAlreadyReadInThisBlock), buffer, i_isMainThread, bytesRead);
                            }
                        }
                    }

                    if (bytesRemaining > 0) {
                        byte[] result = source.readByteArray(bytesRemaining);

                        int localRead = result.length;
                        // Equals localRead, because readByteArray returned exactly bytesRemaining
                        // bytes.
                        m_totalBytesRead += bytesRemaining;
                        System.arraycopy(result, 0, buffer, bytesRead, result.length);
                        bytesRead += localRead;
                    }
                    long endTime1 = System.currentTimeMillis();
                    long endTimeNanos = System.nanoTime();

                    long diffTime = endTime1 - startTime1;
                    if (m_denseNetworkLogging && diffTime > 20)
                        m_service.logState("Diff: bytesRead " + bytesRead +" of (" + realSize +") in " + diffTime + " msec");

                    // Skipped when the pass took under 1 ms, which avoids dividing by zero.
                    // Example: 32768 bytes in 20 ms records 1638400 bytes per second.
                    if (diffTime > 0) {
                        long diffTimeMicro = (endTimeNanos - startTimeNanos) / 1000;
                        s_lastNetworkSpeeds.add((int)(bytesRead / ((double)diffTime / 1000.0)));

                        // Drops the oldest value so at most 10 remain.
                        if (s_lastNetworkSpeeds.size() > 10)
                            s_lastNetworkSpeeds.remove(0);
                    }

                    // The new sample is added before pruning, so the current fetch is always kept.
                    s_networkPerformanceQueue.add(new NetworkPerformanceSample(m_title, startTimeNanos, endTimeNanos, bytesRead));

                    long now_nanos = System.nanoTime();
                    // Removes samples from the head while the head ended more than 30 s before
                    // now, and stops at the first recent one.
                    while (true) {
                        NetworkPerformanceSample entry = s_networkPerformanceQueue.peek();
                        if (entry == null)
                            break;
                        if (entry.endNanos < (now_nanos - 30L * 1000L * 1000L * 1000L))
                            s_networkPerformanceQueue.poll();
                        else {
                            break;
                        }
                        if (s_networkPerformanceQueue.size() == 0)
                            break;
                    }

                    return bytesRead;
                }
            } catch (EOFException e1) {
                String logMsg = "OkHttp: EOFException in fetchData! " + e1.getMessage() + " for " + cleanURL(m_url) + ", " + textURL() + ", " + m_associatedWith;
                Progress.appendErrorLog(logMsg);
                s_networkErrorQueue.add(new NetworkErrorEntry(m_title, logMsg));
                if (bytesRead > 0)
                    return bytesRead;
            } catch (InterruptedIOException e1) {
                int retVal = handleException(retrySize, buffer, e1, bytesRead);
                if (retVal == -103)
                    return -102;
                else
                    return retVal;
            } catch (java.lang.IllegalStateException e1) {
                String logMsg = "OkHttp: IllegalStateException in fetchData! " + e1.getMessage() + " for " + cleanURL(m_url) + ", " + textURL();
                Progress.appendErrorLog(logMsg);
                s_networkErrorQueue.add(new NetworkErrorEntry(m_title, logMsg));

                return -102;
            } catch (ProtocolException e1) {
                return handleException(retrySize, buffer, e1, bytesRead);
            } catch (SocketException e) {
                if (System.currentTimeMillis() - m_lastAbortTransferCallByApp < 5000)
                {
                    String abortedMessage = "OkHttp: SocketException, assuming we closed it ourselves";
                    Progress.appendErrorLog(abortedMessage);
                    s_networkErrorQueue.add(new NetworkErrorEntry(m_title, abortedMessage));
                    logWifiOrMobileConnected();
                    return -103;
                } else {
                    return handleException(retrySize, buffer, e, bytesRead);
                }
            } catch (Exception e) {
                return handleException(retrySize, buffer, e, bytesRead);
            }
        } else {
            Progress.appendErrorLog("FetchDataForReal called without m_HttpURLConnection or OkHttp!");
        }

        // Reached when no client is set, and after an OkHttp EOFException with nothing read.
        return 0;
    }

    /**
     * Looks for "=exp=" first, then "Expires=", and parses the next 10 characters as a decimal
     * number. For example, "...Expires=0000001234..." yields 1234. A null URL, fewer than 10
     * characters left, or non-digits all leave Long.MAX_VALUE.
     */
    private static long getExpirationDateFromURL(String url)
    {
        // Default: no expiration
        long expirationDate = Long.MAX_VALUE;

        try {

            int expIndex = url.indexOf("=exp=");
            int preLength = 5;
            if (expIndex == -1) {
                expIndex = url.indexOf("Expires=");
                preLength = 8;
            }
            // A marker at index 0 is not accepted, because the test is greater than zero.
            if (expIndex > 0) {
                String expString = url.substring(expIndex + preLength, expIndex + preLength + 10);
                expirationDate = Long.parseLong(expString);
            }
        } catch (Exception e)
        {
            Progress.appendErrorLog("Exception when parsing " + e);
        }

        return expirationDate;
    }


    /**
     * Diagnostic only. It logs the Wi-Fi link speed, the active network's downstream bandwidth
     * estimate, and each stored throughput value divided by 1024*1024. It reaches the service
     * through AppUtils rather than m_service, and logs any exception instead of throwing.
     */
    @SuppressLint("NewApi")
    private void logSpeed() {
        try {
            if (AppUtils.playbackBinder != null && AppUtils.playbackBinder.serviceRef.get() != null) {
                WifiManager wifiMgr = (WifiManager) AppUtils.playbackBinder.serviceRef.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiMgr != null)
                {
                    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                    if (wifiInfo != null) {
                        Progress.appendErrorLog("LinkSpeed = " + wifiInfo.getLinkSpeed() + " Mbps");
                    }
                }

                ConnectivityManager mConnectivityManager =
                        (ConnectivityManager) AppUtils.playbackBinder.serviceRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetwork needs API 23. The lint check is silenced by the annotation on
                // this method.
                NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(mConnectivityManager.getActiveNetwork());

                if ( networkCapabilities != null){
                    int downloadSpeed = networkCapabilities.getLinkDownstreamBandwidthKbps();
                    Progress.appendLog("Mobile dataspeed = " + downloadSpeed + " Kbps");
                }

                for (int i = 0; i < s_lastNetworkSpeeds.size(); i++)
                    Progress.appendLog("Actual speed = " + (double)s_lastNetworkSpeeds.get(i) / (1024.0 * 1024.0) + " Mbps");
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in logSpeed " + e);
        }
    }

    /**
     * Diagnostic only. It logs the connected state for Wi-Fi, mobile and Ethernet, plus the active
     * network's type and detailed state. Each step is null-checked and any exception is logged.
     */
    private void logWifiOrMobileConnected() {
        try
        {
            if (m_service != null) {
                ConnectivityManager connManager = (ConnectivityManager) m_service.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connManager != null) {
                    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (mWifi != null)
                        Progress.appendErrorLog("WiFi connected = " + mWifi.isConnected());

                    NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (mMobile != null)
                        Progress.appendErrorLog("Mobile connected = " + mMobile.isConnected());

                    NetworkInfo mEthernet = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                    if (mEthernet != null)
                        Progress.appendLog("Ethernet connected = " + mEthernet.isConnected());

                    NetworkInfo netInfo = connManager.getActiveNetworkInfo();
                    if (netInfo != null) {
                        Progress.appendErrorLog("Active = " + netInfo.getTypeName() +
                                ", type = " + netInfo.getType() + ", detailed state = " + netInfo.getDetailedState());
                    }
                }
            }
        } catch(Exception e)
        {
            Progress.appendErrorLog("Exception in logWifiOrMobileConnected " + e);
        }
    }

    /**
     * Builds a log label from the non-empty parts. For example, title "A", an empty first debug
     * string and second debug string "B" give "A, B, url = " plus the cleaned URL.
     */
    private String textURL() {
        String ret = "";
        if (m_title.length() > 0)
            ret += m_title;
        if (m_debugInfo1.length() > 0)
            ret += ", " + m_debugInfo1;
        if (m_debugInfo2.length() > 0)
            ret += ", " + m_debugInfo2;
        ret = ret + ", url = " + cleanURL(m_url);
        return ret;
    }

    /**
     * Can be called from another thread to stop a blocked read. Cancelling the call or
     * disconnecting makes that read throw, and the timestamp set at the end makes the resulting
     * socket error count as self-caused.
     */
    void abortTransfer() {
        // The OkHttp branch needs both a call and an open body. When nothing is open, only the
        // position reset and the timestamp happen.
        if (m_call != null && m_body != null) {
            Progress.appendVerboseLog("Calling cancel!");
            m_call.cancel();
            Progress.appendVerboseLog("Called cancel!");
            m_body.close();
            Progress.appendVerboseLog("Closed body!");
            s_closes++;
            m_body = null;
        } else if (m_useHTTPUrlConnection && m_HttpURLConnection != null) {
            Progress.appendVerboseLog("Calling cancel on HTTPUrlC");
            m_HttpURLConnection.disconnect();
            s_closes++;
            m_HttpURLConnection = null;
        } else {
            Progress.appendVerboseLog("Failed calling cancel " + m_call + ", " + m_body);
        }
        // The next read after an abort starts from offset 0 unless seek is called first.
        m_totalBytesRead = 0;
        Progress.appendVerboseLog("abortTransfer: opens = " + s_opens + ", closes = " + s_closes + ", m_url = " + textURL() + ", this = " + this);
        m_lastAbortTransferCallByApp = System.currentTimeMillis();
    }

    /**
     * Only stores the label. init must run before reads, because the read and retry paths call
     * methods on m_service, and only init builds the shared client.
     */
    public ESDHTTPClient(String associatedWith)
    {
        m_associatedWith = associatedWith;
    }

    /**
     * Closes the open handle of the chosen transport on a helper thread and resets the position,
     * blocking until done. Unlike abortTransfer, it neither cancels the call nor sets the abort
     * timestamp.
     */
    void cleanUp() {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    if (m_service != null) {
                        if (m_service.audioServer != null)
                            AudioServer.associateName("ESDHTTPClient cleanUp");
                    }
                    if (m_useHTTPUrlConnection) {
                        if (m_HttpURLConnection != null) {
                            m_HttpURLConnection.disconnect();
                            s_closes++;
                            m_HttpURLConnection = null;
                        }
                    } else {
                        if (m_body != null) {
                            m_body.close();
                            s_closes++;
                            m_body = null;
                            if (m_denseNetworkLogging)
                                Progress.appendVerboseLog("cleanUp: opens = " + s_opens + ", closes = " + s_closes + ", m_url = " + textURL());
                        }
                    }
                    // Skipped if closing threw, because the catch below only logs.
                    m_totalBytesRead = 0;
                } catch (Exception e) {
                    Progress.appendErrorLog("Exception in thread HTTP cleanUp! " + e + ", this = " + ESDHTTPClient.this + ", thread = " + Thread.currentThread().getId());
                } finally {
                    AudioServer.removeTidFromLogStack();
                }}
        }, "ESDHTTPClient cleanUp");
        thread.start();
        try {
            thread.join();
        }catch (InterruptedException e) {
            Progress.appendErrorLog("InterruptedException in http cleanup " + e);
        }
    }

    /**
     * Main entry for reads. It returns a byte count or one of fetchDataForReal's codes, and -1 on
     * any exception. It first renews the URL when the time left before expiry is at or below twice
     * the service's network buffer size.
     */
    int fetchData(final long i_size, final byte[] buffer) {
        try {
            if (m_URLRefresherInterface != null && m_expirationDate < Long.MAX_VALUE) {
                long timeSinceEpoch = System.currentTimeMillis() / 1000;
                // For example, now at 1000, a buffer size of 10 and expiry at 1015 give 1020 >=
                // 1015, so the URL is renewed.
                if (timeSinceEpoch + m_service.getNetworkBufferSize() * 2 >= m_expirationDate) {
                    Progress.appendErrorLog("Time to renew the URL!");
                    fetchAndSetupNewURL();
                    if (m_url == null || m_url.length() == 0)
                        return -1;
                }
            }
            // Android throws when network I/O runs on the main looper thread, so such calls move
            // to a worker thread and wait for it.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                final int[] result = new int[1];

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AudioServer.associateName("ESDHTTPClient fetchData");

                            result[0] = ESDHTTPClient.this.fetchDataForReal(i_size, buffer, true, 0);
                        } catch (Exception e) {
                            Progress.appendErrorLog("Exception in fetchData thread " + e);
                        } finally {
                            AudioServer.removeTidFromLogStack();
                        }
                    }
                }, "fetchData isMainThread");

                thread.start();
                try {
                    thread.join();
                }catch (InterruptedException e) {
                    Progress.appendErrorLog("InterruptedException in http fetchData " + e);
                }
                // Stays 0 if the worker threw before storing a result.
                return result[0];
            } else {
                return fetchDataForReal(i_size, buffer, false, 0);
            }
        } catch (Exception e) {
            Progress.logE("fetchData", e);
        }

        return -1;
    }

    /**
     * Recovery for OkHttp read failures. The checks run in order. With no active network it
     * returns -105. If the last reopen was over 10 s ago and no abort happened in the last 5 s, it
     * force-reopens at the current position and reads the rest of the block. After a recent abort
     * it returns -104, and otherwise -105.
     */
    int handleException(long i_size, byte[] buffer, Exception e, int currentBytesReadInBlock) {
        if (m_service != null) {
            Progress.appendErrorLog(e.getMessage() + ": isAnyNetworkConnected = " + m_service.isActiveNetworkConnected() +
                    ", opens = " + s_opens + ", closes = " + s_closes + ", this = " + this);
            logSpeed();

            if (!m_service.isActiveNetworkConnected()) {
                String logMsg = "OkHTTP SocketException and no network connected, no retry";
                Progress.appendErrorLog(logMsg);
                s_networkErrorQueue.add(new NetworkErrorEntry(m_title, logMsg));
                return -105;
            }
        }

        // getMessage can be null, so it is checked before matching the text.
        if (e.getMessage() != null && e.getMessage().contains("java.net.ProtocolException: unexpected end of stream")) {
            Progress.appendErrorLog("Content length = " + m_contentLength + ", m_totalBytesRead = " + m_totalBytesRead);
        }

        // Both windows must have passed before a retry.
        if (System.currentTimeMillis() - m_lastExceptionTime > 10000
                && System.currentTimeMillis() - m_lastAbortTransferCallByApp > 5000) {
            String logMsg = "OkHttp SocketException: ====> Going to re-open stream! m_lastExceptionTime = " + m_lastExceptionTime;
            Progress.appendErrorLog(logMsg);
            s_networkErrorQueue.add(new NetworkErrorEntry(m_title, logMsg));
            // From now on, every seek reopens even when the position already matches. The seek
            // below is forced for the same reason.
            m_alwaysForceSeekAfterSocketException = true;
            // Retry
            boolean result = seek(m_totalBytesRead, true);
            String logMsg2 = "OkHttp seek done, seekResult = " + result;
            s_networkErrorQueue.add(new NetworkErrorEntry(m_title, logMsg2));
            Progress.appendErrorLog("OkHttp seek done, seekResult = " + result);
            m_lastExceptionTime = System.currentTimeMillis();
            m_service.logState("OkHttp: ====> Calling fetchData again!");

            // For example, i_size 65536 with 16384 already in the block fetches 49152 more,
            // written from index 16384.
            long nrBytesToFetch = i_size - currentBytesReadInBlock;
            Progress.appendErrorLog("Fetch data again with bytes already read = " + currentBytesReadInBlock + ", #bytes = " + nrBytesToFetch);
            if (nrBytesToFetch > 0)
                return fetchDataForReal(nrBytesToFetch, buffer, false, currentBytesReadInBlock);
            else {
                Progress.appendErrorLog("handleException: wrong i_bytesAlreadyReadInThisBlock");
                // Nothing is left to fetch, so the full size is reported as read.
                return (int)i_size;
            }
        }

        // Within 5 s of abortTransfer the failure is reported as an abort rather than as a network
        // error.
        if (System.currentTimeMillis() - m_lastAbortTransferCallByApp <= 5000) {
            Progress.appendErrorLog("Returning aborted");
            return -104;
        }

        Progress.appendErrorLog("OkHttp: Exception came too quick, stop trying, this = " + this);
        return -105;
    }

    /**
     * Reopens at i_offset on a helper thread and blocks until done. It returns doRequest's result,
     * or true when no reopen was needed. For example, at position 0 with a known length,
     * seek(2048, false) reopens with "bytes=2048-". Seeking to the current position does nothing
     * unless forced.
     */
    boolean seek(final long i_offset, boolean forceSeek) {
        Progress.appendLog("HTTP seek " + i_offset + " for " + m_url);
        // Once handleException has run, every later seek on this instance reopens.
        if (m_alwaysForceSeekAfterSocketException)
            forceSeek = true;
        // A reopen is needed when the length is unknown (negative), the position differs, or the
        // seek is forced.
        if (m_contentLength < 0 || m_totalBytesRead != i_offset || forceSeek) {
            // With nothing open, a target of 0 and no force, there is nothing to do, because the
            // lazy open in fetchDataForReal starts at 0 anyway.
            if (m_body != null || m_HttpURLConnection != null || i_offset != 0 || forceSeek) {
                final boolean[] res = new boolean[1];

                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try {
                            AudioServer.associateName("ESDHTTPClient seek");

                            // Only the handle of the chosen transport is closed before doRequest
                            // counts a new open.
                            if (m_useHTTPUrlConnection && m_HttpURLConnection != null) {
                                m_HttpURLConnection.disconnect();
                                s_closes++;
                                m_HttpURLConnection = null;
                            } else if (m_body != null) {
                                m_body.close();
                                s_closes++;
                                m_body = null;
                            }
                            if (m_denseNetworkLogging)
                                Progress.appendVerboseLog("seek: opens = " + s_opens + ", closes = " + s_closes + ", m_url = " + textURL());
                            Progress.appendLog("seek: doRequest " + i_offset);
                            res[0] = doRequest(i_offset);
                            Progress.appendLog("seek: doRequest done");
                        } catch(Exception e) {
                            Progress.appendErrorLog("Exception in HTTP seek! " + e);
                        } finally {
                            AudioServer.removeTidFromLogStack();
                        }
                    }
                }, "ESDHTTPClient seek");
                thread.start();
                try {
                    thread.join();
                }catch (InterruptedException e) {
                    Progress.appendErrorLog("InterruptedException in http seek " + e);
                }
                Progress.appendLog("HTTP seek done");
                // Set after the join even if the reopen failed, so the position tracks the
                // requested offset.
                m_totalBytesRead = i_offset;
                return res[0];
            } else
                return true;
        } else
            return true;
    }

    /**
     * Stores the service, reads the logging preference and picks the transport. It always returns
     * true. The shared OkHttp client is built only if none exists yet, so the timeout and
     * interceptor setters must be called before the first init in the process.
     */
    boolean init(MediaPlaybackService context, boolean useHTTPUrlConnection) {
        m_service = context;
        m_denseNetworkLogging = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("DenseNetworkLogging", false);

        m_useHTTPUrlConnection = useHTTPUrlConnection;

        // HttpURLConnection needs no shared setup, and an existing client is reused.
        if (m_useHTTPUrlConnection || m_client != null)
            return true;
        else {
            // Uses a 5 s connect timeout, a 5 s ping interval and HTTP/1.1 only, with a read
            // timeout from m_readTimeOut (3200 ms by default).
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .pingInterval(5, TimeUnit.SECONDS)
                    .protocols(Arrays.asList(Protocol.HTTP_1_1))
                    .readTimeout(m_readTimeOut, TimeUnit.MILLISECONDS);
            // Application interceptors run in the order they are added, so the custom one sees the
            // request before AuthInterceptor.
            if (m_customInterceptor != null)
                builder = builder.addInterceptor(m_customInterceptor);
            m_client = builder
                    .addInterceptor(new AuthInterceptor())
                    .build();

            return true;
        }
    }

    /**
     * Replaces a URL that contains either of two fixed substrings with a short fixed label for
     * logs. The match is case-sensitive. Other URLs, and null, come back unchanged.
     */
    public static String cleanURL(String url) {
        if (url != null) {
            if (url.contains("veltabex"))
                url = "Veltabex";
            else if (url.contains("tidal"))
                url = "Tidal";
        }
        return url;
    }

    /**
     * Adds Basic authentication when the request URL, with one trailing slash removed, starts with
     * a registered prefix. When several prefixes match, which one is used depends on HashMap
     * iteration order.
     */
    private static class AuthInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            String url = chain.call().request().url().toString();

            if (url.endsWith("/"))
                url = url.substring(0, url.length() - 1);

            Credential credential = null;
            // Stops at the first prefix that matches.
            for(Map.Entry<String, Credential> entry : s_credentialsMap.entrySet())
            {
                if (url.startsWith(entry.getKey())) {
                    credential = entry.getValue();
                    break;
                }
            }
            boolean noCredentials = credential == null;
            if (!noCredentials) {
                // Credentials.basic builds the standard "Basic" header from the name and password.
                Request request = chain.request()
                        .newBuilder()
                        .addHeader("Authorization", Credentials.basic(credential.username, credential.password))
                        .build();
                return chain.proceed(request);
            } else {
                // Without a match, the request goes on unchanged.
                Request request = chain.request()
                        .newBuilder()
                        .build();
                return chain.proceed(request);
            }
        }
    }

    /**
     * Name and password for one URL prefix.
     */
    static class Credential {
        public String username;
        public String password;

        Credential(String _username, String _password) {
            username = _username;
            password = _password;
        }
    }

    /**
     * Static, so credentials set on one instance apply to requests from every instance through the
     * shared client. Keys are URL prefixes.
     */
    private static final HashMap<String, Credential> s_credentialsMap = new HashMap<>();

    /**
     * A second call with the same prefix replaces the earlier credential.
     */
    void setCredentials(String username, String password, String url) {
        Credential credential = new Credential(username, password);
        s_credentialsMap.put(url, credential);
    }

    /**
     * The length recorded at the last open from offset 0. It is 0 before any open, and -1 when the
     * OkHttp server sent no length.
     */
    long getLength() {
        return m_contentLength;
    }

    void requestIcy(boolean on) {
        m_requestIcy = on;
    }

    /**
     * Has no effect once the shared client has been built.
     */
    void setCustomInterceptor(Interceptor interceptor) {
        m_customInterceptor = interceptor;
    }

    void setDebugInfo1(String msg) {
        m_debugInfo1 = msg;
    }

    void setDebugInfo2(String msg) {
        m_debugInfo2 = msg;
    }

    /**
     * Applies only to the OkHttp client, and only if called before that client is built.
     */
    void setReadTimeOutMillis(int val) {
        m_readTimeOut = val;
    }

    /**
     * Appears in log labels, error entries and performance samples.
     */
    void setTitle(String title) {
        m_title = title;
    }

    /**
     * Does not reopen a stream that is already open. The new URL is used at the next doRequest.
     */
    boolean setURL(String url) {
        m_url = url;
        return true;
    }

    /**
     * expirationDate is in seconds since the epoch. Long.MAX_VALUE turns renewal off.
     */
    void setURLRefresherInterface(UrlRefresher urlRefresherInterface, long expirationDate, String trackID)
    {
        m_URLRefresherInterface = urlRefresherInterface;
        m_expirationDate = expirationDate;
        m_trackID = trackID;
    }

    /**
     * Nothing here turns block subdivision back on.
     */
    void turnOffSubdivideInBlocks()
    {
        m_subdivideInBlocks = false;
    }
}
