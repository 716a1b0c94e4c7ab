/*
 * Reads and writes 16-, 32- and 64-bit integers in byte arrays at a given offset, little-endian by
 * default and big-endian in the Reverse variants, plus a helper that spreads a byte into an array
 * of eight bits. None of them check bounds, so offset plus the value's width must lie inside the
 * array.
 */
package com.BriteTor.Ta.Converters;

public class ConvertInt
{
    /**
     * Little-endian; the result is signed, so bytes FF FF give -1 while 34 12 give 0x1234.
     */
    public static short GetShort(byte[] lpBuffer, int offset)
    {
        short sRet = (short) (lpBuffer[offset] & 0xFF);
        sRet |= (short) ((lpBuffer[offset + 1] << 8) & 0xFF00);

        return sRet;
    }

    // Java short is signed, so the unsigned WORD value is returned as int
    public static int GetWORD(final byte[] lpBuffer, int offset)
    {
        int nRet  = lpBuffer[offset] & 0xFF;
        nRet     |= (lpBuffer[offset + 1] << 8) & 0xFF00;

        return nRet;
    }

    /**
     * Big-endian counterpart of GetWORD: bytes 12 34 give 0x1234, always in the range 0 to 65535.
     */
    public static int getWORDReverse(final byte[] lpBuffer, int offset)
    {
        int nRet  = lpBuffer[offset + 1] & 0xFF;
        nRet     |= (lpBuffer[offset] << 8) & 0xFF00;

        return nRet;
    }

    /**
     * Only the low 16 bits of sData are written; higher bits are ignored.
     */
    public static void SetShort(byte[] lpBuffer, int offset, int sData)
    {
        lpBuffer[offset] = (byte) (sData & 0xFF);
        lpBuffer[offset + 1] = (byte) ((sData >> 8) & 0xFF);
    }

    public static void SetShortReverse(byte[] lpBuffer, int offset, int sData)
    {
        lpBuffer[offset + 1] = (byte) (sData & 0xFF);
        lpBuffer[offset] = (byte) ((sData >> 8) & 0xFF);
    }

    /**
     * Little-endian signed read; a top byte of 0x80 or above gives a negative result.
     */
    public static int GetInt(byte[] lpBuffer, int offset)
    {
        int nRet  = (lpBuffer[offset]  & 0xFF);
        nRet     |= (lpBuffer[offset + 1] << 8  & 0xFF00);
        nRet     |= (lpBuffer[offset + 2] << 16 & 0xFF0000);
        nRet     |= (lpBuffer[offset + 3] << 24 & 0xFF000000);

        return nRet;
    }

    /**
     * Each byte is masked before widening to long so its sign bit does not spread into higher
     * bytes.
     */
    public static long GetInt64(byte[] lpBuffer, int offset)
    {
        long lRet  = (lpBuffer[offset]   & 0xFF);
        lRet      |= (long) (lpBuffer[offset + 1] & 0xFF) << 8;
        lRet      |= (long) (lpBuffer[offset + 2] & 0xFF) << 16;
        lRet      |= (long) (lpBuffer[offset + 3] & 0xFF) << 24;
        lRet      |= (long) (lpBuffer[offset + 4] & 0xFF) << 32;
        lRet      |= (long) (lpBuffer[offset + 5] & 0xFF) << 40;
        lRet      |= (long) (lpBuffer[offset + 6] & 0xFF) << 48;
        lRet      |= (long) (lpBuffer[offset + 7] & 0xFF) << 56;

        return lRet;
    }

    /**
     * Same byte order as GetInt but returned as a long in the range 0 to 4294967295.
     */
    public static long GetDWORD(final byte[] lpBuffer, int offset)
    {
        long lRet  = lpBuffer[offset] & 0xFF;
        lRet      |= (long) (lpBuffer[offset + 1] & 0xFF) << 8;
        lRet      |= (long) (lpBuffer[offset + 2] & 0xFF) << 16;
        lRet      |= (long) (lpBuffer[offset + 3] & 0xFF) << 24;

        return lRet;
    }

    public static long getDWORDReverse(final byte[] lpBuffer, int offset)
    {
        long lRet  = lpBuffer[offset + 3] & 0xFF;
        lRet      |= (lpBuffer[offset + 2] << 8)  & 0xFF00;
        lRet      |= (lpBuffer[offset + 1] << 16) & 0xFF0000;
        // The long mask 0xFF000000L keeps the top byte while discarding the sign extension of the
        // int shift, so the result stays non-negative.
        lRet      |= (lpBuffer[offset] << 24)     & 0xFF000000L;

        return lRet;
    }

    /**
     * Writes n big-endian, most significant byte at offset.
     */
    public static void SetIntReverse(byte[] lpBuffer, int offset, int n)
    {
        lpBuffer[offset + 3] = (byte) (n & 0xFF);
        lpBuffer[offset + 2] = (byte) ((n >> 8) & 0xFF);
        lpBuffer[offset + 1] = (byte) ((n >> 16) & 0xFF);
        lpBuffer[offset] = (byte) ((n >> 24) & 0xFF);
    }

    public static void SetInt(byte[] lpBuffer, int offset, int n)
    {
        lpBuffer[offset] = (byte) (n & 0xFF);
        lpBuffer[offset + 1] = (byte) ((n >> 8) & 0xFF);
        lpBuffer[offset + 2] = (byte) ((n >> 16) & 0xFF);
        lpBuffer[offset + 3] = (byte) ((n >> 24) & 0xFF);
    }

    public static void SetInt64(byte[] lpBuffer, int offset, long n)
    {
        lpBuffer[offset] = (byte) (n & 0xFF);
        lpBuffer[offset + 1] = (byte) ((n >> 8) & 0xFF);
        lpBuffer[offset + 2] = (byte) ((n >> 16) & 0xFF);
        lpBuffer[offset + 3] = (byte) ((n >> 24) & 0xFF);
        lpBuffer[offset + 4] = (byte) ((n >> 32) & 0xFF);
        lpBuffer[offset + 5] = (byte) ((n >> 40) & 0xFF);
        lpBuffer[offset + 6] = (byte) ((n >> 48) & 0xFF);
        lpBuffer[offset + 7] = (byte) ((n >> 56) & 0xFF);
    }

    /**
     * Returns the eight bits most significant first, e.g. 5 gives 0,0,0,0,0,1,0,1 and -128 gives 1
     * followed by seven 0s.
     */
    public static int[] getBinaryArrayFromByte(byte bc)
    {
        // Integer.toBinaryString sign-extends the byte, so negative inputs have length 32 and
        // every position goes through the mask test, while a non-negative input sets its unused
        // high positions to 0 directly.
        int binaryLength = Integer.toBinaryString(bc).length();
        int[] binaryArray = new int[8];

        int c = bc & 0xFF;
        int mask = 1;

        for (int i = 7; i >= 0; --i) {
            if (i < 8 - binaryLength)
                binaryArray[i] = 0;
            else {
                if ((c & mask) > 0)
                    binaryArray[i] = 1;
                else
                    binaryArray[i] = 0;

                // The mask moves up one bit per position from bit 0 at index 7 to bit 7 at index
                // 0.
                mask = (mask << 1) & 0x000000FE;
            }
        }

        return binaryArray;
    }
}
