package core.wifi.main.util

import android.content.Context

object CacheUtils {
    /**
     * Deletes what the app holds in its cache folders, keeping the folders.
     */
    fun clearCache(context: Context) {
        for (dir in listOfNotNull(context.cacheDir, context.externalCacheDir)) {
            dir.listFiles()?.forEach { it.deleteRecursively() }
        }
    }
}
