/*
 * Looks up strings in a sorted, bucketed dictionary stored in a container file, and reads them
 * back by position. open must run first. It reads the properties, the byte offset of every bucket
 * into jumpers and, when present, each bucket's first key into entries, then maps the dict bytes.
 * findIndex picks a bucket from entries or, without them, by probing buckets, then searches inside
 * it; getRange and getString walk the buckets through selectRangeNative. loadBucket fills
 * bytesToProcess, unzipped if needed and cached by byte offset, and decodeBucket reads that field,
 * so every decode must follow the load of the bucket it means.
 */
package com.fenlerel.textdb;

import com.fenlerel.textdb.storage.ContainerFile;
import com.fenlerel.textdb.storage.IntRange;
import com.fenlerel.textdb.storage.ZipUtils;
import com.fenlerel.inputmethod.predictive.util.LruCache;
import fileutil.FileSizes;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

public class FrontCoding extends AbstractDictionary {
	private long numStrings;
	private int bucketCount;
	
	private String entries[];
	/**
	 * Byte offset of each bucket in dict, plus a final entry equal to dict's size, so jumpers[b +
	 * 1] - jumpers[b] is bucket b's byte length.
	 */
	private int jumpers[];
	private int bucketSize = 128;
	
	private ByteBuffer dictBuffer;
	/**
	 * Raw read buffer of MAX_BUCKET_SIZE bytes; every stored bucket must fit in it.
	 */
	private byte[] bucketBuffer;
	private long dictSize;
	
	private long maxBucketSize;
	private ContainerFile container;
	private boolean frontCoded = true;
	private boolean bucketCompression = true;
	private boolean useBeginners = true;

	/**
	 * Decoded bytes of the bucket that loadBucket last read or took from the cache; decodeBucket
	 * parses from here.
	 */
	private byte[] bytesToProcess = null;
	
	private LruCache bucketCache = null;
	private int sumCounts = 0;
	
	/**
	 * Cache value for a loaded bucket. Equality compares the bytes in each slice's region, and the
	 * hash adds the length to the signed values of up to its first 33 bytes, e.g. {1, 2, 3} hashes
	 * to 3 + 6 = 9.
	 */
	public final class ByteSlice {
	private byte[] data;
	private int offset;
	private int length;
	
	public ByteSlice(byte[] data) {
		this(data, 0, data.length);
	}
	
	public ByteSlice(byte[] data, int offset, int length){
		this.data = data;
		this.offset = offset;
		this.length = length;
	}
	
	/**
	 * Regions of different length are never equal; regions of the same length are compared byte by
	 * byte.
	 */
	private boolean regionEquals(byte[] u, int uOffset, int uLength,byte[] v, int vOffset, int vLength) {
		boolean isEqual = false;
		
		if (uLength == vLength) {
			isEqual = true;
			for (int i = 0; i < uLength; ++i) {
				if (u[i + uOffset] != v[i + vOffset]) {
					isEqual = false;
					break;
				}
			}
		}
		return isEqual;
	}
	
	@Override
	public boolean equals(Object compared) {
		boolean isEqual;
		if (compared instanceof ByteSlice) {
			ByteSlice other = (ByteSlice)compared;
			isEqual = regionEquals(data, offset, length, other.data, other.offset, other.length);
		}
		else {
			isEqual = false;
		}
		
		return isEqual;
	}

