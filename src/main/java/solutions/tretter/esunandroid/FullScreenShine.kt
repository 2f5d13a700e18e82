/*
 * Fills the whole screen with a color computed from a Kelvin value and overrides the window
 * brightness while it is shown. A one-time effect on entry hides the system bars, keeps the screen
 * on and applies the brightness. Its dispose step undoes these changes and restores the brightness
 * it saved. Slider moves update local state, which a keyed effect pushes to the window, and are
 * also reported to the caller. A timer calls onClose after the given minutes, and the controls
 * hide themselves five seconds after they appear.
 */
package solutions.tretter.esunandroid

import android.app.Activity
import android.util.Log
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.delay

@Composable
fun FullScreenShine(
    kelvin: Int,
    brightness: Float,
    timerMinutes: Int,
    onBrightnessChange: (Float) -> Unit,
    onClose: () -> Unit,
) {
    val color = kelvinToColor(kelvin)
    // The cast fails with a ClassCastException unless the composition is hosted directly by an
    // Activity context.
    val activity = LocalContext.current as Activity
    var controlsVisible by remember { mutableStateOf(true) }
    // Keyed on the parameter, so a new brightness from the caller replaces any local slider value.
    var currentBrightness by remember(brightness) { mutableStateOf(brightness) }

    BackHandler {
        onClose()
    }

    // A Unit key makes this run once per entry into composition, so the saved brightness is the
    // one from before this screen opened.
    DisposableEffect(Unit) {
        val window = activity.window
        val previousBrightness = window.attributes.screenBrightness
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setWindowBrightness(activity, currentBrightness)
        Log.i("ESunShine", "Shine mode start kelvin=$kelvin timer=$timerMinutes")

        onDispose {
            controller.show(WindowInsetsCompat.Type.systemBars())
            WindowCompat.setDecorFitsSystemWindows(window, true)
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Attributes must be reassigned, not just mutated, for the window to apply the
            // restored value.
            window.attributes = window.attributes.apply { screenBrightness = previousBrightness }
            Log.i("ESunShine", "Shine mode end")
        }
    }

    LaunchedEffect(currentBrightness) {
        setWindowBrightness(activity, currentBrightness)
    }

    // The delay is in milliseconds, so 10 minutes gives 600,000 ms; zero or negative minutes make
    // delay return at once, so onClose is called immediately.
    LaunchedEffect(timerMinutes) {
        delay(timerMinutes * 60_000L)
        onClose()
    }

    // A tap while the controls are visible leaves the key at true, so the running five-second
    // countdown is not restarted.
    LaunchedEffect(controlsVisible) {
        if (controlsVisible) {
            delay(5_000L)
            controlsVisible = false
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color)
            .noRippleTap { controlsVisible = true },
        contentAlignment = Alignment.TopStart,
    ) {
        if (controlsVisible) {
            Column(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.End,
            ) {
                IconButton(onClick = onClose) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "Beenden",
                    )
                }
                Text("Brightness", color = Color.Black)
                // The lower bound 0.05 lies inside the 0.01 clamp in setWindowBrightness, so
                // slider values reach the window unchanged.
                Slider(
                    value = currentBrightness,
                    onValueChange = {
                        currentBrightness = it
                        onBrightnessChange(it)
                    },
                    valueRange = 0.05f..1f,
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
            }
        }
    }
}

private fun kelvinToColor(kelvin: Int): Color {
    val (r, g, b) = kelvinToRgb(kelvin)
    return Color(r, g, b)
}

private fun setWindowBrightness(activity: Activity, value: Float) {
    val attrs = activity.window.attributes
    // The clamp keeps the window on a manual override; an incoming 0f becomes 0.01 and -1f, the
    // system-default value, also becomes 0.01.
    attrs.screenBrightness = value.coerceIn(0.01f, 1f)
    activity.window.attributes = attrs
}
