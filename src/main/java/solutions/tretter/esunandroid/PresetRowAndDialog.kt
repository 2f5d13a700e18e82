/*
 * Compose building blocks for picking values: a row of equal-width pill buttons that reports taps
 * and long presses by index, a dialog that edits a float with a slider, and a dialog that edits a
 * duration in minutes through four digit steppers. Both dialogs hold the edited value in local
 * state and hand it to onSave only when Save is pressed; Cancel or dismissing calls onDismiss and
 * drops the edit. The timer dialog splits the minutes into hour and minute digits, and each
 * DigitStepper cycles its digit through an allowed list or lets the user pick one from a dropdown.
 */
package solutions.tretter.esunandroid

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Pill-button row. Tap and long-press both report the index of the pressed
 * button to the caller.
 */
@Composable
fun PresetRow(
    labels: List<String>,
    selected: Int,
    onClick: (Int) -> Unit,
    onLongClick: (Int) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each label gets weight(1f), so the buttons share the row width equally; a selected index
        // outside the label range highlights no button.
        labels.forEachIndexed { i, label ->
            val selectedNow = i == selected
            val bg = if (selectedNow) MaterialTheme.colorScheme.primary else Color.Transparent
            val fg =
                if (selectedNow) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
            // The border stays 1dp wide and only turns transparent when selected, so a pill keeps
            // the same size whether it is selected or not.
            val border =
                if (selectedNow) Color.Transparent else MaterialTheme.colorScheme.outline
            // Border and background come before combinedClickable and padding, so the whole pill
            // is the press area and the padding only insets the text.
            Box(
                modifier = Modifier.weight(1f).border(1.dp, border, MaterialTheme.shapes.medium)
                    .background(bg, MaterialTheme.shapes.medium).combinedClickable(
                        onClick = { onClick(i) },
                        onLongClick = {
                            onLongClick(i)
                        },
                    ).padding(horizontal = 4.dp, vertical = 8.dp), contentAlignment = Alignment.Center
            ) {
                // One clipped line keeps long labels from wrapping and making some pills taller
                // than others.
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelMedium,
                    color = fg,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Clip,
                )
            }
        }
    }
}

@Composable
fun SliderDialog(
    title: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    valueLabel: (Float) -> String,
    onDismiss: () -> Unit,
    onSave: (Float) -> Unit,
) {
    // Keyed on value, so a new value from the caller resets the pending edit; slider moves change
    // only pending until Save.
    var pending by remember(value) { mutableFloatStateOf(value) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(valueLabel(pending))
                    // steps counts the discrete stops between the range ends, so a range of 0..10
                    // with steps = 9 snaps to whole numbers.
                    Slider(
                        value = pending,
                        onValueChange = { pending = it },
                        valueRange = valueRange,
                        steps = steps,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(pending) }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
fun TimerPickerDialog(
    title: String,
    initialMinutes: Int,
    onDismiss: () -> Unit,
    onSave: (Int) -> Unit,
) {
    // For example, initialMinutes = 135 gives 2 hours and 15 minutes, which become the digits 0,
    // 2, 1 and 5. Anything above 99 hours is capped at 99.
    val initHours = (initialMinutes / 60).coerceIn(0, 99)
    val initMinutes = (initialMinutes % 60).coerceIn(0, 59)

    // The digits are keyed on initialMinutes, so a new initial value resets all four.
    var h1 by remember(initialMinutes) { mutableIntStateOf(initHours / 10) }
    var h0 by remember(initialMinutes) { mutableIntStateOf(initHours % 10) }
    var m1 by remember(initialMinutes) { mutableIntStateOf(initMinutes / 10) }
    var m0 by remember(initialMinutes) { mutableIntStateOf(initMinutes % 10) }

    // These are recomputed from the digits on each recomposition. The minutes-tens stepper allows
    // only 0..5, so minutes already stay at or below 59, and the coercion is a second bound.
    val hours = (h1 * 10 + h0).coerceIn(0, 99)
    val minutes = (m1 * 10 + m0).coerceIn(0, 59)

    // Save reports hours * 60 + minutes, so 02:15 gives 135 and the largest value, 99:59, gives
    // 5999.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DigitStepper(value = h1, allowed = (0..9).toList(), onDigitChange = { h1 = it }, contentDescription = "Hours tens")
                DigitStepper(value = h0, allowed = (0..9).toList(), onDigitChange = { h0 = it }, contentDescription = "Hours ones")
                Text(text = ":", style = MaterialTheme.typography.headlineMedium)
                // Minutes tens is limited to 0..5 so the minute field can't exceed 59.
                DigitStepper(value = m1, allowed = (0..5).toList(), onDigitChange = { m1 = it }, contentDescription = "Minutes tens")
                DigitStepper(value = m0, allowed = (0..9).toList(), onDigitChange = { m0 = it }, contentDescription = "Minutes ones")
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave((hours * 60) + minutes) }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun DigitStepper(
    value: Int,
    allowed: List<Int>,
    onDigitChange: (Int) -> Unit,
    contentDescription: String,
) {
    // Menu state is local to each stepper and is not keyed, so each digit opens its own dropdown.
    var expanded by remember { mutableStateOf(false) }
    // A value that is not in allowed falls back to index 0, so the arrows step from the first
    // entry.
    val index = allowed.indexOf(value).takeIf { it >= 0 } ?: 0
    // The steps wrap around. With allowed 0..5, next after 5 is 0 and previous before 0 is 5,
    // because allowed.size is added before the modulo to keep the index non-negative.
    val nextVal = allowed[(index + 1) % allowed.size]
    val prevVal = allowed[(index - 1 + allowed.size) % allowed.size]

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(onClick = { onDigitChange(nextVal) }) {
            Icon(imageVector = Icons.Filled.KeyboardArrowUp, contentDescription = "Increase $contentDescription")
        }
        Box(contentAlignment = Alignment.Center) {
            // Tapping the digit opens the dropdown anchored to this inner Box.
            Box(
                modifier = Modifier
                    .size(width = 40.dp, height = 52.dp)
                    .clickable { expanded = true },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = value.toString(),
                    style = MaterialTheme.typography.headlineMedium,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Clip,
                )
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
            ) {
                // Picking an entry reports it and closes the menu. The shown digit changes only
                // once the caller passes the new value back in.
                allowed.forEach { d ->
                    DropdownMenuItem(
                        text = { Text(d.toString(), style = MaterialTheme.typography.headlineMedium) },
                        onClick = {
                            onDigitChange(d)
                            expanded = false
                        },
                    )
                }
            }
        }
        // The down arrow uses prevVal, the mirror of the up arrow's wraparound.
        IconButton(onClick = { onDigitChange(prevVal) }) {
            Icon(imageVector = Icons.Filled.KeyboardArrowDown, contentDescription = "Decrease $contentDescription")
        }
    }
}
