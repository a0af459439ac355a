/*
 * Holds a four-byte polling/selection frame: fill copies the PS, DID, SID and ENQ bytes from a
 * received buffer and computes MH20.crc over them, and dump prints the fields and the computed
 * checksum.
 */
package mh;

import java.io.PrintStream;

class ENQRecord
{
	byte PS;
	byte DID;
	byte SID;
	byte ENQ;
	byte checksum;
	static final byte len = 4;

	protected ENQRecord()            // Constructor
	{
		clear();
	}
	protected void fill(byte[]buf)
	{
		PS  = buf[0];
		DID = buf[1];
		SID = buf[2];
		ENQ = buf[3];
		// Computed over exactly len (4) bytes; no received checksum byte is read.
		checksum = MH20.crc(buf, len);
	}
	protected void clear()
	{
		PS  = 0;
		DID = 0;
		SID = 0;
		ENQ = 0;
	}
	protected void dump(PrintStream ps)
	{
		ps.println("Polling/Selection");
		ps.println("{");
		ps.println(" PS ="+"0x"+Integer.toHexString(PS &0xff));
		ps.println(" DID="+"0x"+Integer.toHexString(DID&0xff));
		ps.println(" SID="+"0x"+Integer.toHexString(SID&0xff));
		ps.println(" checksum="+"0x"+Integer.toHexString(checksum&0xff));
		ps.println("}");
		ps.flush();
	}
}
