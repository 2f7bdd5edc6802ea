/*
 * Reads Config.json from the files dir once, when the object is built, and answers every getter
 * from that parsed snapshot, so a file written later is seen only by a new AppConfig. Each getter
 * uses a JSONObject opt method: a missing key yields an empty string, false or the stated default,
 * and never throws.
 */
package config

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The app config: Config.json in the files dir, as an import, the offline update or the remote
 * update leaves it. A missing or unreadable file reads as an empty config.
 */
class AppConfig(context: Context) {
    /**
     * readText decodes as UTF-8. Catching Exception covers a malformed JSON text as well as a read
     * failure.
     */
    private val config: JSONObject = try {
        JSONObject(File(context.filesDir, "Config.json").readText())
    } catch (e: Exception) {
        JSONObject()
    }

    fun getVersion(): String = config.optString("Version")

    /**
     * This is plain string equality, so "3.1" and "3.10" count as different, and neither version
     * counts as newer.
     */
    fun isSameVersion(newVersion: String, currentVersion: String): Boolean = newVersion == currentVersion

    /**
     * optJSONArray gives null when Servers is absent or is not an array, and the elvis turns that
     * into a new empty array, so callers can iterate without a null check.
     */
    fun getServers(): JSONArray = config.optJSONArray("Servers") ?: JSONArray()

    /** The HTML page, Base64. */
    fun getHtml(): String = config.optString("Html")

    fun isHtmlUser(): Boolean = config.optBoolean("HtmlMode")

    fun getUpdateUrl(): String = config.optString("UpdateUrl")

    fun getColorHex(): String = config.optString("MenuColor")

    fun getBackgroundColor(): String = config.optString("BackgroundColor")

    fun getIconColor(): String = config.optString("IconColor")

    fun getTitleColor(): String = config.optString("TitleColor")

    fun getCardColor(): String = config.optString("CardColor")

    /**
     * "10" is used only when the key is absent; a stored number comes back in its string form.
     */
    fun getCardRadius(): String = config.optString("CardRadius", "10")

    fun getBorderWidth(): String = config.optString("BorderWidth", "10")

    fun getFundoUrl(): String = config.optString("FundoUrl")

    fun getLogoUrl(): String = config.optString("LogoUrl")

    fun getContactUrl(): String = config.optString("ContactUrl")

    fun getWebUrl(): String = config.optString("WebUrl")

    fun isVpnEnabled(): Boolean = config.optBoolean("VpnEnabled")

    fun isCheckUserEnabled(): Boolean = config.optBoolean("CheckUserEnabled")

    fun getShowProtocol(): String = config.optString("ShowProtocol")
}
