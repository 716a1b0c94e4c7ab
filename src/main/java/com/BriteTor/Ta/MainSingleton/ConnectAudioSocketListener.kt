package com.BriteTor.Ta.MainSingleton

import android.util.Log

import com.BriteTor.Ta.Extensions.getNameTag
import com.BriteTor.Ta.Models.AudioSocketType
import com.BriteTor.Ta.socket.TSocket

/**
 * isTCP decides which audio socket type is recorded on success and which follow-up is sent.
 */
class ConnectAudioSocketListener(var userCode_: Long, var socketKey_: Long, isTCP: Boolean) :
    TSocket.ConnectionListener {
    private var isTCP = false

    init {
        this.isTCP = isTCP
    }

    override fun onConnectSuccess(sender: TSocket) {
        Log.d(
            getNameTag(this),("UDPLOG "
                    + (if (isTCP) "TCP " else "UDP ") + "DTS(Audio) connect success. ["
                    + Main.launcherParam.dtsIP() + "(" + sender.remoteIP() + "):"
                    + Main.launcherParam.dtsPort() + "]")
        )

        // TCP registers the audio socket with userCode_ and socketKey_, while UDP starts the live
        // check and then sends connect packets.
        if (isTCP) {
            Main.usingAudioSocketType = AudioSocketType.Tcp
            Main.sendInitDTSSubAddAudioSocket(userCode_, socketKey_)
        } else {
            Main.usingAudioSocketType = AudioSocketType.Udp
            Main.doUDPAudioLiveCheck()
            // 0..3 is inclusive, so four connect packets are sent.
            for (i in 0..3) Main.sendUDPConnect()
        }
    }

    // socket ID 2 is the audio socket
    override fun onConnectFail(sender: TSocket) {
        // Failures on any other socket ID are ignored here.
        if (sender.socketID() == 2) {
            Main.usingAudioSocketType = AudioSocketType.None
            Main.disconnectSocket(2)
        }
    }

    override fun onConnectClosed(sender: TSocket) {
        if (sender.socketID() == 2) {
            Main.usingAudioSocketType = AudioSocketType.None
            Main.disconnectSocket(2)
        }
    }
}
