/*
 * Shows Wi-Fi entries in a RecyclerView and marks the row whose key matches the connected network
 * with the selected style. Every other row shows the normal style and a status view. Only taps on
 * that status view reach the listener, not taps on the whole row. addData appends entries and
 * stores the Context needed for color lookups, and clearData empties the list. Neither method
 * notifies the adapter. Each bind sets the name, chooses the state and reinstalls the status
 * listener.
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

class WifiListAdapter : RecyclerView.Adapter<WifiListAdapter.WifiHolder>() {

    /**
     * Appended to by addData in the set's iteration order, and kept until clearData. Repeated
     * addData calls without clearing add up.
     */
    private val dataSource = ArrayList<WifiInfo>();

    private var onItemClick: ((WifiInfo) -> Unit)? = null;

    /**
     * Assigned by addData. The color lookups below assert it non-null, so binding before addData
     * would throw.
     */
    private var context: Context? = null;

    // The status view is hidden on the connected item and shown on all others
    private fun updateItemState(holder: WifiHolder, state: Boolean) {

        // True only for a configured entry whose key equals the connected network's key. Every
        // property is set in both branches so a recycled holder is fully overwritten.
        if (state) {
            holder.itemView.setBackgroundResource(R.drawable.bg_wifi_item_select_corner_8);
            holder.getItemIcon().setImageResource(R.drawable.wifi_p);
            holder.getItemDes().setTextColor(
                    context?.resources?.getColor(R.color.home_item_select)!!
            )
            holder.getItemStatus().visibility = View.INVISIBLE;
        } else {
            holder.itemView.setBackgroundResource(R.drawable.bg_wifi_item_corner_8);
            holder.getItemIcon().setImageResource(R.drawable.wifi_n);
            holder.getItemDes().setTextColor(
                    context?.resources?.getColor(R.color.home_item_normal)!!
            )
            holder.getItemStatus().visibility = View.VISIBLE;
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiHolder {
        // Inflated with the application context; attachToRoot false because RecyclerView adds the
        // view itself.
        val inflate = LayoutInflater.from(BaseApplication.getContext()).inflate(R.layout.item_wifi_list, parent, false)
        return WifiHolder(inflate)
    }

    override fun onBindViewHolder(holder: WifiHolder, position: Int) {
        val wifiInfo = dataSource[position];
        // A null or empty name is replaced by a fixed placeholder text.
        holder.getItemDes().text = if (wifiInfo.getName().isNullOrEmpty()) "<空>" else wifiInfo.getName();

        // An entry with no config always gets the normal style, even if its key would match.
        if (wifiInfo.getConfig() != null) {
            val wifiKey = wifiInfo.getKey();
            // Looked up fresh on each bind, so a connection change only shows on rows that are
            // bound again.
            val connectedKey = WifiManagerHelper.getConnectedWifi()?.getKey();
            if (wifiKey == connectedKey) {
                updateItemState(holder, true);
            } else {
                updateItemState(holder, false);
            }
        } else {
            updateItemState(holder, false);
        }

        // Taps reach the callback only through the status view. On the connected row that view is
        // INVISIBLE, so it cannot be tapped there.
        holder.getItemStatus().setOnClickListener{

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
     * Exposes the private callback; it is read when a tap happens, not at bind time.
     */
    var onItemClickListener: ((WifiInfo) -> Unit)?
        get() = onItemClick
        set(value) {
            onItemClick = value
        }


    /**
     * Finds the three child views once at creation, so binding does no view lookups.
     */
    inner class WifiHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val icon: ImageView = view.findViewById(R.id.wifi_item_icon);
        private val des: TextView = view.findViewById(R.id.wifi_item_des);
        private val status: TextView = view.findViewById(R.id.wifi_item_status);


        fun getItemIcon(): ImageView {
            return icon
        }

        fun getItemDes(): TextView {
            return des
        }

        fun getItemStatus(): TextView {
            return status
        }

    }

}
