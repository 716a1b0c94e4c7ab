/*
 * Tracks a server session's connection state in one int, which moves from none to connecting, then
 * connected, then disconnected.
 */
package com.BriteTor.Ta;

public class ServerSessionStatus {
    public  static final int kSessionStatusNone = 0;
    public  static final int kSessionStatusConnecting = 1;
    public  static final int kSessionStatusConnected = 2;
    public  static final int kSessionStatusDisconnected = 3;

    private int status = kSessionStatusNone;

    public ServerSessionStatus() {
    }

    public void reset() {
        status = kSessionStatusNone;
    }

    public void tryConnect() {
        // A call made while already connecting or connected leaves the state unchanged, whereas
        // connected and disconnect set their state unconditionally.
        if (status ==kSessionStatusNone || status == kSessionStatusDisconnected)
        status = kSessionStatusConnecting;
    }

    public void connected() {
        status = kSessionStatusConnected;
    }

    public void disconnect() {
        status = kSessionStatusDisconnected;
    }

    public boolean isConnecting() {
        return status == kSessionStatusConnecting;
    }

    public boolean isConnected() {
        return status == kSessionStatusConnected;
    }

    public boolean isDisconnected() {
        // A session that never tried to connect also counts as disconnected.
        return status == kSessionStatusNone || status == kSessionStatusDisconnected;
    }
};
