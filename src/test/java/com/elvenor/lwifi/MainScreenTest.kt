/*
 * Robolectric tests of the main screen. They cover listing scanned networks with the connected one
 * marked, and refusing a quick second refresh. They check the hints for Wi-Fi off, location off
 * and missing location permission. They also check that scans stop while the screen is not
 * resumed.
 */
package com.elvenor.lwifi

import android.Manifest
import android.content.Intent
import android.location.LocationManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvenor.lwifi.activity.MainActivity
import com.oneonestep.faststepwifi.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import wifikit.core.util.ScanThrottle
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun setUp() = freshStart()

    @Test
    fun scanListsNetworksAndMarksTheConnectedOne() {
        // Home is saved in the system and Cafe is not. Cafe's "[ESS]" capabilities contain no WEP,
        // WPA or SAE, so it reads as an open network.
        wifiManager.addNetwork(WifiConfiguration().apply { SSID = "\"Home\"" })
        shadowOf(wifiManager).setScanResults(listOf(network("Home", "aa:aa"), network("Cafe", "bb:bb", "[ESS]")))
        connectTo("Home", "aa:aa")
        val main = startMain()
        val list = main.findViewById<RecyclerView>(R.id.rv_home_wifi_list)
        idleUntil { list.childCount == 2 }
        val rows = (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals("Home", rows[0].findViewById<TextView>(R.id.wifi_item_des).text)
        // The connected row hides its status view, while the other row shows its own.
        assertEquals(View.INVISIBLE, rows[0].findViewById<View>(R.id.wifi_item_status).visibility)
        assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.wifi_item_status).visibility)
        // The Wi-Fi state icon must use the connected drawable.
        assertEquals(R.drawable.wifi_2, shadowOf(main.findViewById<ImageView>(R.id.iv_wifi_state).drawable).createdFromResId)

        val refresh = main.findViewById<View>(R.id.cl_refresh)
        // Two refreshes in a row: the second must be refused with the try-again toast.
        refresh.performClick()
        refresh.performClick()
        assertEquals(main.getString(R.string.please_try_again_later), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hintsShowWhenWifiLocationOrItsPermissionIsMissing() {
        // No permission has been granted yet, so the location-permission hint shows first.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.cl_illegal_pos_hint).visibility)

        // The broadcast goes through WifiManagerHelper's receiver to the hub as wifi_2, carrying
        // the disabled state.
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.cl_illegal_wifi_hint).visibility)

        // Location goes off without any broadcast. The enabled broadcast below still hides the
        // Wi-Fi hint; the hint returns only after a pause and resume.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, main.findViewById<View>(R.id.cl_illegal_wifi_hint).visibility)
        controller.pause().resume()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.cl_illegal_wifi_hint).visibility)

        // Permission is now granted but Wi-Fi is off, and the test expects cl_illegal_pos_hint
        // after resuming.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        wifiManager.setWifiEnabled(false)
        controller.pause().resume()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.cl_illegal_pos_hint).visibility)
    }

    @Test
    fun scanningPausesWhileTheScreenIsAway() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Paused and stopped straight after setup. Over the next minute the throttle must stay
        // unfilled, showing that no four scans ran.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertFalse(ScanThrottle.isThrottled())
        controller.start().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        // Once resumed, one minute must be enough to start four scans inside the two-minute
        // window.
        assertTrue(ScanThrottle.isThrottled())
    }
}
