package com.elvenor.lwifi

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import androidx.lifecycle.MutableLiveData
import app.AppEvent
import app.events.AppEventHub
import com.elvenor.lwifi.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWifiInfo
import wifikit.core.util.ScanThrottle
import java.time.Duration

// Shared steps of the tests: a clean start, the shadow Wi-Fi service, and waiting on the app's work.

val app: Application get() = RuntimeEnvironment.getApplication()
val wifiManager: WifiManager get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

/**
 * Robolectric keeps static state between tests and starts each one at time 0: clear the scan
 * records and the hub's last event, and move the clock past the app's debounces.
 */
@Suppress("UNCHECKED_CAST")
fun freshStart() {
    (staticField(ScanThrottle::class.java, "scanTimes") as ArrayDeque<Long>).clear()
    (staticField(AppEventHub::class.java, "events") as MutableLiveData<AppEvent?>).value = null
    ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
}

private fun staticField(type: Class<*>, name: String): Any =
    type.getDeclaredField(name).apply { isAccessible = true }.get(null)

fun network(ssid: String, bssid: String, capabilities: String = "[WPA2-PSK-CCMP][ESS]"): ScanResult =
    ShadowScanResult.newInstance(ssid, bssid, capabilities, -50, 2412)

fun connectTo(ssid: String, bssid: String, networkId: Int = 1) {
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setSSID(ssid)
    shadowOf(info).setBSSID(bssid)
    shadowOf(info).setNetworkId(networkId)
    shadowOf(info).setRssi(-50)
    shadowOf(wifiManager).setConnectionInfo(info)
}

fun startMain(): MainActivity {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * Starts the app and taps one of the main screen's buttons, which must open the given screen.
 */
fun <T : Activity> openFromMain(button: Int, type: Class<T>): T {
    val main = startMain()
    main.findViewById<View>(button).performClick()
    return next(main, type)
}

fun <T : Activity> next(from: Activity, type: Class<T>): T = nextController(from, type).get()

/**
 * Starts the activity that `from` asked for, which must be of the given type.
 */
fun <T : Activity> nextController(from: Activity, type: Class<T>): ActivityController<T> {
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(type.name, intent.component!!.className)
    return Robolectric.buildActivity(type, intent).setup()
}

/**
 * Runs the main looper until the condition holds, giving the app's background threads time.
 */
fun idleUntil(condition: () -> Boolean) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not met")
}
