package com.ralronia.aegis.core.numeric

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.Locale

object NumberUtils {
    // Rounds to the given number of significant digits (half up), padding with zeros where needed.
    @JvmStatic
    fun roundSignificant(value: Double, sigDigits: Int): Double {
        if (sigDigits <= 0) return value
        if (value == 0.0) return if (sigDigits == 1) 0.0 else "0.${"0".repeat(sigDigits - 1)}".toDouble()

        // Parsing the shortest decimal string instead of the exact binary value makes 0.15 round
        // to 0.2 at one digit, not 0.1.
        val rounded = BigDecimal(value.toString()).round(MathContext(sigDigits, RoundingMode.HALF_UP))
        val plain = rounded.toPlainString()

        val isNegative = plain.startsWith("-")
        val absPlain = if (isNegative) plain.substring(1) else plain
        val currentSigDigits = absPlain.replace(".", "").length

        val finalPlainAbs = if (currentSigDigits < sigDigits) {
            val needed = sigDigits - currentSigDigits
            val prefix = if (absPlain.contains(".")) absPlain else "$absPlain."
            prefix + "0".repeat(needed)
        } else {
            absPlain
        }
        
        return if (isNegative) "-$finalPlainAbs".toDouble() else finalPlainAbs.toDouble()
    }

    // Whole numbers without decimals, everything else with one decimal place.
    @JvmStatic
    fun formatTrimmed(d: Double): String {
        // NaN and infinities leave a NaN remainder, so they take the one-decimal branch.
        return if (d % 1.0 == 0.0) String.format(Locale.US, "%d", d.toLong())
        else String.format(Locale.US, "%.1f", d)
    }

    // Counts the digits of the absolute value once trailing zeros are stripped.
    @JvmStatic
    fun countSignificantDigits(v: Double): Int {
        if (v == 0.0) return 0
        val bd = BigDecimal(Math.abs(v).toString()).stripTrailingZeros()
        val s = bd.toPlainString()
        // toPlainString restores zeros left of the point, so 1200.0 counts 4 and 0.05 counts 3.
        return s.replace(".", "").length
    }
}
