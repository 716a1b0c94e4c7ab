/*
 * Calls main.onTimer about once a second from a coroutine on the IO dispatcher until stopped.
 */
package com.BriteTor.Ta.Threading

import com.BriteTor.Ta.Extensions.main

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LiveSignal {
    var job: Job? = null

    fun startLiveSignal() {
        // A second start replaces job without cancelling the earlier loop, so stopLiveSignal must
        // come first.
        job = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                main.onTimer()
                delay(1000)
            }
        }
    }

    fun stopLiveSignal() {
        job?.cancel()
        job = null
    }
}
