package com.BriteTor.Ta.MainSingleton

import kotlinx.coroutines.delay

suspend fun tryReconnectAfterDelay(wait: Float, socketID: Int) {
    // wait is in seconds: 1.5 gives 1500 ms, and fractions of a millisecond are dropped.
    val delayMills = (wait * 1000).toLong()

    delay(delayMills)

    Main.tryReconnectWithServerInto(socketID)

}
