package com.talralix.xtreamclient.Models;

/** A saved portal: its address as the user typed it, the MAC it logs in with, optional credentials. */
public class Server {

    private long id = -1;
    private final String host;
    private final String mac;
    private final String username;
    private final String password;

    public Server(String host, String mac, String username, String password) {
        // Host and MAC are trimmed, but the credentials are kept as given, so spaces in a password
        // survive. Null becomes "", so no getter ever returns null.
        this.host = host == null ? "" : host.trim();
        this.mac = mac == null ? "" : mac.trim();
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
    }

    public Server(long id, String host, String mac, String username, String password) {
        this(host, mac, username, password);
        this.id = id;
    }

    /** Database id, -1 until saved. */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getHost() {
        return host;
    }

    public String getMac() {
        return mac;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /** True when a username was given, so a profile asking for a login can be answered. */
    public boolean isCredetialUsed() {
        // Only the username counts. A password given without a username never triggers a login.
        return !username.isEmpty();
    }

    @Override
    public String toString() {
        // ArrayAdapter shows toString, so the settings list rows show only the host.
        return host;
    }
}
