/*
 * Checks the calculator, decimal parsing, CSV quoting, G-code comment reading and book validation
 * directly, without any screen. Each case gives an input and the exact value or refusal message
 * the code must produce.
 */
package store.tastyplay.printdesk

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test

/** The rules the jobs rest on, without the screen. */
class PrintRulesTest {
    /**
     * Power and machine costs are zero, so the total is material only: 100 g at 1000 ₽ per kg is
     * 100.00.
     */
    private val plain = PrintInput(
        grams = "100", minutes = "60", quantity = "3", costKg = "1000",
        watts = "0", kwhPrice = "0", machineHour = "0",
    )

    /**
     * Returns the refusal's message, so the exact text can be compared.
     */
    private fun refused(x: PrintInput) = assertThrows(IllegalArgumentException::class.java) { calculatePrint(x) }.message

    @Test fun calculatorRoundsEachItemUpAndChecksInput() {
        val r = calculatePrint(plain)
        assertEquals(BigDecimal("100.00"), r.totalCost)
        // 100.00 / 3 is 33.333…, rounded up to 33.34; the batch is then 3 × 33.34 = 100.02.
        assertEquals(BigDecimal("33.34"), r.unitPrice)
        assertEquals(BigDecimal("100.02"), r.batchPrice)
        assertEquals(BigDecimal("50.00"), calculatePrint(plain.copy(grams = "50,0")).material)
        // Surrounding spaces are dropped and a comma is read as the decimal point.
        assertEquals(BigDecimal("12.5"), printDecimal(" 12,5 ", "X"))
        assertEquals("Цена материала: введите число, не более 2 знаков после запятой", refused(plain.copy(costKg = "1.005")))
        assertEquals("Количество: целое от 1 до 10000", refused(plain.copy(quantity = "0")))
        assertEquals("Количество: не более 10000", refused(plain.copy(quantity = "10001")))
        assertEquals("Масса партии: число вне допустимого диапазона", refused(plain.copy(grams = "0")))
    }

    @Test fun csvQuotesOnlyCellsThatNeedIt() {
        val csv = String(deskCsv(listOf(listOf("a", "b;c", "say \"hi\""), listOf("line\nbreak"))))
        assertEquals("\uFEFFa;\"b;c\";\"say \"\"hi\"\"\"\r\n\"line\nbreak\"\r\n", csv)
    }

    private fun gcode(vararg lines: String) = readGcodeComments(lines.joinToString("\n").byteInputStream())

    @Test fun gcodeMassNeedsOneUnambiguousValue() {
        // A line that lists two masses gives no single value.
        assertNull(gcode("; filament used [g] = 1.5, 2.5").grams)
        // Two total lines that disagree give no mass.
        assertNull(gcode("; total filament used [g] = 3", "; total filament used [g] = 4").grams)
        // The total key wins, and a last line without a newline still counts.
        assertEquals(BigDecimal("3"), gcode("; filament used [g] = 9", "; total filament used [g] = 3").grams)
        // Padding the line past 9000 characters leaves its mass unread.
        assertNull(gcode("; total filament used [g] = 5" + " ".repeat(9000)).grams)
    }

    @Test fun gcodeTimeDropsRepeatedUnitsAndOverlongTimes() {
        val time = "; estimated printing time (normal mode) = "
        // 60 + 2 + 5/60 minutes is about 62.083, given as 62.09.
        assertEquals(BigDecimal("62.09"), gcode(time + "1h 2m 5s").minutes)
        assertNull(gcode(time + "1h 1h").minutes)
        assertNull(gcode(time + "32d").minutes)
    }

    /**
     * Builds a UUID-shaped id with n zero-padded into its last 12 digits, so id(1) ends in
     * 000000000001.
     */
    private fun id(n: Int) = "00000000-0000-0000-0000-%012d".format(n)
    private fun book(profiles: List<JSONObject> = listOf(), calculations: List<JSONObject> = listOf()) =
        printSeed().put("profiles", JSONArray(profiles)).put("calculations", JSONArray(calculations))
    private fun material(id: String, type: String = "material") =
        JSONObject().put("id", id).put("type", type).put("name", "PLA").put("costKg", "1000")
    private fun saved(date: String, input: PrintInput = PrintInput.demo()) =
        JSONObject().put("id", id(9)).put("savedDate", date).put("input", input.toJson())
    /**
     * Any exception counts as a refusal here.
     */
    private fun refused(book: JSONObject) = assertThrows(Exception::class.java) { validatePrintBook(book) }

    @Test fun bookIsCheckedWhole() {
        validatePrintBook(book(listOf(material(id(1))), listOf(saved("2026-12-12"))))
        refused(printSeed().put("schema", 2))
        refused(printSeed().put("kind", "other"))
        // Each call from here on breaks one rule: a repeated id, a non-UUID id, a type other than
        // material or printer, a date not in ISO form, an ISO date earlier than allowed, and a
        // saved input whose mass is empty.
        refused(book(listOf(material(id(1)), material(id(1)))))
        refused(book(listOf(material("not-a-uuid"))))
        refused(book(listOf(material(id(1), "scanner"))))
        refused(book(calculations = listOf(saved("12.12.2026"))))
        refused(book(calculations = listOf(saved("1999-12-31"))))
        refused(book(calculations = listOf(saved("2026-12-12", PrintInput.demo().copy(grams = "")))))
    }

    @Test fun quoteFillsBlanksAndCsvRecomputesAmounts() {
        val quote = printQuoteLines(plain, calculatePrint(plain))
        // An empty project and an empty client are filled with default words in the quote.
        assertEquals(listOf("Проект: Расчёт", "Клиент: Не указан"), quote.take(2))
        val csv = String(printHistoryCsv(listOf(JSONObject().put("savedDate", "2026-12-12").put("input", plain.toJson()))))
        // The amounts are recomputed from the input: 100.00 total, 33.34 per item and 100.02 per
        // batch, and 0.02 equals 100.02 − 100.00.
        assertEquals(
            "2026-12-12;;;3;;;100;60;100.00;0.00;0.00;0.00;0.00;0.00;100.00;33.34;100.02;0.02;Ручной ввод",
            csv.split("\r\n")[1],
        )
    }
}
