package com.talridex.usbaudioplayershared;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

// This singleton will hold onto existing FTPClients to avoid  the overhead of reconnecting all the time
class FtpConnectionHolder {
    /**
     * One client per host string, reused across calls.
     */
    private static FtpConnectionHolder instance = null;
    private HashMap<String, org.apache.commons.net.ftp.FTPClient> connections = new HashMap<String, org.apache.commons.net.ftp.FTPClient>();

    private FtpConnectionHolder() {
    }

    /**
     * Created on first use.
     */
    static FtpConnectionHolder getInstance() {
        if (instance == null)
            instance = new FtpConnectionHolder();
        return instance;
    }

    /**
     * Connects the client to ftpHost, which may name a port after a colon.
     */
    static void connect(org.apache.commons.net.ftp.FTPClient client, String ftpHost) throws java.io.IOException {
        java.util.StringTokenizer pathTokenizer = new java.util.StringTokenizer(ftpHost, ":");
        // host + port: connect to that specific server and port
        if ((pathTokenizer.countTokens() == 2) && (pathTokenizer.hasMoreTokens())) {
            // "nas:2121" gives server "nas" and port 2121. Any other token count, such
            // as an IPv6 address, uses the whole string.
            String serverStr = pathTokenizer.nextToken();
            String portStr = pathTokenizer.nextToken();
            try {
                client.connect(serverStr, Integer.parseInt(portStr));
                client.enterLocalPassiveMode();
            } catch (Exception e) {
                // A non-numeric port falls back to connecting with the whole host
                // string.
                Progress.appendErrorLog("Failed to extract port number from " + portStr);
                client.connect(ftpHost);
            }
        } else
            client.connect(ftpHost);
    }

    /**
     * Entries are removed through the iterator, so the map can change during the loop without a
     * ConcurrentModificationException.
     */
    void closeAll() {
        try {
            Iterator<HashMap.Entry<String, org.apache.commons.net.ftp.FTPClient>> it = connections.entrySet().iterator();
            while (it.hasNext()) {
                HashMap.Entry<String, org.apache.commons.net.ftp.FTPClient> iter = it.next();
                iter.getValue().disconnect();
                it.remove();
            }
            connections.clear();
        } catch(Exception e) {
            Progress.logE("SambaV2ConnectionHolder cleanUp", e);

        }
    }

    /**
     * Returns null for a null config or a failed login. The map key comes from config.username.
     */
    synchronized org.apache.commons.net.ftp.FTPClient getClient(NetworkShareConfig config) {
        if (config != null) {
            String ftpHost = ArtistItem.getFtpHost(config.username);

            if (connections.containsKey(ftpHost)) {
                org.apache.commons.net.ftp.FTPClient client = connections.get(ftpHost);
                // When isConnected() is false, the stored client is set up again on the same host. A failed
                // login returns null but keeps the entry in the map. An exception is logged and
                // shown, and null is returned.
                if (!client.isConnected()) {
                    Progress.appendErrorLog("FTP client " + ftpHost + " was not connected in getFTPClient");
                    try {
                        // Reconnect
                        client.setAutodetectUTF8(true);
                        connect(client, ftpHost);
                        if (!client.login(config.domain, config.getPassword())) {
                            Progress.appendErrorLog("FTP: Failed to log in! code = " + client.getReplyString());
                            return null;
                        }
                        client.setFileType(2);
                        client.setDataTimeout(5000);
                    } catch (Exception e) {
                        Progress.logE("getFTPClient reconnect", e);
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "getFTPClient reconnect", e, true);
                        return null;
                    }
                }
                return client;
            } else {
                try {
                    Logger.logVerbose("create new client for " + ftpHost);
                    org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
                    client.setAutodetectUTF8(true);
                    // We might have to specify a specific port
                    connect(client, ftpHost);
                    // A client whose login fails is never stored, so the next call starts fresh.
                    if (!client.login(config.domain, config.getPassword())) {
                        Progress.appendErrorLog("FTP: Failed to log in2! code = " + client.getReplyString());
                        ErrorReporter.showErrorDialog(ScreenSlidePagerActivity.m_activity, "Failed to log in: " + client.getReplyString());
                        client.disconnect();
                        return null;
                    }
                    client.setFileType(2);
                    client.setDataTimeout(5000);
                    // Only logged-in clients go into the map.
                    connections.put(ftpHost, client);
                    return client;
                } catch (Exception e) {
                    Progress.logE("getFTPClient", e);
                    ErrorReporter.showErrorDialog(ScreenSlidePagerActivity.m_activity, "Error in connecting to FTP server: " + e.getMessage());
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * On org.apache.commons.net.ftp.FTPConnectionClosedException or a SocketException, the client is reset with connect(client.getRemoteAddress(), client.getRemotePort()), logged in again, and
     * the listing is tried once more. A second failure is thrown to the caller, and a failed login
     * returns null.
     */
    synchronized org.apache.commons.net.ftp.FTPFile[] listFiles(org.apache.commons.net.ftp.FTPClient client, NetworkShareConfig config, String path) throws IOException {
        try {
            return client.listFiles(path);
        } catch (org.apache.commons.net.ftp.FTPConnectionClosedException e) {
            client.connect(client.getRemoteAddress(), client.getRemotePort());
            Progress.appendVerboseLog("Reconnected in listFiles due to FTPConnectionClosedException");
            if (!client.login(config.domain, config.getPassword())) {
                Progress.appendErrorLog("FTP: Failed to log in4! code = " + client.getReplyString());
                return null;
            }
            return client.listFiles(path);
        } catch (java.net.SocketException e2) {
            client.connect(client.getRemoteAddress(), client.getRemotePort());
            Progress.appendVerboseLog("Reconnected in listFiles due to SocketException");
            if (!client.login(config.domain, config.getPassword())) {
                Progress.appendErrorLog("FTP: Failed to log in5! code = " + client.getReplyString());
                return null;
            }
            return client.listFiles(path);
        }
    }
}
