package com.BriteTor.Ta.Threading

import android.os.Handler
import android.os.HandlerThread

class NamedHandlerThread( name: String) {
    /**
     * Starting the thread inside apply makes the looper ready before the Handler below binds to
     * it.
     */
    private val handlerThread = HandlerThread(name).apply { start() }
    val handler: Handler = Handler(handlerThread.looper)

}
