package mh;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.prefs.Preferences;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

/**
 * Disk and screen emulator which communicates with the host over a serial
 * port.
 */
public class MH20
{
	static final String Version = "7-APR-2021";
	protected boolean DEBUG = false;
	static String m_ApplicationKey = "MH-20";
	
	/** 1 - waiting for EOT */
	static final int MODE_IDLE = 1;
	/** 2 - waiting for the poll sequence (PS) */
	static final int MODE_READY = 2;

	/** 3 - expect a header packet  */
	static final int MODE_HDR = 3;
	/** 4 - expect a text packet  */
	static final int MODE_TXT = 4;
	
	// the drive mapping
	static final int    DISK_CONFIG_ABCD = 0;
	static final String[] diskConfig = {"ABCD", "DEFG", "AEFG", "ABFG"};
	
	/** set the position of the screen cursor */
	private static final int FNC_SET_POINTER_POS = (0xC0);
	/** set the position of the screen cursor */
	private static final int FNC_SET_CURSOR_POS = (0xC2);

	/** set list flag on the physical screen */
	private static final int FNC_SET_LIST_FLAG = (0xC5);

	/** reset list flag on the physical screen */
	private static final int FNC_RESET_LIST_FLAG = (0xC6);

	/** draw a point on the graphics screen */
	private static final int FNC_SET_POINT = (0xC7);
	/** draw a line on the graphics screen */
	private static final int FNC_DRAW_LINE = (0xC8);
	
	/** set a new line end position */
	private static final int FNC_SET_LINE_END_POS = (0xC9);
	/** clear the graphics screen */
	private static final int FNC_CLEAR_GRAPHICS_SCREEN = (0xCA);
	/** select a color set */
	private static final int FNC_SELECT_COLOR_SET = (0xCF);
	/** set the country code */
	private static final int FNC_SET_COUNTRY_CODE = 0xD4;
	/** write character string in graphics */
	private static final int FNC_WRITE_CHAR_GRAPHICS = (0xEE);

	/** reading the virtual screen size */
	private static final int FNC_READ_VIRTUAL_SIZE = (0x88);
	/** reading the physical screen size */
	private static final int FNC_READ_SCREEN_SIZE = (0x89);

	/** read the cursor position */
	private static final int FNC_GET_CURSOR_POSITION = (0x8C);

	/** function 143 reads the color of a dot in graphics. */
	private static final int FNC_GET_POINT = 143;
	
	/** function 145 reads the extent of the current line. */
	private static final int FNC_READ_LINE_EXTENTS = (0x91);

	/** function 146 shows one character on the physical screen. */
	private static final int FNC_WRITE_CHAR_GET_POS = (0x92);

	/** set the mode to display characters and graphics on the screen. */
	private static final int FNC_SET_DISPLAY_MODE = (0x93);

	/** read characters from the virtual screen. */
	private static final int FNC_READ_CHARS = (0x97);

	/** write a character on the virtual screen. */
	private static final int FNC_WRITE_CHAR_GET_EXT = (0x98);

	protected static final byte ID_HX20    = (byte) 0x20;
	protected static final byte ID_PX8     = (byte) 0x22;
	protected static final byte ID_DISP    = (byte) 0x30;
	protected static final byte ID_DISK_FIRST  = (byte) 0x31;
	protected static final byte ID_DISK_LAST  = (byte) 0x32;

	/** start of header */
	protected static final byte SOH = (byte) 1;
	/** start of text */
	protected static final byte STX = (byte) 2;
	/** end of text */
	protected static final byte ETX = (byte) 3;
	/** end of transmission */
	protected static final byte EOT = (byte) 4;
	/** enquiry */
	protected static final byte ENQ = (byte) 5;
	/** acknowledge, accepted */
	protected static final byte ACK = (byte) 6;
	/** not acknowledged, rejected */
	protected static final byte NAK = (byte) 21;

	/** first byte of the poll sequence */
	protected static final byte PS = (byte) 0x31;

	/** direction master to slave */
	protected static final byte FMT_MASTER_SLAVE = (byte) 0;
	/** direction slave to master */
	protected static final byte FMT_SLAVE_MASTER = (byte) 1;
	
	/** erase until the end of the line */
	protected static final byte TO_END_OF_LINE = (byte) 1;
	/** erase until the end of the screen */
	protected static final byte TO_END_OF_SCREEN = (byte) 2;

	/** scroll up */
	protected static final int SCROLL_UP = 1;
	/** scroll down */
	protected static final int SCROLL_DN = 2;

	private static final byte DEFAULT_WIDTH = (byte) 80;
	private static final byte DEFAULT_HEIGHT = (byte) 48;
	
	protected SerialPort m_Port = null;
	private static Screen window = null;

	private DiskSystem	theDiskSystem;
	
	/** enquiry record */
	ENQRecord	Enquiry = new ENQRecord();
	/** header record */
	SOHRecord	Header = new SOHRecord();
	/** contains the data block */
	STXRecord	Data = new STXRecord();
	
	/** the cursor position */
	private byte X = 0;
	private byte Y = 0;
	private boolean cursorVisible = true;

	/** screen size, the default size is 80 x 48 characters = 3840 bytes of
	 *  text information. */
	private static byte m_ScreenWidth = DEFAULT_WIDTH;
	private static byte m_ScreenHeight = DEFAULT_HEIGHT;
	