	@Override
	public int hashCode() {
		int hash = length;
		
		for (int i = 0; i < Math.min(length, 33); ++i) {
			hash += data[offset + i];
		}
		
		return hash;
	}
}
	


	


/**
 * Shared checks for getRange (compact, with offset and count) and getString (a single index in
 * offsets). A maxBatchSize other than -1 or a non-null writer throws
 * UnsupportedOperationException, and out-of-range input gives an empty array.
 */
private String[] selectRange(int[] offsets, int offset, int count, int maxBatchSize,

BufferedWriter maxBatchSizeExceeded, boolean compact) {

	// check input
	if (compact) {
		if (offset + 1 <= 0 || offset + count > numStrings) {
			return new String[0];
		}
		if (offset == numStrings && count == 0) 
			count = 1;
		
		// Example with 10 strings: getRange(8, 10) has count 2, raised to 3 here, but
		// selectRangeNative stops at the last string and returns strings 8 and 9.
		if (offset + count == numStrings)
			count++;
	} else {
		if (offsets[0] + 1 <= 0 || offsets[offset + count - 1] > numStrings) {
			return new String[0];

		}
	}
	
	String[] out;
	
	if (maxBatchSize != -1 || maxBatchSizeExceeded != null)
		throw new UnsupportedOperationException();
		
	if (compact) {
		out = selectRangeNative(offset, count);
	} else {
		// Only a single index at offsets[0] is handled; an index equal to numStrings passes the
		// check above and yields an empty array.
		if (offsets.length != 1 || offset != 0)
			throw new UnsupportedOperationException();
			out = selectRangeNative(offsets[offset], 1);
	}
	

	return out;
}

/**
 * Binary search over the keys of the decoded bucket. A hit gives its 1-based position; a miss
 * gives minus the number of strings before the key, so that findIndex's insertion point is the
 * first string after it. A miss in front of the first string has no negative form and gives
 * position 1, which lookups check against the key and ranges start from.
 */
private int findStringInCurrentBucketNative(String key) {
	String[] strings = decodeBucket();
	int low = 0;
	int high = strings.length;
	while (low < high) {
		int middle = (low + high) >>> 1;
		if (keyOf(strings[middle]).compareTo(key) < 0) {
			low = middle + 1;
		} else {
			high = middle;
		}
	}
	boolean hit = low < strings.length && keyOf(strings[low]).equals(key);
	return hit || low == 0 ? low + 1 : -low;
}

/**
 * A string's key is the part before its first digit, where its counts begin; the dict is sorted
 * by key.
 */
static String keyOf(String string) {
	// Example: keyOf("cat42") is "cat"; a string that starts with a digit has the empty key.
	int i = 0;
	while (i < string.length() && !Character.isDigit(string.charAt(i))) {
		i++;
	}
	return string.substring(0, i);
}

/**
 * Bucket layout: the number of strings as an unsigned short, then per string the number of chars
 * it shares with the one before as an unsigned short and the rest in DataOutput's UTF form.
 */
private String[] decodeBucket() {
	// Needs bytesToProcess from the loadBucket of the wanted bucket. Example: after "apple", a
	// shared count of 3 and the rest "ly" give "apply". A read error is printed and leaves the
	// strings not yet read as null, or the array empty if the count itself failed.
	DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytesToProcess));
	String[] strings = new String[0];
	try {
		strings = new String[in.readUnsignedShort()];
		String previous = "";
		for (int i = 0; i < strings.length; ++i) {
			previous = previous.substring(0, in.readUnsignedShort()) + in.readUTF();
			strings[i] = previous;
		}
	} catch (IOException e) {
		e.printStackTrace();
	}
	return strings;
}


private int loadBucket(int offset, int length) {
	return loadBucket(offset, length, null);
}


private int loadBucket(int offset, int length, ByteArrayOutputStream out) {
	// Buckets are cached by their byte offset in dict, so a hit skips both the read and the unzip.
	if(bucketCache.get(offset) == null) 
	{
		// load bucket into buffer
		((Buffer) dictBuffer).position(offset);	

		dictBuffer.get(bucketBuffer, 0, length);
		// A copy, so the cached slice keeps this bucket's bytes when the next one is read.
		bytesToProcess = Arrays.copyOf(bucketBuffer, length);
		
		if (bucketCompression) {
			if (out == null) {
				out = new ByteArrayOutputStream((int)maxBucketSize);
			}
			
			try {
			// Unzips the raw bytes in bucketBuffer; on failure the error is printed and whatever
			// reached out becomes the bucket.
			ZipUtils.unzipInto(bucketBuffer, 0, length, out); 	
			} catch(Exception e) {e.printStackTrace(); }
	
			bytesToProcess = out.toByteArray();
			// The returned length is the decoded size, not the stored one.
			length = out.size();
		}
		bucketCache.put(offset, new ByteSlice(bytesToProcess));
		
	} else {
		// length becomes the cached decoded size, so the length argument plays no part on a hit.
		ByteSlice slice = (ByteSlice)bucketCache.get(offset);
		bytesToProcess = slice.data;
		length = bytesToProcess.length;
	}
	
	return length;
}

