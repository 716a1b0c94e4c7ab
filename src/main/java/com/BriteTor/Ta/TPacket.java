/*
 * Builds and parses binary packets in one byte array whose first byte is the fixed header marker,
 * second a command, bytes 2-3 a 16-bit total length and, for most layouts, byte 4 a subcommand.
 * Static accessors read fixed offsets for the normal, media and MPS media layouts straight from
 * any array, and the instance versions apply them to the packet's own bytes. Writers append at a
 * write index and return false when capacity would be exceeded. Readers consume from a read index.
 * To build a packet, call MakeHeader, then the writes, then MakePacketLength, which stamps the
 * final write index into the length field.
 */
package com.BriteTor.Ta;

import com.BriteTor.Ta.Converters.ConvertInt;
import com.BriteTor.Ta.Utils.Hex;
import com.BriteTor.Ta.Utils.ManagedByteBuffer;

public class TPacket {
	

	public static final byte T_PACKET_HEADER = (byte) 0xAF;
	public static final int T_PACKET_MTU=8192;
	public static final int T_PACKET_MTU_UDP=1440;
	public static final int T_PACKET_HEADER_MIN_LENGTH=4;

	/**
	 * Backing bytes for all reads and writes, the same array that mRealBuffer exposes, or the
	 * caller's own array when built from a byte[].
	 */
	private byte[] m_lpData;

	/**
	 * Capacity of m_lpData; every writer checks its write index plus the field size against this
	 * value.
	 */
	private int m_dwBufferLength;
	/**
	 * Sticky failure flag used only by Read: once set, every later Read returns false until an
	 * Initialize call clears it.
	 */
	private boolean m_bReadFailt;
	/**
	 * Both indices are shorts, so positions stay within 0..32767; checkReadable enforces that
	 * bound for readBytes.
	 */
	private short m_wReadIndex;
	private short m_wWriteIndex;

	ManagedByteBuffer mRealBuffer;
	
	/**
	 * Leaves the packet without storage; one of the Initialize overloads must run before any
	 * accessor, because they all dereference m_lpData.
	 */
	TPacket() {
		m_lpData = null;
		m_bReadFailt = false;
		m_wReadIndex = 0;
		m_wWriteIndex = 0;
		m_dwBufferLength = 0;
		mRealBuffer = null;
	}

	public TPacket(int dwBufferLenght) {
		m_lpData = null;
		m_dwBufferLength = 0;
		m_bReadFailt = false;
		m_wReadIndex = 0;
		m_wWriteIndex = 0;
		Initialize(dwBufferLenght);
	}
	public TPacket(ManagedByteBuffer buffer) {
		m_lpData = null;
		m_dwBufferLength = 0;
		m_bReadFailt = false;
		m_wReadIndex = 0;
		m_wWriteIndex = 0;
		Initialize(buffer);
	}


	TPacket(byte[] buffer) {
		m_lpData = null;
		m_dwBufferLength = 0;
		m_bReadFailt = false;
		m_wReadIndex = 0;
		m_wWriteIndex = 0;
		Initialize(buffer);
	}


	/**
	 * Allocates fresh storage of the requested size and points m_lpData at its bytes, so writes
	 * land in the managed buffer.
	 */
	boolean Initialize(int dwBufferLength) {
		m_dwBufferLength = dwBufferLength;
		m_bReadFailt = false;
		m_wReadIndex = 0;
		m_wWriteIndex = 0;
		mRealBuffer = new ManagedByteBuffer("Direct", dwBufferLength, null);
		m_lpData = mRealBuffer.bytes();
		return true;
	}

	/**
	 * Wraps the caller's array without copying, so later writes change that array, and capacity
	 * becomes its length; a null array returns false and leaves the state unchanged.
	 */
	boolean Initialize(byte[] theBuffer) {
		if ( theBuffer == null )
			return false;
		m_bReadFailt = false;
		m_wReadIndex = 0;
		m_wWriteIndex = 0;
		mRealBuffer = new ManagedByteBuffer(theBuffer);
		m_lpData = theBuffer;
		m_dwBufferLength = theBuffer.length;
		return true;
	}

