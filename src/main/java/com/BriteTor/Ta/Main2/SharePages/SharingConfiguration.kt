/*
 * Holds the date, time and am/pm text plus a sharing flag, and reports each real change to
 * listeners through the inherited forEach. Every setter compares and stores its value under the
 * object's lock, then notifies outside the lock with the matching name constant, so a listener
 * reading the configuration back sees the new value. Assigning an equal value sends no callback.
 */
package com.BriteTor.Ta.Main2.SharePages

import android.graphics.Color

class SharingConfiguration : Listenable<SharingConfiguration.Listener>() {
    interface Listener  {
        /**
         * propertyName is one of the Date, Time, AmPm or AllowSharing constants below.
         */
        fun onValueChanged(configuration: SharingConfiguration, propertyName: String)
    }

    companion object  {
        val primaryColor = Color.rgb(0x99, 0x99, 0x99)

        const val Date = "Date"
        const val Time = "Time"
        /**
         * The value is "Ampm", not "AmPm", so listeners should compare against this constant.
         */
        const val AmPm = "Ampm"
        const val AllowSharing = "AllowSharing"

        const val PrimaryColor = "PrimaryColor"
    }

    var date: String = ""
        get() {
            synchronized(this){
                return field
            }
        }
        set(value){
            // The lock covers only the compare-and-store; listeners run after it is released.
            val changed = synchronized(this) {
                if(field != value) {
                    field = value
                    true
                } else {
                    false
                }
            }
            if(changed) {
                forEach { it.onValueChanged(this, Date) }
            }
        }

    var time: String = ""
        get() {
            synchronized(this){
                return field
            }
        }
        set(value){
            val changed = synchronized(this) {
                if(field != value) {
                    field = value
                    true
                } else {
                    false
                }
            }
            if(changed) {
                forEach { it.onValueChanged(this, Time) }
            }
        }


    /**
     * Java callers set this through setAmPm.
     */
    @set:JvmName("setAmPm")
    var ampm: String = ""
        get() {
            synchronized(this){
                return field
            }
        }
        set(value){
            val changed = synchronized(this) {
                if(field != value) {
                    field = value
                    true
                } else {
                    false
                }
            }
            if(changed) {
                forEach { it.onValueChanged(this, AmPm) }
            }
        }

    /**
     * Java callers read this through allowSharing() instead of getAllowSharing().
     */
    @get:JvmName("allowSharing")
    var allowSharing: Boolean = true
        get() {
            synchronized(this){
                return field
            }
        }
        set(value){
            val changed = synchronized(this) {
                if(field != value) {
                    field = value
                    true
                } else {
                    false
                }
            }
            if(changed) {
                forEach { it.onValueChanged(this, AllowSharing) }
            }
        }



}//클래스 End
