package com.BriteTor.Ta.MainSingleton

import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

class UDPAudioLiveCheckTask : TimerTask() {
    override fun run() {
        // every 20 probes, ask for a socket change if at least half went unanswered
        if (Main.mUDPAudioLiveCheckSendCount != 0 && Main.mUDPAudioLiveCheckSendCount % 20 == 0) {
            // Example: 20 sent and 9 received gives failCount 11, which is at least 10, so a
            // socket change is requested.
            val failCount: Int =
                abs((Main.mUDPAudioLiveCheckSendCount - Main.mUDPAudioLiveCheckRecvCount).toDouble())
                    .toInt()

            if (failCount >= Main.mUDPAudioLiveCheckSendCount * 0.5f) {
                val timer: Timer? = Main.mUDPAudioLiveCheckTimer
                if (timer != null) {
                    timer.cancel()
                    Main.mUDPAudioLiveCheckTimer = null
                    Main.sendUserSubRequestAudioDataSocketChange()

                    // Returning skips the counter reset and the probe; the cancelled timer runs no
                    // more.
                    return
                }
            }
            Main.mUDPAudioLiveCheckSendCount = 0
            Main.mUDPAudioLiveCheckRecvCount = 0
        }
        Main.sendUDPConnect()
        Main.mUDPAudioLiveCheckSendCount++
    }
}
