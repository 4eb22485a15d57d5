// Stand-in for the DICOM toolkit's Part 10 file reader (the real toolkit is proprietary).
package com.lbs.DCS;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reads a DICOM Part 10 file (preamble, "DICM", group 0002 meta in explicit VR little endian)
 * whose data set is implicit or explicit VR little endian.
 */
public class DicomFileInput
{
	static final String IMPLICIT_VR_LE = "1.2.840.10008.1.2";
	static final String EXPLICIT_VR_LE = "1.2.840.10008.1.2.1";
	/** VRs with a 2-byte reserved field and a 4-byte length in explicit VR. */
	static final Set<String> LONG_VRS = Set.of("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");
	/** VRs kept as bytes. */
	static final Set<String> BINARY_VRS = Set.of("OB", "OD", "OF", "OL", "OV", "OW", "SV", "UN", "UV", "AT");
	private static final long UNDEFINED = 0xFFFFFFFFL;

	private final String fileName;
	private boolean readPixelData = true;
	private InputStream in;
	private long pos;
	private boolean implicit;

	public DicomFileInput(String fileName, DicomSessionSettings s)
	{
		this.fileName = fileName;
	}

	public void setReadPixelData(boolean readPixelData)
	{
		this.readPixelData = readPixelData;
	}

	/** Opens the file and reads the preamble and the file meta information. */
	public void open() throws DCSException
	{
		try
		{
			in = new BufferedInputStream(new FileInputStream(fileName));
			bytes(128);
			if (!"DICM".equals(new String(bytes(4), StandardCharsets.ISO_8859_1)))
				throw new DCSException("Not a DICOM Part 10 file: " + fileName);
			String transferSyntax = null;
			while (true)
			{
				in.mark(2);
				int group = in.read() | (in.read() << 8);
				in.reset();
				if (group != 0x0002)
					break;
				u16();
				int element = u16();
				String vr = new String(bytes(2), StandardCharsets.ISO_8859_1);
				long length = LONG_VRS.contains(vr) ? skipThenU32() : u16();
				byte[] value = bytes(length);
				if (element == 0x0010)
					transferSyntax = DicomDataSet.stripPadding(new String(value, StandardCharsets.ISO_8859_1));
			}
			if (IMPLICIT_VR_LE.equals(transferSyntax))
				implicit = true;
			else if (!EXPLICIT_VR_LE.equals(transferSyntax))
				throw new DCSException("Unsupported transfer syntax " + transferSyntax + ": " + fileName);
		}
		catch (IOException e)
		{
			throw new DCSException("Cannot read " + fileName + ": " + e, e);
		}
	}

	/** The data set (without the file meta); stops at (7FE0,0010) unless pixel data is read. */
	public DicomDataSet readDataSet() throws DCSException
	{
		try
		{
			DicomDataSet ds = new DicomDataSet();
			readItem(ds, -1, true);
			return ds;
		}
		catch (IOException e)
		{
			throw new DCSException("Cannot read " + fileName + ": " + e, e);
		}
	}

	public void close() throws DCSException
	{
		try
		{
			if (in != null)
				in.close();
		}
		catch (IOException e)
		{
			throw new DCSException("Cannot close " + fileName, e);
		}
	}

	/**
	 * Reads elements into ds up to byte position end; end -1 reads to the item delimiter (or, at
	 * the top level, to the end of the file).
	 */
	private void readItem(DicomDataSet ds, long end, boolean top) throws IOException
	{
		while (end < 0 || pos < end)
		{
			int group;
			if (top)
			{
				int b = in.read();
				if (b < 0)
					return;
				pos++;
				group = b | (u8() << 8);
			}
			else
				group = u16();
			int element = u16();
			AttributeTag tag = new AttributeTag(group, element);
			if (group == 0xFFFE)
			{
				u32(); // item delimiter
				return;
			}
			if (top && !readPixelData && tag.equals(DCM.E_PIXEL_DATA))
				return;
			String vr;
			long length;
			if (implicit)
			{
				vr = DicomDataDictionary.vr(tag);
				if (vr == null)
					vr = "UN";
				length = u32();
			}
			else
			{
				vr = new String(bytes(2), StandardCharsets.ISO_8859_1);
				length = LONG_VRS.contains(vr) ? skipThenU32() : u16();
			}
			if (length == UNDEFINED && tag.equals(DCM.E_PIXEL_DATA))
				skipFragments(); // encapsulated pixel data is skipped
			else if ("SQ".equals(vr) || length == UNDEFINED)
				ds.put(tag, "SQ", readSequence(length));
			else
			{
				byte[] value = bytes(length);
				if (element != 0x0000) // group lengths are dropped
					ds.put(tag, vr, decode(vr, value));
			}
		}
	}

	/** Items up to the defined length or the sequence delimiter. */
	private DicomDataSet[] readSequence(long length) throws IOException
	{
		List<DicomDataSet> items = new ArrayList<>();
		long end = length == UNDEFINED ? -1 : pos + length;
		while (end < 0 || pos < end)
		{
			u16();
			int element = u16();
			long itemLength = u32();
			if (element == 0xE0DD) // sequence delimiter
				break;
			DicomDataSet item = new DicomDataSet();
			readItem(item, itemLength == UNDEFINED ? -1 : pos + itemLength, false);
			items.add(item);
		}
		return items.toArray(new DicomDataSet[0]);
	}

	private void skipFragments() throws IOException
	{
		while (true)
		{
			u16();
			int element = u16();
			long length = u32();
			if (element == 0xE0DD)
				return;
			bytes(length);
		}
	}

	/** Bytes for binary VRs, text otherwise (numbers as their decimal text). */
	private static Object decode(String vr, byte[] value)
	{
		if (BINARY_VRS.contains(vr))
			return value;
		ByteBuffer b = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
		List<String> numbers = new ArrayList<>();
		switch (vr)
		{
			case "US": while (b.remaining() >= 2) numbers.add(Integer.toString(b.getShort() & 0xFFFF)); break;
			case "SS": while (b.remaining() >= 2) numbers.add(Short.toString(b.getShort())); break;
			case "UL": while (b.remaining() >= 4) numbers.add(Long.toString(b.getInt() & 0xFFFFFFFFL)); break;
			case "SL": while (b.remaining() >= 4) numbers.add(Integer.toString(b.getInt())); break;
			case "FL": while (b.remaining() >= 4) numbers.add(Float.toString(b.getFloat())); break;
			case "FD": while (b.remaining() >= 8) numbers.add(Double.toString(b.getDouble())); break;
			default: return DicomDataSet.stripPadding(new String(value, StandardCharsets.ISO_8859_1));
		}
		return String.join("\\", numbers);
	}

	private byte[] bytes(long length) throws IOException
	{
		byte[] b = new byte[(int) length];
		int n = 0;
		while (n < b.length)
		{
			int r = in.read(b, n, b.length - n);
			if (r < 0)
				throw new EOFException("Unexpected end of file");
			n += r;
		}
		pos += length;
		return b;
	}

	private int u8() throws IOException
	{
		return bytes(1)[0] & 0xFF;
	}

	private int u16() throws IOException
	{
		byte[] b = bytes(2);
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
	}

	private long u32() throws IOException
	{
		byte[] b = bytes(4);
		return ((b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (long) (b[3] & 0xFF) << 24);
	}

	/** Skips the 2 reserved bytes of a long-length VR, then reads the 4-byte length. */
	private long skipThenU32() throws IOException
	{
		u16();
		return u32();
	}
}
