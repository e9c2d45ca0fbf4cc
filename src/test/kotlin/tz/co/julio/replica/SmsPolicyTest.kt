/*
 * Calls SmsPolicy's pure functions directly: number normalisation and intent parsing, text
 * validation, and the status a multipart send reaches from its per-part results. Each assertion
 * pins one case of accepted, rejected or boundary input.
 */
package tz.co.julio.replica

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmsPolicyTest {
    @Test
    fun numbersAreNormalisedOrRejected() {
        // Spaces, parentheses and dashes are dropped and the leading plus is kept.
        assertEquals("+255712345678", SmsPolicy.number("+255 (712) 345-678"))
        assertNull(SmsPolicy.number("0712 345 67a"))
        // A plus anywhere but first makes the number invalid.
        assertNull(SmsPolicy.number("255+712345678"))
        assertNull(SmsPolicy.number("12345"))
        // In an smsto link, the query after "?" is dropped; a tel link gives null.
        assertEquals("+255712345678", SmsPolicy.intentNumber("smsto", "+255712345678?body=hi"))
        assertNull(SmsPolicy.intentNumber("tel", "+255712345678"))
    }

    @Test
    fun textMustBeShortAndPrintable() {
        assertTrue(SmsPolicy.validText("Habari"))
        assertFalse(SmsPolicy.validText("  "))
        // 1,601 characters is over the length limit.
        assertFalse(SmsPolicy.validText("x".repeat(1601)))
        assertFalse(SmsPolicy.validText("a\u0000b"))
    }

    @Test
    fun statusFollowsEveryPart() {
        // A 2 in the first list gives failed, whatever the second list holds; two empty lists also
        // give failed.
        assertEquals("failed", SmsPolicy.status(listOf(1, 2), listOf(1, 1), 0, 0))
        assertEquals("failed", SmsPolicy.status(emptyList(), emptyList(), 0, 0))
        // With every first-list entry 1, a 2 in the second list gives delivery_failed; a second
        // list as long as the first and all 1 gives delivered; a shorter one gives sent.
        assertEquals("delivery_failed", SmsPolicy.status(listOf(1, 1), listOf(1, 2), 0, 0))
        assertEquals("delivered", SmsPolicy.status(listOf(1, 1), listOf(1, 1), 0, 0))
        assertEquals("sent", SmsPolicy.status(listOf(1, 1), listOf(1), 0, 0))
        // A 0 in the first list with no second-list results gives sending when the last two
        // arguments are 0 and 599,999, and unknown once they are 0 and 600,000.
        assertEquals("sending", SmsPolicy.status(listOf(1, 0), emptyList(), 0, 599_999))
        assertEquals("unknown", SmsPolicy.status(listOf(1, 0), emptyList(), 0, 600_000))
    }
}
