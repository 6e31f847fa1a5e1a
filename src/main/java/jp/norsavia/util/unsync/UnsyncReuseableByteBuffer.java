package jp.norsavia.util.unsync;

import java.util.Arrays;

import jp.norsavia.util.IReusableObj;

/**
 * Growable byte buffer without synchronization; reuse() empties it for the next use.
 */
public class UnsyncReuseableByteBuffer implements IReusableObj
{
	private byte[] byte_arr;
	private int size = 0;

	public UnsyncReuseableByteBuffer()
	{
		this(256);
	}

	public UnsyncReuseableByteBuffer(int initial_capacity)
	{
		byte_arr = new byte[initial_capacity];
	}

	public void append(byte b)
	{
		ensureCapacity(size + 1);
		byte_arr[size++] = b;
	}

	public void append(byte[] src_arr, int offset, int len)
	{
		ensureCapacity(size + len);
		System.arraycopy(src_arr, offset, byte_arr, size, len);
		size += len;
	}

	/** A copy of the size() bytes appended since the last reuse(). */
	public byte[] getByteArr()
	{
		return Arrays.copyOf(byte_arr, size);
	}

	public int size()
	{
		return size;
	}

	public void reuse()
	{
		// Keeps the array, so reuse does not reallocate. Later appends overwrite the old bytes.
		size = 0;
	}

	private void ensureCapacity(int capacity)
	{
		if (capacity > byte_arr.length)
		{
			// At least doubles, so appends copy few bytes overall: 256 full bytes plus 1 grows to
			// 512. The max also lets a zero initial capacity grow.
			byte_arr = Arrays.copyOf(byte_arr, Math.max(capacity, byte_arr.length * 2));
		}
	}
}
