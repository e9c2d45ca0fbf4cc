/*
 * Enumerates six update actions; ordinals follow declaration order.
 */
package tz.co.julio.replica

enum class UpdateAction {
    DOWNLOAD,
    INSTALL,
    WAIT,
    RETRY,
    FULL,
    CHECK
}
