/*
 * Checks two Wi-Fi rules with no screen involved: scan throttling by recent scan count, and
 * whether a password fits a network's security.
 */
package com.elvenor.lwifi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import wifikit.core.bean.WifiInfo
import wifikit.core.util.ScanThrottle
import wifikit.core.util.WifiManagerHelper
import java.time.Duration

/**
 * The rules the Wi-Fi jobs rest on.
 */
@RunWith(RobolectricTestRunner::class)
class WifiRulesTest {
    @Before
    fun setUp() = freshStart()

    @Test
    fun fourScansInTwoMinutesThrottle() {
        // Three scans pass and the fourth throttles; two minutes later those records no longer
        // count.
        repeat(3) { ScanThrottle.record() }
        assertFalse(ScanThrottle.isThrottled())
        ScanThrottle.record()
        assertTrue(ScanThrottle.isThrottled())
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        assertFalse(ScanThrottle.isThrottled())
    }

    @Test
    fun passwordMustFitTheNetworksSecurity() {
        // WPA2 takes 8 to 63 characters. WEP takes 5 or 13 characters or 10 hex digits, so
        // "012345678g" fails. An open network takes an empty password.
        val cases = mapOf(
            "[WPA2-PSK-CCMP]" to mapOf("1234567" to false, "12345678" to true, "x".repeat(63) to true, "x".repeat(64) to false),
            "[WEP]" to mapOf("abcde" to true, "abcdef" to false, "0123456789" to true, "012345678g" to false, "x".repeat(13) to true),
            "[ESS]" to mapOf("" to true)
        )
        for ((capabilities, passwords) in cases) {
            for ((password, fits) in passwords) {
                // The message names the capabilities and the password, so a failure shows which
                // case broke.
                assertEquals("$capabilities $password", fits, WifiManagerHelper.checkPassword(WifiInfo("Net", null, capabilities), password))
            }
        }
    }
}
