package mh;

import static mh.Emulator.DISPLAY;
import static mh.Emulator.bytes;
import static mh.Emulator.call;
import static mh.Emulator.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/** the graphics screen, seen through read point (143) */
public class GraphicsTest
{
	static final int MODE = 0x93, POINT = 0xC7, LINE = 0xC8, CLEAR = 0xCA, COLOR_SET = 0xCF, STRING = 0xEE, READ_POINT = 143;

	static int point(int x, int y) throws Exception
	{
		return call(DISPLAY, READ_POINT, bytes(x >> 8, x, y >> 8, y))[0];
	}

	/** whether each of the 6 x 8 points of the character cell at x, y shows the fore colour */
	static boolean[] cell(int x, int y, int fore) throws Exception
	{
		boolean[] b = new boolean[48];
		for (int i = 0; i < 48; i++)
		{
			b[i] = point(x + i % 6, y + i / 6) == fore;
		}
		return b;
	}

	/** the same points of a character in a sheet: one point each two pixels */
	static boolean[] glyph(String country, char c) throws Exception
	{
		BufferedImage sheet = ImageIO.read(MH20.class.getResource("/resources/MH-20_12x16_" + country + ".png"));
		boolean[] b = new boolean[48];
		for (int i = 0; i < 48; i++)
		{
			b[i] = (sheet.getRGB((c - 32) * 12 + 2 * (i % 6), 2 * (i / 6)) >>> 24) != 0;
		}
		return b;
	}

	@After
	public void firstColorSet() throws Exception
	{
		send(COLOR_SET, 0);
	}

	@Test
	public void linesPointsAndClearAreReadBack() throws Exception
	{
		assertArrayEquals(bytes(0), call(DISPLAY, MODE, bytes(0, 1, 2)));
		assertEquals("back colour", 2, point(25, 10));
		send(LINE, 0, 0, 0, 10, 0, 50, 0, 10, 1);
		assertEquals(1, point(25, 10));
		assertEquals(2, point(25, 12));
		send(POINT, 0, 60, 0, 30, 3);
		assertEquals(3, point(60, 30));
		assertEquals(2, point(62, 30));
		send(CLEAR, 1);
		assertEquals(1, point(60, 30));
		assertEquals(1, point(0, 0));
	}

	@Test
	public void colorSetChangesTheColoursDrawn() throws Exception
	{
		send(CLEAR, 0);
		send(COLOR_SET, 1);
		send(POINT, 0, 20, 0, 20, 2);
		assertEquals(12, point(20, 20));
	}

	@Test
	public void stringIsDrawnInTheForeColour() throws Exception
	{
		send(CLEAR, 2);
		// a frame of more than 127 data bytes
		send(STRING, 0, 100, 0, 100, "#" + " ".repeat(129));
		assertArrayEquals(glyph("US", '#'), cell(100, 100, 3));
	}
}
