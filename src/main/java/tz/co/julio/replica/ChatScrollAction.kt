/*
 * The three outcomes of ChatScrollPolicy.observe: nothing, jump into place, or follow.
 */
package tz.co.julio.replica

enum class ChatScrollAction {
    NONE,
    POSITION,
    FOLLOW,
}
