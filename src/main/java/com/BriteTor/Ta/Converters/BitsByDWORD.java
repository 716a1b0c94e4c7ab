/*
 * Reads, writes and prints bit fields of a 32-bit value held in a long, counting bit positions
 * from the most significant bit, so position 0 is the top bit.
 */
package com.BriteTor.Ta.Converters;

public class BitsByDWORD
{
    private static final String TAG = BitsByDWORD.class.getSimpleName();

    public static final int MAX_BITS = 32;

    /**
     * Builds a 32-character string of 0s and 1s, top bit first.
     */
    public static String ToString(long ldwMix)
    {
        String return_code = "";

        for (int index = 0; index < MAX_BITS; index++) {
            return_code += Get(ldwMix, index, 1);
        }

        return return_code;
    }

    /**
     * Shifts the field down to the low end and masks cntBits bits, e.g. Get(0x80000000L, 0, 1)
     * shifts by 31 and returns 1.
     */
    public static long Get(long ldwMix, int stPos, int cntBits)
    {
        long return_code = 0;

        return_code = ldwMix & 0xFFFFFFFFL;
        int wfubit   = MAX_BITS - stPos - cntBits;
        return_code  = return_code >> wfubit;
        int wrubit   = MAX_BITS - cntBits;
        return_code  = return_code & (0xFFFFFFFFL >> wrubit);

        return return_code;
    }

    /**
     * Clears bits stPos to stPos+cntBits-1 and ORs in data shifted into place, e.g. Set(0, 0, 4,
     * 0xA) gives 0xA0000000.
     */
    public static long Set(long ldwMix, int stPos, int cntBits, long data)
    {
        long return_code = ldwMix;

        int  lsb         = MAX_BITS - stPos;
        long ufbit       = 0xFFFFFFFFL << lsb;
        long rbit        = 0xFFFFFFFFL >> (stPos + cntBits);

        return_code = return_code & (rbit | ufbit);
        return_code = return_code | (data << (lsb - cntBits));

        return return_code;
    }
}