	private char[] screen = null;

	/** application path */
	private String m_ApplicationPath;

	/** Creates the emulator and listens on the given serial port
	 * @param iDiskconfig index of the drive label sequence */
	public MH20(String port, int width, int height, int iDiskconfig, boolean debug) throws IOException
	{
		System.out.println("------------------------------------------------------");
		System.out.println(" MH-20 Disk and Screen Emulator - Version " + Version);
		System.out.println("         John Example, 2019-2021");
		System.out.println("------------------------------------------------------");
		
        // The size is stored in static byte fields, which all instances share.
        m_ScreenWidth  = (byte)width;
        m_ScreenHeight = (byte)height;
        DEBUG = debug;
		
		// restore all preferences
		loadPreferences();
		
        // allocate the character screen buffer
		screen = new char[m_ScreenWidth * m_ScreenHeight];

		// The window must exist before refreshScreen, which draws through it.
		window = new Screen(this);
		window.frmHxScreen.setVisible(true);
		window.setScreenSize(m_ScreenWidth, m_ScreenHeight);
		// The remainder keeps the label index within the four entries for non-negative values.
		window.setDiskLabels(diskConfig[iDiskconfig % 4]);

		clearScreen(X, Y, TO_END_OF_SCREEN);
		refreshScreen();

		// create the disk system
		theDiskSystem = new DiskSystem(this, Header, Data);
		
		// From here the constructor runs the serial loop and returns only after a port error or a
		// timeout.
		try
		{
			m_Port = new SerialPort(port);
			m_Port.openPort();
			// 38400 baud, 8 data bits, 1 stop bit, no parity.
			m_Port.setParams(SerialPort.BAUDRATE_38400, 8, 1, 0);
			m_Port.setEventsMask(SerialPort.MASK_RXCHAR);

			System.out.println("Now listening on port '" + port + "' ...");
			
			int mode = MODE_IDLE;

			try
			{
				// infinite loop
				while (true)
				{
					Thread.yield();
					// and now wait for 1 byte, maximum of 10 * 360 seconds
					byte[] cmd = m_Port.readBytes(1, 360 * 10000);
					// A byte that is not the one expected in the current mode is dropped and the
					// mode is kept, so the loop resyncs on the next expected control byte.
					switch (mode)
					{
					case 0:
						mode = MODE_IDLE;
						break;
					case MODE_IDLE:
						if (cmd[0] == EOT)
						{
							if (DEBUG) System.out.println("<. EOT received");
							mode = handleEOT();
						}
						break;
					case MODE_READY:
						if (cmd[0] == PS)
						{
							if (DEBUG) System.out.println("<- PS received");
							mode = handlePS();
						}
						break;
					case MODE_HDR:
						if (cmd[0] == SOH)
						{
							if (DEBUG) System.out.println("<- SOH received");
							mode = handleHDR();
						}
						break;
					case MODE_TXT:
						if (cmd[0] == STX)
						{
							if (DEBUG) System.out.println("<- STX received");
							if (Header.DID == ID_DISP)
							{
								mode = handleDisplayTXT();
							}
							else if ((Header.DID >= ID_DISK_FIRST)
									&& (Header.DID <= ID_DISK_LAST))
							{
								// Maps DID 0x31..0x32 to drive index 0..1.
								int iDisk = (Header.DID - ID_DISK_FIRST);
								mode = theDiskSystem.handleDiskTXT((byte) iDisk);
							}
						}
						break;
					default:
						System.out.println("<- unhandled command received: " + Integer.toHexString(cmd[0] & 0xFF));
						break;
					}
				}
			}
			catch (jssc.SerialPortException e1)
			{
				e1.printStackTrace();
			} 
			catch (SerialPortTimeoutException e)
			{
				System.out.println("Program stopped: There was no activity on the serial fort for " + e.getTimeoutValue()/1000.0 + " s.");
				e.printStackTrace();
			} 
			finally
			{
				try
				{
					m_Port.closePort();
				}
				catch (SerialPortException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (SerialPortException e)
		{
			System.err.println("*** ERROR: Cannot open port '" + port + "'.");
			showPorts(System.err);
		}
	}
	
	public String getApplicationPath()
	{
		return m_ApplicationPath;
	}
	
	public void loadPreferences()
	{
		Preferences p = getPreferences();

		m_ApplicationPath = p.get("Path", ".");
    }
    
    public void savePreferences()
    {
		Preferences p = getPreferences();
		File f=new File(m_ApplicationPath);
		// Stores the absolute form, so a relative path is pinned to the current working directory.
		p.put("Path", f.getAbsolutePath());
    }

	/** @return the preferences for this application. 
	 *  Preferences are stored using an application key to identify the
	 *  application. */
	public static Preferences getPreferences()
	{
		return Preferences.userRoot().node(m_ApplicationKey);
	}
	
	public static void  resetPreferences()
	{
		try
		{
			// Failures to clear the node are ignored.
			Preferences.userRoot().node(m_ApplicationKey).clear();
		}
		catch (Exception e)
		{
			;
		}
	}
	
	public  void importD88(int iDisk, String fileName) 
	{
		theDiskSystem.fromFileD88(iDisk, fileName);
	}
	public  void exportD88(int iDisk, String fileName) 
	{
		theDiskSystem.toFileD88(iDisk, fileName);
	}
	public  void importRaw(int iDisk) 
	{
		theDiskSystem.fromFileRaw(iDisk);
	}
	public  void exportRaw(int iDisk) 
	{
		theDiskSystem.toFileRaw(iDisk);
	}
	
	// update the disk activity status
	public void setDiskactivity(int iDrive, boolean active)
	{
		window.setDiskactivity(iDrive, active);
	}
	
	public void setDirectory(int drive, String[] directoryList)
	{
		StringBuilder  sb=new StringBuilder();
		
		boolean first=true;
		
		sb.append("<html>");
		// An empty list shows only the count line.
		sb.append("[=== " + directoryList.length + " File(s) ===]<br>");
		for (String dirEntry:directoryList)
		{
			if (first!=true)
			{
				sb.append("<br>");
			}	
			else
			{
				first=false;
			}
			sb.append(dirEntry);	
		}
        sb.append("</html>");
        
        window.lblDisk[drive].setToolTipText(sb.toString());
	}

	/** handle the poll sequence: acknowledge enquiries for the display or a disk drive */
	private int handlePS() throws SerialPortException,
			SerialPortTimeoutException
	{
		int nextMode = MODE_READY;
		
		// read next 3 bytes
		byte[] d = m_Port.readBytes(3, 100);			
		byte[] b = new byte[4];
		// The main loop has already consumed the PS byte. It is put back at index 0 so Enquiry
		// sees the whole 4-byte sequence.
		System.arraycopy(d, 0, b, 1, 3);
		b[0] = PS;
		Enquiry.fill(b);			
		if (DEBUG)
		{
			dumpHex("PS", b, 0, 4);
			Enquiry.dump(System.out);
		}			

		// check the enquiry
		if ((Enquiry.DID == ID_DISP)
				|| ((Enquiry.DID >= ID_DISK_FIRST) && (Enquiry.DID <= ID_DISK_LAST)))
		{
			m_Port.writeByte(ACK);
			if (DEBUG)
			{
				System.out.println("-> ACK");
				System.out.flush();
				System.out.println("==========================================================================");
			}
			nextMode = MODE_HDR;
		}
		return nextMode;
	}

	private int handleHDR() throws SerialPortException,
			SerialPortTimeoutException
	{
		byte reply = NAK;
		
		// read next 6 bytes
		byte[] d = m_Port.readBytes(6, 100);			
		byte[] b = new byte[7];
		// The SOH byte was consumed by the main loop, so it is restored at index 0 before the
		// 7-byte header is parsed.
		System.arraycopy(d, 0, b, 1, 6);
		b[0] = SOH;
		Header.fill(b, false);			
		if (DEBUG)
		{
			dumpHex("SOH", b, 0, 7);
			Header.dump(System.out);
		}			

		// check the header
		if (Header.HCS == Header.checksum)
		{
			reply = ACK;
		}
		// On a checksum mismatch NAK is sent and the header is expected again.
		sendAckNak(reply);

		// now expect text data next, or the header again
		return (reply == ACK) ? MODE_TXT : MODE_HDR; // long wait for next data packet allowed here
	}

	/**
	 * handle one text block for the display
	 * 
	 * @return the next mode
	 * @throws SerialPortTimeoutException
	 * @throws SerialPortException
	 */
	private int handleDisplayTXT() throws SerialPortException,
			SerialPortTimeoutException
	{
		int HeaderSize = Header.SIZ & 0xff;
		// The main loop has already consumed the STX byte. This reads the SIZ+1 data bytes plus
		// ETX and CKS, so SIZ counts the data bytes minus one. For example, SIZ=3 means 4 data
		// bytes, 6 bytes read here and a 7-byte packet.
		byte[] d = m_Port.readBytes(HeaderSize + 3, 100);
		byte[] b = new byte[HeaderSize + 4];
		// The full packet is rebuilt with STX at index 0 so the checksum in Data covers the same
		// bytes the host summed.
		System.arraycopy(d, 0, b, 1, HeaderSize + 3);
		b[0] = STX;
		Data.fill(b, HeaderSize + 4, false);
		if (DEBUG)
		{
			dumpHex("STX", b, 0, HeaderSize + 4);
			Data.dump(System.out);
		}
		
		// Dispatch happens only when both the checksum and the ETX byte match. Otherwise the host
		// gets a NAK and no function runs.
		if ((Data.checksum == Data.CKS) && (Data.ETX == ETX))
		{
			sendAckNak(ACK);
			
			switch (Header.FNC & 0xff)
			{
			case FNC_READ_SCREEN_SIZE:
			case FNC_READ_VIRTUAL_SIZE:
				readScreenSize();
				break;

			case FNC_GET_CURSOR_POSITION:
				getCursorPosition();
				break;
				
			case FNC_GET_POINT:
				getPoint();
				break;

			case FNC_READ_LINE_EXTENTS:
				readExtentsOfLine();
				break;
			
			case FNC_READ_CHARS:
				readCharacters();
				break;

			// write a single character to the physical screen
			case FNC_WRITE_CHAR_GET_POS:
				writeCharacterToPhysicalScreen();
				break;

			case FNC_SET_DISPLAY_MODE:
				setDisplayMode();
				break;

			// write a single character to the virtual screen
			case FNC_WRITE_CHAR_GET_EXT:
				writeCharacterToVirtualScreen();
				break;

			case FNC_SET_POINTER_POS:
			case FNC_SET_CURSOR_POS:
				setCursorPosition();
				break;
				
			case FNC_SET_LIST_FLAG:
				setListFlag();
				break;
				
			case FNC_RESET_LIST_FLAG:
				resetListFlag();
				break;
				
			case FNC_SET_POINT:
				setPoint();
				break;
			
			case FNC_SET_LINE_END_POS:
				setLineEndPosition();
				break;
			
			case FNC_DRAW_LINE:
				drawLine();
				break;
				
			case FNC_WRITE_CHAR_GRAPHICS:
				drawString();
				break;
				
			case FNC_CLEAR_GRAPHICS_SCREEN:
				clearGraphicsScreen();
				break;
				
			case FNC_SELECT_COLOR_SET:
				selectColorSet();
				break;
				
			case FNC_SET_COUNTRY_CODE:
				setCountryCode();
				break;
				
			default:
				System.out.println("unhandled FNC = 0x"+Integer.toHexString(Header.FNC & 0xff));
				break;
			}
		} 
		else
		{
			sendAckNak(NAK);
		}

		if (DEBUG)
		{
			System.out.println("========================================================");
		}

		// long wait here for next data packet to be allowed
		return MODE_IDLE;
	}

	/** End of Transmission */
	private int handleEOT()
	{
		if (DEBUG)
		{
			System.out.println("========================================================");
		}
		// on EOT, wait for the poll sequence
		return MODE_READY;
	}

	private void setListFlag() throws SerialPortException,
	SerialPortTimeoutException 
	{
		if (DEBUG) showCommand("set list flag");
	}

	private void resetListFlag() throws SerialPortException,
	SerialPortTimeoutException 
	{
		if (DEBUG) showCommand("reset list flag");
	}

	private void setDisplayMode() throws SerialPortException,
			SerialPortTimeoutException
	{
		if (DEBUG)
			showCommand("set display mode ("+Data.Data[0]+","+Data.Data[1]+","+Data.Data[2]+")");
		
		if (Data.Data[0] == 1)
		{
			window.setTextMode(Data.Data[2]);	
			refreshScreen();
		}
		
		if (Data.Data[1] == 1)
		{
			window.setGraphMode(Data.Data[2]);
		}
		else if (Data.Data[1] == 2)
		{
			window.setHiResGraphMode(Data.Data[2]);
		}
		
		// send reply
		waitFor(EOT, "EOT");
		byte[] bb = new byte[1];

		Header.sendReply(this, bb.length);
		Data.sendReply(this, bb);
		sendEOT();
	}

	private void setCursorPosition() throws SerialPortException, SerialPortTimeoutException
	{
		if (DEBUG)
		{
			showCommand("set cursor position (X=" + Data.Data[0] + ",Y="
					+ Data.Data[1] + ")");
		}

		// Clamps to 0..width-1 and 0..height-1, and negative signed bytes become 0.
		X = (byte) Math.max(0, Math.min(Data.Data[0], m_ScreenWidth - 1));
		Y = (byte) Math.max(0, Math.min(Data.Data[1], m_ScreenHeight - 1));
		
		refreshScreen();
	}

	private void drawLine() throws SerialPortException, SerialPortTimeoutException
	{
		// Coordinates are 16-bit big-endian. For example, bytes 0x01,0x40 give 320.
		int x0 = ((Data.Data[0] & 0xFF) << 8) + (Data.Data[1] & 0xFF);
		int y0 = ((Data.Data[2] & 0xFF) << 8) + (Data.Data[3] & 0xFF);
		int x1 = ((Data.Data[4] & 0xFF) << 8) + (Data.Data[5] & 0xFF);
		int y1 = ((Data.Data[6] & 0xFF) << 8) + (Data.Data[7] & 0xFF);
		// The colour index is taken as a signed byte.
		int idxColor = Data.Data[8];

		if (DEBUG)	showCommand("line (" + x0 + "," + y0 + ")-(" + x1 + "," + y1 + ")," + idxColor);
		window.drawLine(x0, y0, x1, y1, idxColor);		
		
		return;
	}

	private void setPoint()
	{
		int x = ((Data.Data[0] & 0xFF) << 8) + (Data.Data[1] & 0xFF);
		int y = ((Data.Data[2] & 0xFF) << 8) + (Data.Data[3] & 0xFF);
		int idxColor = Data.Data[4];

		if (DEBUG) showCommand("set point on display ("+x+","+y+"),"+idxColor);
		// a point is drawn as a line of zero length
		window.drawLine(x, y, x, y, idxColor);
		
		return;
	}

	private void readScreenSize() throws SerialPortException,
			SerialPortTimeoutException
	{
		if (DEBUG)
		{
			if ((Header.FNC & 0xFF) == FNC_READ_SCREEN_SIZE)
			{
				showCommand("read physical screen size");
			}
			else
			{
				showCommand("read virtual screen size");
			}
		}
		waitFor(EOT, "EOT");
		// Sends the last valid column and row, not the counts. For 80x48 the reply is 79,47.
		// Physical and virtual sizes are the same.
		byte[] bb = new byte[] { (byte) (m_ScreenWidth - 1),
				(byte) (m_ScreenHeight - 1) };

		Header.sendReply(this, bb.length);
		Data.sendReply(this, bb);
		sendEOT();
	}

	protected void sendAckNak(byte reply) throws SerialPortException
	{
		m_Port.writeByte(reply);
		if (DEBUG)
		{
			if (reply == ACK)
			{
				System.out.println("-> ACK (checksum o.k.)");
			}
			else
			{
				System.out.println("-> NAK (checksum error)");
			}
			System.out.println("--------------------------------------------------------");
			System.out.flush();
		}
	}
	
	protected void sendEOT() throws SerialPortException
	{
		if (DEBUG)
		{
			System.out.println("->EOT");
		}			
		m_Port.writeByte(EOT);		
	}

	/**
	 * function 146 shows one character on the physical screen and returns the
	 * new cursor position.
	 */
	private void writeCharacterToPhysicalScreen() throws SerialPortException,
			SerialPortTimeoutException
	{
		if (DEBUG)
		{
			char c = (char) Data.Data[0];
			if (c < 0x20)
			{
				showCommand("write one character (0x" + Integer.toHexString(Data.Data[0])+")");
			}
			else
			{
				showCommand("write one character ('" + c + "')");
			}
		}

		// do what we have to do
		char c = (char) Data.Data[0];
		handleCharacter(c);
		refreshScreen();

		// send the reply
		waitFor(EOT, "EOT");
		// Replies with the cursor position after the character was applied, including any wrap or
		// scroll.
		byte[] bb = new byte[] { X, Y };

		Header.sendReply(this, bb.length);
		Data.sendReply(this, bb);
		sendEOT();
	}
	
	/**
	 * function 140 returns the cursor position
	 */
	private void getCursorPosition() throws SerialPortException,
			SerialPortTimeoutException
	{
		if (DEBUG) showCommand("get cursor position X,Y on VT");

		// send the reply
		waitFor(EOT, "EOT");
		byte[] bb = new byte[] { X, Y };

		Header.sendReply(this, bb.length);
		Data.sendReply(this, bb);
		sendEOT();
	}
	
	private void setLineEndPosition()
	{
		if (DEBUG)
		{
			showCommand("set line terminate position to line number: "
					+ Data.Data[0]);
		}
	}

	private void writeCharacterToVirtualScreen() throws SerialPortException,
			SerialPortTimeoutException
	{
		if (DEBUG)
		{
			char c = (char) Data.Data[0];
			if (c < 0x20)
			{
				showCommand("write one character to virtual screen (0x"
						+ Integer.toHexString(Data.Data[0])+")");
			}
			else
			{
				showCommand("write one character to VS ('" + c + "')");
			}
		}

		// do what we have to do
		char c = (char) Data.Data[0];
		handleCharacter(c);
		refreshScreen();

		// send some reply
		waitFor(EOT, "EOT");

		// Four reply bytes: the column, then the row three times.
		byte[] bb = new byte[] { X, Y, Y, Y };

		Header.sendReply(this, bb.length);
		Data.sendReply(this, bb);
		sendEOT();
	}
	
	/** function 145 returns the extent of the current line. */
	private void readExtentsOfLine() throws SerialPortException,
			SerialPortTimeoutException
	{
		if (DEBUG) showCommand("read extent of current line");

		// send the reply
		waitFor(EOT, "EOT");
		// Reply layout: start column 0, row, last used column, row.
		byte[] bb = new byte[] { 0, Y, getLastUsedIndex(Y), Y };

		// send some reply
		Header.sendReply(this, bb.length);
		Data.sendReply(this, bb);
		sendEOT();
	}

	/**
	 * function 238/0xEE writes one string on the graphics screen of the display.
	 */
	private void drawString()
	{
		// X = 2 bytes, Y = 2 bytes, the remaining data is the character string
		int x = ((Data.Data[0] & 0xFF) << 8) + (Data.Data[1] & 0xFF);
		int y = ((Data.Data[2] & 0xFF) << 8) + (Data.Data[3] & 0xFF);
		// The data block holds SIZ+1 bytes and the first 4 are coordinates, which leaves SIZ-3
		// characters. For example, SIZ=8 gives 5 characters.
		int characterCount = (Header.SIZ & 0xFF) - 3; 
		String s = new String(Data.Data, 4, characterCount);

		// use the form [drawCharacter(x,y),str]
		if (DEBUG) showCommand("drawCharacter ("+x+","+y+"),\""+s+"\"");
		window.drawString(x, y, s);
	}

	private void clearGraphicsScreen()
	{
		if (DEBUG)
		{
			showCommand("clear graphics screen with color: " + Data.Data[0]);
		}
		window.setGraphMode(Data.Data[0]);
	}

	private void selectColorSet()
	{
		if (DEBUG)
		{
			showCommand("select color set: " + Data.Data[0]);
		}
		window.setColorSet(Data.Data[0]);
	}

	private void setCountryCode() throws SerialPortException,
	SerialPortTimeoutException
	{
		if (DEBUG)
		{
			showCommand("set country: " + Data.Data[0]);
		}
		window.setCountryCode(Data.Data[0]);

		// send some reply
		waitFor(EOT, "EOT");
	}

	/**
	 * function 143 returns the color of the point at the given X and Y
	 * position.
	 */
	private void getPoint() throws SerialPortException,
	SerialPortTimeoutException
	{
		// send the reply
		waitFor(EOT, "EOT");
		int x = ((Data.Data[0] & 0xFF) << 8) + (Data.Data[1] & 0xFF);
		int y = ((Data.Data[2] & 0xFF) << 8) + (Data.Data[3] & 0xFF);
		if (DEBUG) showCommand("get point from display ("+x+","+y+")");
		int c = window.getPoint(x, y);
		byte[] bb = new byte[] { (byte)c };

		Header.sendReply(this, bb.length);
		Data.sendReply(this, bb);
		sendEOT();
	}

	/**
	 * function 151 sends characters from the virtual screen.
	 * Data: X, Y, N - N characters are returned starting at the position
	 * specified by X and Y.
	 */
	private void readCharacters() throws SerialPortException,
			SerialPortTimeoutException
	{
		if (DEBUG)
		{
			showCommand("read characters from virtual screen (X=" + Data.Data[0] + ",Y="
					+ Data.Data[1] + ",#=" + Data.Data[2] + ")");
		}

		// send some reply
		waitFor(EOT, "EOT");
		// The count is signed, so 128..255 becomes negative and yields an empty reply.
		byte datalen = Data.Data[2];
		byte[] bb = new byte[Math.max(0, datalen)];
		// The read runs straight on across row ends. For example, X=78, Y=0, N=4 on an 80-wide
		// screen returns columns 78 and 79 of row 0, then columns 0 and 1 of row 1.
		int j = (Data.Data[1] * m_ScreenWidth) + Data.Data[0];
		for (int i=0; i<bb.length; i++)
		{
			// Positions outside the buffer, such as negative or past the end, are returned as
			// blanks.
			bb[i] = (j >= 0 && j < screen.length) ? (byte) screen[j] : (byte) ' ';
			j++;
		}
		Header.sendReply(this, bb.length);
		Data.sendReply(this, bb);

		if (DEBUG)
		{
			System.out.println("->EOT");
		}			
		m_Port.writeByte(EOT);			
	}

	/**
	 * handle the individual character
	 * @param c
	 */
	private void handleCharacter(char c)
	{
		switch (c)
		{
		// BEL: bell
		case 0x07:
			playSound("bell_2.wav");
			break;

		case 0x19:
		case 0x18:
			// PHY backscroll
			break;

		// HT: tab
		case 0x09:
			if (X < m_ScreenWidth - 8)
			{
				// Advances to the next multiple of 8. For example, X=10 gives 16 and X=16 gives
				// 24. Nothing happens in the last 8 columns.
				X = (byte) ((1 + (X / 8)) * 8);
			}
			break;

		case 0x04:
			// move 8 columns to the right
			if (X < m_ScreenWidth - 8)
			{
				X += 8;
			}
			break;

		case 0x13:
			// move 8 columns to the left
			if (X >= 8)
			{
				X -= 8;
			}
			break;

		// LF: line feed
		case 0x0A:
			Y++;
			// After a line feed on the last row, the screen scrolls up one line and the cursor
			// stays on the last row.
			if (Y == m_ScreenHeight) // scroll
			{
				scrollScreen(SCROLL_UP);
				Y = (byte) (m_ScreenHeight - 1);
			}
			break;

		// VT: home cursor
		case 0x0B:
			X = 0;
			Y = 0;
			break;

		// FF: page feed
		case 0x0C:
			// cls
			X = 0;
			Y = 0;
			clearScreen(X, Y, TO_END_OF_SCREEN);
			break;

		// CR: carriage return
		case 0x0D:
			X = 0;
			break;

		case 0x10:
			scrollScreen(SCROLL_UP);
			break;

		case 0x11:
			scrollScreen(SCROLL_DN);
			break;

		case 0x1E:
			// cursor up
			if (Y > 0)
			{
				Y--;
			}
			break;

		case 0x1F:
			// cursor down
			if (Y < m_ScreenHeight - 1)
			{
				Y++;
			}
			break;

		// CU/CD
		case 0x16:
			// Show cursor
			cursorVisible = true;
			window.setCursor(cursorVisible);
			break;
		case 0x17:
			// Hide cursor
			cursorVisible = false;
			window.setCursor(cursorVisible);
			break;

		// BS: backward
		case 0x08:
			// delete
			X--;
			// Wraps first, then deletes at the new position, so a backspace at column 0 deletes
			// the last column of the previous row.
			testLeftBorder();
			deleteCharacter(X, Y);
			break;

		case 0x1C:
			// cursor right
			X++;
			testRightBorder();
			break;

		case 0x1D:
			// cursor left
			X--;
			testLeftBorder();
			break;

		case 0x01:
			// home position
			X = 0;
			break;

		case 0x14:
		case 0x15:
		case 0x1B:
			break;

		case 0x0E:
		case 0x0F:
			break;

		case 0x05:
			clearScreen(X, Y, TO_END_OF_LINE);
			break;

		case 0x02:
			// insert mode on
			break;

		case 0x03:
			// insert mode off
			break;

		case 0x12:
			insertCharacter(X, Y, ' ');
			break;

		case 0x06:
			X = (byte) (m_ScreenWidth - 1);
			break;

		case 0x1A:
			// cls
			clearScreen(X, Y, TO_END_OF_SCREEN);
			break;

		default:
			putScreen(Y, X, c);

			X++;

			testRightBorder();
			break;
		}
	}

	/** @param soundFile the sound file to be played as a resource file */
	protected static void playSound(String soundFile)
	{
		AudioInputStream is = null;
		try
		{
			File theFile = new File(soundFile);
			// A missing sound file is first copied out of the bundled resources into the working
			// directory. A missing resource shows up as the NullPointerException handled below.
			if (!theFile.exists())
			{
				InputStream sis=MH20.class.getResourceAsStream("/resources/"+soundFile);
				byte[] b = sis.readAllBytes();
				sis.close();
				FileOutputStream  fos=new FileOutputStream(soundFile);
				fos.write(b);
				fos.close();
			}
			 
			is = AudioSystem.getAudioInputStream(theFile);
	
			AudioFormat theFormat=is.getFormat();
			DataLine.Info theInfo=new DataLine.Info(Clip.class, theFormat);
	
			Clip theClip=(Clip) AudioSystem.getLine(theInfo);
			theClip.open(is);
			theClip.start();
			try
			{
				// sleep for 300 ms, then wait for the sound to stop
				Thread.sleep(300);
				while (theClip.isRunning())
				{
					Thread.yield();
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			theClip.stop();
			theClip.flush();
			theClip.close();		
		}
		catch (UnsupportedAudioFileException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (LineUnavailableException e)
		{
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			System.err.println("Cannot play '"+soundFile+"'.");
			e.printStackTrace();
		}
		finally
		{
			// also when no line can be had
			try
			{
				if (is != null) is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * wrap around to next line
	 */
	private void testRightBorder()
	{
		if (X >= m_ScreenWidth)
		{
			// newline
			if (Y < m_ScreenHeight - 1)
			{
				Y++;
				X = 0;
			}
			else
			{
				// wrap around to first column
				X = 0;
			}
		}
	}

	/**
	 * wrap around to next (previous) line
	 */
	private void testLeftBorder()
	{
		if (X < 0)
		{
			// On row 0 the cursor wraps to the last column of the same row.
			if (Y > 0)
			{
				// wrap around to last column of the previous line
				X = (byte) (m_ScreenWidth - 1);
				Y--;
			}
			else
			{
				// wrap around to last column
				X = (byte) (m_ScreenWidth - 1);
			}
		}
	}

	/** wait for one specific control character */
	protected void waitFor(byte what, String description) throws SerialPortException,
		SerialPortTimeoutException
	{
		// A mismatch is only logged. The caller carries on with its reply either way, and a silent
		// host raises a timeout after 10 s.
		byte[] b = m_Port.readBytes(1, 10000);
		if (b[0] == what)
		{
			if (DEBUG) System.out.println("<-"+description+" received");
		}
		else
		{
			if (b[0] == NAK)
			{
				System.out.println("<-NAK                 !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			}
			else
			{
			dumpHex("waited for "+description+" but received:", b, 0, 1);
			}
		}
	}

	/**
	 * create the checksum
	 * 
	 * @param b
	 * @param length
	 * @return
	 */
	static byte crc(byte[] b, int length)
	{
		// Overflow past eight bits is harmless because only the low byte is returned. Bytes are
		// added as signed values, which gives the same low byte.
		int crc = 0; // only the lower 8 bits are used
		for (int i = 0; i < length; i++)
		{
			crc += b[i];
		}
		// Two's-complement negation of the byte sum, so the packet bytes plus this checksum add up
		// to zero modulo 256. For example, bytes 0x01,0x02 sum to 3, the checksum is 0xFD, and 3 +
		// 0xFD = 0x100, whose low byte is 0.
		crc = (~crc) + 1;
		return (byte) crc;
	}

	/**
	 * show a hexadecimal byte array
	 * 
	 * @param b
	 * @param first
	 * @param length
	 */
	public static void dumpHex(String name, byte[] b, int first, int length)
	{
		System.out.print(name+" = [");
		for (int i = first; i < first + length; i++)
		{
			if (i > first)
			{
				System.out.print(',');
			}
			System.out.print("0x" + Integer.toHexString(b[i] & 0xFF));
		}
		System.out.println(']');
	}

	/**
	 * put a character into the screen buffer
	 * @param z the character, control characters are stored as blanks
	 */
	private void putScreen(int r, int c, char z)
	{
		if (z < ' ')
		{
			z = ' ';
		}
		// Row-major index. There is no bounds check, so callers must keep r and c on the screen.
		screen[(r * m_ScreenWidth) + c] = z;
	}

	/**
	 * clear the screen
	 * @param X0 x position at which to start deleting
	 * @param Y0 y position
	 * @param what TO_END_OF_LINE or TO_END_OF_SCREEN
	 */
	private void clearScreen(byte X0, byte Y0, int what)
	{
		int i = getLineStartIndex(Y0) + X0;
		// TO_END_OF_LINE stops at the start of the next row, and TO_END_OF_SCREEN stops at the end
		// of the buffer.
		int j = (what == TO_END_OF_LINE) ? getLineStartIndex(Y0 + 1) : m_ScreenWidth
				* m_ScreenHeight;
		while (i < j)
		{
			screen[i++] = ' ';
		}
	}

	/** delete one character by moving all characters to the right 1 character to the left */
	private void deleteCharacter(byte X0, byte Y0)
	{
		// start position x in this line
		int i = getLineStartIndex(Y0)+X0;
		// last character of the line
		int j = getLineStartIndex(Y0+1)-1;
		// copy from right to left
		while (i < j)
		{
			// Shifts the rest of the row left by one. The character that was at X0 is lost, and
			// the last column becomes blank.
			screen[i] = screen[i+1];
			i++;
		}
		// last character must be a blank
		screen[j]=' ';
	}

	/** insert one character by moving all characters to the left 1 character to the right */
	private void insertCharacter(byte X0, byte Y0, char c)
	{
		// start position x in this line
		int i = getLineStartIndex(Y0)+X0;
		// last character of the line
		int j = getLineStartIndex(Y0+1)-1;
		// copy from left to right, starting at the end
		while (j > i)
		{
			// Shifts right starting from the end of the row, so no character is overwritten before
			// it has been copied. The last column's character is dropped.
			screen[j] = screen[j-1];
			j--;
		}
		// the character needs to be placed at X0
		screen[j]=c;
	}

	private int getLineStartIndex(int Y)
	{
		return (Y * m_ScreenWidth);
	}

	private byte getLastUsedIndex(int Y)
	{
		int i = getLineStartIndex(Y);
		int j = getLineStartIndex(Y+1);

		// start from the right
		while ((j > i) && (screen[--j] == ' '))
		{}
		return (byte) (j-i);
	}
	
	/** update the graphics screen */
	private void refreshScreen()
	{
		window.updateScreen(screen, X, Y);
	}

	private void scrollScreen(int isUpDown)
	{
		if (isUpDown == SCROLL_UP)
		{
			// from top to bottom
			int j = 0;
			// Scroll up copies rows 1..H-1 onto rows 0..H-2, then blanks the bottom row.
			for (int i = m_ScreenWidth; i < m_ScreenHeight * m_ScreenWidth;)
			{
				screen[j++] = screen[i++];
			}
			// last line on the bottom: blank
			for (int k = 0; k < m_ScreenWidth; k++)
			{
				screen[j++] = ' ';
			}
		}
		else
		{
			int j = m_ScreenHeight * m_ScreenWidth;
			// Scroll down copies backwards from the end so the overlapping rows are not
			// overwritten before they are read, then blanks the top row.
			for (int i = j - m_ScreenWidth; i > 0;)
			{
				screen[--j] = screen[--i];
			}
			// top of the screen: blank
			for (int k = 0; k < m_ScreenWidth; k++)
			{
				screen[--j] = ' ';
			}
		}
	}

	/** print a command to standard output */
	static void showCommand(String cmd)
	{
		System.out.print("::::: ");
		System.out.print(cmd);
		System.out.println(" :::::");
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) throws IOException
	{
		String port = "/.//COM1";
		int width = DEFAULT_WIDTH;
		int height = DEFAULT_HEIGHT;
		int diskconfig = DISK_CONFIG_ABCD;
		boolean debug = false;
		
		for (int i = 0; i < args.length; i++)
		{
			String arg = args[i].toLowerCase();
			// -port is matched case-sensitively, and the other options in any case.
			if (args[i].equals("-port"))
			{
				port = args[++i];
			}
			else if (arg.equals("-width"))
			{
				width = Integer.valueOf(args[++i]);
			}
			else if (arg.equals("-height"))
			{
				height = Integer.valueOf(args[++i]);
			}
			else if (arg.equals("-diskconfig"))
			{
				diskconfig = Integer.valueOf(args[++i])%4;
			}
			else if (arg.equals("-debug"))
			{
				debug = true;
			}
			else if (arg.equals("-help")||arg.equals("-?"))
			{
				System.out.println("Usage:");
				System.out.println("java -jar MH-20-Display-Controller.jar [options]");
				System.out.println("Where options can be any combination of:");
				System.out.print("-port portname ");
				
				System.out.println("... specifies the system dependent name of a serial port, e.g. /..//COM48 or /dev/tty5");

				System.out.print("-width columns ");
				System.out.println("... defines the window width in character cells");

				System.out.print("-height rows   ");
				System.out.println("... defines the window height in character cells");

				System.out.print("-diskconfig [0|1|2|3]   ");
				System.out.println("... defines the label sequence for the four disks (0=ABCD, 1=DEFG, 2=AEFG, 3=ABFG)");

				System.out.print("-debug         ");
				System.out.println("... activates verbose output to standard output");

				System.out.print("-help, -?      ");
				System.out.println("... shows this text");

				// show a list of available serial ports
				System.out.println();
				showPorts(System.out);
				System.exit(0);
			}
		}

		// create the disk directories if they do not exist
		File baseDir = new File(".");
		for (char d = 'A'; d <= 'D'; d++)
		{
			File f = new File(baseDir.getAbsolutePath()+File.separator+"DISK_"+d);
			// remove a file of the same name, then create the directory
			if (!f.isDirectory())
			{
				f.delete();
				System.out.println("Creating disk directory "+f.getName());
				f.mkdir();
			}
		}
		
		// limit the screen size
		width  = Math.min(width, Byte.MAX_VALUE);
		height = Math.min(height, 80);
		
		// start the emulation
		new MH20(port, width, height, diskconfig, debug);
	}

	/** list the available serial ports */
	private static void showPorts(PrintStream ps)
	{
		String[] portList = SerialPortList.getPortNames();
		if (portList != null)
		{
			ps.println("Available serial ports:");
			for (String portName : portList)
			{
				ps.println(" - " + portName);
			}
		}
	}

}
