/*
 * Prices a print batch from text inputs: printDecimal parses and bounds each number, and
 * calculatePrint turns grams, minutes and rates into cost parts, a marked-up unit price and a
 * batch price. A saved book is a JSON object holding profiles and calculations arrays. printSeed
 * creates an empty book, and validatePrintBook checks one by rerunning calculatePrint on every
 * stored input. printQuoteLines and printHistoryCsv render results, and the CSV recomputes each
 * row from its stored input rather than reading stored totals.
 */
package store.tastyplay.printdesk

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

private val ZERO = BigDecimal.ZERO
private val HUNDRED = BigDecimal("100")
private val THOUSAND = BigDecimal("1000")
private val SIXTY = BigDecimal("60")

/**
 * Accepts a comma or a dot as the decimal separator. The pattern allows no sign, no exponent and
 * at most nine integer digits, so negative or huge text fails before a BigDecimal is built. With
 * positive set, zero is rejected too, so "0,00" fails. Failures throw IllegalArgumentException
 * with the label in the message.
 */
internal fun printDecimal(
    text: String,
    label: String,
    max: String = "100000000",
    scale: Int = 2,
    positive: Boolean = false,
): BigDecimal {
    val clean = text.trim().replace(',', '.')
    require(Regex("\\d{1,9}(\\.\\d{1,$scale})?").matches(clean)) {
        "$label: введите число, не более $scale знаков после запятой"
    }
    val value = BigDecimal(clean)
    require(value <= BigDecimal(max) && (!positive || value > ZERO)) {
        "$label: число вне допустимого диапазона"
    }
    return value
}

/**
 * Rounds to two decimals, half up, so 1.005 becomes 1.01.
 */
private fun cents(value: BigDecimal) = value.setScale(2, RoundingMode.HALF_UP)

internal fun calculatePrint(input: PrintInput): PrintResult {
    listOf(input.title, input.client, input.material, input.printer, input.source).forEach {
        require(it.length <= 120)
    }
    val grams = printDecimal(input.grams, "Масса партии", "1000000", 3, true)
    val minutes = printDecimal(input.minutes, "Время партии", "44640", 2, true)
    // The pattern allows 1 to 99999 with no leading zero. The next check narrows this to 10000,
    // and because the text has at most five digits, toInt cannot overflow.
    require(Regex("[1-9]\\d{0,4}").matches(input.quantity)) {
        "Количество: целое от 1 до 10000"
    }
    val quantity = input.quantity.toInt()
    require(quantity <= 10_000) { "Количество: не более 10000" }

    val cost = printDecimal(input.costKg, "Цена материала")
    val watts = printDecimal(input.watts, "Мощность", "1000000")
    val kwhPrice = printDecimal(input.kwhPrice, "Тариф электричества")
    val machineHour = printDecimal(input.machineHour, "Час принтера")
    val laborMinutes = printDecimal(input.laborMinutes, "Минуты труда", "44640")
    val laborHour = printDecimal(input.laborHour, "Час труда")
    val packaging = cents(printDecimal(input.packaging, "Упаковка"))
    val reserve = cents(printDecimal(input.reserve, "Резерв"))
    val markup = printDecimal(input.markup, "Наценка", "1000")

    // Cost is per kilogram, so 450 g at 2000 gives 450*2000/1000 = 900.00.
    val material = grams.multiply(cost).divide(THOUSAND, 2, RoundingMode.HALF_UP)
    // watts * minutes -> kWh: 1000 W per kW and 60 minutes per hour
    val electricity = watts.multiply(minutes).multiply(kwhPrice)
        .divide(BigDecimal("60000"), 2, RoundingMode.HALF_UP)
    // Each part is rounded to cents on its own, so total is an exact sum of the shown parts. For
    // example, 90 minutes at 300 per hour gives 450.00, and 200 W for 90 minutes at a tariff of 6
    // gives 1.80 of electricity.
    val machine = minutes.multiply(machineHour).divide(SIXTY, 2, RoundingMode.HALF_UP)
    val labor = laborMinutes.multiply(laborHour).divide(SIXTY, 2, RoundingMode.HALF_UP)
    val total = material.add(electricity).add(machine).add(labor).add(packaging).add(reserve)
    // Markup is a percentage. The marked-up total is rounded to cents and then split per item,
    // rounding up, so the batch price can exceed it. For example, a total of 100.00 with markup 20
    // gives 120.00, and 120.00/7 rounds up to 17.15, making the batch 120.05. Dividing by 100
    // always terminates, so the unscaled divide cannot throw.
    val unit = cents(total.multiply(BigDecimal.ONE.add(markup.divide(HUNDRED))))
        .divide(BigDecimal(quantity), 2, RoundingMode.CEILING)
    return PrintResult(
        material, electricity, machine, labor, packaging, reserve, total,
        unit, unit.multiply(BigDecimal(quantity)), quantity,
    )
}

