/*
 * Wraps a byte array with separate write and read cursors, so fixed-width integers, raw byte runs
 * and UTF-16LE strings can be laid out and parsed in sequence. Each Write moves the write cursor
 * forward by the number of bytes stored, and each Get moves the read cursor forward by the number
 * of bytes consumed. Integer encoding and decoding are handed to ConvertInt. The integer writers
 * drop exceptions without moving the cursor, the string writers roll the cursor back to where they
 * started, and the readers catch nothing.
 */
package com.BriteTor.Ta;

import com.BriteTor.Ta.Converters.ConvertInt;

public class ByteBuffer {
	private static final String TAG = "ByteBuffer";
	
	/**
	 * Backing storage. The byte[] constructor stores the caller's array itself, so writes here
	 * show up in the caller's array and the other way round.
	 */
	private byte[] mpData = null;
	private int mnCurrentWriteIndex = 0;
	private int mnCurrentReadIndex = 0;
	
	public byte[] GetData() {
		return mpData;
	}
	
	public int getCurrentWriteIndex() {
		return mnCurrentWriteIndex;
	}
	
	public int getCurrentReadIndex() {
		return mnCurrentReadIndex;
	}
	
	/**
	 * Counts bytes from the read cursor to the end of the whole array, not to the write cursor, so
	 * unwritten bytes count as readable. Returns 0 when there is no array.
	 */
	public int getLeftReadBufferLength() {
		if(mpData == null)
			return 0;
		return mpData.length - mnCurrentReadIndex;
	}
	
	public int getLeftWriteBufferLength() {
		if(mpData == null)
			return 0;
		return mpData.length - mnCurrentWriteIndex;
	}
	
	public ByteBuffer(int _size) {
		mpData = new byte[_size];
		mnCurrentWriteIndex = 0;
		mnCurrentReadIndex = 0;
	}
	
	public ByteBuffer(byte[] _array) {
		mpData = _array;
		mnCurrentWriteIndex = 0;
		mnCurrentReadIndex = 0;
	}
	
	public void Write(byte _data) {
		// There is no capacity check: writing past the end throws ArrayIndexOutOfBoundsException
		// before the cursor moves.
		mpData[mnCurrentWriteIndex] = _data;
		mnCurrentWriteIndex++;
	}
	
	public void Write(byte[] _data) {
		Write(_data, 0, _data.length);
	}
	
	public void Write(byte[] _data, int _start, int _length) {
		// System.arraycopy throws before copying if the range overruns either array, so the cursor
		// advances only after a complete copy.
		System.arraycopy(_data, _start, mpData, mnCurrentWriteIndex, _length);
		mnCurrentWriteIndex += _length;
	}
	
	public void WriteReverse(short _data) {
		// If ConvertInt throws, the exception is dropped and the cursor stays put, so the caller
		// gets no sign that nothing was written.
		try {
			ConvertInt.SetShortReverse(mpData, mnCurrentWriteIndex, _data);
			mnCurrentWriteIndex += 2;
		} catch (Exception e) {
		}
	}

	public void Write(short _data) {
		try  {
			ConvertInt.SetShort(mpData, mnCurrentWriteIndex, _data);
			mnCurrentWriteIndex += 2;
		} catch (Exception e) {
		}
	}
	
	/**
	 * With isWriteLength, the prefix goes through Write(int) as a 4-byte field, unlike the 2-byte
	 * prefix of Write(String). The prefix is the UTF-16LE byte count, so "ab" gives 4.
	 */
	public void writeString(String _str, boolean isWriteLength) {
		int nStartIndex = mnCurrentWriteIndex;
		try {
			byte[] data = _str.getBytes("UTF-16LE");
			
			if(isWriteLength) {
				Write(data.length);
			}
			
			Write(data);
		} catch(Exception e) {
			// Restores the cursor if encoding or the data copy fails, so a prefix already written
			// is overwritten by the next write instead of leaving half a record.
			mnCurrentWriteIndex = nStartIndex;
		}
	}
	
	public void Write(String _str) {
		int nStartIndex = mnCurrentWriteIndex;
		try {
			byte[] data = _str.getBytes("UTF-16LE");
			// The byte count is cast to short, so it holds only up to 32767. This 2-byte prefix is
			// the layout GetString reads back.
			Write((short)data.length);
			
			Write(data);
		} catch(Exception e) {
			mnCurrentWriteIndex = nStartIndex;
		}
	}

	public void Write(int _data) {
		try {
			ConvertInt.SetInt(mpData, mnCurrentWriteIndex, _data);
			mnCurrentWriteIndex += 4;
		} catch (Exception e) {
		}
	}
	