	/**
	 * Adopts an existing managed buffer and takes its backing buffer's capacity as the writable
	 * limit.
	 */
	boolean Initialize(ManagedByteBuffer theBuffer) {
		if ( theBuffer == null )
			return false;
		m_bReadFailt = false;
		m_wReadIndex = 0;
		m_wWriteIndex = 0;
		mRealBuffer = theBuffer;
		m_lpData = mRealBuffer.bytes();
		m_dwBufferLength = mRealBuffer.buffer().capacity();
		return true;
	}
	
	/**
	 * Hands the managed buffer back through releaseBuffer when the object is finalized and clears
	 * the field so a second call does nothing.
	 */
	public void finalize() {
		if ( mRealBuffer != null ) {
			mRealBuffer.releaseBuffer();
			mRealBuffer = null;
		}
	}

	public int GetBufferLenght() {
		return m_dwBufferLength;
	}

	/**
	 * Checks only the marker byte, so it throws on an empty array and does not verify the length
	 * field.
	 */
	public static boolean isValidPacket( byte[] theBuffer ) {
		return ( theBuffer[0] == T_PACKET_HEADER );
	}
	
	/**
	 * Returns 0 when the marker byte does not match, which callers such as checkReadable and
	 * GetLeftReadableBufferLength treat as "no declared length".
	 */
	public static int GetPacketLength(byte[] theBuffer) {
		if ( theBuffer[0] != T_PACKET_HEADER )
			return 0;
		return ConvertInt.GetWORD(theBuffer,2);
	}

	public static byte GetCommand(byte[] theBuffer) {
		return (byte) (theBuffer[1]&0xFF);
	}


	public static byte GetHeader(byte[] theBuffer) {
		return (byte)(theBuffer[0]&0xFF);
	}

	public static byte GetSubCommand(byte[] theBuffer) {
		return (byte) (theBuffer[4]&0xFF);
	}


	/**
	 * In the normal layout the receiver id occupies bytes 5-8 and the sender id bytes 9-12,
	 * followed by option at 13, time at 14-17, index at 18-19, session type at 20 and payload from
	 * 21.
	 */
	public static long GetReceiver(byte[] theBuffer) {
		return ConvertInt.GetDWORD(theBuffer,5);
	}



	public static long GetSender(byte[] theBuffer) {
		return ConvertInt.GetDWORD(theBuffer,9);
	}


	public static void SetNormalOption(byte[] theBuffer, byte option) {
		theBuffer[13]=option;
	}
	public static byte GetNormalOption(byte[] theBuffer) {
		return (byte) (theBuffer[13]&0xFF);
	}

	public static long GetNormalTime(byte[] theBuffer) {
		return ConvertInt.GetDWORD(theBuffer,14);
	}

	public static short GetNormalIndex(byte[] theBuffer) {
		return ConvertInt.GetShort(theBuffer,18);
	}


	public static long GetNormalDataStartIndex() {
		return 21;
	}




	/**
	 * Offset of audio payload in the normal layout, which begins where the index field sits in
	 * other normal packets.
	 */
	public static long GetNormalAudioDataStartIndex() {
		return 18;
	}


	public static byte GetNormalSessionType(byte[] theBuffer) {
		return (byte) (theBuffer[20]&0xFF);
	}


	public static short GetMaxMessageSize() {
		return T_PACKET_MTU;
	}


	public static short GetMinimumMessageSize() {
		return T_PACKET_HEADER_MIN_LENGTH;
	}


	public static void SetMPSMediaAudioOption(byte[] theBuffer, byte option) {
		theBuffer[13]=option;
	}


	public static byte GetMPSMediaAudioOption(byte[] theBuffer) {
		return (byte) (theBuffer[13]&0xFF);
	}




	/**
	 * MPS media audio payload starts at 13, right after the option byte shared with the normal
	 * layout.
	 */
	static long GetMPSMediaDataStartIndex() {
		return 13;
	}


	/**
	 * The media layout places its option byte at 5, time at 6-9 and index at 10-11, directly after
	 * the subcommand.
	 */
	public static void SetMediaOption(byte[] theBuffer, byte option) {
		theBuffer[5]=option;
	}
	public static byte GetMediaOption(byte[] theBuffer) {
		return (byte) (theBuffer[5]&0xFF);
	}


