/*
 * Opens the ZXing scanner as soon as the screen is first created and handles its single result in
 * the launcher callback, then finishes. The result is split into key/value fields. When an SSID is
 * present, its password is stored in SavedPasswordStore before WifiManagerHelper.connect reads it
 * back, so those two calls must keep this order.
 */
package com.elvenor.lwifi.activity

import android.os.Bundle
import android.widget.ImageView
import app.wifi.prefs.SavedPasswordStore
import com.elvenor.lwifi.base.BaseActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.oneonestep.faststepwifi.R
import core.wifi.main.util.ToastUtil
import wifikit.core.bean.WifiInfo
import wifikit.core.util.WifiManagerHelper

/**
 * Scans a Wi-Fi QR code (WIFI:S:<ssid>;T:<WPA|WEP|nopass>;P:<password>;;) and connects to it.
 */
class QRScanActivity : BaseActivity(R.layout.activity_qr_scan) {

    /**
     * Example: "WIFI:S:Home;T:WPA;P:secret123;;" splits into S=Home, T=WPA and P=secret123. The
     * empty pieces from the trailing ";;" fail the size filter and are dropped.
     */
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        val fields = result.contents?.takeIf { it.startsWith("WIFI:") }?.removePrefix("WIFI:")
            ?.split(";")?.map { it.split(":", limit = 2) }?.filter { it.size == 2 }
            ?.associate { it[0] to it[1] }
        val ssid = fields?.get("S")
        if (ssid.isNullOrEmpty()) {
            ToastUtil.show("不是WiFi二维码")
        } else {
            val password = fields["P"] ?: ""
            // Reads all saved passwords, adds or replaces this SSID's entry, and writes the whole
            // map back.
            SavedPasswordStore.run { saveAll(getAll().apply { put(ssid, password) }) }
            // The T field becomes the capabilities string, which WifiInfo.security maps back: WPA
            // stays WPA, WEP stays WEP, and nopass or a missing T reads as nopass.
            WifiManagerHelper.connect(WifiInfo(ssid, null, fields["T"] ?: ""))
            ToastUtil.show("正在连接$ssid")
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStatusBarColor(resources.getColor(R.color.main_color))
        findViewById<ImageView>(R.id.iv_qr_scan_back).setOnClickListener { finish() }
        // Skipped on recreation, so a restored screen does not open a second scanner; the
        // registered launcher still receives the pending result.
        if (savedInstanceState == null) {
            scanLauncher.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setBeepEnabled(false))
        }
    }
}
