/*
 * Reports whether the system night light filter is on by probing one secure key and two system
 * keys. It also builds intents that open the night display or display settings screens.
 */
package solutions.tretter.esunandroid

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * Read-only accessors for the Android Night Light / Blue Light Filter state.
 */
object NightLight {
    fun isAndroidNightLightEnabled(context: Context): Boolean {
        val cr = context.contentResolver
        // Any of the known keys reporting 1 counts as enabled.
        if (readSecureInt(cr, "night_display_activated") == 1) return true
        if (readSystemInt(cr, "blue_light_filter") == 1) return true
        if (readSystemInt(cr, "blue_light_filter_enabled") == 1) return true
        return false
    }

    fun nightLightSettingsIntent(): Intent = Intent("android.settings.NIGHT_DISPLAY_SETTINGS")

    fun displaySettingsIntent(): Intent = Intent(Settings.ACTION_DISPLAY_SETTINGS)

    /**
     * A missing or non-integer key makes getInt throw, and runCatching turns that into null, which
     * counts as not enabled.
     */
    private fun readSecureInt(cr: ContentResolver, key: String): Int? =
        runCatching { Settings.Secure.getInt(cr, key) }.getOrNull()

    private fun readSystemInt(cr: ContentResolver, key: String): Int? =
        runCatching { Settings.System.getInt(cr, key) }.getOrNull()
}
