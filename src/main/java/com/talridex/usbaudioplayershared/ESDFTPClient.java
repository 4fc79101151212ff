/*
 * Streams a file from an FTP server in caller-sized chunks for the media playback service, using
 * the Apache Commons Net FTPClient. fetchData runs fetchDataForReal, moving it to a worker thread
 * when called on the main thread. When no stream is open, fetchDataForReal calls doRequest, which
 * reconnects through reconnect and restarts the transfer at the current byte offset; seek uses
 * doRequest the same way to jump to a new offset. Read failures reopen the stream at the chunk's
 * starting offset and retry at most once per 10 seconds. The methods share m_inputStream,
 * m_totalBytesRead and m_contentLength, so init must run, and setURL and setCredentials must be
 * called, before the first seek or fetchData.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.EOFException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class ESDFTPClient {
    /**
     * Connection counters that appear only in abortTransfer's log line.
     */
    private static int s_closes;
    private static int s_opens;
    /**
     * Shared by all instances; logSpeed prints each entry divided by 1024 * 1024.
     */
    private static ArrayList<Integer> s_lastNetworkSpeeds = new ArrayList<>();

    private MediaPlaybackService m_service;
    private String m_url;
    private org.apache.commons.net.ftp.FTPClient m_ftpClient = null;
    /**
     * Zero means the size is unknown: fetchDataForReal clamps a request to the file end only when
     * this is positive, and only reconnect sets it.
     */
    private long m_contentLength = 0;
    /**
     * Current byte offset in the remote file: reads advance it, seek overwrites it, and doRequest
     * uses it as the restart offset when fetchDataForReal has to reopen the stream.
     */
    private long m_totalBytesRead = 0;
    /**
     * Time of the last reopen-and-retry; a failure less than 10000 ms after it returns an error
     * code instead, which also bounds the recursion through fetchData.
     */
    private long m_lastExceptionTime = 0;
    private String m_trackID = "";
    private boolean m_denseNetworkLogging = false;
    private boolean m_subdivideInBlocks = true;
    /**
     * 50 * 64 = 3200 ms, given to setDataTimeout on each reconnect, so setReadTimeOutMillis
     * affects only later connections.
     */
    private int m_readTimeOut = 50 * 64;

    private String m_title = "";
    private String m_debugInfo1 = "";
    private String m_debugInfo2 = "";
    private InputStream m_inputStream = null;
    /**
     * Set by abortTransfer so that a SocketException within the next 5000 ms is treated as caused
     * by the abort rather than retried.
     */
    private long m_lastAbortTransferCallByApp = 0;
    private String m_userName = "";
    private String m_password = "";
    /**
     * 1 MiB, passed to setBufferSize after each login.
     */
    private int m_currentBufferSize = 1024 * 1024;

    /**
     * Drops any open connection and stream, connects and logs in again, then starts a retrieval at
     * byte index. Returns false if the connection or login fails, or if any exception is thrown.
     */
    private boolean doRequest(long index) {
        if (m_ftpClient.isConnected()) {
            try {
                if (m_inputStream != null) {
                    m_inputStream.close();
                    m_inputStream = null;
                }
                // A connection always has to be rebuilt before a restart offset applies to a new
                // retrieval; close and disconnect errors are only logged so that reconnection
                // still goes ahead.
                m_ftpClient.disconnect();
            } catch (Exception ex) {
                Progress.logE("disconnect doRequest", ex);
            }
        }
        try {
            String ftpCommand = ArtistItem.getFtpPath(m_url);

            if (!m_ftpClient.isConnected()) {
                if (!reconnect())
                    return false;
            }

            // An index of 0 skips setRestartOffset, so the transfer starts at the beginning of the file.
            if (index > 0) {
                m_ftpClient.setRestartOffset(index);
            }

            // When retrieval gives no stream, the code reconnects but does not retry the
            // retrieval, so this can return true with m_inputStream still null; fetchDataForReal
            // checks for that case.
            m_inputStream = m_ftpClient.retrieveFileStream(ftpCommand);
            if (m_inputStream == null) {
                m_ftpClient.disconnect();
                if (!reconnect()) {
                    Progress.appendErrorLog("m_inputStream == null in ESDFTPClient " + ftpCommand + ", replycode = " +  m_ftpClient.getReplyCode());
                    return false;
                }
            }

            return true;

        } catch (UnknownHostException ex1) {
            Progress.logE("Unknown host name " + m_url, ex1);
            return false;
        } catch (Exception ex) {
            Progress.logE("ftp client connect", ex);
            return false;
        }
    }

    /**
     * Fills buffer2 from offset 0 with up to i_size bytes and returns the count read. The buffer
     * must hold i_size bytes. Negative results: -20 no stream could be opened, -1 end of stream or
     * unretried failure, -102 illegal state or interrupted I/O, -103 socket closed, -105 reopen
     * failed, and the end-of-file code when nothing is left to read.
     */
    private int fetchDataForReal(long i_size, byte[] buffer2, boolean isOnMainThread) {
        long timeStart = System.currentTimeMillis();
        // Start offset and the unclamped size are kept so a retry can reread the whole request
        // from where this call began.
        long startBytesRead = m_totalBytesRead;
        long requestedSize = i_size;

        if (m_inputStream == null) {
            m_service.logState("FTP: fetchDataForReal: m_inputStream == null, this = " + this);

            // The stream is opened lazily at the current offset, so the first fetch after init or
            // after cleanUp connects here.
            if (!doRequest(m_totalBytesRead)) {
                return -20;
            }
            if (m_inputStream == null) {
                Progress.appendErrorLog("m_inputStream is still null for " + m_url);
                return -20;
            }
        }

        try {
            if (m_denseNetworkLogging)
                m_service.logState("Fetch " + i_size);
            if (m_contentLength > 0) {
                // Clamp example: with m_contentLength 1000, m_totalBytesRead 900 and i_size 200,
                // i_size becomes 100; at offset 1000, i_size becomes 0 and the end-of-file branch
                // is taken.
                if (m_totalBytesRead + i_size > m_contentLength) {
                    m_service.logState("FTP: Request more bytes than available! i_size = " + i_size + ", m_totalBytesRead + i_size = " + (m_totalBytesRead + i_size) + ", m_contentLength = " + m_contentLength);
                    i_size = m_contentLength - m_totalBytesRead;
                }
            }

            // Because i_size is positive here, blockSize2 is never zero, even when it equals
            // i_size, so the divisions below are defined.
            if (i_size > 0) {
                // read in blocks of 64 KiB when subdividing, otherwise in one block
                int blockSize2 = (int) i_size;
                if (m_subdivideInBlocks)
                    blockSize2 = 65536;

                // Example: i_size 200000 with subdividing gives 3 full blocks of 65536 (196608
                // bytes) and a rest of 3392; without subdividing it gives 1 block of 200000 and no
                // rest.
                long blocksInPart = i_size / blockSize2;
                long restBlockInPart = i_size % blockSize2;

                int bytesRead = 0;

                long timeStart2 = System.currentTimeMillis();
                for (long i = 0; i < blocksInPart; i++) {
                    try {
                        int bytes = m_inputStream.read(buffer2, bytesRead, blockSize2);
                        if (bytes > 0) {
                            m_totalBytesRead += bytes;
                            bytesRead += bytes;
                        }
                    } catch (SocketTimeoutException ex) {
                        Progress.appendErrorLog("============> Socket time out!");
                        // After a timeout, seek resets m_totalBytesRead to startBytesRead, so
                        // bytes already counted in this call are discarded. fetchData then asks
                        // again for the original requestedSize.
                        if (System.currentTimeMillis() - m_lastExceptionTime > 10000) {
                            boolean ok = seek(startBytesRead, false);
                            m_lastExceptionTime = System.currentTimeMillis();
                            m_service.logState("FTP: ====> Calling fetchData again! seekResult = " + ok);
                            if (ok)
                                return fetchData(requestedSize, buffer2);
                            else
                                return -105;
                        }
                    }
                }
                if (restBlockInPart > 0) {
                    int bytes = m_inputStream.read(buffer2, bytesRead, (int) restBlockInPart);
                    if (bytes > 0) {
                        bytesRead += bytes;
                        m_totalBytesRead += bytes;
                    }
                }
                // A read may return fewer bytes than asked, so up to 200 extra reads try to fill
                // the rest of the request before the short count is returned.
                if (bytesRead < i_size) {
                    int iCount = 0;
                    for (iCount = 0; iCount < 200 && bytesRead < i_size; iCount++) {
                        int bytes = m_inputStream.read(buffer2, bytesRead, (int) (i_size - bytesRead));
                        if (bytes > 0) {
                            bytesRead += bytes;
                            m_totalBytesRead += bytes;
                        }
                    }
                    if (iCount >= 200) {
                        Progress.appendErrorLog("FAILED to retrieve enough bytes in " + iCount + " attempts");
                    }
                }

                long timeMSec2 = System.currentTimeMillis() - timeStart2;
                // Only chunks that took longer than 100 ms are logged.
                if (timeMSec2 > 100) {
                    m_service.logState("Diff: bytesRead " + bytesRead + " of (" + i_size + ") in " + timeMSec2 + " msec");
                }
                return bytesRead;
            } else {
                m_service.logState("FTP: Returning -1 (end of file)!");
                return -541478725; // end of file error code
            }
        } catch (EOFException e) {
            Progress.appendErrorLog("FTP: EOFException in fetchData! " + e.getMessage() + ", " + e);
            return -1;
        } catch (IllegalStateException e) {
            Progress.appendErrorLog("FTP: IllegalStateException in fetchData! " + e.getMessage() + " for " + m_url);
            return -102;
        } catch (ProtocolException e) {
            Progress.appendErrorLog("FTP: ProtocolException in fetchData! " + e.getMessage() + ", e = " + e + ", timediff = " + (System.currentTimeMillis() - timeStart));
            logSpeed();
            // Same 10-second gate as the other handlers; the retry passes the clamped i_size
            // rather than requestedSize.
            if (System.currentTimeMillis() - m_lastExceptionTime > 10000) {
                Progress.appendErrorLog("FTP: ====> Going to re-open stream!");
                seek(startBytesRead, true);
                m_lastExceptionTime = System.currentTimeMillis();
                m_service.logState("FTP: ====> Calling fetchData again!");
                return fetchData(i_size, buffer2);
            }
            return -1;
        } catch (SocketException e) {
            // A socket error shortly after abortTransfer is expected and returns -103 without
            // reopening.
            if (System.currentTimeMillis() - m_lastAbortTransferCallByApp < 5000) {
                Progress.appendErrorLog("FTP: SocketException, assuming we closed it ourselves");
                logWifiOrMobileConnected();
                return -103;
            }

            Progress.appendErrorLog("FTP: SocketException, retry?" + e + ", " + e.getMessage());

            // Reopens at the chunk start and retries once; a second socket error within 10 s ends
            // with -103.
            if (System.currentTimeMillis() - m_lastExceptionTime > 10000) {
                Progress.appendErrorLog("FTP SocketException: ====> Going to re-open stream! m_lastExceptionTime = " + m_lastExceptionTime);
                seek(startBytesRead, false);
                m_lastExceptionTime = System.currentTimeMillis();
                m_service.logState("FTP: ====> Calling fetchData again!");
                return fetchData(i_size, buffer2);
            } else {
                Progress.appendErrorLog("Exception came too quick, stop trying");
                return -103;
            }
        } catch (InterruptedIOException e) {
            Progress.appendErrorLog("FTP: InterruptedIOException in fetchData! " + e.getMessage() + " for " + m_url);
            return -102;
        } catch (Exception e) {
            logSpeed();
            Progress.appendErrorLog("FTP: Exception in fetchData! " + e + ", timediff = " + (System.currentTimeMillis() - timeStart) + "msec = " + isOnMainThread + ", url = " + m_url);
            // Catch-all path: logs the network state, then reopens and retries as the timeout path
            // does, returning -105 if the reopen fails and -1 if the last retry was under 10 s
            // ago.
            if (System.currentTimeMillis() - m_lastExceptionTime > 10000) {
                logWifiOrMobileConnected();
                Progress.appendErrorLog("FTP: ====> Going to re-open stream! m_lastExceptionTime = " + m_lastExceptionTime);
                boolean ok = seek(startBytesRead, false);
                m_lastExceptionTime = System.currentTimeMillis();
                m_service.logState("FTP: ====> Calling fetchData again!");
                if (ok)
                    return fetchData(i_size, buffer2);
                else
                    return -105;
            }
            return -1;
        }
    }

    /**
     * Connects and logs in again, then refreshes m_contentLength; if getSize returns null the previous
     * length is kept. A non-numeric length throws, is caught, and makes this return false.
     */
    private boolean reconnect() {
        try {
            String ftpCommand = ArtistItem.getFtpPath(m_url);

            if (m_service != null)
                m_service.logState("FTP: CONNECT " + m_url);
            // If the host text splits into anything other than two parts, the whole string is
            // passed to connect with the default port.
            String[] hostAndPort = ArtistItem.getFtpHost(m_url).split(":");
            // "nas:2121" names the port, as FtpConnectionHolder reads a share's address
            if (hostAndPort.length == 2)
                m_ftpClient.connect(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
            else
                m_ftpClient.connect(ArtistItem.getFtpHost(m_url));
            if (!m_ftpClient.login(m_userName, m_password)) {
                Progress.appendErrorLog("FTP: Failed to log in in doRequest!");
                return false;
            }
            // File type, buffer size and data timeout are applied after every login, because each
            // reconnect gives a fresh session.
            m_ftpClient.setFileType(2);
            m_ftpClient.setBufferSize(m_currentBufferSize);
            m_ftpClient.setDataTimeout(m_readTimeOut);

            // The size is queried for the same path that doRequest retrieves, so the
            // fetchDataForReal clamp matches the file being read.
            String length = m_ftpClient.getSize(ftpCommand);
            if (length != null) {
                m_contentLength = Long.parseLong(length);
            }
            return true;
        } catch (Exception ex) {
            Progress.logE("ESDFTPClient reconnect", ex);
            return false;
        }
    }

    /**
     * Diagnostic only; it logs nothing unless the playback service is still reachable through
     * AppUtils, and it never throws.
     */
    @SuppressLint("NewApi") private void logSpeed() {
        try {
            if (AppUtils.playbackBinder != null && AppUtils.playbackBinder.serviceRef.get() != null) {
                WifiManager wifiManager = (WifiManager) AppUtils.playbackBinder.serviceRef.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    if (info != null)
                        Progress.appendErrorLog("ERROR (FTP): linkSpeed = " + info.getLinkSpeed() + " Mbps");
                }

                for (int i = 0; i < s_lastNetworkSpeeds.size(); i++) {
                    Progress.appendErrorLog("FTP Actual speed = " + s_lastNetworkSpeeds.get(i) / (1024.0 * 1024.0) + " Mbps");
                }
            }
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in FTP logSpeed " + ex);
        }
    }


    /**
     * Logs the Wi-Fi, mobile, Ethernet and active network state. Ethernet goes to the normal log
     * and the rest to the verbose log. Any exception is caught and logged.
     */
    private void logWifiOrMobileConnected() {
        try {
            if (m_service != null) {
                ConnectivityManager connMgr = (ConnectivityManager)
                        m_service.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connMgr != null) {
                    NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (networkInfo != null)
                        Progress.appendVerboseLog("WiFi connected = " + networkInfo.isConnected());

                    networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (networkInfo != null)
                        Progress.appendVerboseLog("Mobile connected = " + networkInfo.isConnected());

                    networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                    if (networkInfo != null)
                        Progress.appendLog("Ethernet connected = " + networkInfo.isConnected());

                    networkInfo = connMgr.getActiveNetworkInfo();
                    if (networkInfo != null)
                        Progress.appendVerboseLog("Active = " + networkInfo.getTypeName() + ", type = " + networkInfo.getType() + ", detailed state = " + networkInfo.getDetailedState());

                }
            }
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in logWifiOrMobileConnected " + ex);
        }
    }

    /**
     * Records the time before aborting, so the SocketException this can raise in a reading thread
     * falls inside fetchDataForReal's 5000 ms window. m_service must already be set by init,
     * because the log line uses it without a null check.
     */
    void abortTransfer() {
        m_lastAbortTransferCallByApp = System.currentTimeMillis();
        try {
            if (m_ftpClient != null)
                m_ftpClient.abort();
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in abortTransfer FTP " + ex);
        }
        m_service.logState("abortTransfer: opens = " + s_opens + ", closes = " + s_closes + ", m_url = " + m_url);
    }

    /**
     * Runs disconnect() on a worker thread and waits for it, so it can be called from the main thread
     * without doing network I/O there.
     */
    void cleanUp() {
        // The stream is set to null, so the next fetchData reopens at m_totalBytesRead.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (m_inputStream != null) {
                        m_inputStream.close();
                        m_inputStream = null;
                    }
                    if (m_ftpClient != null) {
                        m_ftpClient.disconnect();
                    }
                } catch (Exception ex) {
                    Progress.appendErrorLog("Exception in thread FTP cleanUp! " + ex + ", this = " + ESDFTPClient.this + ", thread = " + Thread.currentThread().getId());
                }
            }
        });
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            Progress.appendErrorLog("InterruptedException in FTP cleanup " + e);
        }
    }

    /**
     * Blocks the caller until the read finishes, whether it runs here or on a worker thread.
     */
    int fetchData(final long length, final byte[] buffer) {
        try {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                final int[] results = new int[1];
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        results[0] = fetchDataForReal(length, buffer, true);
                    }
                });
                thread.start();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // If the join is interrupted, results[0] keeps its default 0, so 0 is returned
                    // rather than an error code.
                    Progress.appendErrorLog("InterruptedException in FTP fetchData " + e);
                }
                return results[0];
            } else
                return fetchDataForReal(length, buffer, false);
        } catch (Exception ex) {
            Progress.logE("fetchData", ex);
        }
        // Reached only when an exception escapes the calls above.
        return -1; // error
    }

    /**
     * Must be called before any other method that uses m_ftpClient or m_service. Each call creates
     * a new client and replaces the previous one.
     */
    boolean init(MediaPlaybackService service) {
        m_service = service;
        m_denseNetworkLogging = PreferenceManager.getDefaultSharedPreferences(m_service).getBoolean("DenseNetworkLogging", false);
        m_ftpClient = new org.apache.commons.net.ftp.FTPClient();

        return true;
    }

    /**
     * Reopens the transfer at position on a worker thread and waits for it. Returns doRequest's
     * result, or false if it threw.
     */
    boolean seek(final long position, boolean reset) {
        final boolean[] result = new boolean[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = doRequest(position);
                } catch (Exception ex) {
                    Progress.appendErrorLog("Exception in FTP seek! " + ex);
                }
            }
        });
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            Progress.appendErrorLog("InterruptedException in FTP seek " + e);
        }
        // The offset is set even when the reopen failed; with no stream open, the next fetchData
        // then tries again from this position.
        m_totalBytesRead = position;

        return result[0];
    }

    /**
     * Stays 0 until a successful reconnect has read the remote size.
     */
    long getLength() {
        return m_contentLength;
    }

    void setCredentials(String user, String password) {
        m_userName = user;
        m_password = password;
    }

    void setDebugInfo1(String debug) {
        m_debugInfo1 = debug;
    }

    void setDebugInfo2(String d) {
        m_debugInfo2 = d;
    }

    void setReadTimeOutMillis(int timeOut) {
        m_readTimeOut = timeOut;
    }

    void setTitle(String title) {
        m_title = title;
    }

    /**
     * Never checks the url; ArtistItem parses its host and path on each connect.
     */
    boolean setURL(String url) {
        m_url = url;
        return true;
    }

    /**
     * Makes each fetchDataForReal call request the whole chunk in one read instead of 64 KiB
     * blocks, with the top-up loop still covering short reads.
     */
    void turnOffSubdivideInBlocks() {
        m_subdivideInBlocks = false;
    }
}
