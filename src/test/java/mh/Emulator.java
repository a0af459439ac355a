package mh;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.HostComputer;

/**
 * Test harness: a socat pty pair in the working folder (target/work), one emulator started by
 * MH20.main in this JVM on one end (it keeps its window in a static field, so one a JVM) and the
 * host computer's stand-in on the other.
 */
final class Emulator
{
	static final int DISPLAY = 0x30;
	static final int DISK_UNIT_1 = 0x31;
	static final int DISK_UNIT_2 = 0x32;

	private static HostComputer host;

	static synchronized HostComputer host() throws Exception
	{
		if (host == null)
		{
			File mh20 = new File("mh20").getAbsoluteFile();
			File hx20 = new File("hx20").getAbsoluteFile();
			mh20.delete();
			hx20.delete();
			for (String f : new String[] { "DISK_A", "DISK_B", "DISK_C", "DISK_D", "PX_1.img", "PX_2.img", "PX_3.img", "PX_4.img" })
			{
				delete(new File(f));
			}
			Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + mh20, "pty,raw,echo=0,link=" + hx20)
					.inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
			waitFor(() -> mh20.exists() && hx20.exists());

			Thread t = new Thread(() -> {
				try
				{
					MH20.main(new String[] { "-port", mh20.getPath() });
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}, "MH20");
			t.setDaemon(true);
			t.start();
			waitFor(() -> emulator() != null && emulator().m_Port != null && emulator().m_Port.isOpened());
			host = new HostComputer(hx20.getPath());
		}
		return host;
	}

	/** the running emulator, as the drive labels' menus reach it */
	static MH20 emulator()
	{
		Screen window = window();
		return window == null ? null : window.theParent;
	}

	/** the emulator's window */
	static Screen window()
	{
		return (Screen) field(MH20.class, "window", null);
	}

	/** a private field's value */
	static Object field(Class<?> c, String name, Object o)
	{
		try
		{
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** one request that answers once: the answer's data */
	static byte[] call(int did, int fnc, byte... data) throws Exception
	{
		List<byte[]> answers = host().request(did, fnc, data);
		if (answers.size() != 1)
		{
			throw new AssertionError("expected one answer, got " + answers.size());
		}
		return answers.get(0);
	}

	/** one display request that answers nothing */
	static void send(int fnc, Object... data) throws Exception
	{
		host().request(DISPLAY, fnc, bytes(data));
	}

	/** the data bytes, text one byte a character */
	static byte[] bytes(Object... parts)
	{
		StringBuilder sb = new StringBuilder();
		for (Object p : parts)
		{
			sb.append(p instanceof String ? (String) p : Character.toString((char) (((Number) p).intValue() & 0xff)));
		}
		byte[] b = new byte[sb.length()];
		for (int i = 0; i < b.length; i++)
		{
			b[i] = (byte) sb.charAt(i);
		}
		return b;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	static void delete(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
		{
			for (File c : children)
			{
				delete(c);
			}
		}
		f.delete();
	}
}
