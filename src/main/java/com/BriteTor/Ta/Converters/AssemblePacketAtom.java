package com.BriteTor.Ta.Converters;

import com.BriteTor.Ta.TPacket;

import java.util.HashMap;

/**
 * Packets of one round, keyed by restart index and joined in index order once indices 0 through
 * the last are all present.
 */
class AssemblePacketAtom
{
    private static final String TAG = AssemblePacketAtom.class.getSimpleName();

    private HashMap<Long, TPacket> m_Map         = new HashMap<>();

    public byte m_nAge                  = 0;
    public byte m_bIsPreroll            = 0;
    public byte m_bIsDiscontinuity      = 0;
    public byte m_bIsSyncPoint          = 0;
    public byte m_bEncrypt              = 0;
    public byte m_bLast                 = 0;
    public byte m_bNeedTimer            = 0;

    public long m_lRestartIndex         = 0;
    public long m_lLastIndex            = -1;

    public long m_rtStartTime           = -1;
    public byte m_dwRoundKey;

    public AssemblePacketAtom(byte dwRoundKey)
    {
        m_dwRoundKey = dwRoundKey;
    }

    /**
     * Ages the atom by one per call; returns true from the fourth call, once the age exceeds
     * MAX_PACKET_AGE (3).
     */
    public boolean IsNeedToDelete()
    {
        ++m_nAge;

        if (m_nAge > AssemblePacket.MAX_PACKET_AGE)
            return true;
        else
            return false;
    }

    /**
     *
     * @param lIndex        index of the packet within the round
     * @param bLast         non-zero if this is the last packet of the round
     * @param tPkt          packet holding the data
     * @param rtStartTime   start time in ms, or a negative value if not present
     * @return              True if assembly has been completed, False otherwise
     */
    public boolean AddData(int lIndex, byte bLast, TPacket tPkt, long rtStartTime)
    {
        // A negative start time leaves any earlier one in place.
        if (rtStartTime >= 0)
            m_rtStartTime = rtStartTime;

        if (bLast != 0) {
            m_bLast = 1;
            m_lLastIndex = lIndex;
        }

        // A repeated index replaces the packet stored before.
        if (m_Map.containsKey(lIndex)) {
            m_Map.remove(lIndex);
        }

        // Boxed as Long because the lookups below use long keys; an Integer key would never match
        // them.
        Long n = new Long(lIndex);
        m_Map.put(n, tPkt);

        return CheckComplete();
    }

    /**
     * Example: last index 2 needs indices 0, 1 and 2. Until the last packet has arrived the round
     * is never complete.
     */
    private boolean CheckComplete()
    {
        if (m_bLast == 0 )  return false;
        if (m_lLastIndex == -1) return false;

        for (long index = 0; index <= m_lLastIndex; index++) {
            if (m_Map.containsKey(index) == false)
                return false;
        }

        return true;
    }

    /**
     *
     * @param lpBuffer  destination buffer
     * @param nLen      size of the destination buffer
     * @return  Entire copied length.
     *          In case the destination buffer has lesser size than the length of copied data, This method will return -1.
     * @throws Exception
     */
    public int getSteamData(byte[] lpBuffer, int nLen) throws Exception
    {
        // Call only on a complete atom; a missing index makes get return null. Packets with no
        // readable bytes left are skipped. On -1 the bytes of earlier packets are already in
        // lpBuffer.
        int return_code = 0;

        for (long index = 0; index <= m_lLastIndex; index++) {
            TPacket tPkt = m_Map.get(index);

            if (tPkt.GetLeftReadableBufferLength() < 1)
                continue;

            if ((return_code + tPkt.GetLeftReadableBufferLength()) > nLen) {
                return -1;
            }

            System.arraycopy(tPkt.GetData(), tPkt.GetCurrentReadPos(), lpBuffer, return_code, (int) tPkt.GetLeftReadableBufferLength());
            return_code += tPkt.GetLeftReadableBufferLength();
        }

        return return_code;
    }
}
