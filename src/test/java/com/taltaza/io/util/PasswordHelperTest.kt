/*
 * Pins the scores isStrongPassword gives: without the flag, "abc" scores 2 and "Abcdefg1" 5; with
 * it, twelve characters without a special character, or a special character with fewer characters,
 * stop at 4, and both together reach 5.
 */
package com.taltaza.io.util

import org.junit.Assert.assertEquals
import org.junit.Test

class PasswordHelperTest {

    @Test
    fun `a normal password gets the special-character point for free`() {
        assertEquals(2, isStrongPassword("abc", false))
        assertEquals(5, isStrongPassword("Abcdefg1", false))
    }

    @Test
    fun `a strong password needs a special character and twelve characters`() {
        assertEquals(4, isStrongPassword("Abcdefghijk1", true))
        assertEquals(4, isStrongPassword("Abcdefg1!", true))
        assertEquals(5, isStrongPassword("Abcdefghijk1!", true))
    }
}
