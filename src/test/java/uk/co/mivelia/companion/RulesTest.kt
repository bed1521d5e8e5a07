/*
 * Checks the rules beneath the app without launching an activity: font layout, RGB565 conversion,
 * parsing of card and access point lines, address and token checks, status lines, predictions,
 * message moves, card names and the five-tap unlock. The view model is built lazily from the
 * Application, so tests that never touch it do not create it. Each case calls the methods directly
 * and asserts the values they leave behind.
 */
package uk.co.mivelia.companion

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val vm by lazy { DisplayViewModel(app) }
    private val token = "0123456789abcdef0123456789abcdef"
    private val orange = 0xFFFFA500.toInt()

    @Test
    fun panelFontDrawsCentredGlyphsAndDropsLinesThatDoNotFit() {
        // The text is centred with integer division: (64 - 11) / 2 = 26 and (32 - 7) / 2 = 12.
        val b = PanelFont.render("AB", orange, 64, 32, false)
        // "AB" is 11 wide and 7 high: it starts at (26, 12); A's first column lights rows 1..6.
        assertEquals(Color.BLACK, b.getPixel(26, 12))
        assertEquals(orange, b.getPixel(26, 13))
        assertEquals(Color.BLACK, b.getPixel(25, 13))
        // Lower case draws exactly as upper case does.
        assertTrue(b.sameAs(PanelFont.render("ab", orange, 64, 32, false)))
        // Bold makes "AB" 13 wide, against 11 in plain text.
        assertEquals(13, PanelFont.textWidth("AB", true))
        // 32 rows hold 4 plain lines or 3 bold ones; even 5 rows, fewer than a glyph's 7, still
        // count as one line.
        assertEquals(listOf(4, 3, 1), listOf(PanelFont.maxLines(32, false), PanelFont.maxLines(32, true), PanelFont.maxLines(5, false)))
        // A fifth line beyond the four that fit is dropped, not squeezed in.
        assertTrue(PanelFont.render("A|B|C|D|E", orange, 64, 32, false).sameAs(PanelFont.render("A|B|C|D", orange, 64, 32, false)))
        // Lines made only of spaces draw nothing.
        assertTrue(PanelFont.render(" | ", orange, 64, 32, true).sameAs(PanelFont.render("", orange, 64, 32, true)))
    }

    @Test
    fun framesGoToRgb565AndBack() {
        val bmp = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.RED); setPixel(1, 0, Color.WHITE); setPixel(2, 0, Color.BLUE)
        }
        val bytes = Frames.toRgb565(bmp)
        // Each pixel takes two bytes, high byte first: red is F8 00, white FF FF, blue 00 1F.
        assertArrayEquals(byteArrayOf(0xF8.toByte(), 0, 0xFF.toByte(), 0xFF.toByte(), 0, 0x1F), bytes.copyOf(6))
        val back = Frames.fromRgb565(bytes)!!
        assertEquals(listOf(Color.RED, Color.WHITE, Color.BLUE), (0..2).map { back.getPixel(it, 0) })
        // A buffer one byte short of 64*32*2 gives null rather than a partial bitmap.
        assertNull(Frames.fromRgb565(ByteArray(64 * 32 * 2 - 1)))
        // A 640x320 bitmap is still encoded at the panel size: 64*32*2 = 4096 bytes.
        assertEquals(64 * 32 * 2, Frames.toRgb565(Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888)).size)
    }

    @Test
    fun sdLinesParseIntoEntries() {
        // The line is trimmed and split on |, and fields after the third are ignored; a size or
        // time that is missing or not a number becomes 0.
        assertEquals(SdEntry("a.bmp", 12, 34), SdEntry.parse(" a.bmp|12|34|extra "))
        assertEquals(SdEntry("b.bmp", 0, 0), SdEntry.parse("b.bmp|big"))
        assertNull(SdEntry.parse("  "))
        // A blank line or an empty name gives null.
        assertNull(SdEntry.parse("|5|6"))
    }

    @Test
    fun addressAndTokenAreCheckedBeforeTheyAreKept() {
        val repo = vm.repo
        // An octet over 255, a 31-character token and a three-part address are each refused, and
        // no host is kept.
        assertFalse(repo.adoptLan("256.1.1.1", token))
        assertFalse(repo.adoptLan("10.0.0.1", token.dropLast(1)))
        assertFalse(repo.adoptLan("10.0.0", token))
        assertNull(repo.lanHost)
        // Spaces around the address are trimmed, and the token is kept in lower case.
        assertTrue(repo.adoptLan(" 10.0.0.1 ", token.uppercase()))
        assertEquals("10.0.0.1" to token, repo.lanHost to repo.lanToken)
        // Of the refused info lines, the first has no token and the second has no size; only the
        // line with both is adopted and replaces the host.
        assertFalse(repo.absorbInfo("ip 10.0.0.9 64x32"))
        assertFalse(repo.absorbInfo("ip 10.0.0.9 token " + token.uppercase()))
        assertTrue(repo.absorbInfo("ip 10.0.0.9 token $token 64x32"))
        assertEquals("10.0.0.9", repo.lanHost)
    }

    @Test
    fun statusLinesUpdateTheMirroredSettings() {
        // The size arrives as WxH and sets width and then height; brightness, rotation and
        // mirroring are read from their own words.
        vm.absorbStatus("on 32x64 brightness 55% | rot 270 | mirrored")
        assertEquals(listOf(55, 270, 32, 64), listOf(vm.brightness.value, vm.rotation.value, vm.panelW.value, vm.panelH.value))
        assertTrue(vm.mirrored.value)
        // A line without a rotation or "mirrored" resets rotation to 0 and clears the mirror, and
        // its width also reaches Frames.W.
        vm.absorbStatus("off 64x32 bri 9%")
        assertEquals(listOf(9, 0, 64), listOf(vm.brightness.value, vm.rotation.value, Frames.W))
        assertFalse(vm.mirrored.value)
        // A camera resolution is not taken as the panel size.
        vm.absorbStatus("camera 1920x1080")
        assertEquals(64, vm.panelW.value)
        vm.absorbStatus("rotation 90 degrees")
        vm.absorbStatus("rgb 1,2,3")
        vm.absorbStatus("sd: 4 files")
        vm.absorbStatus("bold on")
        assertEquals(90, vm.rotation.value)
        // "rgb 1,2,3" becomes the opaque colour 0xFF010203.
        assertEquals(0xFF010203.toInt(), vm.colour.value)
        assertEquals("sd: 4 files", vm.sdInfo.value)
        assertTrue(vm.bold.value)
    }

    @Test
    fun accessPointLinesParseOrAreRejected() {
        // The word after the signal decides whether the network is open, and everything after that
        // word, spaces included, is the name.
        assertEquals(DisplayViewModel.Net("My Net", -61, true), vm.parseAp("AP -61 open My Net"))
        assertEquals(DisplayViewModel.Net("x", -70, false), vm.parseAp("AP -70 secure x"))
        // A signal that is not a number, or a missing name, gives null.
        assertNull(vm.parseAp("AP strong open x"))
        assertNull(vm.parseAp("AP -61 open"))
    }

    @Test
    fun aClaimedPredictionSurvivesOneHandOverOnly() {
        val thumb = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)
        vm.sdThumbs.value = mapOf("x.bmp" to thumb)
        vm.showSdFile("x.bmp")
        assertSame(thumb, vm.predicted.value)
        // The first send after the file is shown, here blank text, leaves the claimed thumbnail in
        // place.
        vm.send("text  | ")
        assertSame(thumb, vm.predicted.value)
        // The second send drops the claim; an animation has no picture to predict, so the value
        // becomes null.
        vm.send("anim 2")
        assertNull(vm.predicted.value)
        // With no claim left, text is predicted from the font in the current colour.
        vm.send("text HI")
        assertTrue(vm.predicted.value!!.sameAs(PanelFont.render("HI", vm.colour.value, 64, 32, false)))
    }

    @Test
    fun messagesMoveOnlyWithinTheList() {
        vm.messages.value = listOf("a", "b", "c")
        // Moving index 0 to 2 takes "a" out and puts it at the end.
        vm.moveMessage(0, 2)
        assertEquals(listOf("b", "c", "a"), vm.messages.value)
        // Moves to index 3 or from index -1 fall outside the list and change nothing, and the
        // repository's list matches the view model's.
        vm.moveMessage(2, 3)
        vm.moveMessage(-1, 0)
        assertEquals(listOf("b", "c", "a"), vm.messages.value)
        assertEquals(listOf("b", "c", "a"), vm.repo.messages)
    }

    @Test
    fun theSuggestedCardNameIsTheFirstFreeOne() {
        vm.sdFiles.value = listOf("img01.bmp", "IMG02.BMP", "img04.bmp")
        // Names are compared without case or .bmp, so IMG02.BMP counts as taken and img03 is the
        // first gap.
        assertEquals("img03", vm.suggestSdName())
    }

    @Test
    fun fiveTapsUnlockOnlyWithinFiveSeconds() {
        repeat(4) { vm.tapPreview() }
        // The window opened more than five seconds ago: the fifth tap starts a new count.
        DisplayViewModel::class.java.getDeclaredField("tapWindowStart").apply { isAccessible = true }
            .setLong(vm, System.currentTimeMillis() - 6_000)
        // Four taps opened a window that is now pushed six seconds back, so this tap starts a new
        // count at one.
        vm.tapPreview()
        assertFalse(vm.hidden.value)
        repeat(4) { vm.tapPreview() }
        // Four more taps inside the new window bring the count to five and unlock; the repository
        // keeps the unlock too.
        assertTrue(vm.hidden.value)
        assertTrue(vm.repo.hiddenUnlocked)
    }
}
