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
		GraphicsTest.send(COUNTRY_CODE, 0);
	}

	@Test
	public void characterIsDrawnFromTheNationalSheet() throws Exception
	{
		GraphicsTest.send(COUNTRY_CODE, GERMANY);
		GraphicsTest.send(GraphicsTest.CLEAR, 2);
		GraphicsTest.send(GraphicsTest.STRING, 0, 100, 0, 100, "[");
		boolean[] drawn = GraphicsTest.cell(100, 100, 3);
		assertArrayEquals(GraphicsTest.glyph("DE", '['), drawn);
		assertFalse(Arrays.equals(GraphicsTest.glyph("US", '['), drawn));
	}
}
