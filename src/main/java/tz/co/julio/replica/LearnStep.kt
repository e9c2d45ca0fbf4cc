/*
 * Immutable value type holding a step's title, body, scene and labels.
 */
package tz.co.julio.replica

data class LearnStep(val title: String, val body: String, val scene: String, val labels: List<String>)
