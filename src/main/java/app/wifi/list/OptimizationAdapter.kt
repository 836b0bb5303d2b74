/*
 * Shows a list of WifiCheckData rows, each with its title and a status text chosen from the item's
 * state. setItems copies the given list into the adapter's own, but the items themselves are
 * shared objects. A caller therefore changes an item's state and then calls refreshItem to redraw
 * that one row.
 */
package app.wifi.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.wifi.check.WifiCheckData
import com.oneonestep.faststepwifi.R

/**
 * The security checks in a row, each with its title and state.
 */
class OptimizationAdapter : RecyclerView.Adapter<OptimizationAdapter.CheckHolder>() {

    private val items = ArrayList<WifiCheckData>()

    fun setItems(items: List<WifiCheckData>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Returns the live backing list, not a copy.
     */
    fun getItems(): List<WifiCheckData> = items

    fun refreshItem(pos: Int) {
        notifyItemChanged(pos)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckHolder {
        return CheckHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_optimization, parent, false))
    }

    override fun onBindViewHolder(holder: CheckHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        // States 1, 3 and 4 each have their own text. State 0, and any other value, falls to the
        // waiting text.
        holder.state.text = when (item.state) {
            1 -> "检测中"
            3 -> "安全"
            4 -> "有风险"
            else -> "等待检测"
        }
    }

    override fun getItemCount(): Int = items.size

    class CheckHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_check_title)
        val state: TextView = view.findViewById(R.id.tv_check_state)
    }
}
