/*
 * Robolectric tests of connecting from the home list, using two fake scan results, Home and Cafe.
 * tapRow starts the main screen once per test and clicks a row's status view. assertConnectingTo
 * waits for the shadow WifiManager's last enabled network. It then checks that network's quoted
 * SSID and pre-shared key and waits for a showing ScanPopup.
 */
package com.elvenor.lwifi

import android.content.DialogInterface
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.wifi.prefs.SavedPasswordStore
import com.elvenor.lwifi.view.ScanPopup
import com.oneonestep.faststepwifi.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        freshStart()
        shadowOf(wifiManager).setScanResults(listOf(network("Home", "aa:aa"), network("Cafe", "bb:bb")))
    }

    private fun tapRow(position: Int) {
        // The main screen starts only on the first tap, so the loop in the second test taps the
        // same list each time.
        if (!::list.isInitialized) {
            list = startMain().findViewById(R.id.rv_home_wifi_list)
            idleUntil { list.childCount == 2 }
        }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.wifi_item_status).performClick()
    }

    private fun assertConnectingTo(ssid: String, password: String) {
        idleUntil { shadowOf(wifiManager).lastEnabledNetwork != null }
        val config = shadowOf(wifiManager).getWifiConfiguration(shadowOf(wifiManager).lastEnabledNetwork.first)
        assertEquals("\"$ssid\"", config.SSID)
        // The key is expected in quotes, the way WifiManagerHelper stores a WPA password.
        assertEquals("\"$password\"", config.preSharedKey)
        idleUntil { shadowOf(app).latestPopupWindow.let { it is ScanPopup && it.isShowing } }
    }

    @Test
    fun savedNetworkConnectsAfterConfirmWhenAnotherIsConnected() {
        SavedPasswordStore.saveAll(mapOf("Home" to "secret123"))
        // With Office connected, tapping the saved Home network first asks for confirmation in an
        // AlertDialog. Its positive button starts the connect with the stored password.
        connectTo("Office", "cc:cc", 7)
        tapRow(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertConnectingTo("Home", "secret123")
        // The network change that follows closes the connecting popup.
        app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        // Two seconds of main-looper time lets the receiver post wifi_3 to the hub and its
        // observers react.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(shadowOf(app).latestPopupWindow.isShowing)
    }

    @Test
    fun otherNetworkAsksItsPasswordAndSavesAGoodOne() {
        // First a 5-character password, which the 8-to-63 WPA rule rejects with a toast and
        // without saving. Then a 9-character one, which is saved and used.
        for (password in listOf("short", "cafepass1")) {
            tapRow(1)
            // The password prompt is a PopupWindow, so it is found as the application's latest
            // popup.
            val dialog = shadowOf(app).latestPopupWindow.contentView
            dialog.findViewById<EditText>(R.id.et_password).setText(password)
            dialog.findViewById<View>(R.id.tv_password_confirm).performClick()
            if (password == "short") {
                assertEquals(app.getString(R.string.error_passord), ShadowToast.getTextOfLatestToast())
                assertTrue(SavedPasswordStore.getAll().isEmpty())
            }
        }
        // Only the accepted password was stored.
        assertEquals(mapOf("Cafe" to "cafepass1"), SavedPasswordStore.getAll())
        assertConnectingTo("Cafe", "cafepass1")
    }
}
