/*
 * Robolectric UI tests that drive MainActivity through its Compose tree and check both the screen
 * and the persisted store. The rule chain empties the DataStore before the activity launches, so
 * each test starts from the default presets. Store writes land on the main looper, so the helpers
 * idle the shadow main looper while polling. Checks on stored values therefore wait for a
 * condition instead of reading once.
 */
package solutions.tretter.esunandroid

import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager.LayoutParams
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Not a rule on its own; it runs inside the chain below, after the store is cleared.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer statement clears the store before the compose rule launches the activity. In the
     * other order, the activity would read values left by an earlier test.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() = clearStore().let { base.evaluate() }
        }
    }.around(compose)

    /**
     * Matches any node offering SetProgress, which is the slider. onNode fails if more than one
     * node matches, so only one slider may be on screen.
     */
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * A long-press opens the edit dialog for that preset.
     */
    private fun longClick(text: String) = compose.onNodeWithText(text).performTouchInput { longClick() }

    // The store hands each edit to the main looper, which nothing else runs while waiting here.
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle().let { condition() } }

    /**
     * onAllNodes returns an empty list instead of throwing, so polling can continue until the text
     * appears.
     */
    private fun waitForText(text: String) =
        waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Selects both presets, starts the shine and waits until its "Brightness" text shows.
     */
    private fun startShine(temperature: String, timer: String) {
        click(temperature)
        click(timer)
        // Until the store answers, an earlier answer may still clear one of the selections.
        waitFor { storedState().run { selectedTemperature != null && selectedTimerMinutes != null } }
        click("Start")
        waitForText("Brightness")
    }

    @Test
    fun startShowsDefaultPresets() {
        // An emptied store yields these three temperatures and three timers.
        for (label in listOf("3000 K", "4500 K", "6000 K", "00:05", "00:10", "00:30")) {
            compose.onNodeWithText(label).assertExists()
        }
    }

    @Test
    fun pickedPresetsAreStoredAndEnableStart() {
        compose.onNodeWithText("Start").assertIsNotEnabled()
        click("4500 K")
        click("00:10")
        waitFor { storedState().run { selectedTemperature == 4500 && selectedTimerMinutes == 10 } }
        // After recreation, Start can only be enabled if both selections came back from the store.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Start").assertIsEnabled()
    }

    @Test
    fun temperatureEditIsKeptOnlyOnSave() {
        longClick("6000 K")
        // Moves the slider to 7000, which the dialog shows as "7000 K".
        compose.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(7000f) }
        compose.onNodeWithText("7000 K").assertExists()
        click("Cancel")
        compose.onNodeWithText("7000 K").assertDoesNotExist()

        longClick("3000 K")
        compose.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(5000f) }
        click("Save")
        waitForText("5000 K")
        // The store writes in order, so a cancelled edit would stand here already.
        assertEquals(listOf(5000, 4500, 6000), storedState().temperatures)
    }

    @Test
    fun timerEditStoresZeroAsOneMinute() {
        // Raises the 10-minute preset and then cancels. The assertion at the end proves it still
        // holds 10.
        longClick("00:10")
        compose.onNodeWithContentDescription("Increase Minutes ones").performClick()
        click("Cancel")

        longClick("00:05")
        // 5 - 5 = 0 minutes, which is expected to be stored and shown as 00:01.
        repeat(5) { compose.onNodeWithContentDescription("Decrease Minutes ones").performClick() }
        click("Save")
        waitForText("00:01")
        assertEquals(listOf(1, 10, 30), storedState().timersMinutes)
    }

    @Test
    fun shineLightsTheWindowUntilClosed() {
        startShine("6000 K", "00:05")
        val window = compose.activity.window
        // The default brightness from an empty store is applied to the window while shining.
        assertEquals(0.5f, window.attributes.screenBrightness)
        assertNotEquals(0, window.attributes.flags and LayoutParams.FLAG_KEEP_SCREEN_ON)
        compose.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        compose.waitForIdle()
        assertEquals(0.8f, window.attributes.screenBrightness)
        // The new brightness must also reach the store, not only the window.
        waitFor { storedState().brightness == 0.8f }

        // Closes the shine through the button with this content description.
        compose.onNodeWithContentDescription("Beenden").performClick()
        compose.onNodeWithText("Start").assertExists()
        // Closing hands brightness back to the system and drops keep-screen-on.
        assertEquals(LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.attributes.screenBrightness)
        assertEquals(0, window.attributes.flags and LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun shineClosesWhenTheTimerRunsOut() {
        // Writes a one-minute timer into slot 0, replacing the 5-minute preset.
        runBlocking { preferences().saveTimer(0, 1) }
        waitForText("00:01")
        startShine("3000 K", "00:01")
        // With auto-advance off, the clock moves only by the amounts given below.
        compose.mainClock.autoAdvance = false
        // At 59 s the one-minute shine is still open, so Start is absent.
        compose.mainClock.advanceTimeBy(59_000)
        compose.onNodeWithText("Start").assertDoesNotExist()
        // At 61 s the timer has run out and the main screen is back.
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("Start").assertExists()
    }

    @Test
    fun nightLightNoticeOpensItsSettings() {
        compose.onNodeWithText("Night Light settings").assertDoesNotExist()
        // The notice must stay hidden until the screen reads this setting again.
        Settings.Secure.putInt(compose.activity.contentResolver, "night_display_activated", 1)
        // Back from elsewhere, the screen reads the setting again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        click("Night Light settings")
        val activity = shadowOf(compose.activity)
        assertEquals("android.settings.NIGHT_DISPLAY_SETTINGS", activity.nextStartedActivity.action)

        // Where no activity handles that screen, the display settings open instead.
        shadowOf(compose.activity.application).checkActivities(true)
        // With activity checks on and only the display settings resolvable, starting the Night
        // Light intent throws ActivityNotFoundException, which takes the fallback path.
        shadowOf(compose.activity.packageManager).addResolveInfoForIntent(
            NightLight.displaySettingsIntent(),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Display" } },
        )
        click("Night Light settings")
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, activity.nextStartedActivity.action)
    }
}