	public void WriteReverse(int _data) {
		try {
			ConvertInt.SetIntReverse(mpData, mnCurrentWriteIndex, _data);
			mnCurrentWriteIndex += 4;
		} catch (Exception e) {
		}
	}
	
	/**
	 * The prefix is the caller's _length, written as 2 bytes, while the whole of _data is copied
	 * whatever that value is.
	 */
	public void WriteWithLength(byte[] _data, short _length) {
		int nStartIndex = mnCurrentWriteIndex;
		try {
			Write(_length);
			Write(_data, 0, _data.length);
		} catch (Exception e) {
			mnCurrentWriteIndex = nStartIndex;
		}
	}
	
	public byte GetByte() {
		byte data = (byte)(mpData[mnCurrentReadIndex] & 0xFF);
		mnCurrentReadIndex++;
		return data;
	}
	public void GetBytes(byte[] _data) {
		GetBytes(_data, 0, _data.length);
	}
	
	public void GetBytes(byte[] _data, int _start, int _length) {
		
		// Throws if fewer than _length bytes remain, and the read cursor moves only after the copy
		// succeeds.
		System.arraycopy(mpData, mnCurrentReadIndex, _data, _start, _length);
		mnCurrentReadIndex += _length;
	}

	public short GetShort() throws Exception {
		short nResult = ConvertInt.GetShort(mpData, mnCurrentReadIndex);
		mnCurrentReadIndex += 2;
		return nResult;
	}

	public int GetWORD() throws Exception
		{
			int nRet = ConvertInt.GetWORD(mpData,mnCurrentReadIndex);
			mnCurrentReadIndex+=2;
			return nRet;
		}
	public byte GetBYTE() throws Exception {
		byte data = (byte)(mpData[mnCurrentReadIndex] & 0xFF);
		mnCurrentReadIndex++;
		return data;
	}
	
	public int GetInt() throws Exception {
		int nRet = ConvertInt.GetInt(mpData, mnCurrentReadIndex);
		mnCurrentReadIndex += 4;
		return nRet;
	}

    public int getWORDReverse() throws Exception {
        int nRet = ConvertInt.getWORDReverse(mpData, mnCurrentReadIndex);
        mnCurrentReadIndex += 2;
        return nRet;
    }

    public long getDWORDReverse() throws Exception
    {
        long nRet = ConvertInt.getDWORDReverse(mpData, mnCurrentReadIndex);
        mnCurrentReadIndex += 4;
        return nRet;
    }

    public int GetCurrentReadPos() {
        return mnCurrentReadIndex;
    }
	
	public long GetDWORD() throws Exception
		{
			long nRet = ConvertInt.GetDWORD(mpData, mnCurrentReadIndex);
			mnCurrentReadIndex += 4;
			return nRet;
		}
	
	public long GetInt64() throws Exception{
		long bRet = ConvertInt.GetInt64(mpData, mnCurrentReadIndex);
		
		mnCurrentReadIndex += 8;
		return bRet;
	}

	public String GetString() throws Exception {
		// Reads the 2-byte length before any check. With a 10-byte array, read cursor 0 and a
		// prefix of 6, bytes 2 to 7 are decoded as three UTF-16 units and the cursor ends at 8.
		int    nLength = ConvertInt.GetWORD(mpData, mnCurrentReadIndex);
		String sRet    = "";
		
		mnCurrentReadIndex+=2;
		
		// When the declared length runs past the array, an empty string is returned, but the
		// cursor has already moved past the 2-byte prefix.
		if (mnCurrentReadIndex + nLength > mpData.length) {
			return sRet;
		}
		
		if (nLength < 1) {
			return sRet;
		}
		
		byte[] temp = new byte[nLength];
		
		GetBytes(temp);
		
		sRet = new String(temp, "UTF-16LE");
		
		return sRet;
	}

	/**
	 * Decodes exactly nLength bytes with no prefix. A non-positive length, or one that would run
	 * past the array, returns an empty string and leaves the cursor where it was.
	 */
	public String readStringUseLength(int nLength) throws Exception {
		String sRet    = "";
	
		if(nLength > 0) {
			if (mnCurrentReadIndex + nLength <= mpData.length){
				byte[] temp = new byte[nLength];
				GetBytes(temp);
				sRet = new String(temp, "UTF-16LE");
				return sRet;
			}
		
		}
		
		return sRet;
	}	

	/**
	 * Moves the cursor with no bounds check: a negative value moves it back, and a later read past
	 * the end throws.
	 */
	public void skipRead(int nLength){
		mnCurrentReadIndex += nLength;
	}	

	public void skipWrite(int nLength){
		mnCurrentWriteIndex += nLength;
	}	
    
}
