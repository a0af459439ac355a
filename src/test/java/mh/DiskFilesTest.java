/*
 * Drives the disk functions that work on the host's own files in the folders DISK_A to DISK_D:
 * create, open, write, read, size, close, find, rename and delete. A request names a file by a
 * drive byte and the 11-character padded name, which most calls prefix with a two-byte FCB
 * address. The first answer byte is a status: 0 for success and 0xFF for a refusal. Before each
 * test the shared emulator is started if needed and every folder is emptied. record and name are
 * also used by other tests.
 */
package mh;

import static mh.Emulator.DISK_UNIT_1;
import static mh.Emulator.DISK_UNIT_2;
import static mh.Emulator.bytes;
import static mh.Emulator.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/** the host's files in the folders DISK_A..DISK_D */
public class DiskFilesTest
{
	static final int OPEN = 15, CLOSE = 16, FIND_FIRST = 17, FIND_NEXT = 18, DELETE = 19, CREATE = 22, RENAME = 23;
	static final int READ = 33, WRITE = 34, SIZE = 35;
	/**
	 * FCB_HI and FCB_LO form the two-byte FCB address 0x1234 that opens the file requests below.
	 */
	static final int FCB_HI = 0x12, FCB_LO = 0x34;

	/** name and type as the host pads them */
	static String name(String name, String type)
	{
		// Pads or cuts the name to 8 characters and the type to 3, so name("FOO", "BAS") gives
		// "FOO     BAS", the 11-byte form the answers use.
		return (name + "        ").substring(0, 8) + (type + "   ").substring(0, 3);
	}

	static byte[] record(char c)
	{
		// Every byte is the same character, so records written and read back can be told apart.
		byte[] b = new byte[128];
		Arrays.fill(b, (byte) c);
		return b;
	}

	static Set<String> find(String name, String type) throws Exception
	{
		Set<String> found = new HashSet<String>();
		// Find-first takes drive 1 and a pattern. Each answer with status 0 carries the drive at
		// byte 1 and the name in bytes 2 to 12, and find-next is called until the status is
		// nonzero.
		byte[] a = call(DISK_UNIT_1, FIND_FIRST, bytes(1, name(name, type), 0));
		while (a[0] == 0)
		{
			assertEquals("drive", 1, a[1]);
			found.add(new String(a, 2, 11, "ISO-8859-1"));
			a = call(DISK_UNIT_1, FIND_NEXT, bytes(0));
		}
		// The search must end with status 0xFF, which reads as -1 as a signed byte, and not with
		// any other error.
		assertEquals(-1, a[0]);
		return found;
	}

	static Set<String> names(String... names)
	{
		return new HashSet<String>(Arrays.asList(names));
	}

	@Before
	public void emptyDrives() throws Exception
	{
		// Calling host() first makes sure the emulator is running before the folders are listed;
		// listFiles returns null for a folder that does not exist.
		Emulator.host();
		for (char d = 'A'; d <= 'D'; d++)
		{
			for (File f : new File("DISK_" + d).listFiles())
			{
				f.delete();
			}
		}
	}

