/*
 * Hosts a Compose screen for costing print jobs: a form of PrintInput fields, material and printer
 * profiles, and a list of saved calculations, all kept in one JSON book. The book is read once
 * from print-book.json in app storage. Every change goes through edit, which copies the book,
 * applies the change, validates the copy and writes it before updating state. Dialogs are driven
 * by nullable state: setting a value shows its dialog and clearing it closes it. G-code reading,
 * CSV and book export, and book import go through system document pickers, with CSV export and
 * import gated by ProUi.guard.
 */
package store.tastyplay.printdesk

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts.CreateDocument
import androidx.activity.result.contract.ActivityResultContracts.OpenDocument
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ProUi is installed before the content is set, and it is released in onDestroy before the
        // superclass call.
        ProUi.install(this)
        setContent { PrintDeskApp() }
    }

    override fun onDestroy() {
        ProUi.release(this)
        super.onDestroy()
    }
}

/** The editable PrintInput fields, by their JSON key, with their labels. */
private val printFields = listOf(
    "title" to "Проект", "client" to "Клиент", "material" to "Материал", "printer" to "Принтер",
    "grams" to "Масса партии, г", "minutes" to "Время партии, мин", "quantity" to "Количество, шт",
    "costKg" to "Цена материала, ₽/кг", "watts" to "Мощность, Вт", "kwhPrice" to "Тариф, ₽/кВт·ч",
    "machineHour" to "Час принтера, ₽", "laborMinutes" to "Минуты труда", "laborHour" to "Час труда, ₽",
    "packaging" to "Упаковка, ₽", "reserve" to "Резерв, ₽", "markup" to "Наценка, %",
)

/**
 * Shown as the body of the policy dialog opened from the form's button.
 */
private const val POLICY = "Книга расчётов и профили хранятся только в памяти приложения на этом устройстве. " +
    "Приложение ничего никуда не отправляет. Файлы читаются и пишутся только там, где их выбираете вы. " +
    "PRO покупается через магазин приложений."

