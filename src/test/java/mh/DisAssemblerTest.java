package mh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** H6301DisAssembler.main: on Linux the Windows paths it names are file names in the working folder */
public class DisAssemblerTest
{
	static final String LISTED = "D:\\Users\\Jane Doe\\workspace\\HX-20\\dbasic.sys";
	static final String FLASH = "D:\\Users\\Jane Doe\\Eigene Dateien\\HP Calculators\\Epson HX-20\\Software\\Flash\\";
	static final int ORG = 0x2FC1;

	@Test
	public void listingMarksRelocatedOperandsAndTheDifferencesAreWritten() throws Exception
	{
		File dir = StartTest.folder("disassembler");
		new DBASIC(new File(dir, LISTED).getPath(), 0x7100);
		new DBASIC(new File(dir, FLASH + "compare.bin").getPath(), 0x4000);
		Process p = StartTest.java(dir, "mh.H6301DisAssembler");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String listing = StartTest.output(dir);
		assertTrue(listing.contains("; Disassembly of file \"" + LISTED + "\""));
		assertTrue(listing.contains("[RELOCATED]"));
		// the bytes after the code region are listed to the last: the last FCB line ends where the listing ends
		String[] lines = listing.split("\n");
		String last = lines[lines.length - 4];
		int end = Integer.parseInt(lines[lines.length - 1].trim().substring(1), 16);
		assertTrue(last, last.contains("\tFCB"));
		assertEquals(end, Integer.parseInt(last.substring(1, 5), 16) + last.split(" ").length - 1);

		Set<Integer> relocated = new HashSet<Integer>();
		for (int i : DBASIC.relocTable)
		{
			relocated.add(ORG + i);
		}
		List<String> differences = Files.readAllLines(new File(dir, FLASH + "compare.reloc").toPath());
		assertTrue(differences.size() > 100);
		for (String line : differences)
		{
			String[] fields = line.split("\t");
			assertEquals("offset", fields[0]);
			// a 16-bit operand is logged at its first byte, the relocated byte may be either
			int offset = Integer.parseInt(fields[1].substring(1), 16);
			assertTrue(line, relocated.contains(offset) || (fields[2].equals("2") && relocated.contains(offset + 1)));
		}
	}

	@Test
	public void threeByteOperandsAreReadWhole() throws Exception
	{
		File dir = StartTest.folder("disassembler-operands");
		// ROR extended, NOP, AIM direct, OIM indexed
		byte[] code = { 0x76, (byte) 0x90, 0x00, 0x01, 0x71, 0x0F, (byte) 0x80, 0x62, 0x0F, 0x05 };
		Files.write(new File(dir, LISTED).toPath(), code);
		Files.write(new File(dir, FLASH + "compare.bin").toPath(), code);
		Process p = StartTest.java(dir, "mh.H6301DisAssembler");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String listing = StartTest.output(dir);
		assertTrue(listing, listing.contains("$2FC1\t$76 $90 $00 \tROR\t$9000\n$2FC4\t$01 "));
		assertTrue(listing, listing.contains("$2FC5\t$71 $0F $80 \tAIM\t#$0F,$80\n"));
		assertTrue(listing, listing.contains("$2FC8\t$62 $0F $05 \tOIM\t#$0F,$05,X\n"));
	}
}
