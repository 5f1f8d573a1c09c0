/*
 * Reads packed resources and localized strings from files on the class path. Binary resources live
 * in bank files "r<n>", located through an offset table that init reads from "r0", or in
 * standalone files. readBytes keeps the last bank stream open and skips forward when the next
 * request lies further into the same bank. Strings come from locale files "l<n>", whose offset
 * table loadLocale reads, and getFormattedString likewise keeps its stream open for ascending ids.
 * init has to run first, since every read uses instance and the tables it sets.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{

	private static ResourceLoader instance;
	private static int byteOffsets[];
	private static int stringOffsets[];
	/**
	 * Stream position just past the last bank read, or -2 when the open stream may not be reused.
	 */
	private static int byteNextOffset = -2;
	private static DataInputStream byteStream;
	private static String byteStreamName;
	private static int locOffset = -2;
	private static DataInputStream locStream;
	private static String locales[];
	private static int lastLocaleIndex = 0;

	private ResourceLoader()
	{
	}

	public static void init()
	{
		if (instance == null)
			instance = new ResourceLoader();
		try
		{
			byteStreamName = "r0";
			InputStream in = instance.getClass().getResourceAsStream(
					byteStreamName);
			byteStream = new DataInputStream(in);
			byteOffsets = new int[66]; // Resource offset table
			for (int i = 0; i < byteOffsets.length; i++)
				byteOffsets[i] = byteStream.readInt();
			byteNextOffset = byteOffsets.length * 4;
			locOffset = -2;
			stringOffsets = new int[201]; // Localized strings count
			loadLocale(Storage.getIntSlot(2));
		}
		catch (Exception e)
		{
		}
	}

	public static byte[] readBytes(int resId)
	{
		byte buffer[] = null;
		if (resId != -1)
		{
			try
			{
				DataInputStream in;
				// Bank file index
				int file = (resId & 0x7FFFFFFF) >> 16;
				// Reuse only works forward: with byteNextOffset at 400, a resource at 500 skips
				// 100 bytes of the open stream, while one at 350 reopens the bank.
				if (byteNextOffset == -2
						|| byteOffsets[resId & 0x7FFF] < byteNextOffset
						|| !byteStreamName.equals("r" + file)
						|| (resId & 0x80000000) != 0)
				{
					if (byteStream != null)
					{
						byteStream.close();
						byteStream = null;
					}
					byteStreamName = "r" + file;
					in = openStream(resId);
				}
				// Continue reading the open stream of the same bank
				else
				{
					byteStream.skipBytes(byteOffsets[resId & 0x7FFF]
							- byteNextOffset);
					in = byteStream;
				}
				buffer = new byte[resourceSize(resId)];
				in.readFully(buffer);
				// Read resource from predefined bank, or from indexed
				// file
				if ((resId & 0x80000000) == 0)
				{
					byteNextOffset = byteOffsets[resId & 0x7FFF]
							+ buffer.length;
					byteStream = in;
				}
				else
				{
					byteNextOffset = -2;
					in.close();
				}
			}
			catch (Exception e)
			{
				// a failed read gives no buffer, and the next read reopens the stream
				buffer = null;
				byteNextOffset = -2;
			}
		}
		return buffer;
	}

	/**
	 * Clearing byteNextOffset keeps readBytes from reusing byteStream; the caller owns the
	 * returned stream.
	 */
	public static DataInputStream openStream(int resId)
	{
		DataInputStream src = null;
		if (resId != -1)
		{
			try
			{
				String file;
				if ((resId & 0x80000000) != 0)
					file = "" + (resId & 0x7FFF);
				else
					file = "r" + ((resId & 0x7FFFFFFF) >> 16);
				InputStream in;
				in = instance.getClass().getResourceAsStream(file);
				src = new DataInputStream(in);
				if ((resId & 0x80000000) == 0)
					src.skipBytes(byteOffsets[resId & 0x7FFF]);
			}
			catch (Exception e)
			{
			}
		}
		byteNextOffset = -2;
		return src;
	}

	public static Image createImage(int resId)
	{
		Image image = null;
		if (resId != -1)
		{
			byte buffer[] = readBytes(resId);
			try
			{
				image = Image.createImage(buffer, 0, buffer.length);
			}
			catch (Exception e)
			{
			}
		}
		return image;
	}

	private static int resourceSize(int resId)
	{
		int size = 0;
		if (resId != -1)
		{
			int i = resId & 0x7FFF;
			if ((resId & 0x80000000) == 0)
			{
				int j = i + 1; // Next offset
				// The size runs to the next non-negative entry, so entries 3=100, 4=-1 and 5=180
				// give resource 3 a size of 80. When that entry is not greater, or lies at index
				// 65 or beyond, entry 65 plus the bank number marks the bank's end; standalone
				// files store their length negated.
				while (byteOffsets[j] < 0)
					j++; // Skips unused entries
				if ((j < 65 && byteOffsets[j] > byteOffsets[i]))
					size = byteOffsets[j] - byteOffsets[i];
				else
				{
					size = byteOffsets[(65 + ((resId & 0x7FFFFFFF) >> 16))]
							- byteOffsets[i];
				}
			}
			else
				size = -byteOffsets[i];
		}
		return size;
	}

	public static void release()
	{
		try
		{
			if (byteStream != null)
			{
				byteNextOffset = -2;
				byteStream.close();
				byteStream = null;
			}
			if (locStream != null)
			{
				locOffset = -2;
				locStream.close();
				locStream = null;
			}
		}
		catch (Exception e)
		{
		}
	}

	public static String[] loadLocaleNames()
	{
		if (locales == null)
		{
			Vector vec = new Vector();
			try
			{
				InputStream in;
				int i = 0;
				if (locStream != null)
					locStream.close();
				// Locale files are tried as l0, l1 and so on until one is missing, so the
				// numbering must have no gaps; each name is the UTF string after the first 7
				// bytes.
				while ((in = instance.getClass().getResourceAsStream(
						"l" + i)) != null)
				{
					locStream = new DataInputStream(in);
					locStream.skipBytes(7);
					vec.addElement(locStream.readUTF());
					locStream.close();
					locStream = null;
					i++;
				}
			}
			catch (IOException e)
			{
			}
			locales = new String[vec.size()];
			for (int i = 0; i < locales.length; i++)
				locales[i] = (String) vec.elementAt(i);
			locOffset = -2;
		}
		return locales;
	}

	public static int findLocaleIndex()
	{
		int index = -1;
		try
		{
			InputStream in;
			String sys;
			int i = 0;
			if ((sys = System.getProperty("microedition.locale")) != null)
			{
				if (locStream != null)
					locStream.close();
				while ((in = instance.getClass().getResourceAsStream(
						"l" + i)) != null)
				{
					locStream = new DataInputStream(in);
					String id = locStream.readUTF();
					locStream.close();
					locStream = null;
					// Only the first two characters of the file's leading UTF string and of
					// microedition.locale are compared, so "en-US" matches "en-GB"; -1 is returned
					// when none matches.
					if (id.substring(0, 2).equals(sys.substring(0, 2)))
					{
						index = i;
						break;
					}
					i++;
				}
			}
			locOffset = -2;
		}
		catch (Exception e)
		{
		}
		return index;
	}

	public static void loadLocale(int index)
	{
		try
		{
			InputStream in;
			if ((in = instance.getClass().getResourceAsStream("l" + index)) == null)
				return;
			if (locStream != null)
				locStream.close();
			locStream = new DataInputStream(in);
			// Layout: 7 bytes, the locale name, then 201 ints of string offsets; a missing file
			// leaves the current locale in place.
			locStream.skipBytes(7);
			locStream.readUTF();
			for (int i = 0; i < stringOffsets.length; i++)
				stringOffsets[i] = locStream.readInt();
			locOffset = -2;
			lastLocaleIndex = index;
		}
		catch (Exception e)
		{
		}
	}

	private static String replacePlaceholder(String input, String placeholder,
			String value)
	{
		int start;
		if ((start = input.indexOf(placeholder)) >= 0)
		{
			return input.substring(0, start) + value
					+ input.substring(start + placeholder.length());
		}
		return input;
	}

	public synchronized static String getString(int resId)
	{
		return getFormattedString(resId, null);
	}

	public synchronized static String getFormattedString(int resId, String args[])
	{
		String text = null;
		if (resId != -1)
		{
			try
			{
				// Ascending reads continue the open stream: after string 10, locOffset is 11, so
				// string 15 skips stringOffsets[15] minus stringOffsets[11] bytes, while string 5
				// reopens the file at its absolute offset.
				if (locOffset != -2 && resId >= locOffset)
					locStream.skipBytes(stringOffsets[resId]
							- stringOffsets[locOffset]);
				else
				{
					if (locStream != null)
					{
						locStream.close();
						locStream = null;
					}
					InputStream in = instance.getClass().getResourceAsStream(
							"l" + lastLocaleIndex);
					locStream = new DataInputStream(in);
					locStream.skipBytes(stringOffsets[resId]);
				}
				text = locStream.readUTF();
				// Id 200 is the last entry of the 201-slot table, so no next position is kept
				// after it.
				if (resId < 200)
					locOffset = ++resId;
				else
					locOffset = -2;
				// Format string
				if (args != null)
				{
					// One argument fills the first "%U"; several fill the first "%0U", "%1U" and
					// so on by position.
					if (args.length == 1)
						text = replacePlaceholder(text, "%U", args[0]);
					else
					{
						for (int i = 0; i < args.length; i++)
						{
							text = replacePlaceholder(text, "%" + i + "U",
									args[i]);
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		return text;
	}
}
