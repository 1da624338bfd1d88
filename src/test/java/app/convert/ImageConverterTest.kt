/*
 * Checks that ImageConverter.toValidImage reads the comma-separated hints of a server Image into
 * crop, still, no-crop, colour and focal-point values, and drops an image without sized URLs by
 * returning null.
 */
package app.convert

import com.flipboard.networking.flap.response.Image
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The server's image hints decide whether an item image may be cropped and whether it moves. */
@RunWith(RobolectricTestRunner::class)
class ImageConverterTest {

    @Test
    fun hintsDecideCropAndStill() {
        val image = Image(mediumURL = "http://127.0.0.1/m.jpg", originalWidth = 200, originalHeight = 100, originalHints = "still")
        val photo = ImageConverter.toValidImage(image)!!
        assertTrue(photo.isCrop)
        assertTrue(photo.isStill)
        assertEquals("http://127.0.0.1/m.jpg", photo.mediumUrl)

        // Only the hints change here, so "graphic,nocrop" alone turns crop and still off.
        val graphic = ImageConverter.toValidImage(image.copy(originalHints = "graphic,nocrop"))!!
        assertFalse(graphic.isCrop)
        assertFalse(graphic.isStill)
        assertTrue(graphic.isNoCrop)
    }

    @Test
    fun hintsGiveDominantColoursAndFocus() {
        val image = Image(mediumURL = "http://127.0.0.1/m.jpg", originalWidth = 200, originalHeight = 100, originalHints = "domcolor 1a2b3c 445566,focus 50 25")
        val photo = ImageConverter.toValidImage(image)!!
        // Each domcolor hex value becomes an opaque ARGB int, with alpha FF added.
        assertEquals(listOf(0xFF1A2B3C.toInt(), 0xFF445566.toInt()), photo.colors.toList())
        // The focus is scaled by the original size: 50/200 and 25/100 both give 0.25.
        assertEquals(0.25f, photo.focalPoint!!.x)
        assertEquals(0.25f, photo.focalPoint!!.y)
    }

    @Test
    fun imageWithoutSizedUrlsIsDropped() {
        // Only an original URL and a blank small URL, so the result is null.
        assertNull(ImageConverter.toValidImage(Image(originalURL = "http://127.0.0.1/o.jpg", smallURL = " ")))
    }
}
