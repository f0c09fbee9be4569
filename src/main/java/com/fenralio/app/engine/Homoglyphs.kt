/*
 * Holds two read-only lookup tables that map look-alike Cyrillic and Greek letters, keyed by Int
 * code point, to the ASCII letter they resemble, with upper and lower case kept apart; a caller
 * must look up by code point, not by Char.
 */
package com.fenralio.app.engine

/**
 * The Greek keys all lie in 0x03xx and the Cyrillic keys in 0x04xx to 0x05xx, so the two maps
 * share no key and can be merged without one overwriting the other.
 */
object Homoglyphs {
    /** Cyrillic codepoint → ASCII skeleton. */
    val cyrillic: Map<Int, String> = mapOf(
        0x0430 to "a", 0x0435 to "e", 0x043E to "o", 0x0440 to "p",
        0x0441 to "c", 0x0443 to "y", 0x0445 to "x", 0x0456 to "i",
        0x0455 to "s", 0x0458 to "j", 0x04BB to "h", 0x0431 to "b",
        0x043C to "m", 0x0501 to "d",
        0x0410 to "A", 0x0412 to "B", 0x0415 to "E", 0x041A to "K",
        0x041C to "M", 0x041D to "H", 0x041E to "O", 0x0420 to "P",
        0x0421 to "C", 0x0422 to "T", 0x0423 to "Y", 0x0425 to "X"
    )

    /** Greek codepoint → ASCII skeleton. */
    val greek: Map<Int, String> = mapOf(
        0x03BF to "o", 0x03B1 to "a", 0x03B5 to "e", 0x03C1 to "p", 0x03BD to "v",
        0x03C4 to "t", 0x03C5 to "u", 0x03BA to "k", 0x03B9 to "i", 0x03B7 to "n",
        0x0391 to "A", 0x0392 to "B", 0x0395 to "E", 0x0396 to "Z",
        0x0397 to "H", 0x039A to "K", 0x039C to "M", 0x039D to "N",
        0x039F to "O", 0x03A1 to "P", 0x03A4 to "T", 0x03A5 to "Y", 0x03A7 to "X"
    )
}
