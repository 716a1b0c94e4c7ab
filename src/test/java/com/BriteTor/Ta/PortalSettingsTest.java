/*
 * Drives the settings screen on the test device. It logs in, opens settings from the front screen
 * and checks the account name and version. It then edits both server addresses through the server
 * dialog, turns off the microphone-on-entry switch and logs out. TConfig is then dropped with
 * cleanup and built again, which proves each change was stored and not only held in memory. Last,
 * the first portal is stopped and the host logs in again, which can work only if requests now go
 * to the second portal's address.
 */
package com.BriteTor.Ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.BriteTor.Ta.breakoutPages.SettingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.util.Properties;

import standin.portal.PortalServer;

/** The settings screen opened from the front screen: the version, server addresses, an entry option, logout. */
@RunWith(Device.Runner.class)
public class PortalSettingsTest {
    @Rule
    public final StandIns servers = new StandIns();

    @Test
    public void settingsChangeServersAndEntryOptionKeptAcrossRestart() throws Exception {
        Activity front = PortalLoginTest.logIn("host@example.com", "host1234");
        PortalLoginTest.click(front, R.id.meetingFront_doSetting);
        Activity settings = Device.follow(front, 5_000);
        assertTrue(settings instanceof SettingActivity);
        assertEquals("Hana Host", ((TextView) settings.findViewById(R.id.accountUserNameTextView)).getText().toString());
        assertEquals("1.0.0", ((TextView) settings.findViewById(R.id.versionInfoValue)).getText().toString());

        // server addresses: the API moves to a second portal
        Properties moved = PortalServer.loadSettings(Paths.get("stubs/servers/standin.properties"));
        // The copied settings differ from the running portal's only in portal.port, set to 0, and
        // the test never assumes an address for it: it reads the one the second portal reports
        // through getBaseUrl.
        moved.setProperty("portal.port", "0");
        PortalServer second = PortalServer.start(moved);
        PortalLoginTest.click(settings, R.id.serverInfoDoAction);
        // The click shows the dialog later, so until then getLatestAlertDialog may be null or an
        // earlier dialog; the wait needs a dialog that is showing.
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5_000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText api = dialog.findViewById(R.id.serverInfoEditAPI);
        EditText portal = dialog.findViewById(R.id.serverInfoEditPortal);
        assertNotNull(api);
        // The API field starts with the address in use, the first portal's, before it is
        // overwritten with the second's.
        assertEquals(servers.portal().getBaseUrl(), api.getText().toString());
        api.setText(second.getBaseUrl());
        portal.setText("http://portal.example.test:8082");
        // Looked up inside the dialog, this is the dialog's own confirm button, though it shares
        // its id with the settings row clicked above.
        assertTrue(dialog.findViewById(R.id.serverInfoDoAction).performClick());
        Device.waitFor(() -> !dialog.isShowing(), 5_000);

        // an entry option: microphone on upon entry
        CompoundButton mic = settings.findViewById(R.id.doSwitchMicOnUponEntry);
        // The switch starts on, so one click turns it off, and the next check reads TConfig at
        // once: the switch writes the config with no separate save step.
        assertTrue(mic.isChecked());
        mic.performClick();
        assertFalse(TConfig.getInstance().isAutoMic());

        // logout
        PortalLoginTest.click(settings, R.id.accountLogoutDoAction);
        assertFalse(TConfig.getInstance().isMemberLoginKeyExist());
        // After logout the account row is hidden, matching the login key being gone.
        assertEquals(View.GONE, settings.findViewById(R.id.accountLogoutLayout).getVisibility());

        // a restart loads what was stored
        TConfig.cleanup();
        // After cleanup, getInstance builds a new config from storage, so each check below reads
        // what was persisted.
        TConfig config = TConfig.getInstance();
        assertEquals(second.getBaseUrl(), config.getApiServerUrl());
        assertEquals("http://portal.example.test:8082", config.getPortalServerUrl());
        assertFalse(config.isAutoMic());
        assertFalse(config.isMemberLoginKeyExist());

        // the app's next requests go to the new address: with the first portal gone, the host logs in at the second
        servers.portal().stop();
        try {
            PortalLoginTest.logIn("host@example.com", "host1234");
        } finally {
            // The second portal is stopped even when the login throws.
            second.stop();
        }
    }
}
