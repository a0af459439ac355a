package mh;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DiskImage
{
	//
	//		Files are stored in data, all 256 byte sectors (2 128-byte MDS sectors)
	//
	static final boolean DEBUG = false;
	/**
	 * 40 tracks x 64 records x 128 bytes = 327680, the same as the 40 tracks x 2 sides x 16
	 * sectors x 256 bytes that toFileD88 writes.
	 */
	protected byte[] data = new byte[327680];

	/**
	 * Sectors are numbered from 1, so track 4, sector 1 gives 128*(0+256) = 32768. Out-of-range
	 * values are only reported, and the offset may fall outside data.
	 */
	int sectorOffset(int track, int sector)
		{
			if ((track   <   0) || (track   > 39))
				System.err.println("sectorOffset: track out of range [0-39]:"+track);
			if ((sector  <   1) || (sector  > 64))
				System.err.println("sectorOffset: sector out of range [1-64]: "+sector);
			return 128*( (sector-1) + (64*track) );
		}

	public void format()
	{
		for(int n=1; n<data.length; n++)
			data[n] = (byte)0xe5;
		// The directory is sectors 1-16 of track 4, with four 32-byte entries per 128-byte sector,
		// 64 in all. Each entry is marked free (0xE5) with an 11-character blank name and type.
		int t = 4;
		for (int s=1; s<17; s++)
		{
			int off = sectorOffset(t, s);
			for (int e=0; e<4; e++)
			{
				data[off  ] = (byte)0xe5;
				for (int n=1; n<=11; n++)
					data[off+n]=' ';
				off += 32;
			}
		}
	}

	/**
	 * Copies "length" bytes starting at "offset" in 'data' to the target starting at
	 * 'targetoff'.
	 * @param offset
	 * @param buf
	 * @param targetoff
	 * @param length
	 */
	public void copyTo(int offset, byte[] buf, int targetoff, int length)
	{
		System.arraycopy(data, offset, buf, targetoff, length);
	}

	/**
	 * Copies "length" bytes form the source buffer starting at "offset"
	 * into 'data' starting at 'targetoff'.
	 * @param srcbuf
	 * @param offset
	 * @param targetoff
	 * @param length
	 */
	public void copyFrom(byte[] srcbuf, int offset, int targetoff, int length)
	{
		System.arraycopy(srcbuf, offset, data, targetoff, length);
	}

	/**
	 * Returns false on any I/O error without reporting it, and true once the read returns.
	 */
	public boolean fromFileRaw(String newName)
	{
		boolean ret = false;

		File handle = new File(newName);

		try
		{
			FileInputStream fis = new FileInputStream(handle);
			fis.read(data);
			fis.close();
			ret = true;
		}
		catch (FileNotFoundException e)    { }
		catch (IOException           e)    { }

		return ret;
	}

	public boolean toFileRaw(String newName)
	{
		boolean ret = false;
		File handle = new File(newName);

		// Any existing file is removed first, then all 327680 bytes are written.
		if (handle.exists())
			handle.delete();

		try
		{
			FileOutputStream fos = new FileOutputStream(handle);
			fos.write(data);
			fos.close();
			ret = true;
		}
		catch (FileNotFoundException e)	{ e.printStackTrace(); }
		catch (IOException           e)	{ e.printStackTrace(); }

		return ret;
	}

	public boolean fromFileD88(String newName)
	{
		boolean ret = false;

		try
		{
			File  handle = new File(newName);
			FileInputStream fis = new FileInputStream(handle);

			// D88 header: the name at 0, nine skipped bytes, the protect flag at 26, the type at
			// 27, a little-endian size at 28, then 164 little-endian track offsets from 32.
			int tracks = 164;
			int [] trackptr = new int[tracks];

			// Read D88 disk image header block
			StringBuilder diskName = new StringBuilder();
			byte [] b = new byte[17];

			fis.read(b);
			for (int i=0; i<17; i++)
				diskName.append((char)b[i]);
			if (DEBUG)
				System.out.println("e="+diskName.toString());
			fis.skip(9);

			int writeProtect = fis.read();
			int diskType     = fis.read();
			b = new byte[4];
			fis.read(b);
			int size = ((b[0]&0xff))|((b[1]&0xff)<<8)|((b[2]&0xff)<<16)|((b[3]&0xff)<<24);
			if (DEBUG)
				System.out.println("DiskSize="+size+", wp="+writeProtect+", type="+diskType);

			for (int i=0; i<tracks; i++)
			{
				fis.read(b);
				int tp = ((b[0]&0xff))|((b[1]&0xff)<<8)|((b[2]&0xff)<<16)|((b[3]&0xff)<<24);
				trackptr[i] = tp;
				if (DEBUG)
					System.out.println("trackptr["+i+"]="+tp);
			}
			fis.close();

			// Read all the D88 data
			int length = (int)(handle.length());
			// Reopened to read the whole file, so the track offsets index b directly.
			fis = new FileInputStream(handle);
			b = new byte[length];
			fis.read(b);

			// D88 has track N,0, then track N,1, then N+1,0 then N+1,1 etc.
			// The sectors of every present track are copied into data in that order.
			int iTarget = 0;
			for (int t=0; t<tracks; t++)
			{
				int iTrack = trackptr[t];
				// A zero offset marks an absent track. Its sectors are skipped rather than left as
				// gaps in data.
				if (iTrack != 0)
				{
					for(int is=0; is<16; is++)
					{
						// Each sector starts with a 16 byte header
						if ((iTrack < 0) || (iTrack > b.length - 16))
						{
							fis.close();
							return false;
						}
						int c = b[iTrack++]&0xff;
						int h = b[iTrack++]&0xff;
						int r = b[iTrack++]&0xff;
						int n = b[iTrack++]&0xff;

						int nsec = (b[iTrack++]&0xff)<<8 | (b[iTrack++]&0xff);
						int dens = (b[iTrack++]&0xff);
						int del  = (b[iTrack++]&0xff);
						int stat = (b[iTrack++]&0xff);
						iTrack += 5;  // reserved

						// The data length comes little-endian from header bytes 14-15. Both checks
						// keep the copy within b and data, or the load fails.
						int trkSize = (b[iTrack++]&0xff) | ((b[iTrack++]&0xff)<<8);
						if ((trkSize > b.length - iTrack) || (trkSize > data.length - iTarget))
						{
							fis.close();
							return false;
						}

						System.arraycopy(b, iTrack, data, iTarget, trkSize);
						iTrack  += trkSize;
						iTarget += trkSize;
					}
				}
			}

			fis.close();

			ret = true;

		}
		catch (FileNotFoundException e)    { }
		catch (IOException           e)    { }

		return ret;
	}

	/**
	 * Reverses byte order so that the big-endian writeInt emits little-endian, e.g. 688
	 * (0x000002B0) becomes 0xB0020000.
	 */
	int swapInteger(int l)
	{
		return (((l & 0x000000FF)<<24) | ((l & 0x0000FF00)<< 8) | ((l & 0x00FF0000)>>8) | ((l & 0xFF000000)>>24));
	}

	public boolean toFileD88(String newName)
	{
		boolean ret = false;

		File handle = new File(newName);
		if (handle.exists())
			handle.delete();

		try
		{
			DataOutputStream dos = new DataOutputStream( new FileOutputStream(handle) );

			// 0 "Name:        17"
			// 17 "Reserved:    9"
			// 26 "Protection:  1"
			// 27 "Type:        1"
			// 28 "Disk Size:   4"
			byte[] name = {'M','H','-','2','0',' ',   'E','x','p','o','r','t',' ',' ',' ',' ', 0,0,0,0,0,0,0,0,0,0,0,0};
			// These 28 bytes cover the name, the reserved bytes, protect 0 and type 0.
			dos.write(name);

			// 688 header bytes + 80 tracks x 16 x (16+256) = 348848.
			int diskSize = 348848;
			dos.writeInt(swapInteger(diskSize));

			// Track pointers
			int trackPointer = 688;
			// The first track follows the 32-byte header and 164 four-byte offsets (688). Each
			// track is 16 x (16+256) = 4352 = 256*17 bytes. Offsets 0-79 are set, the rest are 0.
			for(int n=0; n<164; n++)
			{
				dos.writeInt(swapInteger(trackPointer));
				if (n > 78)
					trackPointer = 0;
				else
					trackPointer += 256*17;
			}

			// Write track data
			int iOffset = 0;
			// Sectors are written in track, side, sector order, consuming data sequentially, the
			// same order fromFileD88 fills it.
			for (byte t=0; t<40; t++)
			{
				for (byte h=0; h<2; h++)
				{
					for (byte s=1; s<17; s++)
					{
						// C, H, R, N=1. The last two bytes give a little-endian length of 256,
						// which fromFileD88 reads back.
						byte[] hdr = { t,h,s,1, 0,16, 0,0,0,0,0,0,0,0,0,1 };
						dos.write(hdr);
						dos.write(data, iOffset, 256);
						iOffset += 256;
					}
				}
			}

			dos.close();
			ret = true;
		}
		catch (FileNotFoundException e)	{ e.printStackTrace(); }
		catch (IOException           e)	{ e.printStackTrace(); }

		return ret;
	}

	/**
	 * Return a string array with the files on the disk
	 */
	public String[] directoryPX()
	{
		ArrayList<String> dir = new ArrayList<String>();
		int t = 4;
		for (int s=1; s<17; s++)
		{
			int off = sectorOffset(t, s);
			for (int e=0; e<4; e++)
			{
				// Entries not starting with 0xE5 are in use. The name is bytes 1-8 and the type
				// 9-11, each ending at the first space.
				if (data[off]!=(byte)0xE5)
				{
					StringBuilder fn = new StringBuilder();
					for (int n=1; n<9; n++)
					{
						char c = (char)data[off+n];
						if (c == ' ')	break;
						fn.append(c);
					}
					fn.append('.');
					for (int n=9; n<12; n++)
					{
						char c = (char)data[off+n];
						if (c == ' ')	break;
						fn.append(c);
					}

					// The extent number is byte 12 and the record count byte 15 (0 counts as 1).
					// Extent 1 with 20 records gives ((1*128)+20)*128 = 18944 bytes.
					int extnum = data[off+12]&0xff;
					int numRecordsThisExtent = data[off+15]&0xff;
					if (numRecordsThisExtent == 0)
					    numRecordsThisExtent = 1;

					// Size estimated from the extent number and the record count of this extent
					int bytes = ((extnum*128)+numRecordsThisExtent)*128;

					// Has this file been added to dir[]
					boolean alreadyInDir = false;
					String name = fn.toString();
					// Entries read "NAME.TYP (bytes)", and the name is everything before " (". A
					// file with several extents is listed once, with the largest size seen.
					for(int i=0; i<dir.size(); i++)
					{
						String entry = dir.get(i);
						int iOpen = entry.indexOf('(');
						String entryName = entry.substring(0, iOpen-1);
						if (entryName.equals(name))
						{
							int iClose = entry.indexOf(')', iOpen);
							String sizeText = entry.substring(iOpen+1, iClose);
							int entryBytes = Integer.parseInt(sizeText);
							if (entryBytes < bytes)
							{
								// Current size of <file> in dir[] is less than that of name,
								// delete from dir[] and use that of name.
								dir.remove(i);
							}
							else
							{
								alreadyInDir = true;
							}
							break;
						}
					}
					if (!alreadyInDir)
					{
						fn.append(" ("+bytes+")");
						dir.add(fn.toString());
					}
				}
				off += 32;
			}
		}
		String[] d = new String[dir.size()];
		dir.toArray(d);
		return d;
	}

}
