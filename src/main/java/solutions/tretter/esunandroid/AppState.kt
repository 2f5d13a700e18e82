/*
 * An immutable snapshot of the settings, whose defaults stand in for any key that has not been
 * stored.
 */
package solutions.tretter.esunandroid

data class AppState(
    val temperatures: List<Int> = listOf(3000, 4500, 6000),
    val timersMinutes: List<Int> = listOf(5, 10, 30),
    val selectedTemperature: Int? = null,
    val selectedTimerMinutes: Int? = null,
    val brightness: Float = 0.5f
)
