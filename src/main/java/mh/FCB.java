package mh;

import java.io.File;

/**
 * 'FCB' is short for 'File Control Block / File Details Block'
 * @see mh.MH20
 */
public class FCB
{
	int handle;       // an arbitrary value,
	byte drive;       // 0 == A, 1 == B, etc.
	String fileName;  // up to 8 characters
	String fileType;  // up to 3 characters

	/*
	 * @param handle      A (hopefully) unique number for opened files
	 * @param drive       0 => A, 1 => B, 2 => C, etc.
	 * @param fileName    File name, possibly padded with spaces
	 * @param fileType    File type, possibly padded with spaces
	 */
	public FCB(int handle, byte drive, String fileName, String fileType)
	{
		this.handle = handle;
		this.drive = drive;
		this.fileName = fileName;
		this.fileType = fileType;
	}

	/**
	 * Return filename&type as a concatenated String.
	 * No surrounding spaces, with a '.' separator between name and type.
	 * @return name and type joined by '.'
	 */
	public String getFileName()
	{
		// Padding is trimmed, so "FOO     " and "BAS" give "FOO.BAS". An all-blank type leaves a
		// trailing '.', as in "FOO.".
		return fileName.trim() + "." + fileType.trim();
	}

	/**
	 * @return The directory name followed by the filename (a '.' separates name&type)
	 */
	public String getPathName()
	{
		// For drive 0 with a '/' separator this gives "./DISK_A/FOO.BAS".
		return getDirectoryName() + File.separator + getFileName();
	}

	/**
	 * Return "./DISK_A" if drive parameter == 0,
   *        "./DISK_B" if drive == 1,
   *        etc.
	 * @return the directory name of the drive
	 */
	public String getDirectoryName()
	{
		// The drive number is added to 'A', so 1 gives "DISK_B".
		return "."+File.separator+"DISK_"+(char)('A'+drive);
	}

}
