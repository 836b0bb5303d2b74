/*
 * Shows Wi-Fi entries in a RecyclerView, highlights the row whose key matches the currently
 * connected network, and passes taps on any row to a listener. Callers fill the list with addData,
 * which also stores the Context used to resolve text colors, and empty it with clearData. Neither
 * method notifies the adapter of the change. Each bind sets the row text, picks the selected or
 * normal style through updateItemState, and installs the click handler.
 */
package app.wifi.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvenor.lwifi.base.BaseApplication
import com.oneonestep.faststepwifi.R
import wifikit.core.bean.WifiInfo
import wifikit.core.util.WifiManagerHelper

class ShareWifiAdapter : RecyclerView.Adapter<ShareWifiAdapter.ShareHolder>() {

    /**
     * Rows in insertion order. addData appends, so two calls without clearData add up; the
     * LinkedHashSet only removes duplicates within a single call.
     */
    private val dataSource = ArrayList<WifiInfo>();

    private var onItemClick: ((WifiInfo) -> Unit)? = null;

    /**
     * Set by addData and null before that. updateItemState asserts it non-null, so addData must
     * run before any row is bound.
     */
    private var context: Context? = null;

    /**
     * True applies the selected background, icon and text color, and false applies the normal
     * ones. Both branches set all three properties, so a recycled holder keeps nothing from its
     * previous row.
     */
    private fun updateItemState(holder: ShareHolder, state: Boolean) {
        if (state) {
            holder.itemView.setBackgroundResource(R.drawable.bg_wifi_item_select_corner_8);
            holder.getItemIcon().setImageResource(R.drawable.wifi_p);
            holder.getItemDes().setTextColor(
                context?.resources?.getColor(R.color.home_item_select)!!
            )
        } else {
            holder.itemView.setBackgroundResource(R.drawable.bg_wifi_item_corner_8);
            holder.getItemIcon().setImageResource(R.drawable.wifi_n);
            holder.getItemDes().setTextColor(
                context?.resources?.getColor(R.color.home_item_normal)!!
            )
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareHolder {
        // Passing the parent with attachToRoot false lets the inflater build layout params without
        // adding the view, because RecyclerView attaches it.
        val inflate = LayoutInflater.from(BaseApplication.getContext()).inflate(R.layout.item_share_wifi_list, parent, false)
        return ShareHolder(inflate)
    }

    override fun onBindViewHolder(holder: ShareHolder, position: Int) {
        val wifiInfo = dataSource[position];
        // A null or empty name shows a fixed placeholder text instead.
        holder.getItemDes().text = if (wifiInfo.getName().isNullOrEmpty()) "<空>" else wifiInfo.getName();

        // As in the Wi-Fi list, entries without a config are reset to the normal style, since a
        // recycled holder may still carry another row's selected style.
        if (wifiInfo.getConfig() != null) {
            val wifiKey = wifiInfo.getKey();
            // The connected network is looked up again on every bind, so the highlight matches the
            // connection at the time the row was last bound.
            val connectedKey = WifiManagerHelper.getConnectedWifi()?.getKey();
            if (wifiKey == connectedKey) {
                updateItemState(holder, true);
            } else {
                updateItemState(holder, false);
            }
        } else {
            updateItemState(holder, false);
        }

        // Listener on the whole row, replaced on each bind. The callback is read when the tap
        // happens, so a listener set after binding still receives it.
        holder.itemView.setOnClickListener{
            onItemClickListener?.let {
                it(dataSource[position]);
            }
        }

    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    fun addData(dataSource: LinkedHashSet<WifiInfo>, context: Context) {
        this.context = context;
        this.dataSource.addAll(dataSource);
    }

    fun clearData() {
        dataSource.clear();
    }

    /**
     * Public access to the private callback field; setting null makes taps do nothing.
     */
    var onItemClickListener: ((WifiInfo) -> Unit)?
        get() = onItemClick
        set(value) {
            onItemClick = value
        }

    inner class ShareHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val icon: ImageView = view.findViewById(R.id.share_wifi_item_icon);
        private val des: TextView = view.findViewById(R.id.share_wifi_item_des);
        fun getItemIcon(): ImageView {
            return icon
        }

        fun getItemDes(): TextView {
            return des
        }
    }

}
