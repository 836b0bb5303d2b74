/*
 * Runs a sequence of WiFi checks on the connected network and moves through them one callback at a
 * time. startOptimization first requires a connection, records the current WiFi, and fills a
 * horizontal list from the scan adapter's items. It then registers a callback on the scan adapter.
 * Each callback sets the finished item's state and marks the next item as running. After the last
 * item, the list is hidden and the result page opens only if the SSID still matches the one
 * recorded at the start.
 */
package com.elvenor.lwifi.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.wifi.check.ScanAdapter
import app.wifi.check.WifiCheckData
import wifikit.core.util.WifiManagerHelper
import wifikit.core.bean.WifiInfo
import com.airbnb.lottie.LottieAnimationView
import com.elvenor.lwifi.base.BaseActivity
import com.oneonestep.faststepwifi.R
import app.wifi.list.OptimizationAdapter
import core.wifi.main.util.ToastUtil

/**
 * Activity to start security check.
 */
class SecurityCheckActivity : BaseActivity(R.layout.activity_security_check) {

    /**
     * Items whose callback reported failure, added in the order they finish.
     */
    private val results: MutableList<WifiCheckData> = mutableListOf()
    /**
     * The WiFi read when the run starts, compared with the one connected when the last check ends.
     */
    private var initialWifi: WifiInfo? = null
    /**
     * Created lazily on first use in startOptimization; its items seed the horizontal list.
     */
    private val adapter: ScanAdapter by lazy { ScanAdapter(this, 0) }

    // The flag is not used; the animation view is always hidden.
    private fun setAnimationVisible(play: Boolean) {
        findViewById<LottieAnimationView>(R.id.security_check_lottie).visibility = View.GONE
    }

    private fun startOptimization() {
        // Without a connection this returns early, so no list or callback is set up.
        if (!WifiManagerHelper.isConnected()) {
            ToastUtil.show(getString(R.string.wifi_not_connect_plase_connect_first))
            return
        }
        initialWifi = WifiManagerHelper.getConnectedWifi()
        val optimizationAdapter = OptimizationAdapter().apply {
            // The list gets the scan adapter's items, so callback positions index the same
            // sequence.
            setItems(adapter.getItems())
        }
        findViewById<RecyclerView>(R.id.wifi_optimization_rv).apply {
            adapter = optimizationAdapter
            layoutManager = LinearLayoutManager(this@SecurityCheckActivity, LinearLayoutManager.HORIZONTAL, false)
        }
        setAnimationVisible(true)
        // Items that are not WifiCheckData are ignored, so their position neither updates nor
        // advances the run.
        adapter.setOnItemClick { pos, item, success ->
            if (item is WifiCheckData) {
                if (success) {
                    // State 3 when the check succeeded, state 4 otherwise; the next item is set to
                    // state 1.
                    item.state = 3
                } else {
                    item.state = 4
                    results.add(item)
                }
                optimizationAdapter.refreshItem(pos)
                // With 5 items, positions 0 to 3 advance to the next item, and position 4 ends the
                // run.
                if (pos < optimizationAdapter.getItems().size - 1) {
                    // Mark the next check as running and scroll to it.
                    val next = pos + 1
                    optimizationAdapter.getItems()[next].state = 1
                    optimizationAdapter.refreshItem(next)
                    findViewById<RecyclerView>(R.id.wifi_optimization_rv).smoothScrollToPosition(next)
                } else {
                    setAnimationVisible(false)
                    findViewById<RecyclerView>(R.id.wifi_optimization_rv).visibility = View.GONE
                    val current = WifiManagerHelper.getConnectedWifi()
                    // Only the SSID is compared; if both values are null, the SSIDs count as
                    // equal.
                    if (current?.ssid == initialWifi?.ssid) {
                        CheckResultActivity.start(this)
                    } else {
                        ToastUtil.show("WiFi已变更，请保持连接完成检测")
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStatusBarColor(resources.getColor(R.color.main_color))
        startOptimization()
        findViewById<ImageView>(R.id.security_check_back).setOnClickListener { finish() }
    }
}
