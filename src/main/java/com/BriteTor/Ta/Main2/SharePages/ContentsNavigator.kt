/*
 * Relays shared-content events to registered Listener objects and remembers which content and file
 * are currently open. Incoming draw packets are copied from their type field onward, turned into a
 * TFDraw by TFDrawFactory, tagged with the sender's user code and then sent to every listener.
 * Clear, authority, save, insert and close events are forwarded unchanged. Every callback runs
 * while the listeners list is locked, and the current IDs are written under that same lock.
 */
package com.BriteTor.Ta.Main2.SharePages

import com.BriteTor.Ta.ByteBuffer
import com.BriteTor.Ta.Converters.BitsByWORD
import com.BriteTor.Ta.MainSingleton.UserManager
import com.BriteTor.Ta.TFDraw
import com.BriteTor.Ta.TFDrawFactory
import com.BriteTor.Ta.TPacket

class ContentsNavigator {
    val currentContentID : Long
        get() = _currentID
    val currentFileID : Long
        get() = _currentFileID

    private var _currentID : Long = 0
    private var _currentFileID : Long = 0
    /**
     * Doubles as the lock for registration, notification and the ID writes, so a register or clear
     * from another thread waits until a running notification has finished.
     */
    private val listeners : MutableCollection<Listener> = mutableListOf()


    fun registerListener(listener: Listener) {
        synchronized(listeners) {
            listeners.add(listener)
        }
    }

    fun clearListeners() {
        synchronized(listeners) {
            listeners.clear()
        }
    }

    fun onReceiveDrawData(userCode : Int?, packet : TPacket?) {
        if( null == userCode || null == packet )
            return

        try {
            val type = BitsByWORD.Get(packet.readWORDReverse(), 0, 4)

            // 손바닥, 레이저 포인터는 제외
            if (12 == type.toInt())
                return
            else if (13 == type.toInt())
                return

            // Backs up over the two-byte type word already read so the copy holds the whole
            // record; for example, with the read index at 10 and 30 bytes left, 32 bytes are
            // copied starting at offset 8.
            val dataSize = packet.GetLeftReadableBufferLength().toInt() + 2        // +2 는 type field size
            val dataOffset = packet.GetCurrentReadIndex() - 2
            // Packets whose computed offset is negative are ignored.
            if (dataOffset < 0)
                return

            val data = ByteArray(dataSize)
            System.arraycopy(packet.GetBuffer(), dataOffset, data, 0, dataSize)

            // Draw 객체 생성
            val draw = TFDrawFactory.createDraw(type.toInt(), ByteBuffer(data)) ?: return
            draw.setUserCode(userCode.toLong())

            // 현재 필터가 LASER POINT 인 경우에 LASER POINTER 의 색상도 발신자의 DRAW COLOR 와 동일해야 한다.
            if (6 != draw.type()) {
                // Any draw type other than 6 updates the sender's stored draw color to this draw's
                // color; an unknown user code is skipped.
                val user = UserManager.getInstance().getUser(userCode.toLong())
                user?.setDrawColor(draw.color())
            }

            synchronized(listeners) {
                for (listener in listeners) {
                    listener.onAnnotationUpdated(draw)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onReceiveDrawClear() {
        synchronized(listeners) {
            for (listener in listeners) {
                listener.onAnnotationCleared()
            }
        }
    }

    fun onContentInserted(contentID : Long, fileID : Long) {
        synchronized(listeners) {
            _currentID = contentID
            _currentFileID = fileID
            for (listener in listeners) {
                listener.onContentInserted(contentID, fileID)
            }
        }
    }

    fun onUpdateAuthority() {
        synchronized(listeners) {
            for (listener in listeners) {
                listener.onAuthorityUpdated()
            }
        }
    }

    fun onClose() {
        synchronized(listeners) {
            // Both IDs return to their initial 0 before listeners hear onClosed.
            _currentID = 0
            _currentFileID = 0
            for (listener in listeners) {
                listener.onClosed()
            }
        }
    }

    fun onSaveAnnotation() {
        synchronized(listeners) {
            for (listener in listeners) {
                listener.onAnnotationSaveRequested()
            }
        }
    }

    interface Listener {
        fun onAuthorityUpdated()
        fun onAnnotationUpdated(draw : TFDraw)
        fun onAnnotationCleared()
        fun onAnnotationSaveRequested()
        fun onContentInserted(contentID: Long, fileID: Long)
        fun onClosed()
    }
}
