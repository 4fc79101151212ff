/*
 * Holds the connection details of one network share: an index plus address, user, domain,
 * password, share name, path and display name. The constructors set index, user, domain, password
 * and share, while address, path and name can only be set later through setters. Every string
 * getter returns an empty string in place of null, so callers never receive null text.
 */
package com.talridex.usbaudioplayershared;

public class NetworkShare {
    private int index;
    private String address;
    private String user;
    private String domain;
    private String password;
    private String share;
    private String path;
    private String name;

    /**
     * Leaves every string field null, which the getters still report as empty strings.
     */
    protected NetworkShare(int index) {
        this(index,null,null,  null,null);
    }

    /**
     * Sets only domain and password; user and share stay null until setUser is called or another
     * constructor is used.
     */
    public NetworkShare(int index, String domain, String password) {
        this(index,null, domain, password,null);
    }

    public NetworkShare(int index, String user, String domain, String password, String share)
    {
        this.index = index;
        this.user = user;
        this.domain = domain;
        this.password = password;
        this.share = share;
    }

    public String getAddress() {
        return address==null?"":address;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getPassword() {
        return password == null ? "" : password;
    }

    public String getShare() {
        return share == null ? "" : share;
    }

    public int getIndex() {
        return index;
    }

    public String getUser() {
        return user == null ? "" : user;
    }

    public String getDomain() {
        return domain == null ? "" : domain;
    }

    public String getPath() {
        return path == null ? "" : path;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String  name) {
        this.name = name;
    }

    /**
     * Replaces the user despite the parameter name; domain, password and share have no setters and
     * stay as constructed.
     */
    public void setUser(String  name) {
        this.user = name;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
