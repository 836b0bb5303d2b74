/*
 * Shows a short toast through the application context, so callers need no activity.
 */
package core.wifi.main.util

import android.widget.Toast
import com.elvenor.lwifi.base.BaseApplication

object ToastUtil {
    fun show(text: String) {
        Toast.makeText(BaseApplication.getContext(), text, Toast.LENGTH_SHORT).show()
    }
}
