/*
 * Emulates a disk subsystem for requests that arrive over a serial link owned by MH20. Each STX
 * record is checked, acknowledged and dispatched by its function code to a handler. Sector-level
 * handlers work on four in-memory disk images. File-level handlers work on host files reached
 * through FCB path names. A handler waits for EOT, reads its fields from Data.Data at fixed
 * offsets, then sends a header reply, a data reply and EOT. Open files live in m_FCBList, keyed by
 * the request's FCB address, and directory searches keep their state in the 0xffff entry and
 * idxFile.
 */
package mh;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public class DiskSystem {
	
	/**
	 * Size of one record (128 bytes), used for sectors, random file records and boot-file blocks.
	 * File lengths are rounded up to whole records in this unit.
	 */
	static final int RECORD_LENGTH = 0x80;
	
	/**
	 * Function codes compared against Header.FNC in handleDiskTXT to choose a handler.
	 */
	private final static int FNC_DISK_SELECT = 0xe;
	private final static int FNC_DISK_RESET = 0xd;
	private final static int FNC_FIND_FIRST = 17;
	private final static int FNC_FIND_NEXT = 18;
	private final static int FNC_FILE_DELETE = 19;
	private final static int FNC_FILE_CREATE = 22;
	private final static int FNC_FILE_OPEN = 15;
	private final static int FNC_FILE_CLOSE = 16;
	private final static int FNC_FILE_RENAME = 23;
	private final static int FNC_FILE_READ = 33;
	private final static int FNC_FILE_WRITE = 34;
	private final static int FNC_FILE_SIZE = 35;
	private final static int FNC_READ_SECTOR = 119;
	private final static int FNC_WRITE_SECTOR = 120;
	private final static int FNC_FLUSH_DISKS = 121;
	@SuppressWarnings("unused")
	private final static int FNC_COPY = 122;
	@SuppressWarnings("unused")
	private final static int FNC_FORMAT = 124;
	
	
	private final static int FNC_DISK_WRITE = 123;
	private final static int FNC_DISK_FORMAT = 124;
	private final static int FNC_DISK_SYSGEN = 125;
	private final static int FNC_DISK_FREE = 126;
	private final static int FNC_DISK_READ = 127;
	private final static int FNC_DISK_BOOT = 128;
	private final static int FNC_LOAD_OPEN = 129;
	private final static int FNC_READ_BLOCK = 131;
	
	/**
	 * Switches which image file backs disk index 1 to 3.
	 */
	private final static int FNC_DISK_IMAGE = 48;
	
	/**
	 * Shared with the caller. Header carries the size and function code of the current request,
	 * and Data is refilled by handleDiskTXT before any handler reads Data.Data.
	 */
	private SOHRecord Header;
	private STXRecord Data;
	
	private MH20 theParent;
	/**
	 * Filled by openFile, emptied by closeFile, and read by fileRead, fileWrite and fileSize. Key
	 * 0xffff is reserved for the FCB built by find-first and used by find-next. An address that
	 * was never opened gives null.
	 */
	private HashMap<Integer,FCB> m_FCBList = new HashMap<Integer,FCB>();
	
	/*
	 * disk image
	 */
	private String[] diskFileName;
	/**
	 * Base name without extension. The suffix ".img" gives the raw image and ".bak" gives its
	 * backup. Entries start as PX_1 to PX_4, and diskImageSelect can replace one.
	 */
	private String getBaseName(int iDisk) { return diskFileName[iDisk]; }
	private DiskImage disk[];

	/**
	 * For each of the four disks, sets the base name from '1'+i, loads <base>.img and formats an
	 * empty image if the load fails. It then publishes the directory, with the activity flag
	 * raised only during that work.
	 */
	public DiskSystem(MH20 theParent, SOHRecord Header, STXRecord Data) {
		this.Header = Header;
		this.Data = Data;
		this.theParent = theParent;
		disk = new DiskImage[4];

		diskFileName = new String[4];
		for (int i=0; i<4; ++i) {
			diskFileName[i] = "PX_" + (char) ('1' + i);
			theParent.setDiskactivity(i, true);
			disk[i] = new DiskImage();
			if (!disk[i].fromFileRaw(getBaseName(i) + ".img")) {
				// if image file does not exist, result is empty directory
				disk[i].format();
			}
			String[] d = disk[i].directoryPX();
			theParent.setDirectory(i, d);
			theParent.setDiskactivity(i, false);
		}
	}
	
	public boolean fromFileD88(int iDisk, String fileName) {
		boolean ret = false;
		// The current image is saved to <base>.bak before the D88 load, so its contents are still
		// on disk whatever the load does.
		disk[iDisk].toFileRaw(getBaseName(iDisk)+".bak");
		if (disk[iDisk].fromFileD88(fileName)) {
			theParent.setDirectory(iDisk, disk[iDisk].directoryPX());
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Returns true without inspecting the result of the D88 write.
	 */
	public boolean toFileD88(int iDisk, String fileName) {
		boolean ret = true;
		disk[iDisk].toFileD88(fileName);
		return ret;
	}

	/**
	 * Rotates the previous <base>.img to <base>.bak before writing. An older backup is deleted
	 * first, because File.renameTo onto an existing file can fail on some platforms.
	 */
	public boolean toFileRaw(int iDisk) {
		boolean ret = true;
		File f = new File(getBaseName(iDisk)+".img");
		if (f.exists()) {
			File fBackup = new File(getBaseName(iDisk)+".bak");
			if (fBackup.exists())
				fBackup.delete();
			f.renameTo(fBackup);
		}
		disk[iDisk].toFileRaw(f.getPath());
		return ret;
	}
	
	/**
	 * Reloads the image from <base>.img. The parent's directory listing changes only when the load
	 * succeeds.
	 */
	public boolean fromFileRaw(int iDisk) {
		boolean ret = false;
		if (disk[iDisk].fromFileRaw(getBaseName(iDisk)+".img")) {
			String[] d = disk[iDisk].directoryPX();
			theParent.setDirectory(iDisk, d);
			ret = true;
		}
		return ret;
	}
	
	public String[] getDirectory(int idxDisk) {
		return(disk[idxDisk].directoryPX());
	}
	/**
	 * Lists ./DISK_<d> on the host as "name (length)" strings. A missing directory gives an empty
	 * array.
	 */
	public String[] directoryHX(char d) {
		ArrayList<String> dir = new ArrayList<String>();
		File baseDir = new File(".");
		File f = new File(baseDir.getAbsolutePath() + File.separator + "DISK_" + d);
		if (f.isDirectory()) {
			File[] theFileList = f.listFiles();
			for (File theFile : theFileList) {
				StringBuilder fileName = new StringBuilder();
				fileName.append(theFile.getName());
				fileName.append(" (" + theFile.length() + ")");
				dir.add(fileName.toString());
			}
		}
		String[] ret = new String[dir.size()];
		dir.toArray(ret);
		return ret;
	}

	/**
	 * Reads the rest of the frame after the SOH header has been parsed. The STX byte is already
	 * consumed, so SIZ+3 bytes are read and copied behind a re-inserted STX to give Data.fill the
	 * full SIZ+4 byte frame. For example, SIZ=5 reads 8 bytes into a 9-byte buffer. The method
	 * always returns MODE_IDLE.
	 */
	protected int handleDiskTXT(byte unitIndex) throws SerialPortException, SerialPortTimeoutException, IOException {
		// total length of header+data
		int HeaderSize = (0xff & Header.SIZ);
		// read the rest of the STX record and store it in Data
		byte[] d = theParent.m_Port.readBytes(HeaderSize + 3, 100);
		byte[] b = new byte[HeaderSize + 4];
		System.arraycopy(d, 0, b, 1, HeaderSize + 3);
		b[0] = MH20.STX;
		Data.fill(b, HeaderSize + 4, false);
		if (theParent.DEBUG) {
			MH20.dumpHex("STX", b, 0, b.length);
			Data.dump(System.out);
		}
		// A request runs only if the computed checksum equals the transmitted CKS and the ETX
		// terminator is present. ACK goes out before the handler, which then waits for the host's
		// EOT. On NAK no handler runs.
		if ((Data.checksum == Data.CKS) && (Data.ETX == MH20.ETX)) {
			theParent.sendAckNak(MH20.ACK);
			switch (0xff & Header.FNC) {
			case FNC_LOAD_OPEN:
				loadOpen();
				break;
			case FNC_READ_BLOCK:
				// Always reads the fixed host file DBASIC.SYS, whatever name the earlier load-open
				// request carried.
				readBlock("DBASIC.SYS");
				break;
			case FNC_DISK_BOOT:
				diskBoot(theParent);
				break;
			case FNC_DISK_FREE:
				diskFree(unitIndex);	
				break;
			case FNC_FLUSH_DISKS:
				flushDisksPX();
				break;
			case FNC_DISK_READ:
				readDisk(unitIndex);
				break;
			case FNC_DISK_WRITE:
				writeDisk(unitIndex);
				break;
			case FNC_FILE_RENAME:
				renameFile(unitIndex);
				break;
			case FNC_FILE_CREATE:
				fileCreate(unitIndex);
				// Create, delete, find-first and format/sysgen refresh the listings from the host
				// DISK_A to DISK_D directories. This replaces the image listings the parent was
				// showing for those slots.
				flushDisksHX();
				break;
			case FNC_FILE_DELETE:
				fileDelete(unitIndex);
				flushDisksHX();
				break;
			case FNC_DISK_IMAGE:
				diskImageSelect();
				break;
			case FNC_FILE_SIZE:
				fileSize();
				break;
			case FNC_FILE_WRITE:
				fileWrite();
				break;
			case FNC_FILE_READ:
				fileRead();
				break;
			case FNC_DISK_SELECT:
				diskSelect(unitIndex);
				break;
		    case FNC_DISK_RESET:
		    	diskReset();
		    	break;
		    case FNC_FILE_CLOSE:
		    	closeFile();
		    	break;
		    case FNC_FILE_OPEN:
		    	openFile(unitIndex);
		    	break;
		    case FNC_FIND_FIRST:
		    	fileFind(true, unitIndex);
				flushDisksHX();
		    	break;
		    case FNC_FIND_NEXT:
		    	fileFind(false, unitIndex);	
		    	break;
			case FNC_READ_SECTOR:
				readSector(unitIndex);
				break;
			case FNC_WRITE_SECTOR:
				writeSector(unitIndex);
				break;
			// Codes 124 and 125 both take the format path.
			case FNC_DISK_FORMAT:
			case FNC_DISK_SYSGEN:
				// SYSGEN
				formatDisk(unitIndex);
				flushDisksHX();
				break;
			// Unknown codes have already been ACKed but get no reply frame and no EOT handshake.
			default:
				System.out.println("handleDiskTXT: unhandled FNC = 0x" + Integer.toHexString(0xff & Header.FNC));				
				break;
			}
		} else
			theParent.sendAckNak(MH20.NAK);
		if (theParent.DEBUG)
			System.out.println("========================================================");
				
		return(MH20.MODE_IDLE);
	}

	private void diskImageSelect() throws SerialPortException, SerialPortTimeoutException {
		theParent.waitFor(MH20.EOT, "EOT");

		// Data.Data[0] is a drive letter counted from 'D', so 'D' gives 0 and 'E' gives 1. Bytes 1
		// to 12 hold the file name, ended early by a NUL byte.
		int iDisk = Data.Data[0] - 'D';
		StringBuilder fnBuilder = new StringBuilder();
		for (int i=1; i<13; ++i) {
			char c = (char)(0xff & Data.Data[i]);
			if (c == 0)
				break;
			fnBuilder.append(c);
		}
		String fileName = fnBuilder.toString();
		if (theParent.DEBUG) {
			MH20.showCommand("select disk image " + fileName + " for disk " + (char)(iDisk + 'D'));
		}

		File f = new File(fileName);
		// Only indexes 1 to 3 are accepted, so disk 0 keeps its image. The named file must exist
		// and lie under the working directory.
		if (f.exists() && (iDisk > 0) && (iDisk < 4) && isInsideWorkingDirectory(f)) {
			theParent.setDiskactivity(iDisk, true);
			// The extension is removed and <name>.img is loaded instead. For example, "GAMES.D88"
			// for 'E' loads GAMES.img into disk 1. A leading dot (iDot == 0) is left in place.
			int iDot = fileName.lastIndexOf('.');
			if (iDot > 0) {
				fileName = fileName.substring(0,iDot);
			}
			if (isInsideWorkingDirectory(new File(fileName + ".img")) && disk[iDisk].fromFileRaw(fileName + ".img")) {
				diskFileName[iDisk] = fileName;
				theParent.setDirectory(iDisk, disk[iDisk].directoryPX());
				if (theParent.DEBUG) {
					MH20.showCommand("Disk image file is now " + getBaseName(iDisk) + " for disk " + (char)(iDisk + 'D'));
				}
			}
			theParent.setDiskactivity(iDisk, false);
		}

		// The reply status is 0 whether or not an image was switched.
		byte[] bb = new byte[1]; bb[0] = 0x00;
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		theParent.sendEOT();
		playTrackSound();
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The parent chain of the file is then walked
	 * upward, and the result is true as soon as one ancestor equals the canonical working
	 * directory. A file directly in the working directory matches at its first parent. A path that
	 * cannot be resolved yields false.
	 */
	private static boolean isInsideWorkingDirectory(File f) {
		try {
			File base = new File(".").getCanonicalFile();
			for (File p = f.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
				if (p.equals(base))
					return true;
			}
		} catch (IOException e) {
			// unresolvable path is treated as outside
		}
		return false;
	}

	/**
	 * Decodes drive, track and sector only for the debug message. No image is changed, and the
	 * reply is the single byte 0xfd.
	 */
	private void writeDisk(int unitIndex) throws SerialPortException, SerialPortTimeoutException {
		theParent.waitFor(MH20.EOT, "EOT");
		
		// The request's drive is 1-based and each unit owns two drives. For example, drive 1 of
		// unit 1 gives (1-1)+1*2 = 2.
		byte drive = (byte) ((Data.Data[0] - 1) + unitIndex * 2);
		byte track = (Data.Data[1]);
		byte sector = (Data.Data[2]);
		if (theParent.DEBUG) {
			MH20.showCommand("write raw to drive " + drive + "of unit " + unitIndex + ", track " + track + ", sector " + sector);
		}

		byte[] bb = new byte[1]; bb[0] = (byte)0xfd;
		Header.sendReply(theParent, bb.length);
		
		Data.sendReply(theParent, bb);
		playTrackSound();
		theParent.sendEOT();
	}
	
	/**
	 * Counts serviced requests between step sounds, with SECTOR_SOUND as the threshold.
	 */
	int nSector = 0;
	static int SECTOR_SOUND = 0x10;

	private void playTrackSound() {
		// The post-increment compares the old value. Calls with old values 0 to 16 stay silent,
		// and the call that sees 17 plays the sound and resets, so the sound plays on every 18th
		// call.
		if (nSector++ > SECTOR_SOUND) {
			nSector = 0;
			MH20.playSound("step.wav");
		}
	}
	

	/**
	 * Replies with RECORD_LENGTH zero bytes followed by the byte 0xfa. The image is not read.
	 */
	private void readDisk(int unitIndex) throws SerialPortException, SerialPortTimeoutException {
		theParent.waitFor(MH20.EOT, "EOT");
		
		byte drive = (byte) ((Data.Data[0] - 1) + unitIndex * 2);
		byte track = (Data.Data[1]);
		byte sector = (Data.Data[2]);
		if (theParent.DEBUG) {
			MH20.showCommand("read raw from drive " + drive + "of unit " + unitIndex + ", track " + track + ", sector " + sector);
		}

		byte[] bb = new byte[RECORD_LENGTH + 1]; bb[RECORD_LENGTH] = (byte)0xfa;
		Header.sendReply(theParent, bb.length);
		
		Data.sendReply(theParent, bb);
		playTrackSound();
		theParent.sendEOT();
	}
	
	/**
	 * Sends 41 replies, one per track 0 to 39 and a final one at 40, each after waiting for EOT. A
	 * track reply is {0, t, 0}, and the last is {0xff, 0xff, 0}. With a 750 ms pause per step the
	 * whole run takes about 31 seconds. The image contents are not touched. An interrupt during
	 * the pause is printed and the loop continues.
	 */
	private void formatDisk(int unitIndex) throws SerialPortException, SerialPortTimeoutException {
		int drive = Data.Data[0]&0xff;
		if (theParent.DEBUG) {
			MH20.showCommand("format disk or sysgen on drive " + drive + " of unit " + unitIndex);
		}
		drive--;
		drive += unitIndex*2;
		for (byte t=0; t<40+1; ++t) {
			theParent.setDiskactivity(drive,true);
			theParent.waitFor(MH20.EOT, "EOT");
			byte[] bb = new byte[] {(byte)0,(byte)t,(byte)0};
			if (t==40) {
				bb[0] = bb[1] = (byte)0xff;
			}
			else {
				// Adding 16 before each playTrackSound call makes the counter pass 16 on every
				// second track: 0 becomes 16 and stays silent, then 17 plus 16 is 33 and the sound
				// plays.
				nSector+=SECTOR_SOUND;
				playTrackSound();
			}
			Header.sendReply(theParent, bb.length);
			Data.sendReply(theParent, bb);
			theParent.sendEOT();
			try {
				Thread.sleep(750);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			theParent.setDiskactivity(drive,false);
		}
	}

	/**
	 * Fields are read before the EOT wait. The reply is 128 bytes copied from the image at the
	 * offset DiskImage computes for track and sector, followed by a 0 status byte.
	 */
	private void readSector(byte unitIndex) throws SerialPortException, SerialPortTimeoutException {
		int drive = Data.Data[0]&0xff;
		int track = Data.Data[1]&0xff;
		int sector = Data.Data[2]&0xff;
		if (theParent.DEBUG) {
			MH20.showCommand("read sector " + sector + " on track " + track + " of drive " + drive + " on unit " + unitIndex);
		}

		theParent.waitFor(MH20.EOT, "EOT");

		drive--;
		drive+=unitIndex*2;
		theParent.setDiskactivity(drive,true);
		// get sector from disk
		int offset = disk[drive].sectorOffset(track, sector);
		
		// reply
		byte[] bb = new byte[RECORD_LENGTH + 1]; 
		disk[drive].copyTo(offset, bb, 0, RECORD_LENGTH);
		bb[RECORD_LENGTH] = 0;
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		
		playTrackSound();
		theParent.sendEOT();

		theParent.setDiskactivity(drive,false);
	}

	@SuppressWarnings("unused")
	private void writeSector(byte unitIndex) throws SerialPortException, SerialPortTimeoutException {
		int drive = Data.Data[0]&0xff;
		int track = Data.Data[1]&0xff;
		int sector = Data.Data[2]&0xff;
		int type = Data.Data[3]&0xff;
		if (theParent.DEBUG) {
			MH20.showCommand("write sector " + sector + " on track " + track + " of drive " + drive + " on unit " + unitIndex);
		}
		
		theParent.waitFor(MH20.EOT, "EOT");
		
		drive--;
		drive+=unitIndex*2;
		theParent.setDiskactivity(drive,true);
		// locate sector on disk and store the data
		int offset = disk[drive].sectorOffset(track, sector);
		// Record data follows the four header bytes drive, track, sector and type. The copy
		// changes only the in-memory image, and it reaches <base>.img when flushDisksPX or
		// toFileRaw runs.
		disk[drive].copyFrom(Data.Data, 4, offset, RECORD_LENGTH);
		
		// reply
		byte[] bb = new byte[1]; bb[0] = 0;
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		playTrackSound();
		
		theParent.sendEOT();

		theParent.setDiskactivity(drive,false);
	}

	/**
	 * Replaces each of the four directory listings with the contents of the host folders DISK_A to
	 * DISK_D. It works through the same setDirectory slots that image listings use.
	 */
	public void flushDisksHX() {
		// refresh the directory listings of the host directories
		for (int i = 0; i < 4; ++i) {
			theParent.setDiskactivity(i,true);
			String[] d = directoryHX((char)('A'+i));
			theParent.setDirectory(i, d);
			theParent.setDiskactivity(i,false);
		}
	}
	
	/**
	 * Writes all four images straight to <base>.img without the .bak rotation that toFileRaw does.
	 * The disk work happens before the EOT wait, and the reply follows it.
	 */
	private void flushDisksPX() throws SerialPortException, SerialPortTimeoutException {
		if (theParent.DEBUG) {
			MH20.showCommand("flush disk images");
		}
		for (int i = 0; i < 4; ++i) {
			theParent.setDiskactivity(i,true);
			disk[i].toFileRaw(getBaseName(i)+".img");
			String[] d = disk[i].directoryPX();
			theParent.setDirectory(i, d);
			theParent.setDiskactivity(i,false);
		}
		theParent.waitFor(MH20.EOT, "EOT");
		byte[] bb = new byte[1]; bb[0] = (byte)0x0;
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		playTrackSound();
		theParent.sendEOT();
	}

	@SuppressWarnings("unused")
	private void diskFree(int unitIndex) throws SerialPortException, SerialPortTimeoutException {
		theParent.waitFor(MH20.EOT, "EOT");
		int drive = Data.Data[0]&0xff;
		if (theParent.DEBUG) {
			MH20.showCommand("Inquire about free space on drive " + drive + " of unit " + unitIndex);
		}
		
		drive--;
		drive+=unitIndex*2;
		// The reply is the fixed pair 0xa0, 0x00, whatever drive was asked about.
		byte[] bb = new byte[2]; bb[0] = (byte)0xa0; bb[ 1] = (byte)0x00;
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		theParent.sendEOT();
	}

	private void diskReset() throws SerialPortException, SerialPortTimeoutException {
		theParent.waitFor(MH20.EOT, "EOT");
		
		if (theParent.DEBUG) {
			MH20.showCommand("reset disk");
		}	
		
		byte[] bb = new byte[1];
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		playTrackSound();
		theParent.sendEOT();
	}

	/**
	 * The request holds two 16-byte FCB areas. Drive bytes are at 0 and 16, names at 1 to 8 and 17
	 * to 24, and types at 9 to 11 and 25 to 27. The host file at the source FCB path is renamed to
	 * the destination path, and the reply is 0 whatever renameTo returns.
	 */
	private void renameFile(byte unitIndex) throws SerialPortException, SerialPortTimeoutException {
		theParent.waitFor(MH20.EOT, "EOT");
		
		byte srcDrive = (byte)((Data.Data[0] - 1) + unitIndex * 2);
		byte dstDrive = (byte)((Data.Data[16] - 1) + unitIndex * 2);
		
		String srcName = "";
		String dstName = "";
		for (int i=0; i<8; ++i) {
			srcName = srcName + ((char)Data.Data[i+1]);
			dstName = dstName + ((char)Data.Data[i+1+16]);
		}
		String srcType = "";
		String dstType = "";
		for (int i=0; i<3; ++i) {
			srcType = srcType + ((char)Data.Data[i+9]);
			dstType = dstType + ((char)Data.Data[i+9+16]);
		}
		
		FCB srcFCB = new FCB(0, srcDrive, srcName, srcType);
		FCB dstFCB = new FCB(0, dstDrive, dstName, dstType);
		
		// interpret src fcb and dst fcb
		if (theParent.DEBUG) {
			MH20.showCommand("rename file '" + srcFCB.getFileName() + "' to '" + dstFCB.getFileName() + "'");
		}	
		File f = new File(srcFCB.getPathName());
		f.renameTo(new File(dstFCB.getPathName()));
		byte[] bb = new byte[1]; bb[0] = 0;
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		theParent.sendEOT();
	}
	
	/**
	 * Uses the openFile layout: drive at byte 2, name at 3 to 10, type at 11 to 13 and extent at
	 * 14. Bytes 0 and 1 are not read here. An empty file is created only if none exists, and the
	 * reply is 0 when created or 0xff when the file already existed.
	 */
	private void fileCreate(byte unitIndex) throws SerialPortException, SerialPortTimeoutException, IOException {
		theParent.waitFor(MH20.EOT, "EOT");
		
		int drive = (Data.Data[2]&0xff) - 1 + unitIndex * 2;
		theParent.setDiskactivity(drive,true);
		String fileName = "";
		for (int i=0; i<8; ++i) {
			fileName = fileName + ((char)Data.Data[i+3]);
		}
		String fileType = "";
		for (int i=0; i<3; ++i) {
			fileType = fileType + ((char)Data.Data[i+11]);
		}
		byte extent = Data.Data[14];
		
		FCB theFCB = new FCB(0, (byte)drive, fileName, fileType);
		File f = new File(theFCB.getPathName());

		if (theParent.DEBUG) {
			MH20.showCommand("create file on drive " + Integer.toString(drive) + ", extent " + Integer.toString(extent) + ", fileName='" + fileName + "." + fileType);
		}
		byte retVal = -1;
		byte[] bb = new byte[1];
		if (!f.exists()) {
			f.createNewFile();
			retVal = 0x00;
		}
		bb[0] = retVal;
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		theParent.sendEOT();
		theParent.setDiskactivity(drive,false);
	}
	
	/**
	 * Layout is drive at byte 0, name at 1 to 8, type at 9 to 11 and extent at 12. The reply is 0
	 * when an existing file was deleted and 0xff when no file was there.
	 */
	private void fileDelete(byte unitIndex) throws SerialPortException, SerialPortTimeoutException, IOException {
		theParent.waitFor(MH20.EOT, "EOT");
		
		int drive = ((Data.Data[0]&0xff) - 1) + unitIndex * 2;
		theParent.setDiskactivity(drive,true);
		String fileName = "";
		for (int i=0; i<8; ++i) {
			fileName = fileName + ((char)Data.Data[i+1]);
		}
		String fileType = "";
		for (int i=0; i<3; ++i) {
			fileType = fileType + ((char)Data.Data[i+9]);
		}
		int extent = Data.Data[12];
		
		FCB theFCB = new FCB(0, (byte)drive, fileName, fileType);
		File f = new File(theFCB.getPathName());
		if (theParent.DEBUG) {
			MH20.showCommand("delete file on drive " + Integer.toString(drive) + ", extent " + Integer.toString(extent) + ", fileName='" + fileName + "." + fileType);
		}
		byte retVal = -1;
		byte[] bb = new byte[1];
		if (f.exists()) {
			f.delete();
			retVal = 0x00;
		}
		bb[0] = retVal;
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		theParent.sendEOT();
		
		theParent.setDiskactivity(drive,false);
	}
	
	/**
	 * Requires that openFile registered this FCB address. The record count rounds up, so a
	 * 300-byte file gives (300+127)/128 = 3. The reply has two zero bytes, the count as 24-bit
	 * little-endian in bytes 2 to 4, then a zero.
	 */
	private void fileSize() throws SerialPortException, SerialPortTimeoutException {
		theParent.waitFor(MH20.EOT, "EOT");
		
		int addrFCB = (Data.Data[0]<<8) + Data.Data[1];
		FCB theFCB = m_FCBList.get(addrFCB);
		File f = new File(theFCB.getPathName());

		if (theParent.DEBUG) {
			MH20.showCommand("file size for FCB " + addrFCB + " of " + f.getName());
		}
		
		int length = (int)((f.length() + RECORD_LENGTH - 1) / RECORD_LENGTH);
		byte[] bb = new byte[6]; bb[0] = 0;
		bb[1] = 0;
		bb[2] = (byte)(length&0xff);
		bb[3] = (byte)((length>>8)&0xff);
		bb[4] = (byte)((length>>16)&0xff);
		bb[5] = 0;
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		theParent.sendEOT();
	}
	
	/**
	 * The request carries 128 data bytes at offset 2, then a 24-bit little-endian record number at
	 * offsets 130 to 132. The whole file is read into a buffer, the record is overlaid and the
	 * whole file is rewritten. For record 3 of a 200-byte file, buflen is max(512, 200) = 512.
	 * Bytes 200 to 383 stay zero, and the record lands at 384 to 511.
	 */
	private void fileWrite() throws SerialPortException, SerialPortTimeoutException, IOException {
		theParent.waitFor(MH20.EOT, "EOT");
		
		int addrFCB = (Data.Data[0]<<8) + Data.Data[1];
		FCB theFCB = m_FCBList.get(addrFCB);
		File f = new File(theFCB.getPathName());
		theParent.setDiskactivity(theFCB.drive, true);
		
		int recordNumber = (Data.Data[RECORD_LENGTH+2]&0xff) + ((Data.Data[RECORD_LENGTH+3]<<8)&0xff00) + ((Data.Data[RECORD_LENGTH+4]<<16)&0xff0000);
	
		if (theParent.DEBUG) {
			MH20.showCommand("random write record " + recordNumber + " FCB " + addrFCB + " to " + theFCB.getPathName());
		}
		int buflen = Math.max(recordNumber * RECORD_LENGTH + RECORD_LENGTH, (int)f.length());
		byte[] buffer = new byte[buflen];
		
		if (f.length()>0) {
			DataInputStream is = new DataInputStream(new FileInputStream(f));
			is.read(buffer, 0, (int)f.length());
			is.close();
		}
		System.arraycopy(Data.Data, 2, buffer, recordNumber * RECORD_LENGTH, RECORD_LENGTH);
		
		DataOutputStream os = new DataOutputStream(new FileOutputStream(f));
		os.write(buffer, 0, buflen);
		os.close();
		
		byte[] bb = new byte[3];
		bb[0] = 0;
		// Only the low byte of the record number is echoed back.
		bb[1] = (byte)recordNumber;
		bb[2] = 0;
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		playTrackSound();
		theParent.sendEOT();
		theParent.setDiskactivity(theFCB.drive, false);
	}
	
	/**
	 * The 24-bit little-endian record number is at bytes 2 to 4. The reply holds 0, the low byte
	 * of the record number, 128 data bytes and a status byte. For a 300-byte file there are 3
	 * records. Record 2 returns bytes 256 to 299 and leaves the rest of the buffer zero, while
	 * record 3 sets status 0xff.
	 */
	private void fileRead() throws SerialPortException, SerialPortTimeoutException, IOException {
		theParent.waitFor(MH20.EOT, "EOT");
		
		int addrFCB = (Data.Data[0]<<8) + Data.Data[1];
		FCB theFCB = m_FCBList.get(addrFCB);
		File f = new File(theFCB.getPathName());
		theParent.setDiskactivity(theFCB.drive, true);
		
		int recordNumber = (Data.Data[2]&0xff) + ((Data.Data[3]<<8)&0xff00) + ((Data.Data[4]<<16)&0xff0000);

		if (theParent.DEBUG) {
			MH20.showCommand("random read record " + recordNumber + " FCB " + addrFCB + " from " + theFCB.getPathName());
		}
		int length = (int)((f.length() + RECORD_LENGTH - 1) / RECORD_LENGTH);
		
		byte[] bb = new byte[RECORD_LENGTH + 3];
		bb[0] = 0;
		bb[1] = (byte)recordNumber;
		if (recordNumber < length) {
			DataInputStream di = new DataInputStream(new FileInputStream(f));
			di.skipBytes(recordNumber * RECORD_LENGTH);
			di.read(bb, 2,  RECORD_LENGTH);
			di.close();
			
			bb[RECORD_LENGTH + 2] = 0;
		}
		else {
			// beyond end of file, signal to end the sequence
			bb[RECORD_LENGTH + 2] = (byte)0x0ff;
		}
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		playTrackSound();
		theParent.sendEOT();
		theParent.setDiskactivity(theFCB.drive, false);
	}

	/**
	 * Raises and clears the activity flags of both drives of the unit, unitIndex*2 and
	 * unitIndex*2+1, around a single 0 status reply.
	 */
	private void diskSelect(byte unitIndex) throws SerialPortException, SerialPortTimeoutException {
		theParent.waitFor(MH20.EOT, "EOT");
		for (int i = unitIndex * 2; i < unitIndex * 2 + 2; ++i) {
			theParent.setDiskactivity(i, true);
		}
		if (theParent.DEBUG) {
			MH20.showCommand("reset floppy disk unit " + Integer.toString(unitIndex));
		}
		byte[] bb = new byte[1]; byte retVal = 0;
		bb[0] = retVal;
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		for (int i = unitIndex * 2; i < unitIndex * 2 + 2; ++i) {
			theParent.setDiskactivity(i, false);
		}
		theParent.sendEOT();
	}
	
	/**
	 * Bytes 0 and 1 are the FCB address, with drive at 2, name at 3 to 10, type at 11 to 13 and
	 * extent at 14. The FCB is registered even when the file is missing, replacing any entry at
	 * that address. The reply is 0 when the file exists and 0xff otherwise.
	 */
	private void openFile(byte unitIndex) throws SerialPortException, SerialPortTimeoutException {
		theParent.waitFor(MH20.EOT, "EOT");
		
		int addrFCB = (Data.Data[0]<<8) + Data.Data[1];
		byte drive = (byte)((Data.Data[2]-1) + unitIndex * 2);
		theParent.setDiskactivity(drive,true);
		String fileName = "";
		for (int i=0; i<8; ++i) {
			fileName = fileName + ((char)Data.Data[i+3]);
		}
		String fileType = "";
		for (int i=0; i<3; ++i) {
			fileType = fileType + ((char)Data.Data[i+11]);
		}
		byte extent = Data.Data[14];
		         
		FCB theFCB = new FCB(addrFCB, drive, fileName, fileType);
		if (m_FCBList.containsKey(addrFCB)) {
			m_FCBList.remove(addrFCB);
		}
		m_FCBList.put(addrFCB, theFCB);
		if (theParent.DEBUG) {
			MH20.showCommand("open file on drive " + Integer.toString(drive) + ", extent " + Integer.toString(extent) + 
					", fileName='" + theFCB.getPathName() + " to FCB " + addrFCB); 
		}
		
		File f = new File(theFCB.getPathName());
		byte retVal = f.exists() ? (byte)0 : (byte)-1;
		byte[] bb = new byte[1];
		bb[0] = retVal;
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		theParent.sendEOT();

		theParent.setDiskactivity(drive,false);
	}

	/**
	 * An address with no entry is tolerated here, because the looked-up FCB is only used for the
	 * debug text.
	 */
	private void closeFile() throws SerialPortException, SerialPortTimeoutException {
		theParent.waitFor(MH20.EOT, "EOT");

		int addrFCB = (Data.Data[0]<<8) + Data.Data[1];
		FCB theFCB = m_FCBList.get(addrFCB);
		m_FCBList.remove(addrFCB);
		if (theParent.DEBUG) {
			if (theFCB!=null)
				MH20.showCommand("close file '" + theFCB.getDirectoryName() + "' with FCB " + addrFCB);
			else
				MH20.showCommand("close file with FCB " + addrFCB);
		}
		
		byte[] bb = new byte[1];
		bb[0] = 0;
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		theParent.sendEOT();
	}
	
	/**
	 * Position within the filtered directory listing that find-next returns. Find-first resets it
	 * to 0.
	 */
	int idxFile = 0;
	
	/**
	 * Find-first builds the search FCB and stores it under 0xffff. Find-next needs that entry and
	 * moves to the next index. The directory is listed again on every call, so files added or
	 * removed between calls shift which entry an index points to.
	 */
	private void fileFind(boolean bFirst, byte unitIndex) throws SerialPortException, SerialPortTimeoutException {
		theParent.waitFor(MH20.EOT, "EOT");
		
		FCB theFCB;
		// first find: build the search FCB from the request
		if (bFirst) {
			byte drive = (byte)((Data.Data[0]-1) + unitIndex * 2);
			theParent.setDiskactivity(drive,true);
			String fileName = "";
			for (int i=0; i<8; ++i) {
				char c = (char)Data.Data[i+1]; 
				if (c == '*') {
					// A '*' fills the rest of the field with '?'. For example, "AB*" becomes
					// "AB??????" and "*" in the type becomes "???".
					fileName = (fileName + "????????").substring(0,8);
					break;
				}
				fileName = fileName + (c);
			}
			String fileType = "";
			for (int i=0; i<3; ++i) {
				char c = (char)Data.Data[i+9];
				if (c == '*') {
					fileType = (fileType + "????????").substring(0,3);
					break;
				}
				fileType = fileType + (c);
			}
			byte extent = Data.Data[12];
			idxFile = 0;
			theFCB = new FCB(0x0ffff, drive, fileName, fileType);
			if (m_FCBList.containsKey(0x0ffff)) {
				m_FCBList.remove(0x0ffff);
			}
			m_FCBList.put(0x0ffff, theFCB);
			if (theParent.DEBUG) {
				MH20.showCommand("find file on drive " + Integer.toString(drive) + ", extent " + Integer.toString(extent) + ", " +
						"fileName='" + fileName + "." + fileType);
			}
		}
		else {
			theFCB = m_FCBList.get(0x0ffff);
			theParent.setDiskactivity(theFCB.drive, true);
			++idxFile;
			if (theParent.DEBUG) {
				MH20.showCommand("find next file " + theFCB.getFileName());
			}
		}
		
		// locate next file from either the FCB or from the last find file.
		File f = new File(theFCB.getDirectoryName());
		FileFilter theFilter = new WildcardFileFilter(theFCB.fileName, theFCB.fileType);
		File[] fileList = f.listFiles(theFilter);
		byte nRetVal = -1;
		String fileName;
		String fileType;
		if ((fileList!=null) && (idxFile < fileList.length)) {
			// Appending "." makes sure indexOf finds a dot. "README" splits into name "README" and
			// an empty type. Both parts are padded with spaces so the fixed-width copies below
			// stay in range.
			fileName = fileList[idxFile].getName() + ".";
			int iDot = fileName.indexOf('.');
			fileType = fileName.substring(iDot+1) + "   ";
			fileName = fileName.substring(0, iDot) + "        ";
			nRetVal = 0x00;
		}
		else {
			fileName = "        ";
			fileType = "   ";
			// Once the listing is exhausted the search entry is dropped, and the reply carries
			// status 0xff with blank name and type.
			m_FCBList.remove(0xffff);
		}

		// The 37-byte reply is an FCB-shaped record: status, drive+1, an 8-byte name and a 3-byte
		// type. The remaining bytes keep Java's zero initial value.
		byte[] bb = new byte[37];
		bb[0] = nRetVal; // 0: found, 0xff not found 
		bb[1] = (byte)(theFCB.drive + 1); // 0 = default drive, 1=A:
		for (int i=0; i<8; ++i) bb[2+i] = (byte)(fileName.charAt(i));
		for (int i=0; i<3; ++i) bb[10+i] = (byte)(fileType.charAt(i));
		// remaining FCB fields are zero
		bb[13] = 0;
		bb[14] = 0;
		bb[15] = 0;
		bb[16] = 0;
		bb[17] = 0;
		bb[32] = 0;
		bb[33] = 0;
		bb[34] = 0;
		bb[35] = 0;
		bb[36] = 0;
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		theParent.sendEOT();
		theParent.setDiskactivity(theFCB.drive, false);
	}

	/**
	 * Accepts regular files whose name equals the pattern exactly, or whose 8.3 parts match the
	 * space-padded pattern with '?' matching any character. Longer names are cut to 8 and 3
	 * characters before comparing, so "LONGFILENAME.TXT" matches "LONGFILE.TXT".
	 */
	private class WildcardFileFilter implements FileFilter {
		String m_namePattern;
		String m_typePattern;
		
		WildcardFileFilter(String fileName, String fileType) {
			// Patterns are trimmed here and padded again in accept, so the trailing spaces from
			// the FCB fields do not break the exact-name test.
			m_namePattern = fileName.trim();
			m_typePattern = fileType.trim();
		}
		@Override
		public boolean accept(File pathname) {
			boolean retVal = false;
			if (pathname.isFile()) {
				String name = pathname.getName();
				if (name.equals(m_namePattern + "." + m_typePattern)) {
					retVal = true;
				}
				else {
					String type = "   ";
					int idx = name.indexOf('.');
					if (idx >= 0) {
						type = (name.substring(idx+1) + "   ").substring(0,3);
						name = name.substring(0, idx);
					}
					name = (name + "        ").substring(0,8);
					int iName = matchWild(name, (m_namePattern + "        ").substring(0,8));
					int iType = matchWild(type, (m_typePattern + "   ").substring(0,3));
					if ((iName==8)&&(iType==3)) {
						retVal = true;
					}
				}
			}
			return(retVal);
		}

		/**
		 * Returns how many leading positions match, and accept treats only the full width (8 or 3)
		 * as a match. For example, "GAME    " against "GA??????" gives 8. The caller pads name to
		 * at least the pattern's length so charAt stays in range.
		 */
		private int matchWild(String name, String pattern) {
			int iMatch = 0;
			while ((iMatch<pattern.length()) && ((pattern.charAt(iMatch)=='?') || (pattern.charAt(iMatch)==name.charAt(iMatch)))) {
				++iMatch;
			}
			return(iMatch);
		}
		
	}
	
	private void diskBoot(MH20 theParent) throws SerialPortException, SerialPortTimeoutException {
		theParent.waitFor(MH20.EOT, "EOT");
		
		if (theParent.DEBUG) {
			MH20.showCommand("disk boot ID = 0x" + Integer.toHexString(0xff&Data.Data[0]));
		}	
		
		theParent.setDiskactivity(0,true);
		
		// boot sector image sent to the host after a status byte
		byte boot80[] = new byte[] {
				-2, 4, -78, -1, 9, 50, -50, 4, 53, -58,
				17, -67, 4, 30, 108, 5, 39, 105, -4, 4,
				-78, -93, 6, 37, 17, 95, 55, 54, -77, 4,
				-2, 37, 9, -35, -113, -125, 2, 115, 37, 2,
				-109, -98, 37, 107, -4, 5, -94, -35, -54, -13,
				4, -2, -35, -58, -36, -113, -3, 5, -94, -67,
				-68, -79, 122, 0, -43, -34, -60, -33, -39, -4,
				9, 39, 55, 54, 79, 95, -3, 9, 38, -50,
				4, 70, -58, 5, -115, 74, -90, -121, 38, 33,
				-50, 9, 40, -33, -113, -34, -113, -116, 9, -88,
				39, -23, -90, 0, 8, -33, -113, -34, -60, -89,
				0, 8, -33, -60, 56, 9, 60, 38, -24, 56,
				56, 110, 0, -106, -43, 39, 30, -36, -54, -3,
				5, -94, -34, -56, -33, -54, -34, -39, -33, -58,
				-67, -68, -79, -67, -73, 79, -50, 4, 89, 32,
				3, -50, 4, 74, -67, -111, 126, 126, -77, -125,
				60, -50, 9, 33, -33, -113, 56, -67, -77, -92,
				-50, 9, 33, -122, 1, -67, -1, 112, 37, -57,
				38, -59, 57, 0, 49, 32, -127, 13, 68, 66,
				65, 83, 73, 67, 32, 32, 83, 89, 83, 2,
				0, 49, 32, -125, 1, 79, 85, 84, 32, 79,
				70, 32, 77, 69, 77, 79, 82, 89, 13, 10,
				67, 65, 78, 32, 78, 79, 84, 32, 76, 79,
				65, 68, 13, 10, 0, 30, -21, 14, 22, -51,
				5, 0, -128, -60, -84, -19, -96, -93, 0, -108,
				84, 0, 121, 1, -76
			};
		
		// The reply is a 0 status byte followed by all 255 bytes of boot80, 256 bytes in total.
		byte[] bb = new byte[256];
		bb[0] = 0;
		System.arraycopy(boot80, 0, bb, 1, 255);
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		playTrackSound();
		theParent.sendEOT();
		theParent.setDiskactivity(0,false);
	}

	@SuppressWarnings("resource")
	private void loadOpen() throws SerialPortException, SerialPortTimeoutException, IOException {
		theParent.waitFor(MH20.EOT, "EOT");
		
		theParent.setDiskactivity(0,true);
		String fileName = "";
		for (int i=0; i<8; ++i) {
			fileName = fileName + ((char)Data.Data[i]);
		}
		String fileType = "";
		for (int i=0; i<3; ++i) {
			fileType = fileType + ((char)Data.Data[i+8]);
		}
		fileName = fileName.trim();
		fileType = fileType.trim();
		
		byte relocate = Data.Data[11];
		// The end address is big-endian. For example, bytes 0x7F and 0xFF give 0x7FFF.
		int endAddress = (((short)Data.Data[12])<<8 & 0xff00) + (Data.Data[13] & 0xff);
		
		if (theParent.DEBUG) {
			MH20.showCommand("load open, fileName='" + fileName + "." + fileType + "', relocate=" + relocate + ", address=0x" + Integer.toHexString(endAddress));
		}
		// create the file
		new DBASIC(fileName + "." + fileType, endAddress);

		File f = new File(fileName + "." + fileType);
		byte[] bb;
		if (f.exists()) {
			// return a file length
			bb = new byte[3];
			int fileLength = (int)f.length();
			bb[0] = 0x00;
			bb[1] = (byte)((fileLength & 0xff00) >> 8);
			bb[2] = (byte) (fileLength & 0x00ff);
		}
		else {
			bb = new byte[1];
			bb[0] = (byte)-1;
		}
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		playTrackSound();
		theParent.sendEOT();
		theParent.setDiskactivity(0,false);
	}

	private void readBlock(String fileName) throws SerialPortException, SerialPortTimeoutException, IOException {
		theParent.waitFor(MH20.EOT, "EOT");
		
		theParent.setDiskactivity(0,true);
		// The record index is big-endian in bytes 0 and 1. maxRecordIndex counts only whole
		// records, so a 1024-byte file gives 1024/128-1 = 7.
		int recordIndex = (((short)Data.Data[0]) << 8 & 0xff00) + (Data.Data[1] & 0xff);
		if (theParent.DEBUG) {
			MH20.showCommand("read block, file name = \"" + fileName + "\", record number=" + recordIndex);
		}
		File f = new File(fileName);
		int maxRecordIndex = ((int)f.length()/RECORD_LENGTH)-1;
		
		byte[] bb = new byte[RECORD_LENGTH + 3];
		// '+' binds tighter than '&', so this masks recordIndex+1. The reply starts with the next
		// index, big-endian, followed by the 128-byte record and a 0 status.
		bb[0] = (byte)((recordIndex + 1 & 0xff00) >> 8);
		bb[1] = (byte)(0x00ff & (recordIndex + 1));
		DataInputStream di = new DataInputStream(new FileInputStream(f));
		di.skip(recordIndex * RECORD_LENGTH);
		di.read(bb, 2,  RECORD_LENGTH);
		di.close();
		
		bb[RECORD_LENGTH + 2] = 0;

		// After the last whole record has been read, the file is deleted, so a further load-open
		// must create it again.
		if (recordIndex == maxRecordIndex) {
			// return last record indicating success
			// delete system file as it's no longer needed
			f.delete();
		}
		Header.sendReply(theParent, bb.length);
		Data.sendReply(theParent, bb);
		playTrackSound();
		theParent.sendEOT();
		theParent.setDiskactivity(0,false);
	}

}
