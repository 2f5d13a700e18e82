package solutions.tretter.esunandroid

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * The app's DataStore outlives each test, so every test starts by emptying it. Two edits leave an
 * empty file behind: DataStore may fail a read that races the write creating the file.
 */
fun clearStore() {
    // This is the same DataStore instance the app uses.
    val store = ApplicationProvider.getApplicationContext<Context>().dataStore
    runBlocking {
        // Writes a key so the file exists before it is cleared.
        store.edit { it[intPreferencesKey("file")] = 0 }
        store.edit { it.clear() }
    }
}

/**
 * Blocks until the store emits its current state.
 */
fun storedState(): AppState = runBlocking { preferences().state.first() }

/**
 * A new AppPreferences still reads and writes the one shared store.
 */
fun preferences() = AppPreferences(ApplicationProvider.getApplicationContext())