	public static long GetMediaTime(byte[] theBuffer) {
		return ConvertInt.GetDWORD(theBuffer,6);
	}

	public static int GetMediaIndex(byte[] theBuffer) {
		return ConvertInt.GetWORD(theBuffer, 10);
	}



	/**
	 * Reads the 32-bit video sender at bytes 12-15, which begin at the same byte the media session
	 * type accessor reads.
	 */
	public static long GetVideoDataSender(byte[] theBuffer) {
		return ConvertInt.GetDWORD(theBuffer,12);
	}


	public static long GetClientVideoDataStartIndex() {
		return 16;
	}


	public static long GetClientAudioDataStartIndex() {
		return 14;
	}


	/**
	 * In the first fragment of an MPS video frame the payload starts at 21, after width at 17-18
	 * and height at 19-20.
	 */
	public static long GetMPSMediaVideoDataStartIndexInFirstFragment() {
		return 21;
	}


	public static long GetAudioDataSender(byte[] theBuffer) {
		return ConvertInt.GetDWORD(theBuffer,10);
	}


	public static void SetMPSMediaOption(byte[] theBuffer, byte option) {
		theBuffer[5]=option;
	}

	public static byte GetMPSMediaOption(byte[] theBuffer) {
		return (byte) (theBuffer[5]&0xFF);
	}


	public static long GetMPSMediaAudioTime(byte[] theBuffer) {
		return ConvertInt.GetDWORD(theBuffer,9);
	}

	public static long GetMPSMediaVideoTime(byte[] theBuffer) {

		return ConvertInt.GetDWORD(theBuffer,6);
	}


	public static byte GetMPSMediaSessionType(byte[] theBuffer) {

		return (byte) (theBuffer[12]&0xFF);
	}


	public static long GetMPSMediaVideoDataStartIndex() {

		return 17;
	}


	public static long GetMPSMediaAudioDataStartIndex() {

		return 13;
	}


	public static int GetMPSMediaWidth(byte[] theBuffer) {
		return ConvertInt.GetWORD(theBuffer, 17);
	}


	public static int GetMPSMediaHight(byte[] theBuffer) {
		return ConvertInt.GetWORD(theBuffer, 19);
	}


	/**
	 * Generic readers at an arbitrary caller-supplied offset, for MPS fields that have no
	 * dedicated accessor.
	 */
	public static byte GetMPSMediaValueBYTE(byte[] buffer, int index) {
		return (byte) (buffer[index]&0xFF);
	}


	public static int GetMPSMediaValueWORD(byte[] buffer, int index) {
		return ConvertInt.GetWORD(buffer,index);
	}


	public static long GetMPSMediaValueDWORD(byte[] buffer, int index) {
		return ConvertInt.GetDWORD(buffer,index);
	}


	public static long GetMPSMediaAudioReceiver(byte[] buffer) {
		return ConvertInt.GetDWORD(buffer,5);
	}






	static byte GetMediaSessionType(byte[] buffer2) {
		return (byte) (buffer2[12]&0xFF);
	}


	/**
	 * Instance accessors apply the static offset readers to m_lpData, so they report whatever the
	 * bytes hold right now, including a length of 0 before MakePacketLength runs.
	 */
	public int GetPacketLength() {
		return GetPacketLength(m_lpData);
	}

	public byte GetCommand() {
		return GetCommand(m_lpData);
	}

	public byte GetCmd() {
		return GetCommand(m_lpData);
	}

	public byte GetHeader() {
		return GetHeader(m_lpData);
	}

	public byte GetSubCommand() {
		return GetSubCommand(m_lpData);
	}

	public long GetReceiver() {
		return GetReceiver(m_lpData);
	}

	public long GetSender() {
		return GetSender(m_lpData);
	}

	public void SetNormalOption(byte option) {
		SetNormalOption(m_lpData,option);
	}

	public byte GetNormalOption() {
		return GetNormalOption(m_lpData);
	}

	public long GetNormalTime() {
		return GetNormalTime(m_lpData);
	}

	public int GetNormalIndex() {
		return GetNormalIndex(m_lpData);
	}

	public void SetMediaOption(byte option) {
		SetMediaOption(m_lpData,option);
	}
	public byte GetMediaOption() {
		return GetMediaOption(m_lpData);
	}

