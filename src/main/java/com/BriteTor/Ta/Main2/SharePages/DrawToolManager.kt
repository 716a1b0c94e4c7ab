/*
 * Holds the shared drawing tool settings (color, method, thickness and whether drawing is allowed)
 * and pushes each change to registered IListener objects. Values live in a private Params guarded
 * by its own lock, while the listener list has a separate lock. The two locks are taken one after
 * the other, never nested. Setters always notify with the new value, even when it equals the old
 * one, and the enabled flag changes only through updateAuthority or resetParams.
 */
package com.BriteTor.Ta.Main2.SharePages

import android.graphics.Color

import com.BriteTor.Ta.Main

class DrawToolManager {
    companion object {
        private const val defaultEnabled = false
        private const val defaultColor = Color.RED
        private const val defaultMethod = 1
        private const val defaultThickness = 2
    }

    private val params = Params()

    private val listeners : MutableCollection<IListener> = mutableListOf()

    /**
     * Restores the defaults, then reports them to each listener in the order color, method,
     * thickness, authority.
     */
    fun resetParams() {
        synchronized(params) {
            params.color = defaultColor
            params.method = defaultMethod
            params.thickness = defaultThickness
            params.enabled = defaultEnabled
        }

        synchronized(listeners) {
            for (listener in listeners) {
                listener.onColorChanged(defaultColor)
                listener.onMethodChanged(defaultMethod)
                listener.onThicknessChanged(defaultThickness)
                listener.onAuthorityUpdated(defaultEnabled)
            }
        }
    }

    fun registerListener(listener : IListener) {
        synchronized(listeners) {
            listeners.add(listener)
        }

        // A new listener gets the current values right away, in the same order resetParams uses;
        // these reads happen without the params lock.
        listener.onColorChanged(params.color)
        listener.onMethodChanged(params.method)
        listener.onThicknessChanged(params.thickness)
        listener.onAuthorityUpdated(params.enabled)
    }

    fun unregisterListener(listener: IListener) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    var color: Int
        get() {
            synchronized(params) {
                return params.color
            }
        }
        set(value) {
            synchronized(params) {
                params.color = value
            }

            synchronized(listeners) {
                for (listener in listeners) {
                    listener.onColorChanged(value)
                }
            }
        }

    var method: Int
        get() {
            synchronized(params) {
                return params.method
            }
        }
        set(value) {
            synchronized(params) {
                params.method = value
            }

            synchronized(listeners) {
                for (listener in listeners) {
                    listener.onMethodChanged(value)
                }
            }
        }

    var thickness: Int
        get() {
            synchronized(params) {
                return params.thickness
            }
        }
        set(value) {
            synchronized(params) {
                params.thickness = value
            }

            synchronized(listeners) {
                for (listener in listeners) {
                    listener.onThicknessChanged(value)
                }
            }
        }

    val isEnabled: Boolean
        get() {
            synchronized(params) {
                return params.enabled
            }
        }

    fun updateAuthority() {
        // Copies the draw permission from the session's myInfo, and listeners receive that same
        // value rather than a re-read of params.
        val enableDraw = Main.getInstance().sessionInfo.myInfo.enableDraw()
        synchronized(params) {
            params.enabled = enableDraw
        }

        synchronized(listeners) {
            for (listener in listeners) {
                listener.onAuthorityUpdated(enableDraw)
            }
        }
    }

    /**
     * Starting values match the companion defaults, so the state before any reset equals the reset
     * state.
     */
    private class Params {
        var enabled = false

        var color = Color.RED

        var method : Int = 1

        var thickness : Int = 2
    }

    interface IListener {
        fun onAuthorityUpdated(enabled: Boolean)
        fun onColorChanged(color : Int)
        fun onMethodChanged(method: Int)
        fun onThicknessChanged(thickness : Int)
    }
}
