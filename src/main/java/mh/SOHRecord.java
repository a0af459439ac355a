/*
 * Parses and builds the seven-byte header frame SOH, FMT, DID, SID, FNC, SIZ, HCS. fill reads the
 * first six bytes and computes the checksum over them. When building a frame it takes that
 * checksum as HCS; when parsing it keeps the received HCS so the two can be compared. sendReply
 * builds a slave-to-master header with source and destination swapped, sends it, then waits for
 * ACK.
 */
package mh;

import java.io.PrintStream;

import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

class SOHRecord
{
	byte SOH;
	byte FMT;
	byte DID;
	byte SID;
	byte FNC;
	byte SIZ;
	byte HCS;
	byte checksum;
	static final byte len = 7;   // Includes checksum
	//
	protected SOHRecord()            // Constructor
	{
		clear();
	}
	//
	protected void fill(byte[] buf, boolean calcChecksum)
	{
		SOH = buf[0];
		FMT = buf[1];
		DID = buf[2];
		SID = buf[3];
		FNC = buf[4];
		SIZ = buf[5];
		//
		checksum = MH20.crc(buf, len-1); // Checksum over the bytes before HCS
		if (calcChecksum)
		{
			this.HCS = checksum;
		}
		else
		{
			HCS = buf[6];
		}
	}
	//
	protected void clear()
	{
		SOH = 0;
		FMT = 0;
		DID = 0;
		SID = 0;
		FNC = 0;
		SIZ = 0;
		HCS = 0;
	}
	protected void sendReply(MH20 theParent, int datalen)
			throws SerialPortException, SerialPortTimeoutException
	{
		// SIZ is datalen minus one, so a 5-byte payload gives SIZ 4, and byte 6 stays 0 until the
		// checksum is known. The fill call below overwrites this record's fields, so afterwards
		// DID and SID hold the reply's swapped values.
		byte[] SOH = {
				MH20.SOH,
				MH20.FMT_SLAVE_MASTER,
				this.SID,  // swap source/destination
				this.DID,
				this.FNC,
				(byte) (datalen - 1),
				0
		};
		fill(SOH, true);    // Assign SOH.HCS
		SOH[6] = this.HCS;  // byte 6
		if (theParent.DEBUG)
			dump(System.out);
		theParent.m_Port.writeBytes(SOH);
		theParent.waitFor(MH20.ACK, "ACK");
	}
	protected void dump(PrintStream ps)
	{
		ps.println("Start Of Header");
		ps.println("{");
		ps.println(" SOH="+"0x"+Integer.toHexString(SOH&0xff));
		ps.println(" FMT="+"0x"+Integer.toHexString(FMT&0xff));
		ps.println(" DID="+"0x"+Integer.toHexString(DID&0xff));
		ps.println(" SID="+"0x"+Integer.toHexString(SID&0xff));
		ps.println(" FNC="+"0x"+Integer.toHexString(FNC&0xff));
		ps.println(" SIZ="+"0x"+Integer.toHexString(SIZ&0xff));
		ps.println(" HCS="+"0x"+Integer.toHexString(HCS&0xff));
		ps.println(" checksum="+"0x"+Integer.toHexString(checksum&0xff));
		ps.println("}");
		ps.flush();
	}
}
