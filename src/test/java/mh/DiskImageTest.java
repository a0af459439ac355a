/*
 * Exercises sector access to the disk images PX_1.img and the like. It writes and reads a sector,
 * flushes it to the image file, puts another image on drive B, and checks the free-space, select
 * and reset functions. writeSector and readSector are also used by D88Test.
 */
package mh;

import static mh.Emulator.DISK_UNIT_1;
import static mh.Emulator.bytes;
import static mh.Emulator.call;
import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** the sector images PX_1..4.img */
public class DiskImageTest
{
	static final int DISK_RESET = 13, DISK_SELECT = 14, IMAGE_SELECT = 48;
	static final int READ_SECTOR = 119, WRITE_SECTOR = 120, FLUSH = 121, DISK_FREE = 126;

	static int offset(int track, int sector)
	{
		// An image holds 64 sectors of 128 bytes per track, counted from sector 1: track 5, sector
		// 3 starts at 128 * (2 + 320) = 41216.
		return 128 * ((sector - 1) + 64 * track);
	}

	static void writeSector(int unit, int drive, int track, int sector, byte[] data) throws Exception
	{
		// The request is drive, track, sector, a byte left 0, then the 128 data bytes, 132 in all.
		byte[] b = new byte[132];
		b[0] = (byte) drive;
		b[1] = (byte) track;
		b[2] = (byte) sector;
		System.arraycopy(data, 0, b, 4, 128);
		assertArrayEquals(bytes(0), call(unit, WRITE_SECTOR, b));
	}

	/** the 128 bytes of a sector; the answer's last byte is 0 */
	static byte[] readSector(int unit, int drive, int track, int sector) throws Exception
	{
		byte[] a = call(unit, READ_SECTOR, bytes(drive, track, sector));
		assertArrayEquals(bytes(0), Arrays.copyOfRange(a, 128, 129));
		return Arrays.copyOf(a, 128);
	}

	@Test
	public void sectorIsWrittenReadAndFlushedToTheImage() throws Exception
	{
		byte[] data = DiskFilesTest.record('S');
		writeSector(DISK_UNIT_1, 1, 5, 3, data);
		assertArrayEquals(data, readSector(DISK_UNIT_1, 1, 5, 3));
		// The image file is read only after FLUSH, which must have written the sector into it at
		// its offset.
		assertArrayEquals(bytes(0), call(DISK_UNIT_1, FLUSH, bytes(0)));
		byte[] image = Files.readAllBytes(new File("PX_1.img").toPath());
		assertArrayEquals(data, Arrays.copyOfRange(image, offset(5, 3), offset(5, 4)));
	}

	@Test
	public void imageSelectPutsAnotherImageOnADrive() throws Exception
	{
		// 327680 bytes are 40 tracks of 64 sectors of 128 bytes, a whole image.
		byte[] image = new byte[327680];
		Arrays.fill(image, offset(7, 2), offset(7, 3), (byte) 'O');
		Files.write(new File("OTHER.img").toPath(), image);
		// The name goes in with a leading E and three zero bytes; the read from drive 2 below
		// shows that the image went onto drive B.
		assertArrayEquals(bytes(0), call(DISK_UNIT_1, IMAGE_SELECT, bytes("EOTHER.img", 0, 0, 0)));
		assertArrayEquals("drive B", DiskFilesTest.record('O'), readSector(DISK_UNIT_1, 2, 7, 2));
	}

	@Test
	public void diskFreeSelectAndReset() throws Exception
	{
		assertArrayEquals(bytes(0xA0, 0), call(DISK_UNIT_1, DISK_FREE, bytes(1)));
		assertArrayEquals(bytes(0), call(DISK_UNIT_1, DISK_SELECT, bytes(1)));
		assertArrayEquals(bytes(0), call(DISK_UNIT_1, DISK_RESET, bytes(1)));
	}
}
