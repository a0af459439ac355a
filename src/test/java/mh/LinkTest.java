package mh;

import static mh.Emulator.DISPLAY;
import static mh.Emulator.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import host.HostComputer;

/** the frames of the link and their checksums */
public class LinkTest
{
	static final byte ACK = 6, NAK = 21;

	@Test
	public void goodFramesAreAcknowledgedAndAnswered() throws Exception
	{
		HostComputer host = Emulator.host();
		// Function 0x89 answers the screen's last column and row in one answer, which makes it a
		// small round trip.
		List<byte[]> answers = host.request(DISPLAY, 0x89, bytes(0));
		assertEquals(ACK, host.headerReply);
		assertEquals(ACK, host.textReply);
		assertEquals(1, answers.size());
		assertArrayEquals(bytes(79, 47), answers.get(0));
	}

	@Test
	public void headerWithAWrongChecksumGetsNakAndIsTakenWhenSentAgain() throws Exception
	{
		HostComputer host = Emulator.host();
		// Adding 1 to the header checksum makes it wrong; request then sends the header again with
		// the right checksum, and the one answer still arrives.
		List<byte[]> answers = host.request(DISPLAY, 0x89, bytes(0), 1, 0);
		assertEquals(NAK, host.headerReply);
		assertEquals(ACK, host.textReply);
		assertEquals(1, answers.size());
	}

	@Test
	public void textWithAWrongChecksumGetsNakAndRunsNothing() throws Exception
	{
		HostComputer host = Emulator.host();
		DisplayTextTest.write(0x0C);
		List<byte[]> answers = host.request(DISPLAY, DisplayTextTest.WRITE, bytes("W"), 0, 1);
		assertEquals(ACK, host.headerReply);
		assertEquals(NAK, host.textReply);
		assertTrue(answers.isEmpty());
		assertEquals(" ", DisplayTextTest.read(0, 0, 1));
		// The cursor staying at 0, 0 confirms that the refused write was not run.
		assertArrayEquals(bytes(0, 0), Emulator.call(DISPLAY, DisplayTextTest.CURSOR, bytes(0)));
	}
}
