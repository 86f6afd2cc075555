package store.tastyplay.printdesk

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.math.BigDecimal
import java.util.Locale
import org.json.JSONObject

/**
 * This locale supplies the comma as decimal mark and a space-like group separator, so 1234.5
 * prints as "1 234,50 ₽" and the tests match text such as "164,06 ₽".
 */
private val RUSSIAN = Locale.forLanguageTag("ru-RU")

/** Two decimals in Russian format, e.g. 1 234,50 ₽. */
fun deskMoney(value: BigDecimal) = "%,.2f ₽".format(RUSSIAN, value)

/** UTF-8 with a BOM, ';' between cells, CRLF after each row; cells with ';', '"', CR or LF are quoted. */
fun deskCsv(rows: List<List<String>>): ByteArray = rows.joinToString("", "\uFEFF") { row ->
    row.joinToString(";", postfix = "\r\n") { cell ->
        if (cell.any { it in ";\"\r\n" }) "\"${cell.replace("\"", "\"\"")}\"" else cell
    }
}.toByteArray()

/** An AlertDialog whose buttons show label objects; the dismiss button and a tap outside call onDismiss. */
@Composable
internal fun DeskDialog(
    confirmLabel: @Composable RowScope.() -> Unit,
    onConfirm: () -> Unit,
    dismissLabel: (@Composable RowScope.() -> Unit)?,
    onDismiss: () -> Unit,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) = AlertDialog(
    onDismiss, { TextButton(onConfirm, content = confirmLabel) },
    dismissButton = dismissLabel?.let { { TextButton(onDismiss, content = it) } }, title = title, text = text,
)

/** The fields of each profile type, by key, the name first; the other keys are PrintInput's too. */
internal val deskProfileFields = mapOf(
    "material" to listOf("name" to "Название", "costKg" to "₽ за кг"),
    "printer" to listOf("name" to "Название", "watts" to "Ватт", "machineHour" to "₽ за час"),
)

/**
 * Edits a copy of the profile. Save checks the name here; onSave checks the numbers with the book
 * and gives a refusal's message, which keeps the dialog open.
 */
@Composable
internal fun DeskProfileEditor(profile: JSONObject, onSave: (JSONObject) -> String?, onCancel: () -> Unit) {
    // getValue throws for a type with no entry in deskProfileFields, and getString throws when the
    // profile has no "type"; the editor only handles "material" and "printer".
    val fields = deskProfileFields.getValue(profile.getString("type"))
    // Not keyed, so the texts are read from the profile once. A different profile given to the
    // same composition keeps the old texts. A missing key starts as "".
    val values = remember { fields.map { mutableStateOf(profile.optString(it.first)) } }
    // "" means no error. The error Text below stays in the layout either way and just shows
    // nothing.
    var error by remember { mutableStateOf("") }
    DeskDialog(DeskKitComposables.saveLabel, {
        // Edits go into a copy made through toString, so the caller's profile is untouched until
        // onSave. Keys outside the fields, such as "type", carry over.
        val next = JSONObject(profile.toString())
        // Every field is stored trimmed and as a string, numbers included; checking them is
        // onSave's job.
        fields.forEachIndexed { i, (key, _) -> next.put(key, values[i].value.trim()) }
        val name = next.getString("name")
        // The name is measured after trimming. onSave returning null gives "", which clears the
        // message; any text it returns is shown and Save can be pressed again.
        error = (if (name.isBlank() || name.length > 120) "Название: от 1 до 120 знаков" else onSave(next)).orEmpty()
    }, DeskKitComposables.cancelLabel, onCancel, text = {
        Column {
            fields.forEachIndexed { i, (_, label) ->
                OutlinedTextField(values[i].value, { values[i].value = it }, label = { Text(label) })
            }
            Text(error, color = MaterialTheme.colorScheme.error)
        }
    })
}