	public long GetMediaTime() {
		return GetMediaTime(m_lpData);
	}

	public int GetMediaIndex() {
		return GetMediaIndex(m_lpData);
	}

	public long GetVideoDataSender() {
		return GetVideoDataSender(m_lpData);
	}

	public long GetAudioDataSender() {
		return GetAudioDataSender(m_lpData);
	}

	public void SetMPSMediaOption(byte option) {
		SetMPSMediaOption(m_lpData,option);
	}

	public byte GetMPSMediaOption() {
		return GetMPSMediaOption(m_lpData);
	}

	public long GetMPSMediaAudioTime() {
		return GetMPSMediaAudioTime(m_lpData);
	}
	public long GetMPSMediaVideoTime() {
		return GetMPSMediaVideoTime(m_lpData);
	}

	public byte GetMPSMediaSessionType() {
		return GetMPSMediaSessionType(m_lpData);
	}

	public void SetMPSMediaAudioOption(byte option) {
		SetMPSMediaAudioOption(m_lpData,option);
	}

	public byte GetMPSMediaAudioOption() {
		return GetMPSMediaAudioOption(m_lpData);
	}


	public byte GetMediaSessionType() {
		return GetMediaSessionType(m_lpData);
	}






	/**
	 * For a received packet, moves the write index to the declared length so Read and
	 * checkReadable treat the payload as available; for a bad marker this sets the index to 0.
	 */
	public void SetPacketLength2WriteIndex() {
		m_wWriteIndex = (short) this.GetPacketLength();
	}

	public void SetWriteIndex(short wIndex) {
		m_wWriteIndex = wIndex;
	}
	public void SetReadIndex(short wIndex) {
		m_wReadIndex = wIndex;
	}

	
	/**
	 * No bounds check; the skipped count is added straight to the short index and it returns this
	 * for chaining.
	 */
	public TPacket skipRead(int l) {
		m_wReadIndex+=l;
		return this;
	}

	public TPacket skipWrite(int l) {
		m_wWriteIndex+=l;
		return this;
	}

	

	/**
	 * Remaining room for writes, such as 8192 - 4 = 8188 after MakeHeader on an 8192-byte packet.
	 */
	public long GetLeftWritableBufferLength() {
		return m_dwBufferLength - m_wWriteIndex;
	}

	/**
	 * Bounded by the header's length field rather than the write index, so it is only meaningful
	 * once a length has been stamped or received.
	 */
	public long GetLeftReadableBufferLength() {
		return GetPacketLength() - m_wReadIndex;
	}


	/**
	 * Zeroes the length field and moves both indices past the 4-byte minimum header, so the first
	 * payload write lands at byte 4.
	 */
	public void MakeHeader(byte Cmd) {
		m_lpData[0] = T_PACKET_HEADER;
		m_lpData[1] = Cmd;
		ConvertInt.SetShort(m_lpData,2, (short)0);
		m_wReadIndex = T_PACKET_HEADER_MIN_LENGTH;
		m_wWriteIndex = T_PACKET_HEADER_MIN_LENGTH;
	}

	/**
	 * Must follow the last write: the write index at that moment becomes the length, and later
	 * writes are not counted until this runs again.
	 */
	public void MakePacketLength() {
		ConvertInt.SetShort(m_lpData,2, m_wWriteIndex);
	}

	// a boolean is written as a 4-byte int
	public boolean write(boolean b){
		return write( b ? 1 : 0 );
	}

	/**
	 * Each fixed-size writer checks capacity first and returns false without touching the buffer
	 * or index when the value would not fit.
	 */
	public boolean write(byte b) {
		if ( m_dwBufferLength < m_wWriteIndex + 1)
			return false;
		m_lpData[m_wWriteIndex] = b;
		m_wWriteIndex++;
		return true;
	}

	public boolean write(short h) {
		if ( m_dwBufferLength < m_wWriteIndex + 2 )
			return false;
		ConvertInt.SetShort(m_lpData,m_wWriteIndex, h);
		m_wWriteIndex += 2;
		return true;
	}

