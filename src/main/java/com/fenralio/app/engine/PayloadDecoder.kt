/*
 * Searches a string for text hidden in four ways: Unicode tag characters, zero-width characters,
 * variation selectors and runs of one or two spaces. It returns one Payload for each readable
 * result. decode runs the four decoders in a fixed order and joins their lists, so tag results
 * come first. The last three decoders turn their carrier into a bit list and pass it to
 * bitsToBytes, then to bytesToAscii or bitsToAscii7. Those reject any non-printable output, so
 * noise gives no payload instead of garbage.
 */
package com.fenralio.app.engine

/** Steganographic payload recovery. */
object PayloadDecoder {

    /**
     * 0x2060 and 0xFEFF are collected and count toward the eight-character minimum, but no scheme
     * maps them, so mapNotNull drops them.
     */
    private val ZW = setOf(0x200B, 0x200C, 0x200D, 0x2060, 0xFEFF)

    /**
     * Every ordered pair of the three mapped zero-width characters as 0 and 1, so a message is
     * found whichever assignment the encoder used.
     */
    private val schemes = listOf(
        "零宽空格=0 / 零宽非连接符=1" to mapOf(0x200B to 0, 0x200C to 1),
        "零宽非连接符=0 / 零宽空格=1" to mapOf(0x200C to 0, 0x200B to 1),
        "零宽连接符=0 / 零宽非连接符=1" to mapOf(0x200D to 0, 0x200C to 1),
        "零宽非连接符=0 / 零宽连接符=1" to mapOf(0x200C to 0, 0x200D to 1),
        "零宽空格=0 / 零宽连接符=1" to mapOf(0x200B to 0, 0x200D to 1),
        "零宽连接符=0 / 零宽空格=1" to mapOf(0x200D to 0, 0x200B to 1),
    )

    fun decode(text: String): List<Payload> {
        val out = mutableListOf<Payload>()
        out += decodeTags(text)
        out += decodeZeroWidth(text)
        out += decodeVariation(text)
        out += decodeSpaces(text)
        return out
    }

    private fun decodeTags(text: String): List<Payload> {
        val sb = StringBuilder()
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            // Tag characters are ASCII offset by 0xE0000, for example U+E0041 becomes 'A'.
            // Surrogate pairs are stepped over as one code point.
            if (cp in 0xE0020..0xE007E) sb.append((cp - 0xE0000).toChar())
            i += Character.charCount(cp)
        }
        // At least two characters are needed, and the hex preview covers only the first 48.
        if (sb.length < 2) return emptyList()
        val hex = sb.toString().toCharArray().take(48).joinToString(" ") {
            "%02X".format(it.code)
        }
        return listOf(Payload("Unicode标签字符直读（U+E0020–U+E007E → ASCII）",
            sb.length * 7, sb.toString(), hex, 3))
    }

    private fun decodeZeroWidth(text: String): List<Payload> {
        val seq = mutableListOf<Int>()
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            if (cp in ZW) seq.add(cp)
            i += Character.charCount(cp)
        }
        // Fewer than eight zero-width characters cannot fill one byte, so no scheme is tried.
        if (seq.size < 8) return emptyList()
        val found = mutableListOf<Payload>()
        for ((name, mapping) in schemes) {
            // Characters this scheme does not map are skipped, not treated as separators.
            val bits = seq.mapNotNull { mapping[it] }
            if (bits.size < 8) continue
            // 8-bit grouping wins; 7-bit grouping is only tried when it fails
            val data = bitsToBytes(bits)
            val ascii = data?.let { bytesToAscii(it) }
            if (data != null && ascii != null) {
                found.add(Payload("零宽字符二进制隐写（$name，8比特分组）",
                    bits.size, ascii, data.take(48).joinToString(" ") { b ->
                        "%02X".format(b) }, 2))
                continue
            }
            bitsToAscii7(bits)?.let {
                found.add(Payload("零宽字符二进制隐写（$name，7比特分组）",
                    bits.size, it, "每7比特直读", 2))
            }
        }
        // A scheme adds at most one result, so at most six are kept.
        return found.take(6)
    }

    private fun decodeVariation(text: String): List<Payload> {
        val seq = mutableListOf<Int>()
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            if (cp in 0xFE00..0xFE0F) seq.add(cp - 0xFE00)
            i += Character.charCount(cp)
        }
        if (seq.size < 4) return emptyList()
        // Each selector's offset from 0 to 15 becomes four bits, most significant first. For
        // example U+FE0A gives 10, which gives 1,0,1,0, so four selectors make two bytes.
        val bits = seq.flatMap { v ->
            listOf((v shr 3) and 1, (v shr 2) and 1, (v shr 1) and 1, v and 1)
        }
        val data = bitsToBytes(bits) ?: return emptyList()
        val ascii = bytesToAscii(data) ?: return emptyList()
        return listOf(Payload("变体选择符4比特编码（U+FE00–FE0F）", bits.size, ascii,
            data.take(48).joinToString(" ") { "%02X".format(it) }, 2))
    }

    private fun decodeSpaces(text: String): List<Payload> {
        val bits = mutableListOf<Int>()
        var i = 0
        while (i < text.length) {
            if (text[i] == ' ') {
                var j = i
                while (j < text.length && text[j] == ' ') j++
                val run = j - i
                // A run of three or more spaces anywhere means the text is not this encoding, so
                // the whole decoder returns nothing.
                when (run) {
                    1 -> bits.add(0)
                    2 -> bits.add(1)
                    else -> return emptyList()
                }
                i = j
            } else i++
        }
        // The minimum is 14 bits, but bytesToAscii's two-character rule means 16 are needed in
        // practice.
        if (bits.size < 14) return emptyList()
        val data = bitsToBytes(bits) ?: return emptyList()
        val ascii = bytesToAscii(data) ?: return emptyList()
        return listOf(Payload("空格宽度二进制（单空格=0 / 双空格=1）", bits.size, ascii,
            data.take(48).joinToString(" ") { "%02X".format(it) }, 1))
    }

    private fun bitsToBytes(bits: List<Int>): List<Int>? {
        // Leftover bits that don't fill a byte are dropped. Bits are packed most significant
        // first, so 0,1,0,0,0,0,0,1 gives 65.
        val groups = bits.chunked(8).filter { it.size == 8 }
        if (groups.isEmpty()) return null
        return groups.map { g ->
            g.foldIndexed(0) { idx, acc, b -> acc or ((b and 1) shl (7 - idx)) }
        }
    }

    private fun bitsToAscii7(bits: List<Int>): String? {
        val groups = bits.chunked(7).filter { it.size == 7 }
        if (groups.isEmpty()) return null
        val chars = StringBuilder()
        for (g in groups) {
            val v = g.foldIndexed(0) { idx, acc, b -> acc or ((b and 1) shl (6 - idx)) }
            // One group outside printable ASCII rejects the whole string.
            if (v !in 32..126) return null
            chars.append(v.toChar())
        }
        val s = chars.toString()
        return if (s.length >= 2) s else null
    }

    private fun bytesToAscii(bytes: List<Int>): String? {
        if (bytes.isEmpty()) return null
        val out = StringBuilder()
        for (b in bytes) {
            when {
                b in 32..126 -> out.append(b.toChar())
                // Tab and newline are kept as spaces. Any other control byte, or any byte above
                // 126, rejects the whole decode.
                b == 9 || b == 10 -> out.append(' ')
                else -> return null
            }
        }
        val s = out.toString()
        return if (s.length >= 2) s else null
    }
}
