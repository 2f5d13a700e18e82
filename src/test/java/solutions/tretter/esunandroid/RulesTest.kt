/*
 * JVM tests of the stored preferences, the kelvin-to-RGB conversion and the view model's clamping.
 * Each test runs on an emptied store.
 */
package solutions.tretter.esunandroid

import android.os.Looper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before
    fun emptyStore() = clearStore()

    @Test
    fun preferencesReadBackPresetsAndDropUnmatchedSelections() = runBlocking {
        val prefs = preferences()
        // Overwrites preset 1 of the defaults 3000, 4500 and 6000.
        prefs.saveTemperature(1, 5200)
        prefs.saveBrightness(0.8f)
        prefs.saveSelectedTemperature(5200)
        // 7 is not a timer preset, so this selection reads back as null.
        prefs.saveSelectedTimerMinutes(7)
        val state = prefs.state.first()
        assertEquals(listOf(3000, 5200, 6000), state.temperatures)
        assertEquals(0.8f, state.brightness)
        assertEquals(5200, state.selectedTemperature)
        assertNull(state.selectedTimerMinutes)

        // Once the preset no longer holds 5200, the selection that matched it is dropped.
        prefs.saveTemperature(1, 5300)
        assertNull(prefs.state.first().selectedTemperature)
    }

    @Test
    fun kelvinToRgbBranchesAndClamps() {
        // Values below 1000 K give the same colour as 1000 K, which has no blue.
        assertEquals(kelvinToRgb(1000), kelvinToRgb(500))
        assertEquals(0f, kelvinToRgb(1000).third)
        val warm = kelvinToRgb(3000)
        assertEquals(1f, warm.first)
        assertTrue(warm.third > 0f && warm.third < 1f)
        // 6600 K gives pure white.
        assertEquals(Triple(1f, 1f, 1f), kelvinToRgb(6600))
        val cold = kelvinToRgb(10_000)
        assertTrue(cold.first < 1f && cold.second < 1f)
        assertEquals(1f, cold.third)
        // Values above 40000 K give the same colour as 40000 K.
        assertEquals(kelvinToRgb(40_000), kelvinToRgb(50_000))
    }

    @Test
    fun viewModelClampsValues() {
        val vm = MainViewModel(preferences())
        vm.setBrightness(0f)
        // A brightness of 0 is raised to the 0.05 floor.
        assertEquals(0.05f, vm.ui.value.brightness)
        vm.updatePresetTemperature(0, 1500)
        val deadline = System.currentTimeMillis() + 5_000
        // 1500 K is expected to be stored as 2000. The loop idles the main looper until the write
        // lands, and fails after 5 s.
        while (storedState().run { temperatures[0] != 2000 }) {
            assertTrue(System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
