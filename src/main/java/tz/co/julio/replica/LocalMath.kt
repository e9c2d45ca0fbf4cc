/*
 * Decides whether typed text looks like arithmetic or a unit conversion, and evaluates such text
 * locally with 16-significant-digit decimal arithmetic. normalize turns multiplication, division
 * and minus signs and superscript powers into ASCII, and both other entry points run it first.
 * suggestion uses only regex and character checks and never evaluates. calculate tries a unit
 * conversion first, then a recursive-descent parser whose nested functions share one cursor and
 * one nesting counter.
 */
package tz.co.julio.replica

import java.io.IOException
import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.abs

object LocalMath {
    /**
     * Must match the whole string: a number, a listed unit, "to" or "in", then a listed unit, in
     * any letter case.
     */
    private val conversion = Regex("[+-]?[0-9]+(?:\\.[0-9]+)?\\s+(?:mm|cm|m|km|g|kg|ml|l|sec|min|h|C|F)\\s+(?:to|in)\\s+(?:mm|cm|m|km|g|kg|ml|l|sec|min|h|C|F)", RegexOption.IGNORE_CASE)
    /**
     * Date-like text such as "10/2/5" matches this, so suggestion rejects it even though it is
     * valid division.
     */
    private val date = Regex("[0-9]{1,4}[-/.][0-9]{1,2}[-/.][0-9]{1,4}")
    private val phone = Regex("\\+?[0-9 ()-]+")
    /**
     * Requires an operand end before an operator, so a lone "-5" does not count as arithmetic.
     */
    private val operator = Regex("[0-9xyzts)%]\\s*[-+*/^=]")

    /**
     * A run of superscripts becomes one caret with all its digits, so "x²³" becomes "x^23".
     */
    fun normalize(text: String): String = text
        .replace('\u00D7', '*').replace('\u00F7', '/').replace('\u2212', '-')
        .replace(Regex("[\u00B2\u00B3]+")) { "^" + it.value.map { character -> if (character == '\u00B2') '2' else '3' }.joinToString("") }
        .trim()

    fun suggestion(text: String): Boolean {
        // The length limit applies to the raw text, before normalizing.
        if (text.length !in 2..500) return false
        // Dropping a trailing "=" lets input such as "2+2=" qualify.
        val trimmed = normalize(text).removeSuffix("=").trimEnd()
        if (conversion.matches(trimmed)) return true
        if (!trimmed.all { it.isDigit() || it.isWhitespace() || it in "xyzts.+-*/^()%=;," }) return false
        // "0712 345 678" looks like a phone number with at least six digits and is rejected, while
        // "100 - 20 - 3" is kept because it contains " - ".
        if (date.matches(trimmed) || (phone.matches(trimmed) && trimmed.count(Char::isDigit) >= 6 && " - " !in trimmed)) return false
        if (trimmed.lastOrNull()?.let { it.isDigit() || it in "xyzts)%" } != true) return false
        // Depth must never go below zero, so ")(" fails even though its counts balance.
        var depth = 0
        for (character in trimmed) {
            if (character == '(') depth++
            if (character == ')') depth--
            if (depth < 0) return false
        }
        if (depth != 0) return false
        // && binds tighter than ||, so a comma counts only when a semicolon or newline is also
        // present.
        return operator.containsMatchIn(trimmed) || '%' in trimmed || "," in trimmed && (";" in trimmed || "\n" in trimmed)
    }

