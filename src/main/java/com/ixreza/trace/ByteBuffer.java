/*
 * Growable byte array that builds a new backing array on every append, so data is always exactly
 * as long as the bytes written. Null data stands for empty, which is why size reports 0 and clear
 * sets data back to null.
 */
package com.ixreza.trace;

import java.io.ByteArrayOutputStream;

public final class ByteBuffer {
	public byte[] data;
	
	public ByteBuffer() {
		
	}
	
	public ByteBuffer(final byte[] bytes) {
		this.data = bytes;
	}
	
	public final byte[] getData() {
		return data;
	}
	
	public final void append(final byte[] buffer) {
		if(buffer == null) return;
		this.appendRange(buffer, buffer.length, 0);
	}
	
	/**
	 * Clamps the copy to the end of the source: buffer length 10, offset 4 and length 8 give end
	 * 12, which is at least 10, so only 6 bytes are copied. Each call copies the existing data
	 * plus the new range into a fresh array.
	 */
	public final void appendRange(final byte[] buffer, int length, int offset) {
		if(buffer == null) return;
		
		int end = offset + length;
		
		if(end >= buffer.length) {
			length = buffer.length - offset;
		}
		
		ByteArrayOutputStream bytes = null;
		
		try {
			bytes = new ByteArrayOutputStream();
			
			if(data != null) {
				bytes.write(data, 0, data.length);
			}
			
			bytes.write(buffer, offset, length);
			
			data = bytes.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void appendLength(final byte[] buffer, int length) {
		this.appendRange(buffer, length, 0);
	}
	
	/**
	 * Grows the array by one per call, copying all existing bytes each time.
	 */
	public final void appendByte(final byte value) {
		if(data == null) {
			byte[] bytes = new byte[1];
			bytes[0] = value;
			data = bytes;
		}else {
			byte[] bytes = new byte[data.length + 1];
			
			System.arraycopy(data, 0, bytes, 0, data.length);
			bytes[data.length] = value;
			
			data = bytes;
		}
	}
	
	// Always reads the four bytes at offset 4, whatever the arguments are.
	public final byte[] getBytesAt(int offset, int length) {
		// Needs at least 8 bytes of data; shorter or null data returns null.
		if(data != null && 8 <= data.length) {
			byte[] bytes = new byte[4];
			
			System.arraycopy(data, 4, bytes, 0, 4);
			
			return bytes;
		}else {
			return null;
		}
	}
	
	public final int size() {
		return (data != null ? data.length : 0);
	}
	
	public final void clear() {
		if(data != null) {
			data = null;
		}
	}
	
	public final String asString() {
		// Null data and data over 10 MiB (10 * 1024 * 1024 bytes) both give an empty string; other
		// data is decoded with the platform default charset.
		if(data != null && data.length <= 10 * 1024 * 1024) {
			return new String(data);
		}else {
			return "";
		}
	}
}
