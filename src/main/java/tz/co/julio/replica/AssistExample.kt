/*
 * Holds the title, sample input, expected output and notes for one operation; variable defaults to
 * x.
 */
package tz.co.julio.replica

data class AssistExample(
    val title: String,
    val input: String,
    val expected: String,
    val notes: String,
    val variable: String = "x"
)
