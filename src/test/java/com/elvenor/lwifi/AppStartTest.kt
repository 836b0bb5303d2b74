/*
 * Robolectric test that the launcher screen comes up under BaseApplication, with the main status
 * bar color and its list and buttons shown. It then checks that the app stays not ready until the
 * privacy flag is stored as "true". After that it must become ready within one second of
 * main-looper time.
 */
package com.elvenor.lwifi

import android.os.Looper
import android.view.View
import app.wifi.prefs.AppPrefs
import com.elvenor.lwifi.base.BaseApplication
import com.oneonestep.faststepwifi.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README's start: the launcher activity through BaseApplication.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before
    fun setUp() = freshStart()

    @Test
    fun startsMainActivityThroughBaseApplication() {
        assertTrue(app is BaseApplication)
        val main = startMain()
        assertEquals(main.getColor(R.color.main_color), main.window.statusBarColor)
        for (id in listOf(R.id.rv_home_wifi_list, R.id.iv_setting, R.id.iv_other, R.id.cl_scan, R.id.cl_share)) {
            assertTrue(main.findViewById<View>(id).isShown)
        }

        assertFalse(BaseApplication.isReady())
        AppPrefs.putValue("privacy_agreed", "true")
        // Advances the main looper by one second, so work posted there can run before the second
        // readiness check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(BaseApplication.isReady())
    }
}
