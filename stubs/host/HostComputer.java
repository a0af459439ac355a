/*
 * STAND-IN for the host computer (the handheld at the far end of the serial cable). It is not
 * part of the emulator: it opens the host's end of the link with jssc and plays the host's side of
 * the protocol as mh.MH20 and mh.DiskSystem read it, so that the emulator can be driven without
 * the real machine. The tests drive the emulator through it too.
 *
 * A request is: EOT; the poll PS, DID, SID, ENQ (answered ACK); the header SOH, FMT, DID, SID,
 * FNC, SIZ, HCS (sent once more after a NAK) and the text STX, data, ETX, CKS (each answered ACK
 * or NAK). Where the emulator answers, the host sends EOT, acknowledges the answer's header and
 * text and takes the closing EOT.
 *
 * Usage: java -cp MH-20-Display-Controller.jar stubs/host/HostComputer.java PORT DID FNC [DATA ...]
 * DID, FNC and each DATA are numbers (decimal or 0x hex); a DATA that is no number is text, one
 * byte a character (surrounding double quotes are dropped, so '"12"' sends the text 12).
 */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public class HostComputer implements AutoCloseable
{
	static final byte SOH = 1, STX = 2, ETX = 3, EOT = 4, ENQ = 5, ACK = 6, NAK = 21;
	static final byte PS = 0x31;
	/** the host's own id */
	static final byte SID = 0x20;
	static final int DISPLAY = 0x30;
	static final int TIMEOUT = 20000;

	/** display functions that send one answer */
	static final int[] DISPLAY_ANSWERS = { 0x88, 0x89, 0x8C, 0x8F, 0x91, 0x92, 0x93, 0x97, 0x98 };
	/** country code takes an EOT and answers nothing */
	static final int COUNTRY_CODE = 0xD4;
	/** disk functions that send one answer */
	static final int[] DISK_ANSWERS = { 13, 14, 15, 16, 17, 18, 19, 22, 23, 33, 34, 35, 48, 119, 120, 121,
			123, 126, 127, 128, 129, 131 };
	/** format and sysgen answer once a track and once more at the end */
	static final int[] DISK_41_ANSWERS = { 124, 125 };

	private final SerialPort port;
	/** ACK or NAK: the emulator's reply to the last header and to the last text */
	public byte headerReply, textReply;

	public HostComputer(String portName) throws SerialPortException
	{
		port = new SerialPort(portName);
		port.openPort();
		port.setParams(SerialPort.BAUDRATE_38400, 8, 1, 0);
	}

	/** sends one request and returns the data of each answer */
	public List<byte[]> request(int did, int fnc, byte... data) throws SerialPortException, SerialPortTimeoutException
	{
		return request(did, fnc, data, 0, 0);
	}

	/**
	 * sends one request with the given errors added to the header's and the text's checksum and
	 * returns the data of each answer
	 */
	public List<byte[]> request(int did, int fnc, byte[] data, int headerError, int textError)
			throws SerialPortException, SerialPortTimeoutException
	{
		port.writeBytes(new byte[] { EOT, PS, (byte) did, SID, ENQ });
		if (read(1)[0] != ACK)
		{
			throw new IllegalStateException("the poll was not acknowledged");
		}
		byte[] header = { SOH, 0, (byte) did, SID, (byte) fnc, (byte) (data.length - 1), 0 };
		header[6] = (byte) (checksum(header, 6) + headerError);
		port.writeBytes(header);
		headerReply = read(1)[0];
		if (headerReply == NAK)
		{
			// the header is sent once more, as it should be
			header[6] = checksum(header, 6);
			port.writeBytes(header);
			read(1);
		}

		byte[] text = new byte[data.length + 3];
		text[0] = STX;
		System.arraycopy(data, 0, text, 1, data.length);
		text[data.length + 1] = ETX;
		text[data.length + 2] = (byte) (checksum(text, data.length + 2) + textError);
		port.writeBytes(text);
		textReply = read(1)[0];

		List<byte[]> answers = new ArrayList<byte[]>();
		if (textReply == ACK)
		{
			if (did == DISPLAY && fnc == COUNTRY_CODE)
			{
				port.writeByte(EOT);
			}
			for (int i = answerCount(did, fnc); i > 0; i--)
			{
				answers.add(answer());
			}
		}
		return answers;
	}

	/** takes one answer: EOT, then the header and the text, each acknowledged, then the EOT */
	private byte[] answer() throws SerialPortException, SerialPortTimeoutException
	{
		port.writeByte(EOT);
		byte[] header = read(7);
		port.writeByte(header[0] == SOH && header[6] == checksum(header, 6) ? ACK : NAK);
		int length = (header[5] & 0xff) + 1;
		byte[] text = read(length + 3);
		port.writeByte(text[0] == STX && text[length + 1] == ETX && text[length + 2] == checksum(text, length + 2) ? ACK : NAK);
		if (read(1)[0] != EOT)
		{
			throw new IllegalStateException("the answer did not end with EOT");
		}
		return Arrays.copyOfRange(text, 1, length + 1);
	}

	static int answerCount(int did, int fnc)
	{
		if (did == DISPLAY)
		{
			return contains(DISPLAY_ANSWERS, fnc) ? 1 : 0;
		}
		return contains(DISK_41_ANSWERS, fnc) ? 41 : contains(DISK_ANSWERS, fnc) ? 1 : 0;
	}

	private static boolean contains(int[] list, int value)
	{
		for (int i : list)
		{
			if (i == value)
			{
				return true;
			}
		}
		return false;
	}

	/** the byte that makes the sum of the first length bytes and itself zero */
	static byte checksum(byte[] b, int length)
	{
		int sum = 0;
		for (int i = 0; i < length; i++)
		{
			sum += b[i];
		}
		return (byte) -sum;
	}

	private byte[] read(int count) throws SerialPortException, SerialPortTimeoutException
	{
		return port.readBytes(count, TIMEOUT);
	}

	@Override
	public void close() throws SerialPortException
	{
		port.closePort();
	}

	static byte[] parseData(String[] args, int first)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = first; i < args.length; i++)
		{
			String s = args[i];
			if (s.matches("\\d+"))
			{
				sb.append((char) (Integer.parseInt(s) & 0xff));
			}
			else if (s.matches("0[xX]\\p{XDigit}+"))
			{
				sb.append((char) (Integer.parseInt(s.substring(2), 16) & 0xff));
			}
			else
			{
				sb.append(s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s);
			}
		}
		byte[] data = new byte[sb.length()];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte) sb.charAt(i);
		}
		return data;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 3)
		{
			System.err.println("Usage: HostComputer PORT DID FNC [DATA ...]");
			System.exit(2);
		}
		byte[] data = parseData(args, 3);
		if (data.length == 0)
		{
			data = new byte[1];
		}
		try (HostComputer host = new HostComputer(args[0]))
		{
			byte[] n = parseData(args, 1);
			List<byte[]> answers = host.request(n[0] & 0xff, n[1] & 0xff, data);
			System.out.println("header: " + (host.headerReply == ACK ? "ACK" : "NAK"));
			System.out.println("text:   " + (host.textReply == ACK ? "ACK" : "NAK"));
			for (byte[] a : answers)
			{
				StringBuilder hex = new StringBuilder("answer:");
				StringBuilder chars = new StringBuilder();
				for (byte b : a)
				{
					hex.append(String.format(" 0x%02x", b & 0xff));
					chars.append(b >= 32 && b < 127 ? (char) b : '.');
				}
				System.out.println(hex + "  \"" + chars + "\"");
			}
		}
	}
}
