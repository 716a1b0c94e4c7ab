/*
 * Callback contract for delivering encoded video frames, either as one byte array or as a list of
 * arrays with two extra lengths, plus key-frame flag and size.
 */
package com.BriteTor.Ta.Camera;

import java.util.ArrayList;

public interface EncodedFrameListener
{
    void    frameReceived(byte[] codecData, boolean isKeyFrame, int widthPx, int heightPx);
    void    frameReceivedForUDP(ArrayList<byte[]> codecData, boolean isKeyFrame, int widthPx, int heightPx, int spsLength, int ppsLength);
}
