/*
 * Plain JUnit checks, with no Android runtime, of the static helpers in DataTransfor and Utils.
 * They cover hex and byte conversion, trimmed averages, exact decimal arithmetic, digit and
 * scientific formatting, full-width text folding and linear range mapping.
 */
package com.renvonia.mx8

import com.renvonia.mx8.utils.DataTransfor
import com.renvonia.mx8.utils.Utils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class UtilitiesTest {
    @Test
    fun hexAndByteConversions() {
        // Bytes print as two lowercase hex digits read unsigned, so −1 gives "ff". charToByte
        // accepts uppercase hex digits only: 'A' gives 10 and 'a' gives −1.
        assertEquals("ff", DataTransfor.byteToHex((-1).toByte()))
        assertEquals("0a", DataTransfor.byteToHex(10))
        assertEquals("310aff", DataTransfor.bytesToHex(byteArrayOf(0x31, 0x0A, -1)))
        assertEquals("0x01,0xab", DataTransfor.getHexData(byteArrayOf(1, 0xAB.toByte())))
        assertEquals(200, DataTransfor.byteToInt(200.toByte()))
        assertEquals(10.toByte(), DataTransfor.charToByte('A'))
        assertEquals((-1).toByte(), DataTransfor.charToByte('a'))
        assertArrayEquals(byteArrayOf(2, 3), DataTransfor.subBytes(byteArrayOf(1, 2, 3, 4), 1, 2))
        assertArrayEquals(floatArrayOf(1f, 2f), DataTransfor.toPrimitiveFloatArray(listOf(1f, 2f)) as FloatArray, 0f)
        // Of the inputs tried, only 1 gives true; 2 gives false.
        assertTrue(DataTransfor.intToBool(1))
        assertFalse(DataTransfor.intToBool(2))
    }

    @Test
    fun trimmedAveragesDropOneHighestAndOneLowest() {
        // The highest and lowest values are dropped and the rest averaged: (5 + 6) / 2 = 5.5. The
        // Int version truncates this to 5.
        assertEquals(5, DataTransfor.average(intArrayOf(1, 5, 6, 10)))
        assertEquals(5.5f, DataTransfor.average(floatArrayOf(1f, 5f, 6f, 10f)), 0f)
    }

    @Test
    fun decimalArithmeticKeepsTheShortDecimalForm() {
        // Results keep the short decimal form, for example 0.3 and not the binary sum
        // 0.30000000000000004. div rounds to ten places by default, or to the scale given.
        assertEquals(0.3, DataTransfor.add(0.1, 0.2), 0.0)
        assertEquals(0.1, DataTransfor.sub(0.3, 0.2), 0.0)
        assertEquals(0.06, DataTransfor.mul(0.2, 0.3), 0.0)
        assertEquals(0.3333333333, DataTransfor.div(1.0, 3.0), 0.0)
        assertEquals(0.33, DataTransfor.div(1.0, 3.0, 2), 0.0)
        assertEquals(1.5, DataTransfor.getResKohm(1500.0), 0.0)
    }

    @Test
    fun formattingOfDigitsZerosWidthAndScientificNotation() {
        // The Float version keeps four significant digits by cutting, not rounding, so 123.456
        // becomes 123.4. Infinity gives 0.
        assertEquals(123.4f, DataTransfor.getDigitNum(123.456f, 4), 0f)
        assertEquals(0f, DataTransfor.getDigitNum(Float.POSITIVE_INFINITY, 4), 0f)
        // The Double 2.675 is stored just under 2.675, so two places give "2.67".
        assertEquals("2.67", DataTransfor.getDigitNum(2.675, 2))
        assertEquals("1.2300E-5", DataTransfor.double2ScientificNotation(0.0000123456, 3))
        // The default locale sets the decimal mark, so Germany gives a comma. It is restored in
        // finally so later tests see the host's locale.
        val hostLocale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals("1,2300E-5", DataTransfor.double2ScientificNotation(0.0000123456, 3))
        } finally {
            Locale.setDefault(hostLocale)
        }
        // Trailing zeros are removed, then a dot left at the end.
        assertEquals("1.5", DataTransfor.subZeroAndDot("1.500"))
        assertEquals("2", DataTransfor.subZeroAndDot("2.0"))
        // The full-width letter and the ideographic space U+3000 fold to their ASCII forms.
        assertEquals("A 1", DataTransfor.toDBC("Ａ\u30001"))
        assertTrue(Utils.isNotNullStr("x"))
        // The literal text "null" counts as a null string.
        assertFalse(Utils.isNotNullStr("null"))
    }

    @Test
    fun rangeMappingArraysAndRates() {
        // Linear mapping: 5 on 0..10 becomes 50 on 0..100. The Int version truncates 127.5 to 127.
        assertEquals(50L, Utils.mapF(5, 0, 10, 0, 100))
        assertEquals(127, Utils.map(0.5f, 0f, 1f, 0, 255))
        // The rate is percent change from the base, (110 − 100) / 100 × 100 = 10. A zero base
        // gives 0 instead of dividing.
        assertEquals(10.0, Utils.getValueRate(110.0, 100.0, true), 1e-9)
        assertEquals(0.0, Utils.getValueRate(110.0, 0.0, true), 0.0)
        assertEquals(9, Utils.getMaxArray(intArrayOf(3, 9, 1)))
        assertEquals(2.5f, Utils.getMaxArray(floatArrayOf(2.5f, -1f)), 0f)
        assertEquals(1, Utils.getMinArray(intArrayOf(3, 9, 1)))
        // Twenty draws only check that results stay within 3..5, both ends included.
        repeat(20) { assertTrue(Utils.random(3, 5) in 3..5) }
    }
}