/**
 * A missing key or a non-object element makes org.json throw.
 */
internal fun JSONObject.printRows(key: String) =
    getJSONArray(key).let { array -> List(array.length()) { array.getJSONObject(it) } }

internal fun printSeed() = JSONObject()
    .put("schema", 1).put("kind", "print-desk")
    .put("profiles", JSONArray()).put("calculations", JSONArray())

/**
 * Throws on the first violation and returns nothing, so a normal return means the book is
 * accepted. Ids must be unique within each list but may repeat across the two lists.
 */
internal fun validatePrintBook(book: JSONObject) {
    require(book.getInt("schema") == 1 && book.getString("kind") == "print-desk")
    val profiles = book.printRows("profiles")
    val calculations = book.printRows("calculations")
    require(profiles.size <= 50 && calculations.size <= 500)
    listOf(profiles, calculations).forEach { rows ->
        require(rows.map { it.getString("id") }.toSet().size == rows.size)
        rows.forEach { require(it.getString("id").matches(Regex("[0-9a-fA-F-]{36}"))) }
    }
    profiles.forEach {
        require(it.getString("name").isNotBlank() && it.getString("name").length <= 120)
        when (it.getString("type")) {
            "material" -> printDecimal(it.getString("costKg"), "Цена материала")
            "printer" -> {
                printDecimal(it.getString("watts"), "Мощность", "1000000")
                printDecimal(it.getString("machineHour"), "Час принтера")
            }
            else -> error("Неизвестный профиль")
        }
    }
    calculations.forEach {
        // The date must parse as ISO, fall within 2000..2100, and print back exactly as the stored
        // text.
        val date = LocalDate.parse(it.getString("savedDate"))
        require(date.year in 2000..2100 && date.toString() == it.getString("savedDate"))
        // The result is discarded; the call only enforces every input limit on the stored
        // calculation.
        calculatePrint(PrintInput.fromJson(it.getJSONObject("input")))
    }
}

/**
 * Grams and minutes appear exactly as entered, while prices go through deskMoney.
 */
internal fun printQuoteLines(input: PrintInput, result: PrintResult) = listOf(
    "Проект: ${input.title.ifBlank { "Расчёт" }}",
    "Клиент: ${input.client.ifBlank { "Не указан" }}",
    "Количество: ${result.quantity}",
    "Партия: ${input.grams} г; ${input.minutes} мин",
    "Материал: ${input.material.ifBlank { "По введённой цене" }}",
    "Принтер: ${input.printer.ifBlank { "По введённым ставкам" }}",
    "Цена за изделие: ${deskMoney(result.unitPrice)}",
    "Цена всей партии: ${deskMoney(result.batchPrice)}",
    "",
    "Срок и окончательная цена согласуются с исполнителем отдельно.",
    "Оценка по введённым данным. Налоги, комиссии и доставка не включены.",
    "Это предложение, не фискальный чек и не подтверждение оплаты.",
)

/**
 * The header and each row list the same 19 columns in the same order, so a new column must be
 * added to both. toPlainString keeps amounts out of exponent notation.
 */
internal fun printHistoryCsv(rows: List<JSONObject>): ByteArray {
    val output = listOf(
        listOf(
            "Дата записи", "Проект", "Клиент", "Количество", "Материал", "Принтер",
            "Граммы партии", "Минуты партии", "Материал руб", "Электричество руб",
            "Принтер руб", "Труд руб", "Упаковка руб", "Резерв руб",
            "Затраты руб", "Цена изделия руб", "Цена партии руб",
            "Разница до налогов и комиссий руб", "Источник",
        ),
    ) + rows.map {
        // If a stored row fails calculatePrint, the whole export throws.
        val input = PrintInput.fromJson(it.getJSONObject("input"))
        val result = calculatePrint(input)
        listOf(
            it.getString("savedDate"), input.title, input.client, input.quantity,
            input.material, input.printer, input.grams, input.minutes,
            result.material.toPlainString(), result.electricity.toPlainString(),
            result.machine.toPlainString(), result.labor.toPlainString(),
            result.packaging.toPlainString(), result.reserve.toPlainString(),
            result.totalCost.toPlainString(), result.unitPrice.toPlainString(),
            result.batchPrice.toPlainString(), result.beforeTaxDifference.toPlainString(),
            input.source,
        )
    }
    return deskCsv(output)
}
