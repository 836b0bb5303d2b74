/*
 * Gives every item of the grid the same margin on all four sides: 6 dp in pixels, truncated to
 * whole pixels, so 18 px at density 3.
 */
package app.wifi.home

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing around each item of the network grid.
 */
class WifiListDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val space = (6 * view.resources.displayMetrics.density).toInt()
        outRect.set(space, space, space, space)
    }
}
