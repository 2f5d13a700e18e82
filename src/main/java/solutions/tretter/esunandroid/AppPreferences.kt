/*
 * Keeps the temperature and timer presets, the chosen preset of each kind and the brightness in a
 * preferences DataStore named "settings", and exposes them together as a Flow of AppState. Each
 * save method writes a single key in its own edit transaction. The state flow re-emits on every
 * change, rebuilding a full AppState and taking any key not yet stored from the AppState defaults.
 * Preset indexes must be 0 to 2.
 */
package solutions.tretter.esunandroid

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * A property delegate, so every AppPreferences built from the same context reads and writes one
 * shared store.
 */
internal val Context.dataStore by preferencesDataStore(name = "settings")

class AppPreferences(private val context: Context) {
    // Keys line up by position with AppState.temperatures, so index 0 is the first preset.
    private val tempKeys = listOf(
        intPreferencesKey("temp_1"),
        intPreferencesKey("temp_2"),
        intPreferencesKey("temp_3")
    )
    private val timerKeys = listOf(
        intPreferencesKey("timer_1"),
        intPreferencesKey("timer_2"),
        intPreferencesKey("timer_3")
    )
    private val brightnessKey = floatPreferencesKey("brightness")
    private val selectedTemperatureKey = intPreferencesKey("selected_temperature")
    private val selectedTimerMinutesKey = intPreferencesKey("selected_timer_minutes")

    val state: Flow<AppState> =
        context.dataStore.data.map { preferences ->
            val defaultState = AppState()
            // Missing slots fall back one by one, e.g. only temp_2 stored as 5000 gives [3000,
            // 5000, 6000].
            val temperatures = List(3) { index ->
                preferences[tempKeys[index]] ?: defaultState.temperatures[index]
            }
            val timers = List(3) { index ->
                preferences[timerKeys[index]] ?: defaultState.timersMinutes[index]
            }
            // A stored selection only counts while it still matches one of the presets
            val selectedTemperature =
                preferences[selectedTemperatureKey]?.takeIf(temperatures::contains)
            // E.g. with 10 selected, saving 15 into timer slot 1 makes the presets [5, 15, 30], so
            // the selection reads as null.
            val selectedTimer =
                preferences[selectedTimerMinutesKey]?.takeIf(timers::contains)
            AppState(
                temperatures = temperatures,
                timersMinutes = timers,
                selectedTemperature = selectedTemperature,
                selectedTimerMinutes = selectedTimer,
                brightness = preferences[brightnessKey] ?: defaultState.brightness
            )
        }

    // An index outside 0..2 throws inside the edit lambda, so nothing is written.
    suspend fun saveTemperature(index: Int, value: Int) {
        context.dataStore.edit { preferences ->
            preferences[tempKeys[index]] = value
        }
    }

    suspend fun saveTimer(index: Int, value: Int) {
        context.dataStore.edit { preferences ->
            preferences[timerKeys[index]] = value
        }
    }

    suspend fun saveBrightness(value: Float) {
        context.dataStore.edit { preferences ->
            preferences[brightnessKey] = value
        }
    }

    // The value is not checked against the presets here, because state filters it on every read.
    suspend fun saveSelectedTemperature(value: Int) {
        context.dataStore.edit { preferences ->
            preferences[selectedTemperatureKey] = value
        }
    }

    suspend fun saveSelectedTimerMinutes(value: Int) {
        context.dataStore.edit { preferences ->
            preferences[selectedTimerMinutesKey] = value
        }
    }
}
