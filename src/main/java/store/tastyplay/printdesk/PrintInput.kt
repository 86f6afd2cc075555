/*
 * Holds one print job's form inputs as unparsed strings and round-trips them through org.json.
 * toJson writes every field under a key equal to its property name. fromJson reads those same keys
 * back, so an object produced by toJson restores an equal PrintInput. demo supplies a fixed sample
 * job.
 */
package store.tastyplay.printdesk

import org.json.JSONObject

/**
 * Numbers stay as raw text here. Quantity defaults to "1", the labor, packaging, reserve and
 * markup fields default to "0", and the rest start empty.
 */
data class PrintInput(
    val title: String = "",
    val client: String = "",
    val material: String = "",
    val printer: String = "",
    val grams: String = "",
    val minutes: String = "",
    val quantity: String = "1",
    val costKg: String = "",
    val watts: String = "",
    val kwhPrice: String = "",
    val machineHour: String = "",
    val laborMinutes: String = "0",
    val laborHour: String = "0",
    val packaging: String = "0",
    val reserve: String = "0",
    val markup: String = "0",
    val source: String = "Ручной ввод"
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("title", title); put("client", client); put("material", material); put("printer", printer)
        put("grams", grams); put("minutes", minutes); put("quantity", quantity)
        put("costKg", costKg); put("watts", watts); put("kwhPrice", kwhPrice)
        put("machineHour", machineHour); put("laborMinutes", laborMinutes); put("laborHour", laborHour)
        put("packaging", packaging); put("reserve", reserve); put("markup", markup); put("source", source)
    }

    companion object {
        /**
         * Every key is read with getString and no default, so a JSON object missing any of the
         * seventeen keys makes this throw JSONException.
         */
        fun fromJson(x: JSONObject) = PrintInput(
            title = x.getString("title"), client = x.getString("client"), material = x.getString("material"),
            printer = x.getString("printer"), grams = x.getString("grams"), minutes = x.getString("minutes"),
            quantity = x.getString("quantity"), costKg = x.getString("costKg"), watts = x.getString("watts"),
            kwhPrice = x.getString("kwhPrice"), machineHour = x.getString("machineHour"),
            laborMinutes = x.getString("laborMinutes"), laborHour = x.getString("laborHour"),
            packaging = x.getString("packaging"), reserve = x.getString("reserve"),
            markup = x.getString("markup"), source = x.getString("source")
        )

        /**
         * The values are fixed sample numbers, and the source label marks them as training data
         * rather than real expenses.
         */
        fun demo() = PrintInput(
            title = "DEMO — партия держателей", client = "DEMO Client", material = "DEMO PLA", printer = "DEMO Printer",
            grams = "60", minutes = "120", quantity = "2", costKg = "1000", watts = "200",
            kwhPrice = "6", machineHour = "60", laborMinutes = "10", laborHour = "300",
            packaging = "20", reserve = "0", markup = "30", source = "Учебные DEMO, не реальные расходы"
        )
    }
}
