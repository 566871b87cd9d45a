/*
 * Unzips the first entry of a zip archive held in a byte array slice into a caller's stream.
 * unzipInto clears out first, copies through the static 16 KiB copyBuffer until read returns -1 at
 * the end of that entry, and returns the unzipped size. Calls running at the same time share that
 * one buffer.
 */
package com.fenlerel.textdb.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.ZipInputStream;

public abstract class ZipUtils {
	private static ByteBuffer directBuffer = ByteBuffer.allocateDirect(8);
	private static double gigabyte = Math.pow(2, 30);
	private static double megabyte = Math.pow(2, 20);
	private static double kilobyte = Math.pow(2, 10);
	private static int[] intBuffer = new int[1000000];
	private static char[] charBuffer = new char[100000];
	private static byte[] copyBuffer = new byte[(int)(kilobyte * 16)];
	
	
	public static int unzipInto(byte[] zipped, int offset, int length, ByteArrayOutputStream out) throws IOException {
		out.reset();
		
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zipped, offset, length));
		
		in.getNextEntry();
		
		int readBytes = in.read(copyBuffer);
		
		while(readBytes != -1) {
			out.write(copyBuffer, 0, readBytes);
			readBytes = in.read(copyBuffer);
		}
		
		in.closeEntry();
		in.close();
		
		return out.size();
	}
	
	
}