    @Throws(IOException::class)
    fun calculate(input: String): String {
        require(input.length in 1..500) { "Use a shorter expression." }
        val value = normalize(input)
        // This pattern accepts any letters as units, and the map below and the Celsius and
        // Fahrenheit branches then decide which pairs are supported.
        Regex("^\\s*([+-]?[0-9]+(?:\\.[0-9]+)?)\\s*([a-zA-Z]+)\\s+(?:to|in)\\s+([a-zA-Z]+)\\s*$").matchEntire(value.removeSuffix("=").trimEnd())?.let { match ->
            val amount = BigDecimal(match.groupValues[1], MathContext(16))
            val from = match.groupValues[2]
            val to = match.groupValues[3]
            // Each unit maps to its kind and its factor to that kind's base unit, so "2 km to m"
            // gives 2 × 1000 / 1 = 2000 m.
            val units = mapOf(
                "mm" to ("length" to "0.001"), "cm" to ("length" to "0.01"), "m" to ("length" to "1"),
                "km" to ("length" to "1000"), "g" to ("mass" to "1"), "kg" to ("mass" to "1000"),
                "ml" to ("volume" to "1"), "l" to ("volume" to "1000"), "sec" to ("time" to "1"),
                "min" to ("time" to "60"), "h" to ("time" to "3600"),
            )
            val source = units[from.lowercase()]
            val target = units[to.lowercase()]
            // C and F are not in the map, so they fall through to the temperature branches below.
            if (source != null && target != null && source.first == target.first) {
                // The unit is echoed as typed, so "1500 ml in l" returns "1.5 l".
                return amount.multiply(BigDecimal(source.second)).divide(BigDecimal(target.second), MathContext(16)).stripTrailingZeros().toPlainString() + " $to"
            }
            when {
                // 100 C gives 100 × 1.8 + 32 = 212 °F.
                from.uppercase() == "C" && to.uppercase() == "F" -> return amount.multiply(BigDecimal("1.8")).add(BigDecimal(32)).stripTrailingZeros().toPlainString() + " °F"
                from.uppercase() == "F" && to.uppercase() == "C" -> return amount.subtract(BigDecimal(32)).divide(BigDecimal("1.8"), MathContext(16)).stripTrailingZeros().toPlainString() + " °C"
                else -> error("Choose supported units of the same kind. Currency exchange needs a current quoted rate.")
            }
        }
        // All whitespace is removed first, so "1 2" is read as the number 12.
        val expression = value.filterNot(Char::isWhitespace).removeSuffix("=")
        require(Regex("[0-9.+*/^()%\\-]+").matches(expression)) { "Use the private server solver for variables and advanced maths." }
        // position is the cursor shared by every parser function, and depth counts the active
        // number() calls.
        var position = 0; var depth = 0
        // Declared ahead so the parser functions can recurse into each other.
        lateinit var parseUnary: () -> BigDecimal
        lateinit var parsePlus: () -> BigDecimal
        // Caps precision and scale at 200 digits so repeated powers or products cannot grow
        // numbers without bound.
        fun checked(number: BigDecimal): BigDecimal {
            require(number.precision() <= 200 && abs(number.scale()) <= 200) { "Calculation limit reached." }
            return number
        }
        fun number(): BigDecimal {
            // Each bracket adds one active frame, and the innermost number adds one more, so at
            // most 23 nested brackets are allowed.
            require(++depth <= 24) { "Use fewer nested brackets." }
            // The substring holds at most one character and is empty at the end, so this check
            // cannot index past the input.
            var result = if ('(' in expression.substring(position, (position + 1).coerceAtMost(expression.length))) {
                position++
                parsePlus().also { require(position < expression.length && expression[position] == ')') { "Close the bracket." }; position++ }
            } else {
                val start = position
                while (position < expression.length && (expression[position].isDigit() || expression[position] == '.')) position++
                require(position > start && position - start <= 100) { "Enter a number." }
                BigDecimal(expression.substring(start, position), MathContext(16))
            }
            // A trailing percent divides by 100, so "50%" is 0.5.
            if (position < expression.length && expression[position] == '%') { position++; result = result.divide(BigDecimal(100), MathContext(16)) }
            depth--
            return result
        }
        fun power(): BigDecimal {
            var result = number()
            if (position < expression.length && expression[position] == '^') {
                position++
                val exponent = parseUnary().intValueExact()
                require(exponent in -20..20) { "Use a power between -20 and 20." }
                // A negative exponent takes the reciprocal, so 2^-2 = 1 / 4 = 0.25.
                result = if (exponent < 0) BigDecimal.ONE.divide(result.pow(-exponent, MathContext(16)), MathContext(16)) else result.pow(exponent, MathContext(16))
            }
            return checked(result)
        }
        // Signs bind looser than ^, so "-2^2" is -(2^2) = -4, and "--3" is 3.
        parseUnary = {
            when {
                position < expression.length && expression[position] == '+' -> { position++; parseUnary() }
                position < expression.length && expression[position] == '-' -> { position++; parseUnary().negate() }
                else -> power()
            }
        }
        // The loop makes * and / left-associative, so "8/4/2" is (8/4)/2 = 1.
        fun parseTerm(): BigDecimal {
            var result = parseUnary()
            while (position < expression.length && (expression[position] == '*' || expression[position] == '/')) {
                val operation = expression[position]; position++
                val right = parseUnary()
                result = if (operation == '*') result.multiply(right, MathContext(16)) else result.divide(right, MathContext(16))
                checked(result)
            }
            return result
        }
        // Lowest-precedence level, also entered from number() for each bracketed group.
        parsePlus = {
            var result = parseTerm()
            while (position < expression.length && (expression[position] == '+' || expression[position] == '-')) {
                val operation = expression[position]; position++
                val right = parseTerm()
                result = if (operation == '+') result.add(right, MathContext(16)) else result.subtract(right, MathContext(16))
                checked(result)
            }
            result
        }
        val result = parsePlus()
        // Leftover input fails here, for example "2(3)" stops at the bracket and reports position
        // 2.
        require(position == expression.length) { "Check the expression near position ${position + 1}." }
        // toPlainString avoids exponent notation, so 1E+3 prints as "1000".
        return result.stripTrailingZeros().toPlainString()
    }
}
