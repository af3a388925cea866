/*
 * Tests the main screen while on a connected Wi-Fi network named HomeNet. Setup makes the
 * connectivity shadow report Wi-Fi as connected and sets the SSID before the activity is built, so
 * the screen finds that state when it starts. One test checks that the hint shows the network
 * name. The other taps the up/down button, waits for the shared ConnectionMapping to enter sending
 * mode, then checks that one back press keeps it on and a second turns it off.
 */
package com.allaza.quabefen.screens;

import static com.allaza.quabefen.network.PeerProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.allaza.quabefen.activities.QuabeFenMainActivity;
import com.allaza.quabefen.network.ConnectionMapping;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import quabefen.allaza.at.quabefen.R;

/** Pulling the device panel up opens the device's group; back twice or the menu's cancel close it. */
@RunWith(RobolectricTestRunner.class)
public class SendingModeTest {

    private QuabeFenMainActivity main;

    @Before
    public void onTheHomeWifi() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi NetworkInfo of subtype 0, marked as available.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setSSID("HomeNet");
        main = Robolectric.buildActivity(QuabeFenMainActivity.class).setup().get();
        Screens.idle();
    }

    @Test
    public void withNoDeviceAroundTheHintNamesTheWifi() {
        assertEquals("HomeNet", ((TextView) main.findViewById(R.id.wifi_name)).getText().toString());
    }

    @Test
    public void theArrowOpensTheGroupAndBackTwiceClosesIt() {
        main.findViewById(R.id.up_down_btn).performClick();
        // Checked through await rather than at once, so the mode may switch after the click
        // returns.
        assertTrue(await(() -> ConnectionMapping.getInstance().isSendingMode()));
        assertEquals(main.getString(R.string.select_devices), ((TextView) main.findViewById(R.id.pull_up_info_text_view)).getText().toString());

        main.onBackPressed();
        // Checked right away: the first back press keeps sending mode on.
        assertTrue(ConnectionMapping.getInstance().isSendingMode());
        main.onBackPressed();
        assertTrue(await(() -> !ConnectionMapping.getInstance().isSendingMode()));
    }
}
