/*
 * Pairs a mutable Short result with a mutable file name.
 */
package com.BriteTor.Ta

class ServerRecordingItem(var result: Short, var fileName: String)
