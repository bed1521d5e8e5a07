/*
 * Renders short text as an ARGB Bitmap of lit pixels on black, using one of two packed pixel fonts
 * chosen by the bold flag. render splits the text into lines and caps their number with maxLines.
 * It then centres the block vertically and each line horizontally using textWidth, and paints a
 * pixel wherever on reports a glyph bit set. advance and height supply the glyph cell size, and
 * layout adds a 1px gap after each glyph and between lines.
 */
package uk.co.mivelia.companion

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Pixel fonts for ASCII 32..95 (space ! " # $ % & ' ( ) * + , - . / 0-9 : ; < = > ? @
 * A-Z [ \ ] ^ _); lower case maps to upper case, anything else to space.
 * F57: 5x7, each glyph is 5 column bytes (left to right) with bit 0 = top row.
 * F69: 6x9 bold, each glyph is 9 row bytes (top to bottom) with bit 0 = left column.
 */
object PanelFont {
    /**
     * Code points of ' ' and '_', the same bounds index checks, giving 64 glyphs, so F57 holds
     * 64*5 and F69 64*9 entries.
     */
    const val FIRST = 32
    const val LAST = 95

    /**
     * Glyph i starts at i*5, and bits 0..6 of each column byte are the 7 rows; for example '1' has
     * 0x7F in column 2, a full vertical stroke.
     */
    private val F57 = intArrayOf(
        0x00,0x00,0x00,0x00,0x00, // space
        0x00,0x00,0x5F,0x00,0x00, // !
        0x00,0x03,0x00,0x03,0x00, // "
        0x14,0x7F,0x14,0x7F,0x14, // #
        0x24,0x2A,0x7F,0x2A,0x12, // $
        0x23,0x13,0x08,0x64,0x62, // %
        0x36,0x49,0x55,0x22,0x50, // &
        0x00,0x05,0x03,0x00,0x00, // '
        0x00,0x1C,0x22,0x41,0x00, // (
        0x00,0x41,0x22,0x1C,0x00, // )
        0x14,0x08,0x3E,0x08,0x14, // *
        0x08,0x08,0x3E,0x08,0x08, // +
        0x00,0x50,0x30,0x00,0x00, // ,
        0x08,0x08,0x08,0x08,0x08, // -
        0x00,0x60,0x60,0x00,0x00, // .
        0x20,0x10,0x08,0x04,0x02, // /
        0x3E,0x51,0x49,0x45,0x3E, // 0
        0x00,0x42,0x7F,0x40,0x00, // 1
        0x42,0x61,0x51,0x49,0x46, // 2
        0x21,0x41,0x45,0x4B,0x31, // 3
        0x18,0x14,0x12,0x7F,0x10, // 4
        0x27,0x45,0x45,0x45,0x39, // 5
        0x3C,0x4A,0x49,0x49,0x30, // 6
        0x01,0x71,0x09,0x05,0x03, // 7
        0x36,0x49,0x49,0x49,0x36, // 8
        0x06,0x49,0x49,0x29,0x1E, // 9
        0x00,0x36,0x36,0x00,0x00, // :
        0x00,0x56,0x36,0x00,0x00, // ;
        0x08,0x14,0x22,0x41,0x00, // <
        0x14,0x14,0x14,0x14,0x14, // =
        0x00,0x41,0x22,0x14,0x08, // >
        0x02,0x01,0x51,0x09,0x06, // ?
        0x32,0x49,0x79,0x41,0x3E, // @
        0x7E,0x11,0x11,0x11,0x7E, // A
        0x7F,0x49,0x49,0x49,0x36, // B
        0x3E,0x41,0x41,0x41,0x22, // C
        0x7F,0x41,0x41,0x22,0x1C, // D
        0x7F,0x49,0x49,0x49,0x41, // E
        0x7F,0x09,0x09,0x09,0x01, // F
        0x3E,0x41,0x49,0x49,0x7A, // G
        0x7F,0x08,0x08,0x08,0x7F, // H
        0x00,0x41,0x7F,0x41,0x00, // I
        0x20,0x40,0x41,0x3F,0x01, // J
        0x7F,0x08,0x14,0x22,0x41, // K
        0x7F,0x40,0x40,0x40,0x40, // L
        0x7F,0x02,0x0C,0x02,0x7F, // M
        0x7F,0x04,0x08,0x10,0x7F, // N
        0x3E,0x41,0x41,0x41,0x3E, // O
        0x7F,0x09,0x09,0x09,0x06, // P
        0x3E,0x41,0x51,0x21,0x5E, // Q
        0x7F,0x09,0x19,0x29,0x46, // R
        0x46,0x49,0x49,0x49,0x31, // S
        0x01,0x01,0x7F,0x01,0x01, // T
        0x3F,0x40,0x40,0x40,0x3F, // U
        0x1F,0x20,0x40,0x20,0x1F, // V
        0x7F,0x20,0x18,0x20,0x7F, // W
        0x63,0x14,0x08,0x14,0x63, // X
        0x07,0x08,0x70,0x08,0x07, // Y
        0x61,0x51,0x49,0x45,0x43, // Z
        0x00,0x7F,0x41,0x41,0x00, // [
        0x02,0x04,0x08,0x10,0x20, // backslash
        0x00,0x41,0x41,0x7F,0x00, // ]
        0x04,0x02,0x01,0x02,0x04, // ^
        0x40,0x40,0x40,0x40,0x40, // _
    )

