/*
 * Robolectric tests of the settings screen and the screens it opens. Each test starts clean, opens
 * settings from the main screen's icon and clicks through one entry. It then checks the toast, a
 * view's visibility, the loaded page or the next started activity. Delayed work runs only when the
 * paused main looper's clock is advanced.
 */
package com.elvenor.lwifi

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.webkit.WebView
import com.elvenor.lwifi.activity.AboutUsActivity
import com.elvenor.lwifi.activity.FeedUsActivity
import com.elvenor.lwifi.activity.MainActivity
import com.elvenor.lwifi.activity.SettingActivity
import com.elvenor.lwifi.activity.WebActivity
import com.oneonestep.faststepwifi.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var settings: SettingActivity

    @Before
    fun setUp() {
        // Runs before any screen is built, so scan records and debounces left by an earlier test
        // can't affect this one.
        freshStart()
        settings = openFromMain(R.id.iv_setting, SettingActivity::class.java)
    }

    /**
     * Advances the main looper by two seconds and runs every task posted in that span; the
     * feedback and cache flows reach the main screen only after this.
     */
    private fun waitTwoSeconds() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun assertBackOnMain(toast: String) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        // nextStartedActivity removes the intent it returns from Robolectric's queue, so each
        // started screen can be checked only once.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun feedbackNeedsTextThenReportsSuccess() {
        settings.findViewById<View>(R.id.setting_feedback).performClick()
        val feedback = next(settings, FeedUsActivity::class.java)
        val progress = feedback.findViewById<View>(R.id.feedback_progress_bar)
        val submit = feedback.findViewById<View>(R.id.tv_feedback_submit)
        submit.performClick()
        // With empty content, the submit click only shows a toast, and the progress bar stays
        // hidden.
        assertEquals("请填写反馈信息", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, progress.visibility)

        feedback.findViewById<EditText>(R.id.feedback_content).setText("扫描太慢")
        submit.performClick()
        // The bar shows as soon as submit is clicked and hides only after the two-second wait.
        assertEquals(View.VISIBLE, progress.visibility)
        waitTwoSeconds()
        assertEquals(View.GONE, progress.visibility)
        assertBackOnMain("反馈成功")
    }

    @Test
    fun clearCacheEmptiesTheCacheFolder() {
        File(app.cacheDir, "old").writeText("cached")
        settings.findViewById<View>(R.id.setting_clear_cache).performClick()
        // This is checked before any wait, so the clearing happens during the click itself; the
        // folder is kept and only its entries are removed.
        assertTrue(app.cacheDir.isDirectory)
        assertEquals(0, app.cacheDir.list()!!.size)
        waitTwoSeconds()
        assertBackOnMain("清理成功")
    }

    @Test
    fun privacyAndAgreementOpenTheirPages() {
        val pages = mapOf(
            R.id.setting_privacy to ("隐私说明" to "https://docs.example/doc/privacy-policy"),
            R.id.setting_agreement to ("用户协议" to "https://docs.example/doc/user-agreement")
        )
        // Each entry is paired with the title and URL its web screen must show; the same settings
        // screen is reused for both.
        for ((entry, page) in pages) {
            settings.findViewById<View>(entry).performClick()
            val web = next(settings, WebActivity::class.java)
            assertEquals(page.first, web.findViewById<TextView>(R.id.custom_bar_title).text)
            assertEquals(page.second, shadowOf(web.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
            web.findViewById<View>(R.id.custom_toolbar).performClick()
            assertTrue(web.isFinishing)
        }
        settings.findViewById<View>(R.id.setting_back).performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun aboutUsShowsTheVersion() {
        settings.findViewById<View>(R.id.setting_about_us).performClick()
        val about = next(settings, AboutUsActivity::class.java)
        assertEquals("版本号1.0", about.findViewById<TextView>(R.id.tv_version_code).text)
        // Back on the about screen must start the main screen, whereas the settings back button is
        // checked only for finishing.
        about.findViewById<View>(R.id.iv_about_back).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
