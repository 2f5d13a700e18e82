/*
 * Hosts the Compose UI: it builds the view model from preferences through its factory and hands it
 * to ESunApp, drawn edge to edge.
 */
package solutions.tretter.esunandroid

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {

    /**
     * viewModels creates the model lazily and keeps it across configuration changes.
     */
    private val vm: MainViewModel by viewModels {
        MainViewModel.Factory(AppPreferences(applicationContext))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ESunApp(vm)
        }
    }
}
