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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    @After fun unbuy() = StoreBilling.owned.clear()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    private fun shows(text: String) = rule.onNodeWithText(text, substring = true).assertExists()
    private fun waitFor(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Answers the document picker that the last click opened with this file. */
    private fun pick(file: File) = shadowOf(rule.activity).run {
        receiveResult(peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun file(text: String) = File.createTempFile("print", ".txt").apply { writeText(text) }

    @Test fun demoFillsTheFormAndPrices() {
        click("Пример DEMO")
        shows("DEMO PLA")
        shows("Цена изделия: 164,06 ₽")
        shows("Цена партии: 328,12 ₽")
    }

    @Test fun emptiedMassShowsTheCalculatorsMessage() {
        click("Пример DEMO")
        type("Масса партии, г", "")
        shows("Масса партии: введите число, не более 3 знаков после запятой")
    }

    @Test fun policyDialogOpensAndCloses() {
        click("Политика приложения")
        shows("ничего никуда не отправляет")
        click("Закрыть")
        rule.onNodeWithText("ничего никуда не отправляет", substring = true).assertDoesNotExist()
    }

    @Test fun buyingProIsAnsweredUnpaid() {
        click("Купить PRO")
        assertEquals("Покупка PRO не завершена", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Купить PRO").assertIsDisplayed()
        assertFalse(ProPurchase(rule.activity).active())
    }

    @Test fun gcodeFillsMassAndTime() {
        click("Пример DEMO")
        click("Из G-code")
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
        rule.waitUntil(5_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals(true, ShadowToast.getTextOfLatestToast().startsWith("Бинарный формат не поддерживается"))
        shows("Источник: Ручной ввод")
    }
}
