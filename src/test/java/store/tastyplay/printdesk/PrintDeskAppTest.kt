package store.tastyplay.printdesk

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import billing.StoreBilling
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
}
