/*
 * Checks that the country-code display function picks the character sheet used to draw text. After
 * code 5 is set, a drawn '[' must match the DE sheet's glyph and differ from the US one.
 */
package mh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** country code (0xD4) picks the national character sheet */
public class CountryCodeTest
{
	static final int COUNTRY_CODE = 0xD4, GERMANY = 5;

	@After
	public void us() throws Exception
	{
		// Sets the country code back to 0 after each test, so later tests that compare text with
		// the US sheet draw from it.
		Emulator.send(COUNTRY_CODE, 0);
	}

	@Test
	public void characterIsDrawnFromTheNationalSheet() throws Exception
	{
		Emulator.send(COUNTRY_CODE, GERMANY);
		Emulator.send(GraphicsTest.CLEAR, 2);
		Emulator.send(GraphicsTest.STRING, 0, 100, 0, 100, "[");
		// Reads the 6 x 8 cell at 100, 100 and counts a point as drawn where it shows colour 3.
		boolean[] drawn = GraphicsTest.cell(100, 100, 3);
		assertArrayEquals(GraphicsTest.glyph("DE", '['), drawn);
		// Without this check, the test would pass without the country code having any effect if
		// '[' looked the same on both sheets.
		assertFalse(Arrays.equals(GraphicsTest.glyph("US", '['), drawn));
	}
}
