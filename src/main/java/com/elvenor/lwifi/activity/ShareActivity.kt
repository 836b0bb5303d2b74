/*
 * Builds the share list from the latest scan results, each tagged with its saved system
 * configuration, and hands them to ShareWifiAdapter. Tapping a row calls showQrCode. That method
 * needs a password from SavedPasswordStore unless the network is open. It then encodes the WIFI:
 * text as a 512 by 512 QR bitmap and puts it in the image view.
 */
package com.elvenor.lwifi.activity

import android.os.Bundle
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.wifi.list.ShareWifiAdapter
import app.wifi.prefs.SavedPasswordStore
import com.elvenor.lwifi.base.BaseActivity
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.oneonestep.faststepwifi.R
import core.wifi.main.util.ToastUtil
import wifikit.core.bean.WifiInfo
import wifikit.core.util.WifiManagerHelper

/**
 * Lists the scanned networks; a tapped one that the app can join shows its Wi-Fi QR code.
 */
class ShareActivity : BaseActivity(R.layout.activity_share) {

    private val shareAdapter = ShareWifiAdapter()

    private fun showQrCode(wifi: WifiInfo) {
        val password = SavedPasswordStore.getAll()[wifi.ssid]
        // Open networks get an empty P field. A secured network with no stored password shows a
        // toast and leaves the previous code on screen.
        if (password == null && wifi.security != "nopass") {
            ToastUtil.show("未保存该WiFi的密码")
            return
        }
        // T comes from the capabilities-derived security, so it is always WPA, WEP or nopass.
        val content = "WIFI:S:${wifi.ssid};T:${wifi.security};P:${password ?: ""};;"
        val bitmap = BarcodeEncoder().encodeBitmap(content, BarcodeFormat.QR_CODE, 512, 512)
        findViewById<ImageView>(R.id.iv_share_qr_code).setImageBitmap(bitmap)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStatusBarColor(resources.getColor(R.color.main_color))
        findViewById<ImageView>(R.id.iv_share_back).setOnClickListener { finish() }
        // The set keeps the order of first sighting. Because WifiInfo equality is by SSID, it
        // keeps one entry per SSID, so a second access point of the same network is dropped.
        val networks = LinkedHashSet<WifiInfo>()
        for (info in WifiManagerHelper.scanWifi()) {
            info.configuration = WifiManagerHelper.getSavedConfiguration(info)
            networks.add(info)
        }
        shareAdapter.addData(networks, this)
        shareAdapter.onItemClickListener = { showQrCode(it) }
        findViewById<RecyclerView>(R.id.rv_share_wifi_list).apply {
            layoutManager = LinearLayoutManager(this@ShareActivity)
            adapter = shareAdapter
        }
    }
}
