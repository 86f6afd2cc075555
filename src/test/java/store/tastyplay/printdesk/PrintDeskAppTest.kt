/*
 * Drives the whole app through MainActivity as a person would, finding every control by its
 * visible Russian text, so renaming a label breaks these tests. Helpers type into fields by their
 * label, and pick answers the document picker that a click launched by handing back a temporary
 * file through Robolectric's shadow activity. Restarts use the scenario's recreate. The
 * StoreBilling owned set is emptied after each test, so a PRO product added by one test never
 * reaches the next.
 */
package store.tastyplay.printdesk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import billing.StoreBilling
import java.io.File
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Each job as a person does it, through MainActivity, on a screen tall enough to show it all. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp")
class PrintDeskAppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * StoreBilling is one object shared by all tests, so without this, products added to owned
     * would stay owned in later tests.
     */
    @After fun unbuy() = StoreBilling.owned.clear()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Replaces the field's whole content, so an empty string clears it.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    /**
     * Matches part of a node's text and only checks that the node exists, not that it is on
     * screen.
     */
    private fun shows(text: String) = rule.onNodeWithText(text, substring = true).assertExists()
    private fun gone(text: String) = rule.onNodeWithText(text, substring = true).assertDoesNotExist()
    /**
     * Polls for up to 5000 ms for text that does not show at once after a pick, and fails on
     * timeout.
     */
    private fun waitFor(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Answers the document picker that the last click opened with this file. */
    private fun pick(file: File) = shadowOf(rule.activity).run {
        // Takes the intent that the last click started for a result and answers it with RESULT_OK
        // and a file Uri, so this must follow a click that opened a picker.
        receiveResult(peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * The field labels come from deskProfileFields; if the save is refused, the editor stays open
     * and no profile is added.
     */
    private fun addProfile(button: String, vararg values: Pair<String, String>) {
        click(button)
        values.forEach { (label, value) -> type(label, value) }
        click("Сохранить")
    }

    /**
     * An empty file serves as the target that an export writes into.
     */
    private fun file(text: String) = File.createTempFile("print", ".txt").apply { writeText(text) }

    @Test fun demoFillsTheFormAndPrices() {
        click("Пример DEMO")
        shows("DEMO PLA")
        // The batch price is twice the item price: 2 × 164,06 = 328,12.
        shows("Цена изделия: 164,06 ₽")
        shows("Цена партии: 328,12 ₽")
    }

    @Test fun emptiedMassShowsTheCalculatorsMessage() {
        click("Пример DEMO")
        type("Масса партии, г", "")
        // Mass allows 3 decimals, while the prices in PrintRulesTest allow only 2.
        shows("Масса партии: введите число, не более 3 знаков после запятой")
    }

    @Test fun policyDialogOpensAndCloses() {
        click("Политика приложения")
        shows("ничего никуда не отправляет")
        click("Закрыть")
        gone("ничего никуда не отправляет")
    }

    @Test fun buyingProIsAnsweredUnpaid() {
        click("Купить PRO")
        // StoreBilling.purchase always answers false, so the app shows a toast, keeps the buy
        // button and ProPurchase stays inactive.
        assertEquals("Покупка PRO не завершена", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Купить PRO").assertIsDisplayed()
        assertFalse(ProPurchase(rule.activity).active())
    }

    @Test fun gcodeFillsMassAndTime() {
        click("Пример DEMO")
        click("Из G-code")
        // 1h 2m 5s is 62 minutes plus 5/60, about 62.083, which the form shows as 62.09.
        pick(file("; total filament used [g] = 12.34\n; estimated printing time (normal mode) = 1h 2m 5s\n"))
        waitFor("Данные из G-code")
        click("Подставить")
        rule.onNodeWithText("12.34").assertExists()
        rule.onNodeWithText("62.09").assertExists()
        shows("Цена изделия: 94,69 ₽")
    }

    @Test fun binaryGcodeIsRefused() {
        click("Из G-code")
        pick(file("G1 X0\u0000"))
        // The idle wait inside the loop lets the main looper run, so the toast can be posted
        // before it is read.
        rule.waitUntil(5_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Бинарный формат не поддерживается"))
        // After the refusal, the form still names manual input as its source.
        shows("Источник: Ручной ввод")
    }

    @Test fun profilesFillTheForm() {
        click("Пример DEMO")
        addProfile("+ Материал", "Название" to "PETG", "₽ за кг" to "2000")
        addProfile("+ Принтер", "Название" to "Mk4", "Ватт" to "100", "₽ за час" to "30")
        // Each profile button reads as the name, then each other value with its field label.
        click("PETG: 2000 ₽ за кг")
        click("Mk4: 100 Ватт, 30 ₽ за час")
        rule.onNodeWithText("2000").assertExists()
        shows("Цена изделия: 163,28 ₽")
    }

    @Test fun profileIsEditedAndDeleted() {
        addProfile("+ Материал", "Название" to "PETG", "₽ за кг" to "2000")
        click("Править")
        type("₽ за кг", "2500")
        click("Сохранить")
        shows("PETG: 2500 ₽ за кг")
        click("Удалить")
        gone("PETG")
    }

    @Test fun refusedProfileValueKeepsTheEditorOpen() {
        addProfile("+ Материал", "Название" to "PETG")
        // With no cost given, the editor shows the calculator's own message for the price field
        // and stays open.
        shows("Цена материала: введите число, не более 2 знаков после запятой")
        rule.onNodeWithText("Сохранить").assertExists()
    }

    @Test fun bookSurvivesARestartAndADamagedOneIsNotUsed() {
        addProfile("+ Материал", "Название" to "PETG", "₽ за кг" to "2000")
        // Recreating the activity reloads the book from print-book.json in filesDir.
        rule.activityRule.scenario.recreate()
        shows("PETG")
        // validatePrintBook refuses schema 2, so the app loads none of this book and shows a
        // toast.
        File(rule.activity.filesDir, "print-book.json").writeText("{\"schema\": 2}")
        rule.activityRule.scenario.recreate()
        gone("PETG")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Книга не загружена"))
    }

    private fun saveDemo() {
        click("Пример DEMO")
        click("Сохранить расчёт")
    }

    @Test fun savedCalculationIsListedAndOpens() {
        saveDemo()
        rule.activityRule.scenario.recreate()
        // A record's label starts with the day it was saved, so the test builds it with
        // LocalDate.now().
        click("${LocalDate.now()} DEMO — партия держателей 328,12 ₽")
        shows("Клиент: DEMO Client")
        click("Закрыть")
        click("Открыть расчёт")
        shows("Цена изделия: 164,06 ₽")
    }

    @Test fun recordIsDeletedOnlyAfterTheQuestion() {
        saveDemo()
        click("${LocalDate.now()} DEMO — партия держателей 328,12 ₽")
        click("Удалить запись")
        // Cancelling the question leaves the record in place.
        click("Отмена")
        shows("DEMO — партия держателей 328,12 ₽")
        click("Удалить запись")
        click("Удалить")
        gone("DEMO — партия держателей 328,12 ₽")
    }

    @Test fun csvExportIsPro() {
        saveDemo()
        click("Экспорт CSV")
        // Without PRO, the button only shows a toast and starts no picker.
        assertTrue(ShadowToast.showedToast("Экспорт CSV — функция PRO"))
        assertNull(shadowOf(rule.activity).peekNextStartedActivityForResult())
        StoreBilling.owned += PRO_PRODUCT
        click("Экспорт CSV")
        val csv = file("")
        pick(csv)
        // Rows end in CRLF, so the three parts are the header, the one saved record and the empty
        // tail after the last CRLF.
        val lines = csv.readText().split("\r\n")
        assertTrue(lines[0].startsWith("\uFEFFДата записи;Проект;"))
        // The row uses the column order that printHistoryCsv gives in PrintRulesTest.
        assertTrue(lines[1].endsWith(";328.12;75.72;Учебные DEMO, не реальные расходы"))
        assertEquals(3, lines.size)
    }

    @Test fun exportedBookImportsAfterTheQuestion() {
        StoreBilling.owned += PRO_PRODUCT
        saveDemo()
        click("Экспорт книги")
        val exported = file("")
        pick(exported)
        addProfile("+ Материал", "Название" to "PETG", "₽ за кг" to "2000")
        click("Импорт книги")
        pick(exported)
        // The imported book replaces the current one whole: the profile added after the export is
        // gone and the saved record is back.
        click("Заменить книгу")
        gone("PETG")
        shows("DEMO — партия держателей 328,12 ₽")
        click("Импорт книги")
        // An empty JSON object fails the whole-book check.
        pick(file("{}"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Книга не принята"))
    }
}
