/*
 * Holds the screen state as a StateFlow that mirrors each stored preference snapshot into
 * AppState. The select and brightness actions change the state at once and then save in the
 * background. Preset edits are clamped and only saved, so they reach the UI only when the
 * preferences flow emits again.
 */
package solutions.tretter.esunandroid

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(private val prefs: AppPreferences) : ViewModel() {

    private val tag = "ESunMainViewModel"
    private val _ui = MutableStateFlow(AppState())
    val ui: StateFlow<AppState> = _ui.asStateFlow()

    init {
        viewModelScope.launch {
            // Each emission overwrites these five fields, so a snapshot arriving before a pending
            // save finishes can briefly replace a value set locally.
            prefs.state.collect { s ->
                _ui.update {
                    it.copy(
                        temperatures = s.temperatures,
                        timersMinutes = s.timersMinutes,
                        selectedTemperature = s.selectedTemperature,
                        selectedTimerMinutes = s.selectedTimerMinutes,
                        brightness = s.brightness,
                    )
                }
            }
        }
    }

    fun selectTemperature(value: Int) {
        Log.i(tag, "selectTemperature=$value")
        _ui.update { it.copy(selectedTemperature = value) }
        viewModelScope.launch { prefs.saveSelectedTemperature(value) }
    }

    fun selectTimer(value: Int) {
        Log.i(tag, "selectTimer=$value")
        _ui.update { it.copy(selectedTimerMinutes = value) }
        viewModelScope.launch { prefs.saveSelectedTimerMinutes(value) }
    }

    fun updatePresetTemperature(index: Int, value: Int) {
        // Kelvin presets stay within 2000..8000; for example, 9000 is saved as 8000.
        val clamped = value.coerceIn(2000, 8000)
        Log.i(tag, "updatePresetTemperature index=$index value=$clamped")
        viewModelScope.launch { prefs.saveTemperature(index, clamped) }
    }

    fun updatePresetTimer(index: Int, value: Int) {
        // Timer presets are minutes within 1..5999, so 0 is saved as 1.
        val clamped = value.coerceIn(1, 5999)
        Log.i(tag, "updatePresetTimer index=$index value=$clamped")
        viewModelScope.launch { prefs.saveTimer(index, clamped) }
    }

    fun setBrightness(value: Float) {
        // Brightness keeps a floor of 0.05, so 0.0 becomes 0.05 in both state and storage.
        val clamped = value.coerceIn(0.05f, 1.0f)
        _ui.update { it.copy(brightness = clamped) }
        viewModelScope.launch { prefs.saveBrightness(clamped) }
    }

    class Factory(private val prefs: AppPreferences) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds MainViewModel with the given preferences.
            return MainViewModel(prefs) as T
        }
    }
}