	@Test
	public void fileIsCreatedWrittenAndReadBack() throws Exception
	{
		// The FCB is the address 0x1234, drive 1, the name FOO.BAS and a trailing 0.
		byte[] fcb = bytes(FCB_HI, FCB_LO, 1, name("FOO", "BAS"), 0);
		assertArrayEquals(bytes(0), call(DISK_UNIT_1, CREATE, fcb));
		// A second create of a file that already exists is refused with 0xFF.
		assertArrayEquals("exists", bytes(0xFF), call(DISK_UNIT_1, CREATE, fcb));
		assertArrayEquals(bytes(0), call(DISK_UNIT_1, OPEN, fcb));

		// The 133 bytes are the FCB address, the 128-byte record and three more bytes. The first
		// of these, at index 130, is the record number, left 0 for the first write.
		byte[] data = new byte[133];
		data[0] = FCB_HI;
		data[1] = FCB_LO;
		System.arraycopy(record('A'), 0, data, 2, 128);
		assertArrayEquals(bytes(0, 0, 0), call(DISK_UNIT_1, WRITE, data));
		System.arraycopy(record('C'), 0, data, 2, 128);
		// Writing record 2 while record 1 was never written still grows the file to 3 * 128 = 384
		// bytes.
		data[130] = 2;
		assertArrayEquals(bytes(0, 2, 0), call(DISK_UNIT_1, WRITE, data));
		assertEquals(3 * 128, new File("DISK_A/FOO.BAS").length());

		// The size answer reports 3 records in its third byte.
		assertArrayEquals(bytes(0, 0, 3, 0, 0, 0), call(DISK_UNIT_1, SIZE, bytes(FCB_HI, FCB_LO)));
		byte[] a = call(DISK_UNIT_1, READ, bytes(FCB_HI, FCB_LO, 2, 0, 0));
		// A read answers the status, the record number, the 128 bytes and a trailing 0.
		assertArrayEquals(bytes(0, 2, new String(record('C'), "ISO-8859-1"), 0), a);
		assertArrayEquals(record('A'), Arrays.copyOfRange(call(DISK_UNIT_1, READ, bytes(FCB_HI, FCB_LO, 0, 0, 0)), 2, 130));
		a = call(DISK_UNIT_1, READ, bytes(FCB_HI, FCB_LO, 3, 0, 0));
		// Reading record 3 of a file of 3 records sets index 130, the byte after the data, to
		// 0xFF.
		assertEquals("past the end", -1, a[130]);
		assertArrayEquals(bytes(0), call(DISK_UNIT_1, CLOSE, bytes(FCB_HI, FCB_LO)));
	}

	@Test
	public void openOfAMissingFileRefuses() throws Exception
	{
		assertArrayEquals(bytes(0xFF), call(DISK_UNIT_1, OPEN, bytes(FCB_HI, FCB_LO, 1, name("NONE", "BAS"), 0)));
	}

	@Test
	public void findMatchesWildcardsInNameAndType() throws Exception
	{
		for (String f : new String[] { "FOO.BAS", "FOO.TXT", "BAR.BAS" })
		{
			assertTrue(new File("DISK_A", f).createNewFile());
		}
		// * matches a whole field, and ? matches one character of it.
		assertEquals(names(name("FOO", "BAS"), name("FOO", "TXT"), name("BAR", "BAS")), find("*", "*"));
		assertEquals(names(name("FOO", "BAS"), name("FOO", "TXT")), find("FOO", "*"));
		// The pattern FO is padded with spaces to 8 characters, so it does not match FOO.
		assertEquals(names(), find("FO", "*"));
		assertEquals(names(name("FOO", "BAS")), find("FOO", "B?S"));
		assertEquals(names(name("FOO", "BAS"), name("BAR", "BAS")), find("???", "BAS"));
	}

	@Test
	public void renameWorksOnTheDriveNamed() throws Exception
	{
		// folder, drive byte, unit
		Object[][] cases = { { "DISK_A", 1, DISK_UNIT_1 }, { "DISK_B", 2, DISK_UNIT_1 }, { "DISK_C", 1, DISK_UNIT_2 } };
		for (Object[] c : cases)
		{
			File from = new File((String) c[0], "BAR.TXT");
			assertTrue(from.createNewFile());
			// The rename data is the old drive byte and name, four zero bytes, then the new drive
			// byte and name. Drive byte 2 on unit 1 reaches DISK_B, and drive byte 1 on unit 2
			// reaches DISK_C.
			byte[] data = bytes(c[1], name("BAR", "TXT"), 0, 0, 0, 0, c[1], name("BAZ", "TXT"), 0);
			assertArrayEquals(bytes(0), call((Integer) c[2], RENAME, data));
			assertFalse((String) c[0], from.exists());
			assertTrue((String) c[0], new File((String) c[0], "BAZ.TXT").exists());
		}
	}

	@Test
	public void deleteRemovesTheFile() throws Exception
	{
		File f = new File("DISK_A", "FOO.BAS");
		assertTrue(f.createNewFile());
		byte[] fcb = bytes(1, name("FOO", "BAS"), 0);
		assertArrayEquals(bytes(0), call(DISK_UNIT_1, DELETE, fcb));
		assertFalse(f.exists());
		// Deleting a file that no longer exists answers 0xFF.
		assertArrayEquals("missing", bytes(0xFF), call(DISK_UNIT_1, DELETE, fcb));
	}
}
