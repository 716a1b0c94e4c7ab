package com.BriteTor.Ta;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.rules.ExternalResource;

import standin.meeting.CssServer;
import standin.meeting.DtsServer;
import standin.portal.PortalServer;

/**
 * The stand-in servers of stubs/servers with the app pointed at them: as a test rule (@Rule), on free
 * ports for each test with the device's permissions granted; or for the start, on the settings' ports.
 */
final class StandIns extends ExternalResource {
    private DtsServer dts;
    private CssServer css;
    private PortalServer portal;

    @Override
    protected void before() throws Exception {
        start(true);
        Device.grantAll();
    }

    @Override
    protected void after() {
        MainActivity room = Main.getInstance().getActivity();
        Main.getInstance().setMediaDelegate(null); // as the room's onDestroy would: a late camera start (packet thread) no longer restarts its capture,
        if (room != null) room.leave(); // and its own leave stops it (a capture left running sends into later tests)
        if (portal != null) portal.stop();
        if (css != null) css.stop();
        if (dts != null) dts.stop();
    }

    /** ownPorts: free ports for this test; else the settings' ports, leaving running servers alone. */
    void start(boolean ownPorts) throws Exception {
        Properties settings = PortalServer.loadSettings(Paths.get("stubs/servers/standin.properties"));
        if (ownPorts) {
            settings.setProperty("dts.port", "0");
            settings.setProperty("css.port", "0");
            settings.setProperty("portal.port", "0");
        }
        dts = isFree(settings, "dts.port") ? DtsServer.start(settings) : null;
        css = isFree(settings, "css.port") ? CssServer.start(settings) : null;
        if (ownPorts) {
            settings.setProperty("dts.port", String.valueOf(dts.getPort()));
            settings.setProperty("css.port", String.valueOf(css.getPort()));
        }
        portal = isFree(settings, "portal.port") ? PortalServer.start(settings) : null;
        int port = portal != null ? portal.getPort() : Integer.parseInt(settings.getProperty("portal.port"));
        String url = "http://" + settings.getProperty("host") + ":" + port;
        TConfig.getInstance().setServerUrl(url, url);
    }

    PortalServer portal() {
        return portal;
    }

    DtsServer dts() {
        return dts;
    }

    private static boolean isFree(Properties settings, String key) {
        int port = Integer.parseInt(settings.getProperty(key));
        if (port == 0) return true;
        try (ServerSocket ignored = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
