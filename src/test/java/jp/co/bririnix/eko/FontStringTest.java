/*
 * Draws text through FontString's static calls after init with the launched Eko, under native
 * graphics so the pixels are real. It checks the colours of outlined and plain text, the PNG path
 * in the cache dir, how line breaks and tabs set the image size, and how split handles empty
 * pieces.
 */
package jp.co.bririnix.eko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.util.Arrays;

import jp.co.bririnix.eko_main.Eko;
import jp.co.bririnix.eko_main.EkoHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** FontString as the game calls it: text drawn to PNG bytes or a PNG file in the cache dir. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontStringTest {

	@Test
	public void drawsTextToPng() {
		Eko eko = EkoHost.launchEko();
		FontString.init(eko);

		// 縁取りあり: white text (init's colour) with a black outline
		int size = FontString.StringDrawToPngData("Eko", true);
		byte[] png = new byte[size];
		FontString.GetStringPngImage(png);
		Bitmap outlined = BitmapFactory.decodeByteArray(png, 0, size);
		assertTrue(has(outlined, Color.WHITE) && has(outlined, Color.BLACK));

		String path = FontString.StringToFile("Eko", false, "eko");
		// The file is named after the third argument plus ".png", in the cache dir.
		assertEquals(new File(eko.getCacheDir(), "eko.png").getPath(), path);
		Bitmap plain = BitmapFactory.decodeFile(path);
		assertTrue(has(plain, Color.WHITE) && !has(plain, Color.BLACK));

		// two lines, then a tab-separated second block: three rows high, as wide as the widest line
		Bitmap widest = FontString.StringDraw("EkoEko", false);
		// "Eko" and "E" are two lines, and the tab starts a block holding "EkoEko": three rows, as
		// wide as "EkoEko".
		Bitmap three = FontString.StringDraw("Eko\nE\tEkoEko", false);
		assertEquals(3 * widest.getHeight(), three.getHeight());
		assertEquals(widest.getWidth(), three.getWidth());
		// the outline adds its 2 px margin
		assertEquals(widest.getWidth() + 2, FontString.StringDraw("Eko\nEkoEko\tE", true).getWidth());
		// no text still gives an image, one row high
		assertEquals(widest.getHeight(), FontString.StringDraw("", false).getHeight());
	}

	@Test
	public void split() {
		// Empty pieces are kept, trailing ones included, unlike String.split, which drops trailing
		// empties.
		assertEquals(Arrays.asList("a", "", "b", ""), FontString.split("a\n\nb\n", "\n"));
		assertEquals(Arrays.asList("ab"), FontString.split("ab", "\t"));
		assertEquals(Arrays.asList("a", "b"), FontString.split("a<>b", "<>"));
	}

	private static boolean has(Bitmap bitmap, int color) {
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				// Requires an exact ARGB match and stops at the first hit.
				if (bitmap.getPixel(x, y) == color) {
					return true;
				}
			}
		}
		return false;
	}
}
