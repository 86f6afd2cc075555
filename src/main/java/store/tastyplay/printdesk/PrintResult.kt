/*
 * Holds the cost breakdown and prices for one print batch of a given quantity, with the pre-tax
 * margin derived from them.
 */
package store.tastyplay.printdesk

import java.math.BigDecimal

data class PrintResult(
    val material: BigDecimal,
    val electricity: BigDecimal,
    val machine: BigDecimal,
    val labor: BigDecimal,
    val packaging: BigDecimal,
    val reserve: BigDecimal,
    val totalCost: BigDecimal,
    val unitPrice: BigDecimal,
    val batchPrice: BigDecimal,
    val quantity: Int
) {
    /**
     * Recomputed on each read and negative when the batch sells below cost, e.g. batchPrice 90 and
     * totalCost 100 give −10.
     */
    val beforeTaxDifference: BigDecimal
        get() = batchPrice.subtract(totalCost)
}