/**
 * Strings index to index + count - 1, read bucket by bucket; the result stops at the last string.
 */
private String[] selectRangeNative(int index, int count) {
	ArrayList out = new ArrayList(Math.max(0, count));
	int end = (int) Math.min(numStrings, (long) index + count);
	while (index < end) {
		// Bucket b holds the strings from b * bucketSize onward.
		int bucket = index / bucketSize;
		loadBucket(jumpers[bucket], jumpers[bucket + 1] - jumpers[bucket]);
		String[] strings = decodeBucket();
		// A bucket with fewer strings than its slot ends the read; without this the loop would
		// reload it forever, since index would not advance.
		if (index - bucket * bucketSize >= strings.length) {
			break;
		}
		for (int i = index - bucket * bucketSize; i < strings.length && index < end; ++i) {
			out.add(strings[i]);
			index++;
		}
	}
	return (String[]) out.toArray(new String[out.size()]);
}


public String[] getRange(int from, int to) {
	// to is exclusive: getRange(3, 5) asks for strings 3 and 4.
	return selectRange(null, from, to - from, -1, null, true);
}


public int findInBucket(String word) {
	return findStringInCurrentBucketNative(word);
}

/**
 * Without beginners, the last bucket whose first key is not after word; bucket 0 takes what comes
 * before every key, as its empty beginner does.
 */
private int findBucket(String word) {
	int low = 0;
	int high = bucketCount - 1;
	while (low < high) {
		// The upper middle makes low = middle move low every time, so the loop ends; e.g. low 0
		// and high 1 probe bucket 1.
		int middle = (low + high + 1) >>> 1;
		// Each probe loads and decodes a bucket, going through the cache.
		loadBucket(jumpers[middle], jumpers[middle + 1] - jumpers[middle]);
		if (keyOf(decodeBucket()[0]).compareTo(word) <= 0) {
			low = middle;
		} else {
			high = middle - 1;
		}
	}
	return low;
}

protected int getIndex(String word) {
	// For a miss this turns the negative result into the index of the first string after word, so
	// it can serve as a range bound.
	return Math.abs(findIndex(word));
}



public FrontCoding(String filename) {
	super(filename);

	dictSize = FileSizes.fileSize(new File(filename));
}

public FrontCoding(String filename, boolean useBeginners) {
	super(filename);

	dictSize = FileSizes.fileSize(new File(filename));
	this.useBeginners = useBeginners;
}

public IntRange getIndexRange(String prefix) {
	// prefix + Character.MAX_VALUE sorts after every string that starts with prefix, so the range
	// runs from prefix's place to just past its last extension.
	return new IntRange(getIndex(prefix), getIndex(prefix + Character.MAX_VALUE));
}

public int findIndex(String word) {
					
	if (word == null || word.startsWith("\0") || word.startsWith("\uffff"))
		return 0;
	
	int index = entries != null ? Arrays.binarySearch(entries, word) : findBucket(word);
	
	boolean notfound = false;
	
	if (index < 0) {
		index = Math.abs(index + 1) - 1;
	}
		
    // Global index of the bucket's first string.
    int bucketIndex = index * bucketSize;

    int bucketStartPosition = jumpers[index];
    int bucketEndPosition = jumpers[index + 1];
			
	int readBytes = bucketEndPosition - bucketStartPosition;

	int position = 0;
		
	readBytes = loadBucket(bucketStartPosition, readBytes);
		
	if (readBytes >= 0) {
    	position = findInBucket(word);
    	
    	if (position < 0) 
    		notfound = true;
    	
		// A 1-based hit becomes a global index: position 5 in bucket 2 with 128 strings per bucket
		// is 5 + 256 - 1 = 260. A miss -low becomes the index of the last string before word.
		position = Math.abs(position) + bucketIndex - 1;
		
		if (position > numStrings)
			position = (int) numStrings;
			
	} else {
		return 0;

	}


	
	
	if (notfound)
		position = -(position + 1);
	
	return position;
}

