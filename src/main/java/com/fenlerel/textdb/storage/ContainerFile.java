/*
 * Stores named byte entries in one file. The first 8 bytes give the position of an index of
 * records (offset as long, size as int, name length as int, name bytes), closed by an offset of
 * -1. Mode 0 reads that index into entries; mapEntry then maps an entry read-only and
 * openEntryStream reads one through the file's channel. Mode 1 truncates the file and leaves
 * writing the index to close. A lookup by an unknown name gives null, or size 0.
 */
package com.fenlerel.textdb.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// container file -- a big file that can be used as virtual in-memory filesystem.

public class ContainerFile {
	private RandomAccessFile file;
	private FileChannel channel;
	private String filename;
	private int mode;
	/**
	 * Last entry name mapped or opened; in write mode close sets that entry's size from the
	 * channel position.
	 */
	private String currentName;
	
	class EntryInfo {
		private long offset;
		private int size;
		
		public EntryInfo(long offset, int size) {
			this.offset = offset;
			this.size = size;
		}
	}
	
	private Map entries = new HashMap();
	
	private void readIndex() throws IOException {
		// The leading long holds the index position.
		long index_position = file.readLong();
		
		file.seek(index_position);
		
		long offset = file.readLong();
		while (offset != -1) {
			int size = file.readInt();
			int strlen = file.readInt();
			byte[] buffer = new byte[strlen];
			file.read(buffer);
			// Names use the platform default charset, as close writes them.
			String key = new String(buffer);
			// A repeated name keeps its last record.
			entries.put(key, new EntryInfo(offset, size));
			offset = file.readLong();
		}
		
	}
	
	public ContainerFile(String filename, int mode) throws IOException {
		switch(mode) {
			case 0: // read
				if (!new File(filename).exists()) { 
					throw new IOException("The file \"" + filename + "\" doesn't exists");
				}
				file = new RandomAccessFile(filename, "r");
				try {
					readIndex();
				} catch (IOException e) {
					// Closes the file before rethrowing, so a bad index does not leave it open.
					file.close();
					throw e;
				}
				break;
				
			case 1: // write
				file = new RandomAccessFile(filename, "rw");
				file.setLength(0);
				// Room for the index offset, which close writes.
				file.writeLong(0);
				break;
				
			default:
				throw new IOException("Open mode not supported");
		}
		
		channel = file.getChannel();
		
		this.mode = mode;
		this.filename = filename;
	}
	
	public ByteBuffer mapEntry(String name) throws IOException {
		MappedByteBuffer out;		
		EntryInfo entryInfo = (EntryInfo)entries.get(name);
		
		if (entryInfo == null) {
			out = null;
		} else {
			currentName = name;
			out = channel.map(FileChannel.MapMode.READ_ONLY,
							  entryInfo.offset,
							  entryInfo.size);
		}
		
		return out;
	}
	
	/**
	 * Reads one entry through the shared channel: the constructor seeks to the entry's offset and
	 * each read moves the channel on, so any other use of the channel between reads shifts what
	 * this stream returns.
	 */
	private class EntryInputStream extends InputStream {
		private ByteBuffer oneByte = ByteBuffer.allocate(1);
		private int size;
		private int position;
		
		public EntryInputStream(EntryInfo info) throws IOException {
			size = info.size;
			position = 0;
			channel.position(info.offset);
		}
		
		@Override
		public int available() {
			int available = size - position;
			
			if (available <= 0) {
				available = 0;
			}
			
			return available;
		}
		
		@Override
		public int read() throws IOException {
			int readBytes = 0;
			if(position >= size) {
				readBytes = -1;
			} else {
				((Buffer) oneByte).rewind();
				position += channel.read(oneByte);
				((Buffer) oneByte).rewind();
				readBytes = oneByte.get() & 0xff;
			}
			
			return readBytes;
		}
		
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			int readBytes = 0; 
			if (position >= size) {
				readBytes = -1;
			} else {
				// Caps the read at the bytes left in the entry, so a read never runs into the next
				// one.
				ByteBuffer bb = ByteBuffer.wrap(buffer, offset, Math.min(length, size - position));
				readBytes = channel.read(bb);
				position += readBytes;
			}
			
			return readBytes;
		}
	}
	
	public InputStream openEntryStream(String name) throws IOException {
		EntryInputStream out = null;
		EntryInfo entryInfo = (EntryInfo)entries.get(name);
		
		if (entryInfo == null) {
			out = null;
		} else {
			currentName = name;
			out = new EntryInputStream(entryInfo);
		}
		
		return out;
	}
	
	public int getEntrySize(String name) {
		int size = 0;
		EntryInfo entryInfo = (EntryInfo)entries.get(name);
		
		if (entryInfo != null) {
			size = entryInfo.size;
		}

		return size;
	}

	public boolean hasEntry(String name) { 
		return entries.containsKey(name);
	}
	
	public void close() throws IOException {
		if (mode == 1) {
			if (currentName != null) {
				EntryInfo entryInfo = (EntryInfo)entries.get(currentName);
				// The size becomes how far the channel got past the entry's start.
				entryInfo.size = (int)(channel.position() - entryInfo.offset);
			}

			currentName = null;
			// The index is written where the file pointer stands, and its position fills the 8
			// bytes reserved at the start.
			long position = file.getFilePointer();
			file.seek(0);
			file.writeLong(position);
			file.seek(position);
			
			Iterator it = entries.entrySet().iterator();
			
			while(it.hasNext()) {
				Map.Entry mapEntry = (Map.Entry)it.next();
				String name = (String)mapEntry.getKey();
				EntryInfo info = (EntryInfo)mapEntry.getValue();
				file.writeLong(info.offset);
				file.writeInt(info.size);
				file.writeInt(name.getBytes().length);
				file.write(name.getBytes());
			}
			
			file.writeLong(-1); // end marker
		}
		
		file.close();
	}
}