	public boolean write(int i) {
		if ( m_dwBufferLength < m_wWriteIndex + 4 )
			return false;
		ConvertInt.SetInt(m_lpData,m_wWriteIndex, i);
		m_wWriteIndex += 4;
		return true;
	}

	public boolean writeReverse(int i) {
		if ( m_dwBufferLength < m_wWriteIndex + 4 )
			return false;
		ConvertInt.SetIntReverse(m_lpData,m_wWriteIndex, i);
		m_wWriteIndex += 4;
		return true;
	}

	/**
	 * Needs 8 free bytes; byte order is whatever ConvertInt.SetInt64 uses.
	 */
	public boolean write64(long i) throws Exception {
		if ( m_dwBufferLength < m_wWriteIndex + 8 )
			return false;
		ConvertInt.SetInt64(m_lpData,m_wWriteIndex, i);
		m_wWriteIndex += 8;
		return true;
	}

	/**
	 * Encodes as ASCII and writes a 2-byte byte-count prefix plus the bytes, so "hi" advances the
	 * write index by 4.
	 */
	public boolean writeA(String s) {
		byte[] bytes;
		try {
			bytes = s.getBytes("US-ASCII");
		} catch (Exception e) {
			return false;
		}
		return WriteWithLength(bytes,(short) bytes.length);
	}