@Override
public void close() throws IOException {
	// container is created in open, so open must have run.
	container.close();
}


public String getString(int idx) {
	String[] strs = selectRange(new int[]{idx}, 0, 1, -1, null, false);

	if (strs == null)
		return "";
		
	if (strs.length == 0) 
		return "";
			
	return strs[0];
}


public int getSumCounts() {
	return sumCounts;
}


@Override
public void open() throws IOException {
	// mode 0: open for reading
	container = new ContainerFile(filename, 0);
	
	ByteBuffer beginners = ByteBuffer.allocate(0);
	
	bucketCache = new LruCache(33);
	
	if (useBeginners) {
		if (container.hasEntry("beginners")) { 
			beginners = container.mapEntry("beginners");
			((Buffer) beginners).rewind();
		} else {
			// Without a beginners entry the flag is cleared, leaving entries null; findIndex then
			// searches the buckets' first strings.
			useBeginners = false;
		}
	}

	
	Properties props = new Properties();
	
	props.load(container.openEntryStream("properties"));
	
	String bucketCompressionStr = props.getProperty("BUCKET_COMPRESSION");
	String frontCodingStr = props.getProperty("FRONT_CODING");
	String dictSizeStr = props.getProperty("DICT_SIZE");
	String numStringsStr = props.getProperty("NUM_STRINGS");
	String bucketCountStr = props.getProperty("NUM_BUCKETS");
	String bucketSizeStr = props.getProperty("BUCKET_SIZE");
	String maxBucketSizeStr = props.getProperty("MAX_BUCKET_SIZE");
	String sumCountsStr = props.getProperty("SUM_COUNTS");

	// Flags that are absent parse as false, while a missing DICT_SIZE, NUM_STRINGS, NUM_BUCKETS,
	// BUCKET_SIZE or MAX_BUCKET_SIZE throws NumberFormatException; SUM_COUNTS is optional and
	// otherwise leaves sumCounts at 0.
	bucketCompression = Boolean.parseBoolean(bucketCompressionStr);
	frontCoded = Boolean.parseBoolean(frontCodingStr);
	dictSize = Long.parseLong(dictSizeStr);
	numStrings = Long.parseLong(numStringsStr);		
	bucketCount = Integer.parseInt(bucketCountStr);
	bucketSize = Integer.parseInt(bucketSizeStr);
	maxBucketSize = Long.parseLong(maxBucketSizeStr);
	
	if (sumCountsStr != null)
		sumCounts = Integer.parseInt(sumCountsStr);
		
	entries = useBeginners ? new String[bucketCount + 1] : null;
	jumpers = new int[bucketCount + 1];
	bucketBuffer = new byte[(int)maxBucketSize];
	
	if (useBeginners) {
		byte[] beginnerBytes = new byte[beginners.remaining()];
		
		beginners.get(beginnerBytes);

		// Decoded with the platform's default charset, one beginner per line.
		String beginnerLines = new String(beginnerBytes, 0, beginnerBytes.length);
		
		BufferedReader reader = new BufferedReader(new StringReader(beginnerLines));
		
		int i = 0;
		String line = reader.readLine();
		
			while (line != null) {
				entries[i++] = line;
				line = reader.readLine();
			}
			entries[i - 1] = "\uffff";
	}

	ByteBuffer jumpersBuffer = container.mapEntry("jumpers");
	
	int i;
	// Reads bucketCount big-endian ints from the start of the mapped jumpers entry.
	for (i = 0; i < jumpers.length - 1; ++i) {
			jumpers[i] = jumpersBuffer.getInt();
	}

	// The end of the last bucket is the size of the dict entry.
	jumpers[i] = container.getEntrySize("dict"); 

	dictBuffer = container.mapEntry("dict");
}
}
