/*
 * Converts a colour temperature in kelvin to RGB components in [0,1] using piecewise logarithmic
 * and power curves over kelvin/100.
 */
package solutions.tretter.esunandroid

import kotlin.math.ln
import kotlin.math.pow

/**
 * Kelvin-to-RGB approximation.
 * Input is clamped to 1000K..40000K. Returns RGB in [0,1].
 */
fun kelvinToRgb(kelvin: Int): Triple<Float, Float, Float> {
    // Works in hundreds of kelvin: 6500K gives temp 65, which takes the warm branch with red at
    // 255.
    val temp = kelvin.coerceIn(1000, 40_000) / 100.0
    val r: Double
    val g: Double
    val b: Double

    if (temp <= 66) {
        r = 255.0
        g = 99.4708025861 * ln(temp) - 161.1195681661
    } else {
        r = 329.698727446 * (temp - 60).pow(-0.1332047592)
        g = 288.1221695283 * (temp - 60).pow(-0.0755148492)
    }

    b = when {
        temp >= 66 -> 255.0
        // At or below 1900K, blue is 0.
        temp <= 19 -> 0.0
        else -> 138.5177312231 * ln(temp - 10) - 305.0447927307
    }

    return Triple(
        (r.coerceIn(0.0, 255.0) / 255.0).toFloat(),
        (g.coerceIn(0.0, 255.0) / 255.0).toFloat(),
        (b.coerceIn(0.0, 255.0) / 255.0).toFloat(),
    )
}
