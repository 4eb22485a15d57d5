// Stand-in for the DICOM toolkit's Part 10 file writer (the real toolkit is proprietary).
package com.lbs.DCS;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes a data set as a DICOM Part 10 file in explicit VR little endian.
 */
public class DicomFileOutput
{
	private static final String IMPLEMENTATION_CLASS_UID = "2.25.289333757282637690789793527552262632172";

	private final String fileName;

	public DicomFileOutput(String fileName, DicomSessionSettings s)
	{
		this.fileName = fileName;
	}

	/** Preamble, "DICM", the file meta built from the SOP class and instance UID, then the data set. */
	public void writeDataSet(DicomDataSet ds) throws DCSException
	{
		File file = new File(fileName);
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file)))
		{
			ByteArrayOutputStream meta = new ByteArrayOutputStream();
			writeElement(meta, 0x0002, 0x0001, "OB", new byte[] {0, 1});
			writeElement(meta, 0x0002, 0x0002, "UI", encode("UI", uid(ds, DCM.E_SOPCLASS_UID)));
			writeElement(meta, 0x0002, 0x0003, "UI", encode("UI", uid(ds, DCM.E_SOPINSTANCE_UID)));
			writeElement(meta, 0x0002, 0x0010, "UI", encode("UI", DicomFileInput.EXPLICIT_VR_LE));
			writeElement(meta, 0x0002, 0x0012, "UI", encode("UI", IMPLEMENTATION_CLASS_UID));
			out.write(new byte[128]);
			out.write("DICM".getBytes(StandardCharsets.ISO_8859_1));
			writeElement(out, 0x0002, 0x0000, "UL", ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(meta.size()).array());
			meta.writeTo(out);
			writeItem(out, ds);
		}
		catch (IOException e)
		{
			throw new DCSException("Cannot write " + fileName + ": " + e, e);
		}
	}

	private static String uid(DicomDataSet ds, AttributeTag tag)
	{
		String uid = ds.getElementStringValue(tag);
		return uid == null ? "" : uid;
	}

	/** Every element of the data set, sequences with defined lengths. */
	private static void writeItem(OutputStream out, DicomDataSet ds) throws IOException, DCSException
	{
		for (AttributeTag tag : ds.tags())
		{
			String vr = ds.vr(tag);
			Object value = ds.value(tag);
			byte[] bytes;
			if (value instanceof DicomDataSet[])
			{
				vr = "SQ";
				ByteArrayOutputStream items = new ByteArrayOutputStream();
				for (DicomDataSet item : (DicomDataSet[]) value)
				{
					ByteArrayOutputStream itemBytes = new ByteArrayOutputStream();
					writeItem(itemBytes, item);
					writeTag(items, 0xFFFE, 0xE000);
					items.write(le32(itemBytes.size()));
					itemBytes.writeTo(items);
				}
				bytes = items.toByteArray();
			}
			else if (value instanceof byte[])
				bytes = pad((byte[]) value, (byte) 0);
			else
				bytes = encode(vr, (String) value);
			if (bytes.length > 0xFFFF && !DicomFileInput.LONG_VRS.contains(vr))
				vr = "UN"; // too long for a 2-byte length
			writeElement(out, tag.group(), tag.element(), vr, bytes);
		}
	}

	private static void writeElement(OutputStream out, int group, int element, String vr, byte[] value) throws IOException
	{
		writeTag(out, group, element);
		out.write(vr.getBytes(StandardCharsets.ISO_8859_1));
		if (DicomFileInput.LONG_VRS.contains(vr))
		{
			out.write(new byte[2]);
			out.write(le32(value.length));
		}
		else
		{
			out.write(value.length & 0xFF);
			out.write(value.length >> 8 & 0xFF);
		}
		out.write(value);
	}

	private static void writeTag(OutputStream out, int group, int element) throws IOException
	{
		out.write(group & 0xFF);
		out.write(group >> 8 & 0xFF);
		out.write(element & 0xFF);
		out.write(element >> 8 & 0xFF);
	}

	private static byte[] le32(int value)
	{
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	/** Numbers in binary for US, SS, UL, SL, FL, FD; otherwise the text padded to even length. */
	private static byte[] encode(String vr, String value) throws DCSException
	{
		String[] values = value.isEmpty() ? new String[0] : value.split("\\\\");
		ByteBuffer b;
		try
		{
			switch (vr)
			{
				case "US": case "SS":
					b = ByteBuffer.allocate(2 * values.length).order(ByteOrder.LITTLE_ENDIAN);
					for (String v : values) b.putShort((short) Integer.parseInt(v.trim()));
					return b.array();
				case "UL": case "SL":
					b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
					for (String v : values) b.putInt((int) Long.parseLong(v.trim()));
					return b.array();
				case "FL":
					b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
					for (String v : values) b.putFloat(Float.parseFloat(v.trim()));
					return b.array();
				case "FD":
					b = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
					for (String v : values) b.putDouble(Double.parseDouble(v.trim()));
					return b.array();
				default:
					boolean nulPadded = "UI".equals(vr) || DicomFileInput.BINARY_VRS.contains(vr);
					return pad(value.getBytes(StandardCharsets.ISO_8859_1), nulPadded ? (byte) 0 : (byte) ' ');
			}
		}
		catch (NumberFormatException e)
		{
			throw new DCSException("Not a number for VR " + vr + ": " + value, e);
		}
	}

	private static byte[] pad(byte[] value, byte padding)
	{
		if (value.length % 2 == 0)
			return value;
		byte[] padded = new byte[value.length + 1];
		System.arraycopy(value, 0, padded, 0, value.length);
		padded[value.length] = padding;
		return padded;
	}
}
