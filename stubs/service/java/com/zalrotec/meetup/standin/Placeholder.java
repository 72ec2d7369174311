/*
 * Part of the stand-in for the app's backend service (not part of the app): the plain placeholder
 * PNGs it serves for the image paths of its data, one solid shape each. The colour follows from
 * the file name; banners ("ad-...") are wide bars, participant photos and icons are circles.
 */
package com.zalrotec.meetup.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class Placeholder
{
	private static final int[] COLOURS = {0x1E88E5, 0x43A047, 0xE53935, 0x8E24AA, 0xFB8C00, 0x00897B, 0x3949AB, 0x6D4C41};

	static byte[] png(String path) throws IOException
	{
		String name = path.substring(path.lastIndexOf('/') + 1);
		boolean banner = name.startsWith("ad-");
		boolean circle = name.startsWith("participant-") || name.startsWith("track-") || name.startsWith("folder-");
		int width = banner ? 320 : 96;
		int height = banner ? 50 : 96;
		int rgb = COLOURS[Math.floorMod(name.hashCode(), COLOURS.length)];

		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		double r = width / 2.0;
		for (int y = 0; y < height; y++)
		{
			raw.write(0);
			for (int x = 0; x < width; x++)
			{
				double dx = x + 0.5 - r, dy = y + 0.5 - r;
				boolean inside = !circle || dx * dx + dy * dy <= r * r;
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
				raw.write(inside ? 255 : 0);
			}
		}
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(packed);
		raw.writeTo(deflater);
		deflater.close();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		// 8 bits per sample, RGBA, deflate, no filter method beyond 0, no interlace
		h.write(new byte[] {8, 6, 0, 0, 0});
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", packed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
	{
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
