/*
 * Gates PRO features behind ownership of a single store product and offers its purchase. ProUi
 * keeps one ProController per activity, added by install and dropped by release, and show reaches
 * the purchase flow only through that registry. Ownership is asked of StoreBilling at each check,
 * and a completed purchase bumps the observable revision so ProShell's header redraws.
 */
package store.tastyplay.printdesk

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import billing.StoreBilling
import java.util.concurrent.ConcurrentHashMap

object ProUi {
    /**
     * Compose snapshot state that serves only as a change signal for the key block in ProShell.
     */
    var revision by mutableIntStateOf(0)
    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()

    fun install(activity: ComponentActivity) {
        // Without this registration, show and the purchase prompt from guard do nothing for that
        // activity.
        if (!controllers.containsKey(activity)) {
            controllers[activity] = ProController(activity)
        }
    }

    /**
     * Call when the activity goes away so the map holds no reference to it.
     */
    fun release(activity: ComponentActivity) {
        controllers.remove(activity)
    }

    fun show(activity: ComponentActivity) {
        controllers[activity]?.show()
    }

    /**
     * Runs action only while the product is owned; otherwise it shows a toast naming scope and
     * opens the purchase flow.
     */
    fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) {
        if (ProPurchase(activity).active()) {
            action()
        } else {
            Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show()
            show(activity)
        }
    }
}

internal const val PRO_PRODUCT = "printdesk_pro"

class ProPurchase(activity: ComponentActivity) {
    fun active() = StoreBilling.isOwned(PRO_PRODUCT)
}

class ProController(private val activity: ComponentActivity) {
    fun show() = StoreBilling.purchase(PRO_PRODUCT) { bought ->
        if (bought) ProUi.revision++
        else Toast.makeText(activity, "Покупка PRO не завершена", Toast.LENGTH_LONG).show()
    }
}

@Composable
fun ProShell(content: @Composable () -> Unit) {
    // Requires hosting in a ComponentActivity, since any other context makes this cast throw.
    val activity = LocalContext.current as ComponentActivity
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        key(ProUi.revision) {
            if (ProPurchase(activity).active()) Text("PRO")
            else Button({ ProUi.show(activity) }) { Text("Купить PRO") }
        }
        content()
    }
}