    /**
     * Glyph i starts at i*9, and bits 0..5 of each row byte are the 6 columns; for example 63
     * lights a full row and 51 (binary 110011) lights columns 0, 1, 4 and 5.
     */
    private val F69 = intArrayOf(
        0,0,0,0,0,0,0,0,0,           // space
        12,12,12,12,12,12,0,12,12,   // !
        27,27,27,0,0,0,0,0,0,        // "
        54,54,63,63,54,63,63,54,54,  // #
        12,62,11,30,52,31,12,0,0,    // $
        35,51,24,12,6,3,51,49,0,     // %
        14,15,27,14,47,59,51,63,30,  // &
        12,12,12,0,0,0,0,0,0,        // '
        24,12,6,6,6,6,6,12,24,       // (
        6,12,24,24,24,24,24,12,6,    // )
        0,51,30,63,30,51,0,0,0,      // *
        0,0,12,12,63,63,12,12,0,     // +
        0,0,0,0,0,0,12,12,6,         // ,
        0,0,0,0,63,63,0,0,0,         // -
        0,0,0,0,0,0,0,12,12,         // .
        48,48,24,12,12,6,6,3,3,      // /
        30,63,51,59,63,55,51,63,30,  // 0
        12,14,15,12,12,12,12,63,63,  // 1
        30,63,51,48,28,14,3,63,63,   // 2
        31,63,48,28,28,48,48,63,31,  // 3
        24,28,30,27,27,63,63,24,24,  // 4
        63,63,3,31,63,48,48,63,31,   // 5
        30,63,3,31,63,51,51,63,30,   // 6
        63,63,48,24,12,12,6,6,6,     // 7
        30,63,51,63,30,63,51,63,30,  // 8
        30,63,51,51,63,62,48,63,30,  // 9
        0,12,12,0,0,0,12,12,0,       // :
        0,12,12,0,0,12,12,6,6,       // ;
        48,24,12,6,3,6,12,24,48,     // <
        0,0,63,63,0,63,63,0,0,       // =
        3,6,12,24,48,24,12,6,3,      // >
        30,63,51,24,12,12,0,12,12,   // ?
        30,63,51,59,59,59,3,63,30,   // @
        30,63,51,51,63,63,51,51,51,  // A
        31,63,51,63,31,63,51,63,31,  // B
        30,63,51,3,3,3,51,63,30,     // C
        31,63,51,51,51,51,51,63,31,  // D
        63,63,3,3,31,31,3,63,63,     // E
        63,63,3,3,31,31,3,3,3,       // F
        30,63,51,3,59,51,51,63,30,   // G
        51,51,51,51,63,63,51,51,51,  // H
        63,63,12,12,12,12,12,63,63,  // I
        60,60,48,48,48,48,51,63,30,  // J
        51,27,15,7,7,15,27,51,51,    // K
        3,3,3,3,3,3,3,63,63,         // L
        51,63,63,63,51,51,51,51,51,  // M
        51,55,63,63,59,51,51,51,51,  // N
        30,63,51,51,51,51,51,63,30,  // O
        31,63,51,51,63,31,3,3,3,     // P
        30,63,51,51,51,59,27,63,62,  // Q
        31,63,51,51,63,31,15,27,51,  // R
        62,63,3,63,30,48,48,63,31,   // S
        63,63,12,12,12,12,12,12,12,  // T
        51,51,51,51,51,51,51,63,30,  // U
        51,51,51,51,51,51,63,30,12,  // V
        51,51,51,51,51,63,63,63,51,  // W
        51,51,63,30,12,30,63,51,51,  // X
        51,51,51,63,30,12,12,12,12,  // Y
        63,63,48,24,12,6,3,63,63,    // Z
        30,30,6,6,6,6,6,30,30,       // [
        3,3,6,6,12,12,24,48,48,      // backslash
        30,30,24,24,24,24,24,30,30,  // ]
        12,30,63,51,0,0,0,0,0,       // ^
        0,0,0,0,0,0,0,63,63,         // _
    )

