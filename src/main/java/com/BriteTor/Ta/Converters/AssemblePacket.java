package com.BriteTor.Ta.Converters;

import com.BriteTor.Ta.TPacket;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Gathers incoming packets by 4-bit round key until a round is complete, then queues the finished
 * atom for take().
 */
public class AssemblePacket
{
    public static final short MAX_PACKET_ROUND              = 16;
    public static final short MAX_PACKET_AGE                = 3;
    private static final short MAX_QUEUE                    = 100;

    private static final String TAG = AssemblePacket.class.getSimpleName();

    // Read method
    // 	1. poll() : Gets first element. If no data, this method return imidiately.
    // 	2. peek() : Gets first element and does not remove.
    // 	3. take() : Gets first element and remove it. If no data, this method will block a thread(processing?)
    private BlockingQueue<AssemblePacketAtom> m_Queue = new ArrayBlockingQueue<> (MAX_QUEUE);

    /**
     * One atom in progress per round key; the 4-bit key indexes all 16 slots.
     */
    private AssemblePacketAtom[] mAPA                 = new AssemblePacketAtom[MAX_PACKET_ROUND];

//	Header WORD (big-endian):
//	bits 0-3	round key
//	bit 4		last packet of the round
//	bits 5-15	restart index
//
//	When the restart index is 0 and bit 4 of the following byte is set,
//	a WORD, an int64 start time (100 ns units) and an int follow.
    public void Add(TPacket tPkt) throws Exception
    {
        // Bit positions count from the most significant bit, so the round key is the top 4 bits.
        int wMix    = tPkt.readWORDReverse();

        int dwRound = BitsByWORD.Get(wMix, 0, 4);
        if (mAPA[dwRound] == null)
            mAPA[dwRound] = new AssemblePacketAtom((byte) dwRound);

        if (mAPA[dwRound] == null)  return;

        int nRestart = BitsByWORD.Get(wMix, 5, 11);

        long rtStartTime = -1;
        if (nRestart == 0) {
            // Read Internal return value containing time stamp
            byte bMix = tPkt.readByte();
            if (BitsByBYTE.Get(bMix, 4, 1) != 0) {
                tPkt.skipRead(2);                            // WORD cShortUID, Not using
                // Example: 25,000,000 units of 100 ns is 2500 ms.
                rtStartTime = tPkt.readInt64() / 10000;        // Read time to ms
                tPkt.skipRead(4);                    // int m_nPTSOffset, Now not using
            }
        }

        if (mAPA[dwRound].AddData(nRestart, (byte) BitsByWORD.Get(wMix, 4, 1), tPkt, rtStartTime)) {
            // Drop the oldest atoms while the queue is nearly full
            while (m_Queue.size() >= MAX_QUEUE - 1) {
                m_Queue.poll();
            }

            m_Queue.add(mAPA[dwRound]);
            // Clearing the slot lets the next packet with this key start a new round.
            mAPA[dwRound] = null;
        }
    }

    public AssemblePacketAtom take() throws Exception
    {
        return m_Queue.take();
    }

    public int GetQueueCount()
    {
        return m_Queue.size();
    }

    public void ClearAllQueue()
    {
        m_Queue.clear();
    }
}
