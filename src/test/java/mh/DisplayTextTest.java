/*
 * Drives the text functions of the display. These cover writing characters to the physical and the
 * virtual screen, reading them back, moving and clamping the cursor, reading the extent and the
 * size, and copying the screen as a picture. Cursor answers are column then row, from 0, 0 to 79,
 * 47. Each test starts from a screen cleared by form feed. write and read are also used by
 * LinkTest.
 */
package mh;

import static mh.Emulator.DISPLAY;
import static mh.Emulator.bytes;
import static mh.Emulator.call;
import static mh.Emulator.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;

import javax.swing.JMenuItem;

import org.junit.Before;
import org.junit.Test;

/** the text screen: the emulator runs 80 x 48 characters */
public class DisplayTextTest
{
	static final int WRITE = 0x92, WRITE_VIRTUAL = 0x98, READ = 0x97, CURSOR = 0x8C, EXTENT = 0x91;
	static final int SET_POINTER = 0xC0, SET_CURSOR = 0xC2;

	/** writes each character to the physical screen: the last answer (the cursor) */
	static byte[] write(Object... chars) throws Exception
	{
		// cursor stays null when the arguments give no bytes, as for write("").
		byte[] cursor = null;
		for (byte c : bytes(chars))
		{
			// Each byte is its own request, and only the cursor answered to the last one is kept.
			cursor = call(DISPLAY, WRITE, c);
		}
		return cursor;
	}

	static String read(int x, int y, int n) throws Exception
	{
		return new String(call(DISPLAY, READ, bytes(x, y, n)), "ISO-8859-1");
	}

	@Before
	public void clear() throws Exception
	{
		// Form feed clears the screen and homes the cursor, so each test starts at 0, 0 on a blank
		// screen.
		write(0x0C);
	}

	@Test
	public void charactersWrittenAreReadBack() throws Exception
	{
		// After five characters the cursor is at column 5 of row 0, and the sixth cell read back
		// is blank.
		assertArrayEquals(bytes(5, 0), write("HELLO"));
		assertEquals("HELLO ", read(0, 0, 6));
	}

	@Test
	public void controlCharactersMoveTheCursorAndEdit() throws Exception
	{
		write("AB");
		// BEL leaves the cursor at 2, 0, where AB put it.
		assertArrayEquals("BEL", bytes(2, 0), write(0x07));
		assertArrayEquals("CR", bytes(0, 0), write(0x0D));
		assertArrayEquals("LF", bytes(0, 1), write(0x0A));
		// TAB moves to the next multiple of 8: from 0 to 8, then from 8 to 16.
		assertArrayEquals("TAB", bytes(8, 1), write(0x09));
		assertArrayEquals("TAB", bytes(16, 1), write(0x09));
		assertArrayEquals("right", bytes(17, 1), write(0x1C));
		assertArrayEquals("left", bytes(16, 1), write(0x1D));
		assertArrayEquals("up", bytes(16, 0), write(0x1E));
		assertArrayEquals("down", bytes(16, 1), write(0x1F));
		assertArrayEquals("home", bytes(0, 0), write(0x0B));

		// BS at column 0 goes back to the last column of the row above and deletes there
		send(SET_CURSOR, 79, 0);
		// A character written at column 79 wraps the cursor to 0, 1.
		assertArrayEquals("wrap", bytes(0, 1), write("Z"));
		// BS from 0, 1 goes back to 79, 0 and blanks the Z there.
		assertArrayEquals("BS", bytes(79, 0), write(0x08));
		assertEquals(" ", read(79, 0, 1));

		// LF on the last row scrolls the screen up
		send(SET_CURSOR, 0, 47);
		write("Q");
		// After the scroll the cursor is still on row 47, and the Q moves up from row 47 to row
		// 46.
		assertArrayEquals("scroll", bytes(1, 47), write(0x0A));
		assertEquals("Q", read(0, 46, 1));
		assertEquals(" ", read(0, 47, 1));

		// FF clears the screen and homes the cursor
		assertArrayEquals("FF", bytes(0, 0), write(0x0C));
		// The Q that the scroll moved to row 46 is gone after FF.
		assertEquals("  ", read(0, 46, 2));
	}

	@Test
	public void virtualScreenAnswersTheCursorAndTheRowThrice() throws Exception
	{
		call(DISPLAY, WRITE_VIRTUAL, bytes("X"));
		// The virtual answer is the cursor column and row, then the row twice more: after X and Y
		// it is 2, 0, 0, 0.
		assertArrayEquals(bytes(2, 0, 0, 0), call(DISPLAY, WRITE_VIRTUAL, bytes("Y")));
		assertEquals("XY", read(0, 0, 2));
		// 0x1F moves the cursor down, so the three row bytes become 1 while the column stays 2.
		assertArrayEquals(bytes(2, 1, 1, 1), call(DISPLAY, WRITE_VIRTUAL, bytes(0x1F)));
	}

	@Test
	public void readCharactersRunsOnAcrossTheRowEnd() throws Exception
	{
		// ABCD starts at 78, 2, so C and D wrap to the start of row 3, and a read of 4 from 78, 2
		// must run on into row 3.
		send(SET_CURSOR, 78, 2);
		write("ABCD");
		assertEquals("ABCD", read(78, 2, 4));
	}

	@Test
	public void cursorExtentAndScreenSize() throws Exception
	{
		write("HI ", 0x0D, 0x0A, "LINE ", "TWO");
		// After HI, CR, LF, LINE and TWO the cursor is at 8, 1: "LINE " takes 5 columns and TWO 3
		// more.
		assertArrayEquals(bytes(8, 1), call(DISPLAY, CURSOR, bytes(0)));
		// The extent 0, 1, 7, 1 spans row 1 from column 0 to column 7, where LINE TWO stands.
		assertArrayEquals(bytes(0, 1, 7, 1), call(DISPLAY, EXTENT, bytes(0)));
		// Functions 0x88 and 0x89 must both answer the last column and row, 79 and 47.
		assertArrayEquals(bytes(79, 47), call(DISPLAY, 0x88, bytes(0)));
		assertArrayEquals(bytes(79, 47), call(DISPLAY, 0x89, bytes(0)));
	}

	@Test
	public void setCursorClampsToTheScreen() throws Exception
	{
		// -5 travels as 0xFB and still ends at row 0, so the row byte is taken as signed; 100 is
		// cut to column 79.
		send(SET_POINTER, 100, -5);
		assertArrayEquals(bytes(79, 0), call(DISPLAY, CURSOR, bytes(0)));
		// Row 60 is past the last row and is cut to 47.
		send(SET_CURSOR, 3, 60);
		assertArrayEquals(bytes(3, 47), call(DISPLAY, CURSOR, bytes(0)));
	}

	@Test
	public void copyPictureOffersTheScreenAsAnImage() throws Exception
	{
		// HI gives the screen something to copy. The menu item is reached by reflection through
		// the window's private field and clicked as a user would.
		write("HI");
		((JMenuItem) Emulator.field(ScreenPanel.class, "mnuCopyPicture", Emulator.window().screenPanel)).doClick();
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		assertTrue(clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor));
		assertTrue(clipboard.getData(DataFlavor.imageFlavor) instanceof Image);
	}
}
