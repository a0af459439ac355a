/*
 * Runs a main class in a child JVM that uses this JVM's class path. Each run gets a fresh folder,
 * and a file output.txt in it collects the run's standard output and error. The tests check the
 * help text, and check that a start makes the DISK_A to DISK_D folders before the port fails to
 * open. folder, java and output are also used by DisAssemblerTest.
 */
package mh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** MH20.main, each run in a child JVM in a new folder of its own */
public class StartTest
{
	static File folder(String name)
	{
		// The folder is made absolute, deleted with everything in it and made again empty, so
		// output from an earlier run cannot satisfy a check.
		File dir = new File(name).getAbsoluteFile();
		Emulator.delete(dir);
		dir.mkdirs();
		return dir;
	}

	static Process java(File dir, String... args) throws IOException
	{
		String[] command = new String[args.length + 3];
		// The java launcher is taken from the installation this JVM runs on.
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, command, 3, args.length);
		// Standard error is merged into output.txt, so a message such as Cannot open port can be
		// found in the one file.
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "output.txt")).start();
	}

	static String output(File dir)
	{
		try
		{
			return new String(Files.readAllBytes(new File(dir, "output.txt").toPath()), "ISO-8859-1");
		}
		catch (IOException e)
		{
			// A missing or unreadable file reads as empty text, so a poll can call this before the
			// child has written anything.
			return "";
		}
	}

	@Test
	public void helpPrintsTheUsageAndTheSerialPorts() throws Exception
	{
		File dir = folder("help");
		Process p = java(dir, "mh.MH20", "-help");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertTrue(output(dir).contains("java -jar MH-20-Display-Controller.jar [options]"));
		assertTrue(output(dir).contains("Available serial ports:"));
	}

	@Test
	public void startMakesTheDiskFoldersAndTakesAWideScreen() throws Exception
	{
		File dir = folder("start");
		// A plain file named DISK_B stands where a folder goes, yet after the start DISK_B must be
		// a folder.
		assertTrue(new File(dir, "DISK_B").createNewFile());
		Process p = java(dir, "mh.MH20", "-width", "150", "-port", new File(dir, "none").getPath());
		try
		{
			// the screen and the window come before the port is opened
			Emulator.waitFor(() -> !p.isAlive() || output(dir).contains("Cannot open port"));
			// The wait ends on the message or when the child exits; this assertion tells the two
			// apart.
			assertTrue(output(dir), output(dir).contains("Cannot open port"));
			for (char d = 'A'; d <= 'D'; d++)
			{
				assertTrue("DISK_" + d, new File(dir, "DISK_" + d).isDirectory());
			}
		}
		finally
		{
			// The child is destroyed whether or not the checks pass, so no JVM is left running.
			p.destroy();
		}
	}
}
