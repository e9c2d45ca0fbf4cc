/*
 * Caps the queue at fifty, one per plan, and flags review statuses.
 */
package tz.co.julio.replica

object TogetherQueuePolicy {
    fun mayAdd(size: Int, samePlanPending: Boolean): Boolean = size in 0..49 && !samePlanPending

    fun requiresReview(status: Int): Boolean = status in listOf(403, 404, 409, 410, 422, 423)
}
