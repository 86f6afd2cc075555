/*
 * Values read from G-code comments, with notes and bytes read.
 */
package store.tastyplay.printdesk

import java.math.BigDecimal

data class GcodeSummary(
    val grams: BigDecimal?,
    val minutes: BigDecimal?,
    val note: String,
    val bytes: Long,
)
