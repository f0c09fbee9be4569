/*
 * Checks that PayloadDecoder gets the text "Hi" back from each carrier it reads: tag characters,
 * zero-width bits, variation selectors and single or double spaces. Each test compares the decoded
 * text, hex, bit count and confidence of the result.
 */
package com.fenralio.app.engine

import org.junit.Assert.assertEquals
import org.junit.Test

class PayloadDecoderTest {
    /**
     * Expands each character into its low width bits, most significant first; 'H' (0x48) at width
     * 8 gives 0,1,0,0,1,0,0,0.
     */
    private fun bits(text: String, width: Int) =
        text.flatMap { c -> (width - 1 downTo 0).map { (c.code shr it) and 1 } }

    @Test
    fun tagCharactersReadAsAscii() {
        val p = PayloadDecoder.decode("x\uDB40\uDC48\uDB40\uDC69y").single()
        assertEquals(listOf("Hi", "48 69"), listOf(p.decoded, p.hex))
        assertEquals(14 to 3, p.bitCount to p.confidence)
        // A lone tag character yields no payload at all.
        assertEquals(emptyList<Payload>(), PayloadDecoder.decode("\uDB40\uDC48"))
    }

    @Test
    fun zeroWidthBitsReadInEightOrElseSevenBitGroups() {
        val eight = bits("Hi", 8).joinToString("") { if (it == 0) "\u200B" else "\u200C" }
        // One text can decode into several payloads, so the test picks the 8-bit reading by its
        // scheme label.
        val p8 = PayloadDecoder.decode("a${eight}b").single { it.scheme.startsWith("零宽字符二进制隐写（零宽空格=0 / 零宽非连接符=1，8比特") }
        assertEquals(listOf("Hi", "48 69"), listOf(p8.decoded, p8.hex))
        assertEquals(16 to 2, p8.bitCount to p8.confidence)

        val seven = bits("Hi", 7).joinToString("") { if (it == 0) "\u200D" else "\u200B" }
        val p7 = PayloadDecoder.decode(seven).single { it.scheme.contains("零宽连接符=0 / 零宽空格=1") }
        assertEquals(listOf("零宽字符二进制隐写（零宽连接符=0 / 零宽空格=1，7比特分组）", "Hi", "每7比特直读"),
            listOf(p7.scheme, p7.decoded, p7.hex))
    }

    @Test
    fun variationSelectorsCarryFourBitsEach() {
        // Each selector's offset from U+FE00 is one nibble: 4,8 then 6,9 give 0x48 0x69.
        val p = PayloadDecoder.decode("x\uFE04\uFE08\uFE06\uFE09").single()
        assertEquals(listOf("Hi", "48 69"), listOf(p.decoded, p.hex))
        assertEquals(16 to 2, p.bitCount to p.confidence)
    }

    @Test
    fun singleAndDoubleSpacesAreBitsUnlessARunOfThreeAppears() {
        val spaced = bits("Hi", 8).joinToString("") { "w" + if (it == 0) " " else "  " } + "w"
        val p = PayloadDecoder.decode(spaced).single()
        assertEquals(listOf("Hi", "48 69"), listOf(p.decoded, p.hex))
        assertEquals(16 to 1, p.bitCount to p.confidence)
        // Adding a run of three spaces makes the whole text yield nothing.
        assertEquals(emptyList<Payload>(), PayloadDecoder.decode("$spaced   w"))
    }
}
