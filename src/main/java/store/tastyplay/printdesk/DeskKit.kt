package store.tastyplay.printdesk

import java.math.BigDecimal
import java.util.Locale

private val RUSSIAN = Locale.forLanguageTag("ru-RU")

/** Two decimals in Russian format, e.g. 1 234,50 ₽. */
fun deskMoney(value: BigDecimal) = "%,.2f ₽".format(RUSSIAN, value)

/** UTF-8 with a BOM, ';' between cells, CRLF after each row; cells with ';', '"', CR or LF are quoted. */
fun deskCsv(rows: List<List<String>>): ByteArray = rows.joinToString("", "\uFEFF") { row ->
    row.joinToString(";", postfix = "\r\n") { cell ->
        if (cell.any { it in ";\"\r\n" }) "\"${cell.replace("\"", "\"\"")}\"" else cell
    }
}.toByteArray()