	/**
	 * UTF-16LE uses two bytes per character here, so "hi" gets a prefix of 4 and advances the
	 * index by 6; ReadW expects the same byte count.
	 */
	public boolean writeW(String s) {
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-16LE");
		} catch (Exception e) {
			return false;
		}
		return WriteWithLength(bytes,(short) bytes.length);
	}

	/**
	 * Zero or negative lengths are rejected with false, which is why WriteWithLength returns early
	 * for empty data.
	 */
	public boolean write( byte[] c , short len) {
		if ( m_dwBufferLength < m_wWriteIndex + len )
			return false;

		if ( len < 1 )
			return false;
		System.arraycopy(c, 0, m_lpData, m_wWriteIndex, len);
		m_wWriteIndex += len;
		return true;
	}

	public boolean write( byte[] c , short s, short len) {
		if ( m_dwBufferLength < m_wWriteIndex + len )
			return false;
		// Rejects source ranges that run past the end of c before copying, so System.arraycopy is
		// not reached with an out-of-range source.
		if ( c.length < s + len) return false;
		if ( len < 1 )
			return false;
		System.arraycopy(c, s, m_lpData, m_wWriteIndex, len);
		m_wWriteIndex += len;
		return true;
	}

	public boolean write( byte[] c , int s, int len) {
		if ( m_dwBufferLength < m_wWriteIndex + len )
			return false;
		if ( c.length < s + len) return false;
		if ( len < 1 )
			return false;
		System.arraycopy(c, s, m_lpData, m_wWriteIndex, len);
		m_wWriteIndex += len;
		return true;
	}

	public boolean write(byte[] c ) {
		return write(c,(short)c.length);
	}

	/**
	 * The capacity check covers prefix and data together, so nothing is written unless both fit;
	 * an empty array writes only the zero prefix and still returns true.
	 */
	public boolean WriteWithLength(byte[] c , short len) {
		if ( m_dwBufferLength < m_wWriteIndex + len + 2 )
			return false;
		write(len);
		if ( len < 1 ) return true;
		return write(c,len);
	}

	public boolean WriteWithLength( byte[] c, short s, short len) {
		if ( m_dwBufferLength < m_wWriteIndex + len + 2 )
			return false;
		if ( c.length < s + len) return false;
		write(len);
		if ( len < 1 ) return true;
		return write(c, s, len);
	}





	/**
	 * Bounded by the write index, not capacity, so a received packet needs its write index set
	 * first; a zero length returns false without setting the sticky flag.
	 */
	public boolean Read(byte[] pDest, int iLength) {
		if ( m_bReadFailt )
			return false;
		if ( iLength == 0 )
			return false;
		if ( m_wReadIndex + iLength > m_wWriteIndex ) {
			m_bReadFailt = true;
			return false;
		}
		System.arraycopy(m_lpData, m_wReadIndex, pDest, 0, iLength);
		m_wReadIndex += iLength;
		return true;
	}

	/**
	 * The primitive readers below do no bounds check of their own and rely on the array access
	 * inside ConvertInt to fail past the end.
	 */
	public int readWORDReverse() throws Exception {
		int wWORDReverse;
		wWORDReverse = ConvertInt.getWORDReverse(m_lpData, m_wReadIndex);
		m_wReadIndex+=2;
		return wWORDReverse;
	}

	
	public int readWORD() throws Exception {
		int wWORDForward;
		wWORDForward = ConvertInt.GetWORD(m_lpData, m_wReadIndex);
		m_wReadIndex+=2;
		return wWORDForward;
	}

	
	public byte readByte() throws Exception{
		byte output = m_lpData[m_wReadIndex];
		m_wReadIndex++;
		return output;
	}
	public long readPtr32() throws Exception {
		long output = ConvertInt.GetDWORD(m_lpData, m_wReadIndex);
		m_wReadIndex += 4;
		return output;
	}
	
	
	public long readPtr64() throws Exception {
		long output = ConvertInt.GetInt64(m_lpData, m_wReadIndex);
		m_wReadIndex += 8;
		return output;
	}

	public long readInt64() throws Exception {
		long output = ConvertInt.GetInt64(m_lpData, m_wReadIndex);
		m_wReadIndex += 8;
		return output;
	}

	public int readInt() throws Exception {
		int output = ConvertInt.GetInt(m_lpData, m_wReadIndex);
		m_wReadIndex += 4;
		return output;
	}
	
	
	public long readDWORD() throws Exception {
		long output = ConvertInt.GetDWORD(m_lpData, m_wReadIndex);
		m_wReadIndex += 4;
		return output;
	}

	public int readDWORDReverse() throws Exception {
		int wDWORD;
		wDWORD = (int) ConvertInt.getDWORDReverse(m_lpData, m_wReadIndex);
		m_wReadIndex+=4;
		return wDWORD;
	}
	
	
	
	/**
	 * Validated by checkReadable and throws on overrun, unlike the primitive readers.
	 */
	public void readBytes(byte[] dst, int dstOffset, int length) throws Exception {
		checkReadable(length);
		System.arraycopy(m_lpData, m_wReadIndex, dst, dstOffset, length);
		m_wReadIndex+=length;
	}

	/**
	 * The limit is the larger of write index and declared length, falling back to capacity when
	 * that is 0 or too large; with a declared length of 40 and read index 38, a 4-byte read ends
	 * at 42 and throws.
	 */
	private void checkReadable(int length) throws Exception {
		int limit = Math.max(m_wWriteIndex, GetPacketLength());
		if ( limit <= 0 || limit > m_dwBufferLength )
			limit = m_dwBufferLength;
		int end = m_wReadIndex + length;
		if ( length < 0 || m_wReadIndex < 0 || end > limit || end > Short.MAX_VALUE )
			throw new Exception("read past end of packet");
	}
	
	public void readBytes(byte[] dst) throws Exception {
		readBytes(dst, 0, dst.length);
	}
	
	
	/**
	 * The 2-byte prefix is a byte count; 0 returns an empty string without calling readBytes.
	 */
	public String ReadA() throws Exception {
		final int len = readWORD();
		if(len == 0) return "";
		byte[] tmp = new byte[len];
		readBytes(tmp, 0, len);
		return new String(tmp,"US-ASCII");
	}

	public String ReadW() throws Exception {
		final int len = readWORD();
		
		if(len == 0) return "";
		byte[] tmp = new byte[len];
		readBytes(tmp, 0, len);
		return new String(tmp,"UTF-16LE");
	}

	/**
	 * Returns the live backing array, not a copy, so changes made through it are visible to this
	 * packet.
	 */
	public byte[] GetBuffer() {
		return m_lpData;
	}
	public byte[] GetData() {
		return m_lpData;
	}

	public int GetCurrentReadPos() {
		return this.GetCurrentReadIndex();
	}
	public int GetCurrentReadIndex() {
		return m_wReadIndex;
	}

	public int GetCurrentWriteIndex() {
		return m_wWriteIndex;
	}

	public void SetCmd(byte cmd) {
		this.MakeHeader(cmd);
	}

	/**
	 * These aliases discard the boolean result of write, so a value that does not fit is dropped
	 * silently.
	 */
	public void WriteInt(int what) {
		this.write(what);
	}

	public void WriteByte(byte what) {
		this.write(what);
	}

	public void WriteBytes(byte[] what) {
		this.write(what);
	}

	public int GetInt() throws Exception {
		return readInt();
	}

	public int GetWORD() throws Exception {
		return readWORD();
	}

	public byte GetBYTE() throws Exception {
		return readByte();
	}

	public void GetBytes(byte[] result) throws Exception {
		readBytes(result);
	}
	
	
	public long GetInt64() throws Exception {
		

		return readInt64();
	}

	public void WriteString(String str) throws Exception {
		writeW(str);
	}

	public String GetString() throws Exception {
		return ReadW();
	}

	public int getWORDReverse() throws Exception {
		return readWORDReverse();
	}

	
	public short GetShort() throws Exception {
		short retVal = ConvertInt.GetShort(m_lpData, m_wReadIndex);
		m_wReadIndex+=2;
		return retVal;
	}
	
	/**
	 * Unlike write(short), there is no capacity check here; the caller must ensure two bytes are
	 * free.
	 */
	public void WriteShort(int anInt) throws Exception {
		ConvertInt.SetShort(m_lpData, m_wWriteIndex, anInt);
		m_wWriteIndex += 2;
	}

	public boolean WriteShortReverse(int i) {
		if ( m_dwBufferLength < m_wWriteIndex + 2 )
			return false;
		ConvertInt.SetShortReverse(m_lpData,m_wWriteIndex, i);
		m_wWriteIndex += 2;
		return true;
	}
	
	/**
	 * Checks all 16 bytes up front so none of the eight 2-byte writes that follow can fail part
	 * way through.
	 */
	public boolean write(final SYSTEMTIME aSystemTime) throws Exception {
		if ( m_dwBufferLength < m_wWriteIndex + 16 )
			return false;
		this.write(aSystemTime.wYear);
		this.write(aSystemTime.wMonth);
		this.write(aSystemTime.wDayOfWeek);
		this.write(aSystemTime.wDay);
		this.write(aSystemTime.wHour);
		this.write(aSystemTime.wMinute);
		this.write(aSystemTime.wSecond);
		this.write(aSystemTime.wMilliseconds);
		return true;
		
	}

	/**
	 * Reads the eight fields in the same order write(SYSTEMTIME) emits them, each as a 16-bit word
	 * narrowed to short.
	 */
	public SYSTEMTIME readSYSTEMTIME() throws Exception {
		SYSTEMTIME retval = new SYSTEMTIME();
		retval.wYear = (short)this.readWORD();
		retval.wMonth = (short)this.readWORD();
		retval.wDayOfWeek = (short)this.readWORD();
		retval.wDay = (short)this.readWORD();
		retval.wHour = (short)this.readWORD();		
		retval.wMinute = (short)this.readWORD();
		retval.wSecond = (short)this.readWORD();
		retval.wMilliseconds = (short)this.readWORD();
		return retval;
	}
	
	/**
	 * Only the exact value 1 reads as true, matching write(boolean), which emits 1 or 0 as a
	 * 4-byte int.
	 */
	public boolean readBOOL() throws Exception {
		int aInt = this.readInt();
		if ( aInt == 1 ) return true;
		else return false;
	}
	

	
	/**
	 * Masks each byte to 0..255 so that, for example, byte -64 prints as 192 in the dotted quad.
	 */
	public String readInAddrV4() throws Exception {
		byte[] tmp = new byte[4];
		readBytes(tmp);
		return (tmp[0]&0xFF)+"."+(tmp[1]&0xFF)+"."+(tmp[2]&0xFF)+"."+(tmp[3]&0xFF);
	}
	
	/**
	 * Hex-dumps only bytes 0 up to the write index, the portion written so far.
	 */
	public String dump() {
		return Hex.toHex(m_lpData, 0, m_wWriteIndex, null);
	}
	
	/**
	 * Dumps from the managed buffer's bytes, which differ from dump only if m_lpData no longer
	 * refers to them; it throws when no managed buffer is set.
	 */
	public String dumpRealBuf() {
		return Hex.toHex(mRealBuffer.bytes(),0,m_wWriteIndex, null);
	}
}
