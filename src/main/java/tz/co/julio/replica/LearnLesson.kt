/*
 * Holds one help lesson: identifying text, its ordered steps and a version.
 */
package tz.co.julio.replica

data class LearnLesson(
    val id: String,
    val title: String,
    val category: String,
    val destination: String,
    val steps: List<LearnStep>,
    val version: Int = 1
)
