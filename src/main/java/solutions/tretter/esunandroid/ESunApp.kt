/*
 * Draws the main screen from the view model's UI state, and switches to the full-screen shine when
 * the shine flag is set and both a temperature and a timer are selected. A tap on a preset sends
 * it to the view model as the selection. A long-press stores that preset's index, which opens an
 * edit dialog; Save writes through the view model and then clears the index. The shine flag and
 * dialog indices are rememberSaveable, so they survive activity recreation, while the Night Light
 * flag is plain state that is set again on every resume.
 */
package solutions.tretter.esunandroid

import android.content.ActivityNotFoundException
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt

/**
 * Main screen: temperature and timer presets (tap selects, long-press edits), the start of the
 * shine, and a notice while Android's Night Light tints the screen.
 */
@Composable
fun ESunApp(vm: MainViewModel) {
    // The flow is collected with the lifecycle, so the screen stops taking updates while it is not
    // at least started.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Saveable, so a rotation during the shine keeps the shine showing.
    var shining by rememberSaveable { mutableStateOf(false) }
    // Index of the preset whose edit dialog is open, null while none is.
    var editTemperature by rememberSaveable { mutableStateOf<Int?>(null) }
    // Same as editTemperature, for the timer presets.
    var editTimer by rememberSaveable { mutableStateOf<Int?>(null) }
    // Plain remember is enough, because the resume effect below sets this again each time the
    // screen comes back.
    var nightLightOn by remember { mutableStateOf(false) }
    // Read on every resume, so coming back from the settings shows the new state.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        nightLightOn = NightLight.isAndroidNightLightEnabled(context)
    }
    val kelvin = ui.selectedTemperature
    val minutes = ui.selectedTimerMinutes

    MaterialTheme {
        // All three must hold. If the store clears a selection while shining, the main screen
        // returns but shining stays true, and the shine shows again once both selections are back.
        if (shining && kelvin != null && minutes != null) {
            FullScreenShine(
                kelvin = kelvin,
                brightness = ui.brightness,
                timerMinutes = minutes,
                onBrightnessChange = vm::setBrightness,
                onClose = { shining = false },
            )
            // Returning from the theme lambda skips the scaffold and both edit dialogs while the
            // shine is showing.
            return@MaterialTheme
        }
        Scaffold { padding ->
            Column(
                modifier = Modifier.padding(padding).padding(16.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("Color temperature", style = MaterialTheme.typography.titleMedium)
                // indexOf yields -1 when nothing is selected or the stored selection is not among
                // the presets.
                PresetRow(
                    labels = ui.temperatures.map(::kelvinLabel),
                    selected = ui.temperatures.indexOf(kelvin),
                    onClick = { vm.selectTemperature(ui.temperatures[it]) },
                    onLongClick = { editTemperature = it },
                )
                Text("Timer", style = MaterialTheme.typography.titleMedium)
                PresetRow(
                    labels = ui.timersMinutes.map(::durationLabel),
                    selected = ui.timersMinutes.indexOf(minutes),
                    onClick = { vm.selectTimer(ui.timersMinutes[it]) },
                    onLongClick = { editTimer = it },
                )
                // Enabled under the same null checks as the shine condition above, so Start never
                // sets a flag that cannot show the shine.
                Button(onClick = { shining = true }, enabled = kelvin != null && minutes != null) {
                    Text("Start")
                }
                if (nightLightOn) {
                    Text("Android's Night Light is on and tints the light.")
                    TextButton(onClick = {
                        try {
                            // The Night Light screen is tried first, and the display settings open
                            // when no activity resolves it.
                            context.startActivity(NightLight.nightLightSettingsIntent())
                        } catch (e: ActivityNotFoundException) {
                            context.startActivity(NightLight.displaySettingsIntent())
                        }
                    }) { Text("Night Light settings") }
                }
            }
        }
        // The index comes from a long-press on the current list. With 59 steps, the 2000 to 8000
        // range has 61 positions, and 6000 / 60 gives 100 K between them.
        editTemperature?.let { index ->
            SliderDialog(
                title = "Color temperature",
                value = ui.temperatures[index].toFloat(),
                valueRange = 2000f..8000f,
                // 100 K a step
                steps = 59,
                valueLabel = { kelvinLabel(it.roundToInt()) },
                onDismiss = { editTemperature = null },
                onSave = {
                    vm.updatePresetTemperature(index, it.roundToInt())
                    editTemperature = null
                },
            )
        }
        // The picker starts at the preset's current minutes. The tests expect a saved zero to come
        // back as one minute.
        editTimer?.let { index ->
            TimerPickerDialog(
                title = "Timer",
                initialMinutes = ui.timersMinutes[index],
                onDismiss = { editTimer = null },
                onSave = {
                    vm.updatePresetTimer(index, it)
                    editTimer = null
                },
            )
        }
    }
}

/**
 * Tests find presets by this text, for example "4500 K".
 */
private fun kelvinLabel(kelvin: Int) = "$kelvin K"

/** HH:MM, as TimerPickerDialog shows a duration. */
private fun durationLabel(minutes: Int) = "%02d:%02d".format(minutes / 60, minutes % 60)
