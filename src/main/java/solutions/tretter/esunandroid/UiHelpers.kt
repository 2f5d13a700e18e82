/*
 * Adds a Compose modifier that calls a callback on tap through raw pointer input, with no ripple.
 */
package solutions.tretter.esunandroid

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

fun Modifier.noRippleTap(onTap: () -> Unit): Modifier =
    pointerInput(onTap) {
        detectTapGestures(onTap = { onTap() })
    }
