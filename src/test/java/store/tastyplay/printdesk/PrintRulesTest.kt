package store.tastyplay.printdesk

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules the jobs rest on, without the screen. */
class PrintRulesTest {
    private val plain = PrintInput(
        grams = "100", minutes = "60", quantity = "3", costKg = "1000",
        watts = "0", kwhPrice = "0", machineHour = "0",
    )

    private fun refused(x: PrintInput) = assertThrows(IllegalArgumentException::class.java) { calculatePrint(x) }.message

    @Test fun calculatorRoundsEachItemUpAndChecksInput() {
        val r = calculatePrint(plain)
        assertEquals(BigDecimal("100.00"), r.totalCost)
        assertEquals(BigDecimal("33.34"), r.unitPrice)
        assertEquals(BigDecimal("100.02"), r.batchPrice)
        assertEquals(BigDecimal("50.00"), calculatePrint(plain.copy(grams = "50,0")).material)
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
        assertNull(gcode("; filament used [g] = 1.5, 2.5").grams)
        assertNull(gcode("; total filament used [g] = 3", "; total filament used [g] = 4").grams)
        // The total key wins, and a last line without a newline still counts.
        assertEquals(BigDecimal("3"), gcode("; filament used [g] = 9", "; total filament used [g] = 3").grams)
        assertNull(gcode("; total filament used [g] = 5" + " ".repeat(9000)).grams)
    }

    @Test fun gcodeTimeDropsRepeatedUnitsAndOverlongTimes() {
        val time = "; estimated printing time (normal mode) = "
        assertEquals(BigDecimal("62.09"), gcode(time + "1h 2m 5s").minutes)
        assertNull(gcode(time + "1h 1h").minutes)
        assertNull(gcode(time + "32d").minutes)
    }
}
