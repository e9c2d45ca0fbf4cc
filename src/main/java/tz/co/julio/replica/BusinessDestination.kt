/*
 * Holds optional business, product, thread and order strings and an orders flag, all null or false
 * by default.
 */
package tz.co.julio.replica

data class BusinessDestination(
    val business: String? = null,
    val product: String? = null,
    val thread: String? = null,
    val order: String? = null,
    val orders: Boolean = false,
)
