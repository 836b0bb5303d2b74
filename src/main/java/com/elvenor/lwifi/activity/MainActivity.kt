/*
 * Drives the home screen that lists nearby Wi-Fi networks in a two-column grid and connects to
 * them when a row is tapped. Scans are requested through checkAndScan from onResume, the refresh
 * button, permission results, the wifi_3 event and message 1 on a main-looper handler, and a
 * started scan re-posts that message. The wifi_1 event rebuilds the list in refreshScanResult,
 * which fills scanResults off the main thread and marks the connected entry through
 * saveCurConnectStatus. Hint panels take the list's place when Wi-Fi, location or the location
 * permission is missing.
 */
package com.elvenor.lwifi.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.wifi.home.WifiListDecoration
import app.wifi.list.WifiListAdapter
import app.wifi.prefs.SavedPasswordStore
import core.wifi.main.util.ToastUtil
import com.elvenor.lwifi.base.BaseActivity
import com.elvenor.lwifi.base.BaseApplication
import com.elvenor.lwifi.view.ScanPopup
import com.oneonestep.faststepwifi.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.AppEvent
import wifikit.core.bean.WifiInfo
import wifikit.core.dialog.WifiPasswordDialog
import wifikit.core.util.ScanThrottle
import wifikit.core.util.WifiManagerHelper
import wifikit.core.util.WifiSettingsHelper
import kotlin.math.abs

class MainActivity : BaseActivity(R.layout.activity_main) {

