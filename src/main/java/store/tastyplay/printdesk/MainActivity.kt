package store.tastyplay.printdesk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Install and release are paired with this activity's lifecycle, and release runs before
        // the superclass teardown.
        ProUi.install(this)
        setContent { PrintDeskApp() }
    }

    override fun onDestroy() {
        ProUi.release(this)
        super.onDestroy()
    }
}
