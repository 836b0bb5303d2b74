/*
 * Robolectric tests of the QR flows. Scanning a Wi-Fi code stores its password and connects.
 * Scanning plain text does neither. Sharing shows a code only for a network whose password is
 * known. scan opens QRScanActivity from the main screen, takes the scanner intent it started, and
 * answers it with the given text as the ZXing contract reads it.
 */
package com.elvenor.lwifi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.wifi.WifiConfiguration
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.wifi.list.ShareWifiAdapter
import app.wifi.prefs.SavedPasswordStore
import com.elvenor.lwifi.activity.QRScanActivity
import com.elvenor.lwifi.activity.ShareActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.android.Intents
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.oneonestep.faststepwifi.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QrShareTest {
    @Before
    fun setUp() = freshStart()

    private fun scan(text: String): QRScanActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scanner = openFromMain(R.id.cl_scan, QRScanActivity::class.java)
        // The launcher's intent is taken from the started-for-result record and answered with
        // RESULT_OK and the text under Intents.Scan.RESULT.
        val capture = shadowOf(scanner).nextStartedActivityForResult.intent
        shadowOf(scanner).receiveResult(capture, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        return scanner
    }

    @Test
    fun scannedWifiCodeSavesThePasswordAndConnects() {
        // The screen finishes once it has handled the result.
        assertTrue(scan("WIFI:S:Home;T:WPA;P:secret123;;").isFinishing)
        assertEquals("secret123", SavedPasswordStore.getAll()["Home"])
        // Checks the network that was actually enabled: its quoted SSID and the quoted WPA key
        // built by WifiManagerHelper.
        val config = shadowOf(wifiManager).getWifiConfiguration(shadowOf(wifiManager).lastEnabledNetwork.first)
        assertEquals("\"Home\"", config.SSID)
        assertEquals("\"secret123\"", config.preSharedKey)
    }

    @Test
    fun scannedPlainTextConnectsNothing() {
        scan("hello")
        assertEquals("不是WiFi二维码", ShadowToast.getTextOfLatestToast())
        // Nothing was enabled, so the shadow's last enabled network stays null.
        assertNull(shadowOf(wifiManager).lastEnabledNetwork)
    }

    @Test
    fun sharedNetworkShowsItsWifiCode() {
        // Home has a stored password and a system configuration; Cafe has neither. The toast
        // expected below shows that Cafe counts as secured.
        SavedPasswordStore.saveAll(mapOf("Home" to "secret123"))
        wifiManager.addNetwork(WifiConfiguration().apply { SSID = "\"Home\"" })
        shadowOf(wifiManager).setScanResults(listOf(network("Home", "aa:aa"), network("Cafe", "bb:bb")))
        connectTo("Home", "aa:aa")
        val share = openFromMain(R.id.cl_share, ShareActivity::class.java)
        val list = share.findViewById<RecyclerView>(R.id.rv_share_wifi_list)
        idleUntil { list.childCount == 2 }
        val code = share.findViewById<ImageView>(R.id.iv_share_qr_code)

        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("未保存该WiFi的密码", ShadowToast.getTextOfLatestToast())
        // A refused tap leaves the image empty.
        assertNull(code.drawable)

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The bitmap is read back as pixels and decoded with ZXing's QR reader, proving the
        // encoded text and not just that an image appeared.
        val bitmap: Bitmap = (code.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // T comes from WifiInfo.security, here WPA, and P from SavedPasswordStore.
        assertEquals("WIFI:S:Home;T:WPA;P:secret123;;", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)

        // A recycled holder of the connected row, bound to an unsaved network, looks unsaved.
        val holder = list.findViewHolderForAdapterPosition(0) as ShareWifiAdapter.ShareHolder
        val name = holder.itemView.findViewById<TextView>(R.id.share_wifi_item_des)
        // The connected row uses the selected text color.
        assertEquals(share.getColor(R.color.home_item_select), name.currentTextColor)
        (list.adapter as ShareWifiAdapter).bindViewHolder(holder, 1)
        // Rebinding the same holder to row 1 must reset the color to normal, so binding has to set
        // the color in both cases.
        assertEquals(share.getColor(R.color.home_item_normal), name.currentTextColor)
    }
}
