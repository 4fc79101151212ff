/*
 * Holds the settings for one network share and keeps the password only in encrypted form, using
 * the cipher obtained from the context. The constructor stores an encrypted password as given or
 * encrypts a plain one through setPassword, and getPassword decrypts it on each call.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;

/** Network share settings */
public class NetworkShareConfig {
    enum NetworkType{NETWORK_TYPE_SAMBA_V1, NETWORK_TYPE_WEBDAV, NETWORK_TYPE_FTP, NETWORK_TYPE_SAMBA_V2};
    public String statusText = "";
    public boolean enabled = false;
    public String host, username, domain, sharePath;
    public String password;
    NetworkType type;
    CredentialCipher cipher = null;

    public NetworkShareConfig(String host, String username, String domain, String password, String sharePath, NetworkType type, boolean encrypted, Context context) {
        this.host = host;
        this.username = username;
        this.domain = domain;
        this.sharePath = sharePath;
        this.type = type;

        cipher = CredentialCipher.getInstance(context);

        // Pass encrypted as true only for a value already produced by cipher.encrypt, since a
        // plain password is encrypted here.
        if (encrypted)
            this.password = password;
        else
            setPassword(password);
    }

    public synchronized String getPassword() {
        try {
            return (cipher.decrypt(password,
                    "dwp"));
        } catch (Exception ex) {
            // When decryption throws, a dialog appears only if the activity is set, and the empty
            // string is returned.
            if (ScreenSlidePagerActivity.m_activity != null)
                ErrorReporter.showErrorDialog(ScreenSlidePagerActivity.m_activity,
                        ScreenSlidePagerActivity.m_activity.getString(StringResources.stringCapU0));
        }
        return ("");
    }

    public void setPassword(String input) {
        password = cipher.encrypt(
                input, "dwp");
    }
}
