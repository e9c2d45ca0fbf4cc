/*
 * Months bought with sparks; days counts 30 per month, so 3 gives 90.
 */
package tz.co.julio.replica

data class SparkAccessPlan(val months: Int, val sparks: Long) {
    val days: Int get() = months * 30

    val label: String get() = if (months == 1) "1 month" else "$months months"
}