    /**
     * Lazy, so itemClickHandler, which is declared further down, is already initialized when the
     * adapter is first built in initRecyclerView; an eager initializer here would read it before
     * its own initializer runs and get null.
     */
    private val wifiAdapter by lazy { WifiListAdapter().apply { onItemClickListener = itemClickHandler } }
    /**
     * Built on first use, which is the isShowing check in toggleScanDialog.
     */
    private val scanDialog by lazy { ScanPopup(this) }
    /**
     * Keeps scan order and drops entries that WifiInfo equality counts as duplicates;
     * refreshScanResult clears and refills it on each refresh.
     */
    private val scanResults = LinkedHashSet<WifiInfo>()
    /**
     * The scanned entry whose BSSID matched the connected network in the last refresh, or null; an
     * empty SSID here makes refreshScanResult schedule a rescan.
     */
    private var currentWifi: WifiInfo? = null
    /**
     * Time of the last accepted refresh-button tap, used for a 5 s cooldown.
     */
    private var lastClickTime: Long = 0
    /**
     * Time of the last accepted refreshScanResult run, for its own 5 s cooldown.
     */
    private var lastRefreshTime: Long = 0
    /**
     * Only message 1 is acted on; it is posted by checkAndScan and refreshScanResult and cleared
     * in onPause.
     */
    private val handler = Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == 1) {
            checkAndScan()
        }
        false
    }

    /**
     * The Wi-Fi check runs first and the permission check second, so the permission result decides
     * the pos hint last. Example: Wi-Fi on, location on, permission missing gives hide, then show.
     */
    private fun updateWifiStateHints() {
        if (WifiManagerHelper.isWifiEnabled(this)) {
            toggleIllegalPosHint(false)
            if (!WifiManagerHelper.isLocationEnabled()) {
                toggleIllegalWifiHint(true)
            } else {
                toggleIllegalWifiHint(false)
            }
        } else {
            toggleIllegalPosHint(true)
        }

        // A missing location permission shows the pos hint too; with it granted, the hint shown for
        // disabled Wi-Fi above stays.
        if (!WifiManagerHelper.isLocationPermissionGranted(BaseApplication.instance)) {
            toggleIllegalPosHint(true)
        } else if (WifiManagerHelper.isWifiEnabled(this)) {
            toggleIllegalPosHint(false)
        }
    }

    private fun initClick() {
        findViewById<ImageView>(R.id.iv_setting).setOnClickListener {
            val intent = Intent(this, SettingActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.iv_other).setOnClickListener {
            val intent = Intent(this, OtherActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.cl_scan).setOnClickListener {
            // The same request code is matched in onRequestPermissionsResult, which opens the
            // scanner once the permission is granted.
            requestCameraPermission(this, 32212) {
                val intent = Intent(this, QRScanActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                startActivity(intent)
            }
        }

        findViewById<ImageView>(R.id.cl_share).setOnClickListener {
            val intent = Intent(this, ShareActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
        }

        findViewById<TextView>(R.id.tv_open_wifi).setOnClickListener {
            lifecycleScope.launch {
                // Enabling runs on the IO dispatcher; a false result sends the user to the system
                // Wi-Fi settings with a help toast.
                val wiFiEnable = withContext(Dispatchers.IO) { WifiManagerHelper.setWifiEnabled(true) }
                if (!wiFiEnable) {
                    WifiSettingsHelper.openWifiSettings(this@MainActivity);
                    ToastUtil.show(getString(R.string.setting_wifi_permission_help));
                }
            }
        }

        findViewById<TextView>(R.id.tv_open_location).setOnClickListener {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
            ToastUtil.show(getString(R.string.must_open_location));
        }

        findViewById<ConstraintLayout>(R.id.cl_refresh).setOnClickListener {
            // abs makes the gap count in both directions. Example: taps at 10000 ms and 13000 ms
            // differ by 3000, under 5000, so the second only shows a toast and leaves
            // lastClickTime at 10000.
            if (abs(lastClickTime - System.currentTimeMillis()) < 5000) {
                ToastUtil.show(getString(R.string.please_try_again_later))
                return@setOnClickListener
            }

            lastClickTime = System.currentTimeMillis()
            checkAndScan()
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.rv_home_wifi_list).apply {
            layoutManager = GridLayoutManager(this@MainActivity, 2)
            addItemDecoration(WifiListDecoration())
            adapter = wifiAdapter
            isNestedScrollingEnabled = true
        }
    }

    private val itemClickHandler: (WifiInfo) -> Unit = { wifi ->
        when {
            // While throttled a tap connects nothing and only shows a toast.
            ScanThrottle.isThrottled() -> ToastUtil.show(getString(R.string.please_try_again_later))
            wifi.isSaved() -> {
                // Uses the stored network id when refreshScanResult found a saved configuration
                // for this network, otherwise connects from the scan info; either way the scan
                // dialog is shown until a wifi_3 event dismisses it.
                val connectWifi = {
                    if (wifi.configuration != null) {
                        WifiManagerHelper.connectByNetworkId(wifi.configuration!!.networkId, wifi)
                    } else {
                        WifiManagerHelper.connect(wifi)
                    }
                    toggleScanDialog(true)
                }
                when {
                    // With a network already connected, only the dialog's positive button triggers
                    // connectWifi; dismissing it does nothing.
                    WifiManagerHelper.isConnected() -> {
                        AlertDialog
                            .Builder(this)
                            .setTitle(wifi.ssid)
                            .setMessage(getString(R.string.has_connect_a_wifi_confirm_connect_other))
                            .setPositiveButton(getString(R.string.confirm)) { _, _ -> connectWifi() }
                            .show()
                    }
                    else -> connectWifi()
                }
            }
            else -> {
                // Networks that are not saved go through the password dialog, anchored to
                // home_container.
                WifiPasswordDialog.show(this, findViewById<ConstraintLayout>(R.id.home_container), wifi) { wifiBean, password ->
                    if (WifiManagerHelper.checkPassword(wifiBean, password)) {
                        // Reads the whole map, puts the password under the SSID text and writes it
                        // all back, so a repeated SSID replaces its earlier password.
                        SavedPasswordStore.run { saveAll(getAll().apply { put(wifiBean.ssid.toString(), password) }) }
                        toggleScanDialog(true)
                    } else {
                        ToastUtil.show(getString(R.string.error_passord))
                    }
                }
            }
        }
    }

    /**
     * true shows the dialog unless it is already showing; false dismisses it after 2000 ms whether
     * or not it is showing.
     */
    private fun toggleScanDialog(showHide: Boolean) {
        if (showHide) {
            if (!scanDialog.isShowing) {
                // Posting defers the show to a later main-thread pass over home_container instead
                // of running it inside the current call.
                findViewById<ConstraintLayout>(R.id.home_container).post {
                    scanDialog.show(findViewById<ConstraintLayout>(R.id.home_container))
                }
            }
        } else {
            findViewById<ConstraintLayout>(R.id.home_container).run { postDelayed({ scanDialog.dismiss() }, 2000) }
        }
    }

    /**
     * Swaps the pos hint with the Wi-Fi grid and also hides or shows the scan and share buttons.
     */
    private fun toggleIllegalPosHint(showHide: Boolean) {
        if (showHide) {
            findViewById<ViewGroup>(R.id.cl_illegal_pos_hint).visibility = View.VISIBLE
            findViewById<ViewGroup>(R.id.rv_home_wifi_list).visibility = View.GONE
            findViewById<ImageView>(R.id.cl_scan).visibility = View.GONE
            findViewById<ImageView>(R.id.cl_share).visibility = View.GONE
        } else {
            findViewById<ViewGroup>(R.id.cl_illegal_pos_hint).visibility = View.GONE
            findViewById<ViewGroup>(R.id.rv_home_wifi_list).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.cl_scan).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.cl_share).visibility = View.VISIBLE
        }
    }

    private fun refreshScanResult() {
        // Same 5 s window as the refresh button, but a skipped call returns silently.
        if (abs(lastRefreshTime - System.currentTimeMillis()) < 5000) {
            return
        }
        lastRefreshTime = System.currentTimeMillis()
        // Marks the state as disconnected first. The refresh below sets currentWifi again if the
        // connected BSSID is in the new results.
        saveCurConnectStatus(false)

        // The scan and lookups run inside the IO block; the adapter updates after it run back on
        // the main thread.
        lifecycleScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                scanResults.clear()
                for (info in WifiManagerHelper.scanWifi()) {
                    // Compares against the connected network's BSSID, asked for again for each
                    // result.
                    if (info.bssid == WifiManagerHelper.getConnectedWifi()?.bssid) {
                        // saveCurConnectStatus launches on the main dispatcher, so calling it from
                        // this IO block still updates the view on the main thread.
                        saveCurConnectStatus(true, info)
                    }
                    // Attaches the saved configuration, if any, so a tap can take the
                    // connect-by-id path.
                    info.configuration = WifiManagerHelper.getSavedConfiguration(info)
                    scanResults.add(info)
                }
            }
            // Scrolls to the top before the data is cleared and replaced.
            findViewById<RecyclerView>(R.id.rv_home_wifi_list).scrollTo(0, 0)
            wifiAdapter.clearData()
            Log.d("test", "refreshScanResult: sourceSize: ${scanResults.size} ; curItem: ${currentWifi?.ssid}");
            wifiAdapter.addData(scanResults, this@MainActivity)
            wifiAdapter.notifyDataSetChanged()
            // Example: 8 results with no matched connection, or 0 results, schedule a rescan in
            // 6000 ms; removing message 1 first keeps at most one pending.
            if (scanResults.size == 0 || currentWifi?.ssid.isNullOrEmpty()) {
                Log.d("test", "refreshScanResult: WIFI_SCAN")
                handler.removeMessages(1)
                handler.sendEmptyMessageDelayed(1, 6000)
            }
        }
    }

    /**
     * Runs on the main dispatcher, so it can be called from any thread; connected sets currentWifi
     * and the wifi_2 icon, otherwise it clears it and shows wifi_1.
     */
    private fun saveCurConnectStatus(connected: Boolean, wifi: WifiInfo? = null) {
        lifecycleScope.launch(Dispatchers.Main) {
            when {
                connected -> {
                    currentWifi = wifi
                    findViewById<ImageView>(R.id.iv_wifi_state).setImageResource(R.drawable.wifi_2)
                }
                else -> {
                    currentWifi = null
                    findViewById<ImageView>(R.id.iv_wifi_state).setImageResource(R.drawable.wifi_1)
                }
            }
        }
    }

    private fun toggleIllegalWifiHint(showHide: Boolean) {
        if (showHide) {
            findViewById<ViewGroup>(R.id.cl_illegal_wifi_hint).visibility = View.VISIBLE
            findViewById<ViewGroup>(R.id.cl_content_list).visibility = View.GONE
            findViewById<ImageView>(R.id.cl_scan).visibility = View.GONE
            findViewById<ImageView>(R.id.cl_share).visibility = View.GONE
        } else {
            findViewById<ViewGroup>(R.id.cl_illegal_wifi_hint).visibility = View.GONE
            findViewById<ViewGroup>(R.id.cl_content_list).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.cl_scan).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.cl_share).visibility = View.VISIBLE
        }
    }

    override fun onEvent(event: AppEvent) {
        super.onEvent(event)
        // Event types other than these three are left to the base class only.
        when (event.type) {
            "wifi_1" -> {
                Log.d("test", "messageEvent: WIFI_SCAN")
                refreshScanResult()
            }

            "wifi_2" -> {
                val state = event.data
                // Non-Int data and any state other than 1 or 3 leave the hint unchanged.
                if (state is Int) {
                    when (state) {
                        1 -> toggleIllegalWifiHint(true)
                        3 -> toggleIllegalWifiHint(false)
                    }
                }
            }

            "wifi_3" -> {
                Log.d("test", "messageEvent: WIFI_STATE || NETWORK_CHANGED")
                // Resets the connection marker, re-evaluates the hints, asks for a scan and
                // dismisses the scan dialog after 2 s.
                saveCurConnectStatus(false)
                updateWifiStateHints()
                checkAndScan()
                toggleScanDialog(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStatusBarColor(resources.getColor(R.color.main_color))
        // Set up before the list and the buttons; the first scan comes from onResume.
        WifiManagerHelper.init()
        initRecyclerView()
        initClick()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when {
            // Only a granted first result for the camera request code opens the scanner; every
            // other result, a denied camera request included, takes the else branch.
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 32212 -> {
                Intent(this, QRScanActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }.also { intent -> startActivity(intent) }
            }

            else -> {
                try {
                    when {
                        // Wi-Fi enabled means scan; otherwise the wifi hint is shown only when
                        // some result was denied and the location permission is reported denied.
                        WifiManagerHelper.isWifiEnabled(this) -> checkAndScan()
                        grantResults.run { isEmpty().not() && any { it == PackageManager.PERMISSION_DENIED } && WifiManagerHelper.isLocationPermissionDenied(this@MainActivity) } -> toggleIllegalWifiHint(true)
                    }
                } catch (e: Exception) {
                }
                // The toast and the hint update run after the try block whether or not it threw.
                ToastUtil.show("扫描中...")
                updateWifiStateHints()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        updateWifiStateHints()
        // Runs on every return to the screen, so hints and scanning follow changes made in system
        // settings.
        checkAndScan()
    }

    override fun onPause() {
        super.onPause()
        // No scanning while away; onResume starts it again.
        handler.removeMessages(1)
    }

    /**
     * Skipped entirely while ScanThrottle reports throttling.
     */
    private fun checkAndScan() {
        if (ScanThrottle.isThrottled()) return
        // The scan starts from the block passed to checkPermission.
        WifiManagerHelper.checkPermission(this@MainActivity) {
            if (!WifiManagerHelper.startScan(this@MainActivity)) {
                // A failed start shows the pos hint only when the location permission is missing;
                // otherwise nothing changes and no rescan is scheduled.
                if (!WifiManagerHelper.isLocationPermissionGranted(BaseApplication.instance)) {
                    toggleIllegalPosHint(true)
                }
            } else {
                // A started scan schedules the next one in 20 s, so scanning repeats for as long
                // as startScan keeps succeeding and the screen is not paused.
                handler.run {
                    removeMessages(1)
                    sendEmptyMessageDelayed(1 /*WIFI_SCAN*/, 20_000)
                }
            }
        }
    }
}
