/*
 * Exercises three disk functions. Load-open writes DBASIC.SYS to the working folder, and the file
 * must equal what DBASIC builds for end address 0x7300. Read-block then sends that file 128 bytes
 * at a time, each with the next record number, and the file is gone after the last of 33 records.
 * Boot sends a 256-byte boot sector that names the file.
 */
package mh;

import static mh.Emulator.DISK_UNIT_1;
import static mh.Emulator.bytes;
import static mh.Emulator.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** DBASIC.SYS, relocated for the host's end address, and the boot sector */
public class DbasicTest
{
	static final int BOOT = 128, LOAD_OPEN = 129, READ_BLOCK = 131;

	@Test
	public void loadOpenWritesTheRelocatedFileAndReadBlockSendsIt() throws Exception
	{
		// The request carries the 8 + 3 padded file name; the answer is checked as these three
		// bytes.
		assertArrayEquals(bytes(0, 0x10, 0x80), call(DISK_UNIT_1, LOAD_OPEN, bytes("DBASIC  SYS", 0, 0x73, 0x80)));
		File f = new File("DBASIC.SYS");
		byte[] written = Files.readAllBytes(f.toPath());
		new DBASIC("expected.sys", 0x7300);
		assertArrayEquals(Files.readAllBytes(new File("expected.sys").toPath()), written);
		// Byte 29 of the relocated file is one of the values relocation changes, so it pins the
		// relocation to the expected result.
		assertEquals("two pages up", 0x62, written[29]);

		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// 33 records of 128 bytes give 4224 bytes, and the file must still exist before each read.
		for (int r = 0; r < 33; r++)
		{
			assertTrue(f.exists());
			byte[] a = call(DISK_UNIT_1, READ_BLOCK, bytes(0, r));
			// The first two answer bytes are the next record number, high byte first: for r = 5
			// they must read 0, 6.
			assertEquals("next record", r + 1, ((a[0] & 0xff) << 8) + (a[1] & 0xff));
			sent.write(a, 2, 128);
		}
		assertArrayEquals(written, sent.toByteArray());
		// Only the read of the last record may remove the file.
		assertFalse("removed after the last record", f.exists());
	}

	@Test
	public void bootSendsTheBootSector() throws Exception
	{
		// The boot sector is 256 bytes with a zero first byte, and it must hold the padded name
		// DBASIC  SYS.
		byte[] a = call(DISK_UNIT_1, BOOT, bytes(0));
		assertEquals(256, a.length);
		assertEquals(0, a[0]);
		assertTrue(new String(a, "ISO-8859-1").contains("DBASIC  SYS"));
	}
}
