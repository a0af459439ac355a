/*
 * Drives the emulator's D88 export and import through the methods the drive labels' menus call. A
 * sector written through disk unit 1 must survive an export from drive index 0 and an import into
 * drive index 2, and then be read back through unit 2. An image whose first track lies past its
 * end must leave the target drive's sector unchanged.
 */
package mh;

import static mh.Emulator.DISK_UNIT_1;
import static mh.Emulator.DISK_UNIT_2;
import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** D88 export and import, as the drive labels' menus call them */
public class D88Test
{
	@Test
	public void exportedImageImportsIntoAnotherDrive() throws Exception
	{
		byte[] data = DiskFilesTest.record('D');
		DiskImageTest.writeSector(DISK_UNIT_1, 1, 12, 40, data);
		MH20 mh20 = Emulator.emulator();
		// The final read requires index 0 here to reach unit 1, drive 1, and index 2 to reach unit
		// 2, drive 1.
		mh20.exportD88(0, new File("a.d88").getAbsolutePath());
		mh20.importD88(2, new File("a.d88").getAbsolutePath());
		assertArrayEquals(data, DiskImageTest.readSector(DISK_UNIT_2, 1, 12, 40));
	}

	@Test
	public void imageWithATrackPastItsEndIsRefused() throws Exception
	{
		byte[] data = DiskFilesTest.record('K');
		DiskImageTest.writeSector(DISK_UNIT_2, 1, 1, 1, data);
		// a header alone, whose first track's offset (little-endian at 32) is 100000
		byte[] d88 = new byte[688];
		// The bytes 0xA0, 0x86, 0x01 read little-endian give 0x0186A0 = 100000, far past the 688
		// bytes written.
		d88[32] = (byte) 0xA0;
		d88[33] = (byte) 0x86;
		d88[34] = 1;
		Files.write(new File("bad.d88").toPath(), d88);
		Emulator.emulator().importD88(2, new File("bad.d88").getAbsolutePath());
		// The refused import must leave the 'K' record written before it in place.
		assertArrayEquals(data, DiskImageTest.readSector(DISK_UNIT_2, 1, 1, 1));
	}
}
