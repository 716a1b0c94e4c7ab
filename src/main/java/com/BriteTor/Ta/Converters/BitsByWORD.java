package com.BriteTor.Ta.Converters;

/**
 * 16-bit version of BitsByBYTE; position 0 is 0x8000. AssemblePacket reads its header through it.
 */
public class BitsByWORD
{
    private static final String TAG = BitsByWORD.class.getSimpleName();

    public static final int MAX_BITS = 16;

    public static String ToString(int wMix)
    {
        String return_code = "";

        for (int index = 0; index < MAX_BITS; index++) {
            return_code += Get(wMix, index, 1);
        }

        return return_code;
    }

    public static int Get(int wMix, int stPos, int cntBits)
    {
        int return_code = 0;

        // stPos + cntBits must not exceed 16. Example: Get(0x1234, 0, 4) is 1 and Get(0x1234, 12,
        // 4) is 4.
        return_code = wMix & 0xFFFF;
        int wfubit   = MAX_BITS - stPos - cntBits;
        return_code  = return_code >> wfubit;
        int wrubit   = MAX_BITS - cntBits;
        return_code  = return_code & (0xFFFF >> wrubit);

        return return_code;
    }

    /**
     *
     * @param wMix          : source number to set bits.
     * @param stPos         : start position bit to set. Staring with 0.
     * @param cntBits       : the count of bits to set.
     * @param byteData      : data to set bits after setting to mix. For example, if data value is 2(10 in bit), it will set a string of '10'.
     * @return              : set source number
     */
    public static int Set(int wMix, int stPos, int cntBits, int byteData)
    {
        // data is not masked, so a value wider than cntBits spills into neighbouring bits.
        // Example: Set(0, 0, 4, 3) gives 0x3000.
        int return_code = wMix;

        int  lsb         = MAX_BITS - stPos;
        int  ufbit       = 0xFFFF << lsb;
        int  rbit        = 0xFFFF >> (stPos + cntBits);

        return_code = return_code & (rbit | ufbit);
        return_code = return_code | (byteData << (lsb - cntBits));

        return return_code;
    }
}
