/*
 * Recycles TPacket objects in two lock-free queues, general and media, so borrowing reuses a
 * returned packet before allocating a new one.
 */
package com.BriteTor.Ta.Network

import com.BriteTor.Ta.TPacket
import com.BriteTor.Ta.Utils.ManagedByteBuffer

import java.util.concurrent.ConcurrentLinkedQueue

class PacketPool {
    // 패킷 객체 풀링
    private val pool = ConcurrentLinkedQueue<TPacket>()
    private val mediaPacketPool = ConcurrentLinkedQueue<TPacket>()

    /**
     * A pooled packet comes back as it was returned; the buffer argument is used only when the
     * queue is empty.
     */
    fun borrowPacket(buffer: ManagedByteBuffer): TPacket {
        return pool.poll() ?: TPacket(buffer)
    }

    fun returnPacket(packet: TPacket) {
        pool.offer(packet)
    }

    /**
     * MakeHeader runs on every borrow, pooled or new, so the caller always receives a header for
     * bCmd.
     */
    fun borrowMediaPacket(bCmd: Byte): TPacket {
        val pkt = mediaPacketPool.poll() ?: TPacket(TPacket.T_PACKET_MTU)
        pkt.MakeHeader(bCmd)
        return pkt
    }

    fun returnMediaPacket(packet: TPacket?) {
        try {
            packet?.let {
                mediaPacketPool.offer(it)
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    fun release() {
        mediaPacketPool.clear()
    }

}
