/*
 * Stand-in for the app store's billing service, which can't be had here. It is not the store:
 * it answers every purchase unpaid, and owns a product only when a test's own call puts it in
 * owned.
 */
package billing

object StoreBilling {
    /** Products the store reports as bought; only tests change it. */
    val owned = mutableSetOf<String>()

    fun isOwned(product: String) = product in owned

    /** Answers whether the purchase completed: never, here. */
    fun purchase(product: String, answer: (Boolean) -> Unit) = answer(false)
}
