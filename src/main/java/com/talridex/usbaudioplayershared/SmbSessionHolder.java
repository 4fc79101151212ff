/*
 * Process-wide cache of SMB sessions and connected disk shares built on the smbj library. getShare
 * calls getSession, which connects and authenticates once per share root derived from
 * config.username and caches the Session; getShare then caches one DiskShare per name taken from
 * config.statusText under that Session. A cached share that has dropped is reconnected only when
 * the service reports a network. cleanUp closes every session and the client and empties both
 * maps.
 */
package com.talridex.usbaudioplayershared;

import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class SmbSessionHolder {

    private static SmbSessionHolder instance = null;
    private SMBClient client = null;

    // Keyed on the share root of the configured url
    private final HashMap<String, Session> sessions = new HashMap<>();

    // Each Session can have multiple open Shares
    private final HashMap<Session, HashMap<String, DiskShare>> sharesBySession = new HashMap<>();

    private SmbSessionHolder() {}

    /**
     * Synchronized so that concurrent first calls build a single holder and client; the client's
     * buffer is 1024 * 1024 * 4 = 4,194,304 bytes.
     */
    static synchronized SmbSessionHolder getInstance() {
        if (instance == null) {
            instance = new SmbSessionHolder();
            SmbConfig config = SmbConfig.builder().withBufferSize(1024 * 1024 * 4).build();
            instance.client = new SMBClient(config);
        }
        return instance;
    }

    void cleanUp() {
        try {
            // Removing through the iterator while walking avoids a ConcurrentModificationException
            // on the sessions map.
            Iterator<Map.Entry<String, Session>> it = sessions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Session> entry = it.next();
                Session session = entry.getValue();
                session.close();
                it.remove();
            }

            if (client != null)
                client.close();
            sharesBySession.clear();
        } catch (Exception e) {
            Progress.logE("SambaV2ConnectionHolder cleanUp", e);
        }
    }

    /**
     * Two configs that reduce to the same key share one Session and the credentials of whichever
     * connected first. On failure nothing is cached, an error dialog is shown and null is
     * returned, so the next call tries again.
     */
    synchronized Session getSession(NetworkShareConfig config) {
        if (config == null)
            return null;

        String key = SambaShareProvider.trimToShareRoot(config.username);
        if (sessions.containsKey(key))
            return sessions.get(key);

        try {
            // The cache key keeps its scheme; only the connect call receives the stripped form.
            String hostPart = SambaShareProvider.stripSmbScheme(key);
            Connection connection = client.connect(hostPart);
            AuthenticationContext ac = new AuthenticationContext(config.domain, config.getPassword().toCharArray(), null);
            Session session = connection.authenticate(ac);
            sessions.put(key, session);
            return session;
        } catch (Exception e) {
            Progress.logE("getSession", e);
            ErrorReporter.showErrorDialog(ScreenSlidePagerActivity.m_activity, e.getMessage() + "\nMake sure your Samba server supports V2.");
            return null;
        }
    }

    /**
     * Returns null when there is no session, when a cached share has dropped with no network, or
     * when a first connect fails.
     */
    DiskShare getShare(NetworkShareConfig config, MediaPlaybackService service) {
        Session session = getSession(config);

        if (session != null) {
            if (!sharesBySession.containsKey(session))
                sharesBySession.put(session, new HashMap<String, DiskShare>());

            HashMap<String, DiskShare> shares = sharesBySession.get(session);

            // A cached share that is still connected, or a cached null, is returned unchanged.
            if (shares != null && shares.containsKey(config.statusText)) {
                DiskShare share = shares.get(config.statusText);
                if (share != null && !share.isConnected()) {
                    Progress.appendErrorLog("Share not connected!");
                    shares.remove(config.statusText);

                    // Only reconnect when the network is available
                    if (service == null || !service.isNetworkConnected()) {
                        Progress.appendErrorLog("No more WiFi, returning null");
                        return null;
                    }

                    // Then try to re-connect
                    share = (DiskShare) session.connectShare(config.statusText);
                    if (share != null) {
                        sharesBySession.get(session).put(config.statusText, share);
                        return share;
                    }
                }
                return share;
            } else {
                try {
                    // The new share is cached under its name before being returned, so later calls
                    // reuse it until it disconnects.
                    DiskShare share = (DiskShare) session.connectShare(config.statusText);
                    sharesBySession.get(session).put(config.statusText, share);
                    return share;
                } catch (Exception e) {
                    Progress.logE("getShare", e);
                    return null;
                }
            }
        } else
            Progress.appendErrorLog("No session in getShare " + config.username);

        return null;
    }
}
