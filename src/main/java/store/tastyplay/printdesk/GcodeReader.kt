/*
 * Scans G-code text byte by byte for semicolon comments of the form `name = value`, picking out
 * filament mass and the normal-mode print time, and returns them with a notes string and the byte
 * count. Bytes collect one line at a time in a shared buffer; each newline, and the end of the
 * stream, passes the line to the comment handler, which routes known keys to the mass or time
 * parsing. That parsing keeps the latest value in local state and sets flags when a later line
 * disagrees or lists several filaments. At the end, those flags decide which values come back as
 * null.
 */
package store.tastyplay.printdesk

import java.io.BufferedInputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.math.BigDecimal
import java.math.RoundingMode

fun readGcodeComments(source: InputStream): GcodeSummary {
    var grams: BigDecimal? = null
    var fallbackGrams: BigDecimal? = null
    var estimatedMinutes: BigDecimal? = null
    var ambiguousGrams = false
    var ambiguousTime = false
    var multiColorGrams = false
    val ascii = StringBuilder()
    var lineTooLong = false
    var total = 0L
    // Accepts one to four number-and-unit pairs such as "1h 2m 5s", each number of up to five
    // digits, with optional spaces after each pair; any other text is rejected before parsing.
    val timePattern = Regex("""(?:\d{1,5}[dhms]\s*){1,4}""")
    val timePart = Regex("""(\d{1,5})([dhms])""")
    val secondsPerUnit = mapOf("d" to 86400L, "h" to 3600L, "m" to 60L, "s" to 1L)

    fun cleanNumeric(value: String): BigDecimal? {
        // Allows up to seven integer digits and three decimals, then keeps only values above zero
        // and at most 1000000: "12.5" passes, while "0", "-3" and "1e3" give null.
        if (!Regex("""\d{1,7}(\.\d{1,3})?""").matches(value)) return null
        val number = value.toBigDecimalOrNull() ?: return null
        return if (number > BigDecimal.ZERO && number <= BigDecimal("1000000")) number else null
    }

    // A list of values means several filaments, so no single mass can be taken.
    fun handleGrams(value: String, preferred: Boolean) {
        if ("," in value || ";" in value) {
            multiColorGrams = true
            return
        }
        val cleaned = cleanNumeric(value) ?: return
        if (preferred) {
            // compareTo ignores scale, so "12.5" and "12.50" count as the same mass; a real
            // disagreement marks the mass ambiguous, though the newer value is still stored.
            if (grams != null && grams!!.compareTo(cleaned) != 0) ambiguousGrams = true
            grams = cleaned
        } else {
            if (fallbackGrams != null && fallbackGrams!!.compareTo(cleaned) != 0) ambiguousGrams = true
            fallbackGrams = cleaned
        }
    }

    fun handleComment() {
        // An overlong line becomes an empty string, which fails the prefix check and is skipped;
        // the buffer and flag are reset in either case for the next line.
        val comment = if (lineTooLong) "" else ascii.toString().trim()
        ascii.clear()
        lineTooLong = false
        if (!comment.startsWith(';')) return
        val text = comment.removePrefix(";").trim()
        val index = text.indexOf('=')
        // Rejects lines with no '=' and lines whose name would be empty.
        if (index <= 0) return
        val name = text.substring(0, index).trim()
        val value = text.substring(index + 1).trim()
        when (name) {
            "total filament used [g]" -> handleGrams(value, true)
            "filament used [g]" -> handleGrams(value, false)
            "estimated printing time (normal mode)" -> {
                if (!timePattern.matches(value)) return
                val matches = timePart.findAll(value).toList()
                // Each unit may appear only once.
                if (matches.size != matches.map { it.groupValues[2] }.toSet().size) return
                val totalSeconds = matches.sumOf { it.groupValues[1].toLong() * secondsPerUnit.getValue(it.groupValues[2]) }
                // Keeps totals from 1 to 2678400 s (31 days of 86400 s); "0m" and "32d" are
                // ignored.
                if (totalSeconds !in 1..2678400) return
                // Minutes are stored: "1h 2m 5s" is 3725 s, giving
                // 62.09 min after rounding up.
                val minutes = BigDecimal(totalSeconds).divide(BigDecimal("60"), 2, RoundingMode.CEILING)
                // Same rule as the mass: differing estimates mark the time ambiguous.
                if (estimatedMinutes != null && estimatedMinutes!!.compareTo(minutes) != 0) ambiguousTime = true
                estimatedMinutes = minutes
            }
        }
    }

    BufferedInputStream(source, 32_768).use { stream ->
        val buffer = ByteArray(32_768)
        while (true) {
            // Checked before each block read, so an interrupt from the caller stops reading within
            // one 32 KiB block.
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Чтение отменено")
            val read = stream.read(buffer)
            if (read < 0) {
                // A last line without a trailing newline is still handled.
                if (ascii.isNotEmpty() || lineTooLong) handleComment()
                break
            }
            total += read
            // The running total is checked before the block is parsed, so no byte past 64 MiB is
            // ever examined.
            if (total > 64L * 1024L * 1024L) throw IllegalArgumentException("Файл больше64МБ: используйте ручной ввод")
            var index = 0
            while (index < read) {
                // Each byte becomes one char, so only single-byte text can match the keys; a
                // multi-byte character turns into several chars.
                val byte = buffer[index].toInt() and 0xFF
                // Overlong lines are dropped entirely instead of being parsed in part.
                when {
                    // A zero byte is taken as binary G-code and aborts the whole read.
                    byte == 0 -> throw IllegalArgumentException("Бинарный формат не поддерживается: используйте текстовый G-code или ручной ввод")
                    byte == '\n'.code -> handleComment()
                    lineTooLong || byte == '\r'.code -> Unit
                    // At 8192 chars the line is marked too long and emptied; this byte and every
                    // later one up to the newline are dropped.
                    ascii.length >= 8 * 1024 -> { lineTooLong = true; ascii.setLength(0) }
                    else -> ascii.append(byte.toChar())
                }
                index += 1
            }
        }
    }

    // The total-mass key wins over the plain one; a multi-filament list or any conflict, even one
    // among the fallback values alone, leaves the mass null.
    val usableGrams = (grams ?: fallbackGrams).takeIf { !multiColorGrams && !ambiguousGrams }
    val usableTime = estimatedMinutes.takeIf { !ambiguousTime }
    val notes = buildList {
        add("Прочитаны только комментарии; команды не выполнялись.")
        if (multiColorGrams) add("Несколько материалов: массу и цены укажите вручную.")
        if (ambiguousGrams || ambiguousTime) add("Противоречивые поля оставлены пустыми.")
        if (usableGrams == null) add("Масса не определена.")
        if (usableTime == null) add("Время не определено.") else add("Время из слайсера округлено вверх до0,01мин. Это оценка, не фактический замер.")
    }.joinToString(" ")
    // The byte count covers the whole stream that was read.
    return GcodeSummary(usableGrams, usableTime, notes, total)
}
