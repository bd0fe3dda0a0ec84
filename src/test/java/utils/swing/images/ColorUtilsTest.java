/*
 * Checks that ColorUtils unpacks and packs ARGB ints, writes them as R, G, B, A bytes and shades
 * colours while keeping alpha.
 */
package utils.swing.images;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;

public class ColorUtilsTest {
	@Test
	public void unpacksPacksAndShades() {
		int argb = new Color(123, 124, 125, 111).getRGB();
		assertEquals(111, ColorUtils.getAlpha(argb));
		assertEquals(123, ColorUtils.getRed(argb));
		assertEquals(124, ColorUtils.getGreen(argb));
		assertEquals(125, ColorUtils.getBlue(argb));
		assertEquals(argb, ColorUtils.getColorInt(111, 123, 124, 125));
		byte[] b = new byte[4];
		ColorUtils.writeRGBA(argb, b, 0);
		assertArrayEquals(new byte[] { 123, 124, 125, 111 }, b);
		// With 0.75 each channel rises by 100 here; with -3 all three clamp to 0, and alpha 111 is
		// kept in both cases.
		assertEquals(new Color(223, 224, 225, 111), ColorUtils.getShadeOf(new Color(123, 124, 125, 111), 0.75));
		assertEquals(new Color(0, 0, 0, 111), ColorUtils.getShadeOf(new Color(123, 124, 125, 111), -3));
	}
}
