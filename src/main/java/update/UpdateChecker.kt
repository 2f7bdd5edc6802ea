package update

import android.content.Context
import android.os.Handler
import android.os.Looper
import config.AppConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import tunnel.VpnManager

/**
 * Fetches the remote config off the UI thread from the address that Config.json holds
 * (UpdateUrl), and hands the callback the body on the UI thread, or a text holding
 * "Error on getting data" when the fetch fails.
 */
class UpdateChecker(private val context: Context, private val callback: (String?) -> Unit) {

    /** A check that is not silent logs its failure in the tunnel log too. */
    fun check(silent: Boolean) {
        val url = AppConfig(context).getUpdateUrl()
        val main = Handler(Looper.getMainLooper())
        Thread {
            val result = try {
                OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) response.body!!.string() else "Error on getting data: HTTP ${response.code}"
                }
            } catch (e: Exception) {
                "Error on getting data: $e"
            }
            if (!silent && result.startsWith("Error on getting data")) VpnManager.logError(result)
            main.post { callback(result) }
        }.start()
    }
}
