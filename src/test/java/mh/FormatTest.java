/*
 * Checks that format on drive 1 answers 41 times: 0, t, 0 for each track t from 0 to 39, then
 * 0xFF, 0xFF, 0 to mark the end.
 */
package mh;

import static mh.Emulator.DISK_UNIT_1;
import static mh.Emulator.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** format (124) and sysgen (125) answer once a track */
public class FormatTest
{
	@Test
	public void formatAnswersTracks0To39ThenTheEnd() throws Exception
	{
		List<byte[]> answers = Emulator.host().request(DISK_UNIT_1, 124, bytes(1));
		assertEquals(41, answers.size());
		for (int t = 0; t < 40; t++)
		{
			assertArrayEquals(bytes(0, t, 0), answers.get(t));
		}
		assertArrayEquals(bytes(0xFF, 0xFF, 0), answers.get(40));
	}
}
