package com.talralix.xtreamclient;

import com.talralix.xtreamclient.Models.Server;

/**
 * The portal session the channel screens share: the active server (its portal address and MAC)
 * and the bearer token the portal handed out for it.
 */
public class StalkerThread {

    /**
     * Both fields change only under the class lock, and setActiveServer replaces them together, so
     * a token never stays behind for a different server.
     */
    private static Server activeServer;
    private static String auth;

    /** Makes a server the active one; its session starts without a token. */
    public static synchronized void setActiveServer(Server server) {
        activeServer = server;
        // A token belongs to the server that issued it; switching servers, or clearing with null,
        // drops it until the next handshake.
        auth = null;
    }

    public static synchronized Server getActiveServer() {
        return activeServer;
    }

    /** The active portal address as typed, or null without an active server. */
    public static synchronized String getHost() {
        return activeServer == null ? null : activeServer.getHost();
    }

    /** The active server's MAC, or null without an active server. */
    public static synchronized String getMac() {
        return activeServer == null ? null : activeServer.getMac();
    }

    /** The bearer token of this session, null until a handshake. */
    public static synchronized String getAuth() {
        return auth;
    }

    public static synchronized void setAuth(String token) {
        auth = token;
    }
}
