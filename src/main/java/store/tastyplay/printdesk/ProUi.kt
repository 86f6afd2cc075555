package store.tastyplay.printdesk

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap

object ProUi {
    var revision by mutableIntStateOf(0)
    /**
     * One controller per live activity, keyed by the instance; release must run on teardown or the
     * activity stays referenced.
     */
    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()

    fun install(activity: ComponentActivity) {
        // Installing twice for the same activity keeps the first controller.
        if (!controllers.containsKey(activity)) {
            controllers[activity] = ProController(activity)
        }
    }

    fun release(activity: ComponentActivity) {
        controllers.remove(activity)
    }

    fun show(activity: ComponentActivity) {
        // Does nothing for an activity that was never installed or already released.
        controllers[activity]?.show()
    }

    fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) {
        // Checked on every call, so a purchase takes effect without reinstalling.
        if (ProPurchase(activity).active()) {
            action()
        } else {
            Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show()
            show(activity)
        }
    }
}