@Composable
fun PrintDeskApp() {
    MaterialTheme { MainActivityComposables.proShellContent() }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PrintApp() {
    // The form state; every field edit builds a new PrintInput through a JSON round trip.
    var input by remember { mutableStateOf(PrintInput()) }
    var policy by remember { mutableStateOf(false) }
    // Pairs the summary with the file's display name; a non-null value shows the G-code dialog.
    var gcode by remember { mutableStateOf<Pair<GcodeSummary, String>?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    fun toast(text: String?) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    val bookFile = File(context.filesDir, "print-book.json")
    // Loaded once per composition: a missing file gives printSeed(), and a parse or validation
    // failure toasts and also falls back to the seed, leaving the file on disk untouched until the
    // next successful save.
    var book by remember {
        mutableStateOf(
            if (!bookFile.exists()) printSeed()
            else runCatching { JSONObject(bookFile.readText()).also(::validatePrintBook) }
                .getOrElse { toast("Книга не загружена: ${it.message ?: "файл повреждён"}"); printSeed() },
        )
    }
    // Non-null opens the profile editor for this object, new or existing.
    var profile by remember { mutableStateOf<JSONObject?>(null) }
    // The saved calculation whose details dialog is open.
    var record by remember { mutableStateOf<JSONObject?>(null) }
    var askDelete by remember { mutableStateOf(false) }
    // A validated book waiting for the user to confirm replacement.
    var imported by remember { mutableStateOf<JSONObject?>(null) }
    // The cast expects the hosting context to be a ComponentActivity, which ProUi.guard receives.
    val activity = context as ComponentActivity

    /** Checks the book and writes it at once; gives the refusal's message, or null when saved. */
    fun save(next: JSONObject) = runCatching {
        // Validation runs before writing, so a refused book never reaches disk, and state changes
        // only after the write succeeds; a failure at any step leaves the current book in place.
        validatePrintBook(next)
        bookFile.writeText(next.toString())
        book = next
    }.exceptionOrNull()?.let { it.message ?: "Книга не прошла проверку" }
    // The toString and parse round trip gives a deep copy, so the change cannot alter the book on
    // screen before it passes validation.
    fun edit(change: JSONObject.() -> Unit) = save(JSONObject(book.toString()).apply(change))
    fun newProfile(type: String) {
        // The count includes both profile types.
        if (book.getJSONArray("profiles").length() >= 50) toast("Не более 50 профилей")
        else profile = JSONObject().put("id", UUID.randomUUID().toString()).put("type", type)
    }
    // Read off the main thread; leaving the screen cancels the scope, which interrupts the read.
    val pickGcode = rememberLauncherForActivityResult(OpenDocument()) { uri ->
        if (uri != null) scope.launch(Dispatchers.Main) {
            // Takes the provider's display name, then the URI's last path segment, then an empty
            // string.
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment.orEmpty()
            runCatching {
                // runInterruptible lets cancellation interrupt the IO thread, which the reader
                // notices between blocks. The reader closes the opened stream through use. A null
                // stream throws inside runCatching and is shown as a toast, while cancellation
                // produces no toast.
                runInterruptible(Dispatchers.IO) { readGcodeComments(context.contentResolver.openInputStream(uri)!!) }
            }.onSuccess { gcode = it to name }.onFailure { if (it !is CancellationException) toast(it.message) }
        }
    }
    fun write(uri: Uri?, bytes: () -> ByteArray) {
        // bytes() runs inside runCatching, so a failure while building the content is toasted like
        // a write failure; use closes the stream.
        if (uri != null) runCatching { context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes()) } }
            .onFailure { toast(it.message) }
    }
    val exportCsv = rememberLauncherForActivityResult(CreateDocument("text/csv")) { uri ->
        write(uri) { printHistoryCsv(book.printRows("calculations")) }
    }
    // Written with a two-space indent, unlike the compact file kept in app storage.
    val exportBook = rememberLauncherForActivityResult(CreateDocument("application/json")) { uri ->
        write(uri) { book.toString(2).toByteArray() }
    }
    val importBook = rememberLauncherForActivityResult(OpenDocument()) { uri ->
        if (uri != null) runCatching {
            // The whole file is read, parsed and validated here, but the book is replaced only
            // after the confirmation dialog, whose save validates it again.
            JSONObject(context.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }).also(::validatePrintBook)
        }.onSuccess { imported = it }.onFailure { toast("Книга не принята: ${it.message ?: "файл повреждён"}") }
    }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
        FlowRow {
            // Replaces the whole form, including its source.
            OutlinedButton({ input = PrintInput.demo() }, content = MainActivityComposables.demoLabel)
            OutlinedButton({ pickGcode.launch(arrayOf("*/*")) }, content = MainActivityComposables.fromGcodeLabel)
            OutlinedButton({ policy = true }, content = MainActivityComposables.appPolicyLabel)
            OutlinedButton({ newProfile("material") }, content = MainActivityComposables.addMaterialLabel)
            OutlinedButton({ newProfile("printer") }, content = MainActivityComposables.addPrinterLabel)
        }
        // Materials, then printers; tapping a name puts the profile into the form.
        book.printRows("profiles").sortedBy { it.getString("type") != "material" }.forEach { p ->
            val (name, values) = deskProfileFields.getValue(p.getString("type")).let { it.first() to it.drop(1) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({
                    // Only the profile's keys are overwritten; all other form fields keep their
                    // values.
                    input = PrintInput.fromJson(input.toJson().apply {
                        put(p.getString("type"), p.getString(name.first))
                        values.forEach { (key, _) -> put(key, p.getString(key)) }
                    })
                }, Modifier.weight(1f)) {
                    Text("${p.getString("name")}: ${values.joinToString { (key, label) -> "${p.getString(key)} $label" }}")
                }
                TextButton({ profile = p }, content = MainActivityComposables.editLabel)
                // Deletes at once without a confirmation step; a refusal message from edit is
                // toasted.
                TextButton({ edit { removeRow("profiles", p.getString("id")) }?.let(::toast) }, content = MainActivityComposables.deleteLabel)
            }
        }
        // Read once per composition for the displayed values; each change handler rebuilds from
        // the current input when it runs.
        val json = input.toJson()
        printFields.forEach { (key, label) ->
            OutlinedTextField(
                json.getString(key), { input = PrintInput.fromJson(input.toJson().put(key, it)) },
                Modifier.fillMaxWidth(), label = { Text(label) },
            )
        }
        Text("Источник: ${input.source}")
        // A throwing calculation shows its message in place of the breakdown and disables the save
        // button.
        val result = runCatching { calculatePrint(input) }
        result.onSuccess { r ->
            listOf(
                "Материал" to r.material, "Электричество" to r.electricity, "Принтер" to r.machine,
                "Труд" to r.labor, "Упаковка" to r.packaging, "Резерв" to r.reserve,
                "Затраты" to r.totalCost, "Цена изделия" to r.unitPrice, "Цена партии" to r.batchPrice,
                "Разница до налогов и комиссий" to r.beforeTaxDifference,
            ).forEach { (label, value) -> Text("$label: ${deskMoney(value)}") }
        }.onFailure { Text(it.message.orEmpty(), color = MaterialTheme.colorScheme.error) }
        FlowRow {
            Button({
                // Only the date and the input are stored; the price is recomputed from the input
                // whenever the list is drawn.
                if (book.getJSONArray("calculations").length() >= 500) toast("Не более 500 расчётов")
                else edit {
                    getJSONArray("calculations").put(
                        JSONObject().put("id", UUID.randomUUID().toString())
                            .put("savedDate", LocalDate.now().toString()).put("input", input.toJson()),
                    )
                }?.let(::toast)
            }, enabled = result.isSuccess) { Text("Сохранить расчёт") }
            // Goes through ProUi.guard with a feature label, as does import; book export is not
            // gated.
            OutlinedButton({ ProUi.guard(activity, "Экспорт CSV") { exportCsv.launch("print-history.csv") } }) { Text("Экспорт CSV") }
            OutlinedButton({ exportBook.launch("print-book.json") }) { Text("Экспорт книги") }
            OutlinedButton({ ProUi.guard(activity, "Импорт книги") { importBook.launch(arrayOf("*/*")) } }) { Text("Импорт книги") }
        }
        // Newest first: each save is added at the end.
        book.printRows("calculations").reversed().forEach { row ->
            val saved = PrintInput.fromJson(row.getJSONObject("input"))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${row.getString("savedDate")} ${saved.title.ifBlank { "Расчёт" }} ${deskMoney(calculatePrint(saved).batchPrice)}",
                    Modifier.weight(1f).clickable { record = row },
                )
                // Loads the saved input into the form, replacing what is there.
                TextButton({ input = saved }, content = MainActivityComposables.openCalcLabel)
            }
        }
    }
    // Both buttons simply close the dialog.
    if (policy) DeskDialog(
        MainActivityComposables.closeDialogLabel, { policy = false }, null, { policy = false },
        text = { Text(POLICY) },
    )
    gcode?.let { (summary, name) ->
        DeskDialog(MainActivityComposables.applyLabel, {
            // Fields the reader left null keep their form values, so a file without a time updates
            // only the mass; the source text is cut to 120 chars.
            input = input.copy(
                grams = summary.grams?.toPlainString() ?: input.grams,
                minutes = summary.minutes?.toPlainString() ?: input.minutes,
                source = "G-code: $name".take(120),
            )
            gcode = null
        }, MainActivityComposables.cancelDialogLabel, { gcode = null }, MainActivityComposables.gcodeDataText) {
            Text(
                "Масса: ${summary.grams?.let { "${it.toPlainString()} г" } ?: "не определено"}\n" +
                    "Время: ${summary.minutes?.let { "${it.toPlainString()} мин" } ?: "не определено"}\n" +
                    "${summary.note}\nПрочитано байт: ${summary.bytes}",
            )
        }
    }
    record?.let { row ->
        val saved = PrintInput.fromJson(row.getJSONObject("input"))
        /**
         * Delete does not remove anything yet; it opens a second confirmation dialog.
         */
        DeskDialog(
            MainActivityComposables.deleteRecordLabel, { askDelete = true },
            MainActivityComposables.closeRecordLabel, { record = null },
        ) { Text(printQuoteLines(saved, calculatePrint(saved)).joinToString("\n")) }
        if (askDelete) DeskDialog(MainActivityComposables.deleteRecordConfirmLabel, {
            // The confirmed delete removes the row by id and closes both dialogs, whether or not
            // the save was refused.
            edit { removeRow("calculations", row.getString("id")) }?.let(::toast)
            askDelete = false
            record = null
        }, MainActivityComposables.cancelRecordLabel, { askDelete = false },
            MainActivityComposables.deleteRecordQuestionText, MainActivityComposables.deleteRecordWarningText)
    }
    imported?.let { next ->
        DeskDialog(MainActivityComposables.replaceBookLabel, { save(next)?.let(::toast); imported = null },
            MainActivityComposables.cancelReplaceLabel, { imported = null }, MainActivityComposables.replaceBookQuestionText)
    }
    // The editor's save gets edit's message, or null; only a null result closes the editor.
    profile?.let { DeskProfileEditor(it, { next -> edit { putRow("profiles", next) }.also { if (it == null) profile = null } }) { profile = null } }
}

/** Puts the row in place of the one with its id, or adds it at the end. */
private fun JSONObject.putRow(key: String, row: JSONObject) = getJSONArray(key).let { rows ->
    rows.put(rows.indexOfId(row.getString("id")) ?: rows.length(), row)
}

/**
 * Removes the first row whose id matches.
 */
private fun JSONObject.removeRow(key: String, id: String) = getJSONArray(key).let { it.remove(it.indexOfId(id)!!) }

/**
 * A linear scan that returns the first matching index, or null when no row has that id.
 */
private fun JSONArray.indexOfId(id: String) = (0 until length()).firstOrNull { getJSONObject(it).getString("id") == id }
