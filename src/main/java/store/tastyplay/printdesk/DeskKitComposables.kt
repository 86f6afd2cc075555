/*
 * Holds the Save and Cancel button labels as reusable composable lambdas that draw fixed Russian
 * text inside a row.
 */
package store.tastyplay.printdesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DeskKitComposables {

    val saveLabel: @Composable RowScope.() -> Unit = { Text("Сохранить") }

    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
}
