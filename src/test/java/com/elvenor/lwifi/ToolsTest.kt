/*
 * Robolectric tests of the tools screen. The speed test runs against a local HTTP server, which is
 * reached through the JVM proxy properties. The security check runs both through its screen and
 * directly through ScanAdapter. Connection state comes from the shadow WifiManager and is set
 * before a check runs, and time passes only through idleFor.
 */
package com.elvenor.lwifi

import android.net.DhcpInfo
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import app.wifi.check.ScanAdapter
import com.elvenor.lwifi.activity.CheckResultActivity
import com.elvenor.lwifi.activity.NetCheckActivity
import com.elvenor.lwifi.activity.OtherActivity
import com.elvenor.lwifi.activity.SecurityCheckActivity
import com.oneonestep.faststepwifi.R
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowTrafficStats
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private lateinit var tools: OtherActivity

    @Before
    fun setUp() {
        freshStart()
        tools = openFromMain(R.id.iv_other, OtherActivity::class.java)
    }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Sets a connected network that is also in the scan list under the same SSID and BSSID, with
     * WPA2 capabilities, plus DHCP info whose IP, gateway and DNS are nonzero.
     */
    private fun goodConnection() {
        shadowOf(wifiManager).setScanResults(listOf(network("Home", "aa:aa")))
        connectTo("Home", "aa:aa")
        shadowOf(wifiManager).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0100007F; gateway = 0x0100007F; dns1 = 0x0100007F })
    }

    private fun securityCheck(): SecurityCheckActivity {
        tools.findViewById<View>(R.id.cl_security_check).performClick()
        return next(tools, SecurityCheckActivity::class.java)
    }

    @Test
    fun speedTestSamplesTrafficWhileItDownloads() {
        val release = CountDownLatch(1)
        val requests = CountDownLatch(1)
        // Port 0 lets the system pick a free port. The handler holds its response until release
        // opens or ten seconds pass, so the download is still running while traffic is sampled.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests.countDown()
            release.await(10, TimeUnit.SECONDS)
            exchange.sendResponseHeaders(200, 4)
            exchange.responseBody.use { it.write(ByteArray(4)) }
        }
        server.start()
        // With these set, plain HTTP connections in this JVM go to the local server as proxy,
        // whatever host the app names.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
        try {
            tools.findViewById<View>(R.id.cl_speed_test).performClick()
            val screen = nextController(tools, NetCheckActivity::class.java)
            val check = screen.get()
            val button = check.findViewById<TextView>(R.id.net_check_lottie)
            ShadowTrafficStats.setTotalRxBytes(1000)
            button.performClick()
            idleFor(0)
            assertEquals("测速中", button.text.toString())
            button.performClick()
            assertEquals("正在测速中", ShadowToast.getTextOfLatestToast())

            // The counter goes from 1000 to 4500 over one second; 3500 bytes in a second is 3.4
            // KB/s at 1024 bytes to the KB.
            ShadowTrafficStats.setTotalRxBytes(4500)
            idleFor(1000)
            assertEquals("3.4", check.findViewById<TextView>(R.id.tv_content).text.toString())
            idleFor(1000)
            // Releases the response only once the download has reached the server, so the test can
            // then finish.
            assertTrue(requests.await(10, TimeUnit.SECONDS))
            release.countDown()
            idleUntil { button.text.toString() == "重新测速" }
            // A first second of 3500 bytes and a second of none average 1750 B/s, which is
            // 1.7KB/s, with 3.4KB/s as the peak.
            val average = check.findViewById<TextView>(R.id.img_one_one).text as Spanned
            val peak = check.findViewById<TextView>(R.id.img_two_two).text as Spanned
            assertEquals("1.7KB/s", average.toString())
            assertEquals("3.4KB/s", peak.toString())
            // The first colour span of the peak text must run to its last character.
            assertEquals(peak.length, peak.getSpanEnd(peak.getSpans(0, peak.length, ForegroundColorSpan::class.java)[0]))

            // Closing the screen mid-test stops the sampling.
            button.performClick()
            // The click starts a new test. Destroying the screen right after it must stop the
            // sampling, so raising the counter leaves the reading at 0.0.
            screen.destroy()
            idleFor(0)
            ShadowTrafficStats.setTotalRxBytes(9000)
            idleFor(1000)
            assertEquals("0.0", check.findViewById<TextView>(R.id.tv_content).text.toString())
        } finally {
            // The properties are cleared even on failure, so later tests don't route HTTP through
            // a stopped server.
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
            server.stop(0)
        }
    }

    @Test
    fun securityCheckRunsFiveChecksThenShowsTheResult() {
        goodConnection()
        securityCheck()
        idleFor(5000)
        // Robolectric keeps one queue of started intents per app, so reading it through the tools
        // screen yields the result screen that the check screen started.
        val result = next(tools, CheckResultActivity::class.java)
        for (button in listOf(R.id.iv_check_result_back, R.id.tv_check_result_more)) {
            result.findViewById<View>(button).performClick()
            assertEquals(OtherActivity::class.java.name, shadowOf(result).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun securityCheckNeedsAStableConnection() {
        securityCheck()
        assertEquals(app.getString(R.string.wifi_not_connect_plase_connect_first), ShadowToast.getTextOfLatestToast())

        goodConnection()
        securityCheck()
        // Switching to another network with a new id mid-check ends the check with a change toast.
        connectTo("Cafe", "bb:bb", 2)
        idleFor(5000)
        assertEquals("WiFi已变更，请保持连接完成检测", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun securityChecksPassOnAGoodConnectionAndFailOnAWeakOpenOne() {
        val results = sortedMapOf<Int, Boolean>()
        goodConnection()
        // The adapter runs its checks without a screen; the sorted map keeps the results in
        // position order.
        ScanAdapter(app, 0).setOnItemClick { pos, _, success -> results[pos] = success }
        idleFor(5000)
        assertEquals(List(5) { true }, results.values.toList())

        shadowOf(wifiManager).setScanResults(listOf(network("Home", "aa:aa", "[ESS]")))
        shadowOf(wifiManager).setDhcpInfo(DhcpInfo())
        // An open network, empty DHCP info and a weak signal fail every check; the second run
        // rewrites the same five positions.
        shadowOf(wifiManager.connectionInfo).setRssi(-90)
        ScanAdapter(app, 0).setOnItemClick { pos, _, success -> results[pos] = success }
        idleFor(5000)
        assertEquals(List(5) { false }, results.values.toList())
    }
}
