package com.BriteTor.Ta.Converters;

/**
 * Bit positions count from the most significant bit: position 0 is 0x80, 7 is 0x01.
 */
public class BitsByBYTE
{
    private static final String TAG = BitsByBYTE.class.getSimpleName();

    public final static byte MAX_BITS = 8;
    /**
     *
     * @param mix : source data to extract bits
     * @return  bits as string format
     */
    public static String ToString(byte mix)
    {
        // Most significant bit first, e.g. 0x05 gives "00000101".
        String return_code = "";

        for (int index = 0; index < MAX_BITS; index++) {
            return_code += Get(mix, index, 1);
        }

        return return_code;
    }

    public static int BOOL2B(byte trueFalse)
    {
        // Any nonzero byte maps to 1.
        if (trueFalse == 0)
            return 0;
        else
            return 1;
    }

    public static int BOOL2B(boolean trueFalse)
    {
        if (trueFalse == true)
            return 1;
        else
            return 0;
    }

    /**
     *
     * @param mix       : source data to extract bits.
     * @param stPos     : start position bit to extract. Starting with 0.
     * @param cntBits   : the count of bits to extract.
     * @return          : extracted bits
     */
    public static int Get(byte mix, int stPos, int cntBits)
    {
        // stPos + cntBits must not exceed 8. Example: 0xB4 (10110100), stPos 2, cntBits 3 gives
        // 110, i.e. 6.
        int return_code = 0;

        return_code         = mix & 0xFF;
        int wfubit          = MAX_BITS - stPos - cntBits;
        return_code         = return_code >> wfubit;
        int wrubit          = MAX_BITS - cntBits;
        return_code         = return_code & (0xFF >> wrubit);

        return return_code;
    }

    /**
     *
     * @param mix       : source data to set bits.
     * @param stPos     : start position bit to set. Staring with 0.
     * @param cntBits   : the count of bits to set
     * @param data      : data to set bits after setting to mix. For example, if data value is 2(10 in bit), it will set a string of '10'.
     * @return          : mix with the bits set
     */
    public static byte Set(byte mix, int stPos, int cntBits, int data)
    {
        // data is not masked, so it must fit in cntBits or it spills into neighbouring bits.
        // Example: Set(0, 4, 1, 1) gives 0x08.
        int return_code = mix;

        int lsb         = MAX_BITS - stPos;
        int ufbit       = 0xFF << lsb;
        int rbit        = 0xFF >> (stPos + cntBits);
        return_code     = return_code & (rbit | ufbit);
        return_code     = return_code | (data << (lsb - cntBits));

        return (byte) return_code;
    }
}
