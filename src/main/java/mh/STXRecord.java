/*
 * Parses and builds a data frame laid out as STX, payload bytes, ETX, checksum. fill splits a
 * buffer of a given length into those parts and computes MH20.crc over every byte but the last. It
 * then either adopts that value as CKS or keeps the received one for comparison. sendReply wraps a
 * payload in this frame, sends it and waits for ACK.
 */
package mh;

import java.io.PrintStream;

import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

class STXRecord
{
	byte STX;
	byte[] Data;
	byte ETX;
	byte CKS;
	byte checksum;
	//
	byte len = 0;
	//
	protected STXRecord()                 // Constructor
	{
		clear();
	}
	//
	protected void fill(byte[] buf, int length, boolean calcChecksum)
	{
		int i;
		STX = buf[0];
		// The payload is the frame length minus the three framing bytes: length 10 gives 7 data
		// bytes at buf[1..7], ETX at buf[8] and CKS at buf[9].
		Data = new byte[length - 3];
		for (i = 0; i < Data.length; i++)
		Data[i] = buf[i + 1];
		ETX = buf[length - 2];

		checksum = MH20.crc(buf, length - 1);
		if (calcChecksum)
		{
			this.CKS = checksum;
		}
		else
		{
			CKS = buf[length - 1];
		}
	}
	//
	protected void clear()
	{
		STX = MH20.STX;
		Data = null;
		ETX = MH20.ETX;
		CKS = 0;
	}
	//
	protected void sendReply(MH20 theParent, byte[] payload)
			throws SerialPortException, SerialPortTimeoutException
	{
		byte[] buf = new byte[payload.length + 3];
		buf[0] = MH20.STX;
		for (int i = 0; i < payload.length; i++)
			buf[i + 1] = payload[i];
		buf[payload.length + 1] = MH20.ETX;
		//
		fill(buf, payload.length + 3, true);
		buf[buf.length - 1] = CKS;
		if (theParent.DEBUG)
			dump(System.out);
		theParent.m_Port.writeBytes(buf);
		theParent.waitFor(MH20.ACK, "ACK");

		return;
	}
	//
	protected void dump(PrintStream ps)
	{
		ps.println("Start Of Text");
		ps.println("{");
		ps.println(" STX="+"0x"+Integer.toHexString(STX&0xff));
		ps.print(" Data=[");
		for (int i = 0; i < Data.length; i++)
		{
			if (i > 0)
				ps.print(",");
			ps.print("0x"+Integer.toHexString(Data[i]&0xff));
		}
		ps.println("]");
		ps.println(" ETX="+"0x"+Integer.toHexString(ETX&0xff));
		ps.println(" CKS="+"0x"+Integer.toHexString(CKS&0xff));
		ps.println(" checksum="+"0x"+Integer.toHexString(checksum&0xff));
		ps.println("}");
		ps.flush();
	}
}