    /**
     * Uppercasing first sends 'a'..'z' to the letter glyphs; Char minus Char gives the glyph
     * number, for example 'A' (65) - ' ' (32) = 33, and anything outside the range such as '{'
     * falls back to 0, the blank glyph.
     */
    private fun index(ch: Char): Int {
        val c = ch.uppercaseChar()
        return if (c in ' '..'_') c - ' ' else 0 // unknown maps to space
    }

    /**
     * The two tables are transposed, so bold shifts a row byte by the column while regular shifts
     * a column byte by the row; col must stay below 6 or 5 and row below 9 or 7, or the lookup
     * reads another glyph's bytes, and render keeps within these through cols and height.
     */
    private fun on(ch: Char, col: Int, row: Int, bold: Boolean): Boolean {
        val i = index(ch)
        return if (bold) ((F69[i * 9 + row] shr col) and 1) == 1
        else ((F57[i * 5 + col] shr row) and 1) == 1
    }

    /**
     * Each advance includes a trailing 1px gap that the last glyph does not need, so for example
     * "AB" in regular is 2*6-1 = 11 pixels wide.
     */
    fun textWidth(s: String, bold: Boolean): Int =
        if (s.isEmpty()) 0 else s.length * advance(bold) - 1 // last glyph's gap trimmed

    /**
     * Each line takes height+1 rows except the last, hence h+1; for example h=16 regular gives
     * 17/8 = 2, and the clamp yields 1 even when one line doesn't fit and never more than 4.
     */
    fun maxLines(h: Int, bold: Boolean): Int = ((h + 1) / (height(bold) + 1)).coerceIn(1, 4)

    /** Render text into a bitmap of colour on black: '|' and '\n' split lines, leading
     *  spaces trimmed, empty lines dropped, lines that don't fit h are dropped, block centred. */
    fun render(text: String, colour: Int, w: Int, h: Int, bold: Boolean): Bitmap {
        // All drawing goes into px, which starts black and is copied into the bitmap in one
        // setPixels call.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val px = IntArray(w * h) { Color.BLACK }

        // trimStart runs before the empty filter, so lines of only spaces are dropped too; lines
        // beyond the maxLines limit are cut from the end.
        val lines = text.split('|', '\n')
            .map { it.trimStart() }
            .filter { it.isNotEmpty() }
            .let { raw ->
                val fit = maxLines(h, bold)
                if (raw.size > fit) raw.take(fit) else raw
            }
        // With nothing to draw, the result is an all-black bitmap.
        if (lines.isEmpty()) { bmp.setPixels(px, 0, w, 0, 0, w, h); return bmp }

        val height = height(bold)
        val lineStride = height + 1
        // The block is lines*lineStride-1 rows tall; for example two regular lines in h=16 give 15
        // rows and y0 = (16-15)/2 = 0.
        var y0 = (h - (lines.size * lineStride - 1)) / 2
        // y0 goes negative only when the forced single line is taller than h; pinning it to 0
        // keeps the top rows and clips the bottom.
        if (y0 < 0) y0 = 0
        val advance = advance(bold)
        val cols = if (bold) 6 else 5

        for ((li, line) in lines.withIndex()) {
            // For example "HELLO" in regular with w=32 is 29 wide, so x0 = 1; a line wider than w
            // gives a negative x0 and is clipped on both sides.
            var x0 = (w - textWidth(line, bold)) / 2
            for (ch in line) {
                for (col in 0 until cols) {
                    for (row in 0 until height) {
                        if (on(ch, col, row, bold)) {
                            val x = x0 + col
                            val y = y0 + li * lineStride + row
                            // This bounds check is the only clipping, so glyph parts outside the
                            // bitmap are skipped.
                            if (x in 0 until w && y in 0 until h) px[y * w + x] = colour
                        }
                    }
                }
                x0 += advance
            }
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h)
        return bmp
    }

    /** Glyph width plus a 1px gap. */
    fun advance(bold: Boolean): Int = if (bold) 7 else 6

    /**
     * Glyph rows only; render adds the 1px line gap itself.
     */
    fun height(bold: Boolean): Int = if (bold) 9 else 7
}
