/*
 * Callback contract: one method receiving two integer counts and a boolean flag.
 */
package com.BriteTor.Ta;

public interface LostPacketListener {
	void setCalNumOfLostPacket(int count1, int count2, boolean flag);
	
}
