/*
 * Turns encoded video frames into outgoing packets along two paths: frameReceived cuts one buffer
 * into fixed-size payloads through sendFrame and checkSendBuffer, while frameReceivedForUDP walks
 * a list of buffers through onFrame, sendSingleNalVideo and checkSendBufferForNalVideo,
 * fragmenting each buffer to fit T_PACKET_MTU. Both paths share the first-key-frame gate, the
 * packet sequence counter and the last timestamp. Every packet is flushed in the same order:
 * encrypt from the client video data start index up to the write position, then MakePacketLength,
 * then Main.Send. The packet still open after a frame's last chunk also gets media option bit 1.
 */
package com.BriteTor.Ta.Camera;

import android.os.SystemClock;
import android.util.Log;

import com.BriteTor.Ta.Crypto.SeedXHelper;
import com.BriteTor.Ta.Main;
import com.BriteTor.Ta.MainSingleton.StatInfo;
import com.BriteTor.Ta.TPacket;

import java.util.ArrayList;

/**
 * Implements both listener callbacks; mSentFirstFrame is shared by them, so a key frame on either
 * path opens the gate for both.
 */
public class VideoSender implements EncodedFrameListener
{
    private static final String TAG = "VideoSender";
    // Check 1st frame
    private boolean     mSentFirstFrame         = false;

    /**
     * Sequence number stamped into each new packet header; it is pre-incremented and skips 0, so
     * after wrapping from -1 the next value is 1.
     */
    private short       mVideoPacketIndex       = 0;
    /**
     * Timestamp of the previous frame, used to avoid reusing the same millisecond value for
     * back-to-back frames.
     */
    private int          mBeforeFrameTimeStamp   = 0;


    @Override
    public synchronized void frameReceivedForUDP(ArrayList<byte[]> codecData, boolean isKeyFrame, int widthPx, int heightPx, int spsLength, int ppsLength)
    {
        // Frames arriving before the first key frame are dropped, since nothing can be decoded
        // without it.
        if (mSentFirstFrame == false) {
            if (isKeyFrame == false) {
                return ;
            }
            mSentFirstFrame = true;
        }

        onFrame(codecData, isKeyFrame, widthPx, heightPx, spsLength, ppsLength);
    }

    @Override
    public void frameReceived(byte[] codecData, boolean isKeyFrame, int width, int height)
    {
        // Statistics are recorded before the key-frame gate, so frames dropped while waiting for
        // the first key frame are still counted here, unlike the list path, which counts them in
        // onFrame.
        StatInfo.getInstance().addCaptureVideoStatInfo(codecData.length, isKeyFrame);
        if (mSentFirstFrame == false) {
            if (isKeyFrame == false) {
                return ;
            }
            mSentFirstFrame = true;
        }

        // On the first frame sent while the dialog flag is set, posts message 11 to Main once and
        // clears the flag, so later frames skip this.
        if (VideoEncoder.Companion.getDialogRunning()) {
            Main.getInstance().postMessage(11, 0);
            VideoEncoder.Companion.setDialogRunning(false);
        }

        sendFrame(codecData, isKeyFrame, width, height);
    }

    private synchronized void onFrame(ArrayList<byte[]> codecDatas, boolean isKeyFrame, int width, int height, int spsLength, int ppsLength)
    {
        // elapsedRealtime is truncated to int; if the previous frame got the same or a later
        // value, this one gets the current value plus one, e.g. previous 1000 and now 1000 gives
        // 1001.
        int     elapsedTime = (int) SystemClock.elapsedRealtime();
        if (mBeforeFrameTimeStamp >= elapsedTime)
            elapsedTime = elapsedTime + 1;
        mBeforeFrameTimeStamp = elapsedTime;

        int     index = 0;
        TPacket TPkt = null;
        // Each buffer in the list is appended to the packet returned by the previous call, so
        // small buffers share a packet and large ones spill across several.
        for (index = 0; index < codecDatas.size(); index++) {
            StatInfo.getInstance().addCaptureVideoStatInfo(codecDatas.get(index).length, isKeyFrame);
            TPkt = sendSingleNalVideo(TPkt, index, elapsedTime, codecDatas.get(index).length, codecDatas.get(index), 0, isKeyFrame, width, height, spsLength, ppsLength, getStartCodeLength(codecDatas.get(index)));
        }

        // The last packet returned still holds unsent data; bit 1 is set only on it, marking the
        // final packet of this frame.
        if (TPkt != null) {
            TPkt.SetMediaOption((byte) (TPkt.GetMediaOption() | 1));

            long    lStartIndex = TPacket.GetClientVideoDataStartIndex();
            SeedXHelper.INSTANCE.getSeedXUtil().encryptVideoData(
                    TPkt.GetBuffer(),
                    (int) (lStartIndex),
                    (int) (TPkt.GetCurrentWriteIndex() - lStartIndex)
            );
            TPkt.MakePacketLength();

            StatInfo.getInstance().increaseVtxCumPackets();
            Main.getInstance().Send(TPkt);
        }
    }

    private void sendFrame(byte[] codecData, boolean isKeyFrame, int width, int height)
    {
        // Null or empty input sends nothing and leaves the timestamp unchanged.
        if (codecData == null || codecData.length == 0) {
            return ;
        }

        int     elapsedTime = (int) SystemClock.elapsedRealtime();
        if (mBeforeFrameTimeStamp >= elapsedTime)
            elapsedTime = elapsedTime + 1;
        mBeforeFrameTimeStamp = elapsedTime;

        // Frame data is split into payloads of at most 8092 bytes
        int numPayloads = codecData.length / 8092;
        // Example: 20000 bytes gives 2 full payloads plus a remainder of 3816, so three payloads
        // of 8092, 8092 and 3816.
        int remainBytes = codecData.length % 8092;

        if (remainBytes > 0)
            ++numPayloads;

        int index = 0;
        int copiedLength = 0;
        int sendBufferLength = 0;

        TPacket TPkt = null;

        for (index = 0; index < numPayloads; index++) {
            if (index == numPayloads - 1 && remainBytes > 0)
                sendBufferLength = remainBytes;
            else
                sendBufferLength = 8092;

            // Returns the same packet while it has room for this payload, otherwise flushes it and
            // starts a new one with a fresh header.
            TPkt = checkSendBuffer(TPkt, elapsedTime, sendBufferLength);

            // This TPacket must not be NULL. So, if this is NULL, It's programming problem.
            if (TPkt == null) {
                Log.d(TAG, "TPacket is Null");
                break;
            }

            // The key-frame flag is set on every packet of the frame, not only the first.
            if (isKeyFrame == true)
                TPkt.SetMediaOption((byte) (TPkt.GetMediaOption() | 4));

            // Check for extended information (resolution)
            if (index == 0) {
                // Only the first payload's packet carries bit 2 and the width and height, both
                // truncated to 16 bits.
                TPkt.SetMediaOption((byte) (TPkt.GetMediaOption() | 2));

                TPkt.write((short) width);
                TPkt.write((short) height);
            }

            TPkt.write(codecData, copiedLength, sendBufferLength);
            copiedLength += sendBufferLength;
        }

        if (TPkt != null) {
            TPkt.SetMediaOption((byte) (TPkt.GetMediaOption() | 1));

            long    lStartIndex = TPacket.GetClientVideoDataStartIndex();
            SeedXHelper.INSTANCE.getSeedXUtil().encryptVideoData(
                    TPkt.GetBuffer(),
                    (int) (lStartIndex),
                    (int) (TPkt.GetCurrentWriteIndex() - lStartIndex)
            );
            TPkt.MakePacketLength();
            Main.getInstance().Send(TPkt);
        }
    }

    /**
     * Reuses tPkt when its writable space covers bufferLength; otherwise encrypts, finalizes and
     * sends it, then builds a new packet whose header is version 1, channel 0, the timestamp, the
     * next sequence number and this session's code.
     */
    private TPacket checkSendBuffer(TPacket tPkt, long elapsedTime, int bufferLength)
    {
        if (tPkt != null) {
            if (tPkt.GetLeftWritableBufferLength() >= bufferLength) {
                return tPkt;
            }

            long    lStartIndex = TPacket.GetClientVideoDataStartIndex();
            SeedXHelper.INSTANCE.getSeedXUtil().encryptVideoData(
                    tPkt.GetBuffer(),
                    (int) (lStartIndex),
                    (int) (tPkt.GetCurrentWriteIndex() - lStartIndex)
            );
            tPkt.MakePacketLength();
            Main.getInstance().Send(tPkt);
        }

        ++mVideoPacketIndex;

        if (mVideoPacketIndex == 0)
            mVideoPacketIndex = 1;

        // Create new TPacket
        tPkt = Main.getInstance().CreateNewPacket((byte) 8);
        tPkt.write((byte) 1);   // Version of subject
        tPkt.write((byte) 0);   // Channel Index
        tPkt.write((int) elapsedTime);
        tPkt.write(mVideoPacketIndex);
        tPkt.write((int) Main.getInstance().getSessionInfo().myCode());

        return tPkt;
    }

    /**
     * Appends one buffer, recursing with an advanced startIndex until all of it is written. Each
     * fragment is a byte holding the start-code length (first fragment) or 0, a first/last mark
     * byte, a 16-bit length and the data. Example: 250 bytes with 100 bytes of room writes 100
     * marked first, then recurses at startIndex 100, where checkSendBufferForNalVideo may flush
     * and open a new packet.
     */
    private TPacket sendSingleNalVideo(TPacket tPkt, int nalIndex, int elapsedTime, int nalLength, byte[] copyTarget, int startIndex, boolean isKeyFrame, int width, int height, int spsPpsLength, int extendedLength, int startCodeLength)
    {
        // The buffer is obtained before the empty check, so a zero-length input can still cause a
        // flush and a new packet.
        int remainBytes = nalLength - startIndex;
        // tPkt is not NULL variable
        tPkt = checkSendBufferForNalVideo(tPkt, elapsedTime, remainBytes);

        // No more data
        if (remainBytes <= 0)
            return tPkt;

        if (isKeyFrame == true)
            tPkt.SetMediaOption((byte) (tPkt.GetMediaOption() | 4));

        // Check for extended information (resolution)
        if (nalIndex == 0 && startIndex == 0) {
            tPkt.SetMediaOption((byte) (tPkt.GetMediaOption() | 2));

            tPkt.write((short) width);
            tPkt.write((short) height);
            if (isKeyFrame) {
                tPkt.write((byte) spsPpsLength);
                tPkt.write((short) (extendedLength / 1024));
            }
        }

        // startIndex has been bigger than source data length
        if (startIndex >= nalLength)
            Log.d(TAG, "sendSingleNalVideo() startIndex error. startIndex = " + startIndex + ", nalLength = " + nalLength);

        // tPkt has not enough space left for the 4 byte NAL header
        if (tPkt.GetCurrentWriteIndex() + 4 >= TPacket.T_PACKET_MTU)
            Log.d(TAG, "sendSingleNalVideo() Left buffer is too small. CurrentWriteIndex = " + tPkt.GetCurrentWriteIndex());

        // Space for data after reserving the 4 bytes of fragment header; if none is left, the rest
        // of this buffer is not written.
        int     leftAmountOfBuffer = (TPacket.T_PACKET_MTU - 4) - tPkt.GetCurrentWriteIndex();

        if (leftAmountOfBuffer < 1)
            return tPkt;

        if (startIndex == 0)
            tPkt.write((byte) startCodeLength);
        else
            tPkt.write((byte) 0);

        int sendBufferLength = Math.min(remainBytes, leftAmountOfBuffer);
        boolean isFirst = (startIndex == 0);
        // isLast is true once this fragment reaches nalLength, so a buffer that fits whole is
        // marked both first and last.
        boolean isLast = ((startIndex + sendBufferLength) >= nalLength);

        tPkt.write(makeMarkNal(isFirst, isLast));
        tPkt.write((short) sendBufferLength);

        byte[] sendBuffer = new byte[sendBufferLength];
        System.arraycopy(copyTarget, startIndex, sendBuffer, 0, sendBufferLength);

        tPkt.write(sendBuffer);

        if ((startIndex + sendBufferLength) < nalLength)
            return sendSingleNalVideo(tPkt, nalIndex, elapsedTime, nalLength, copyTarget, startIndex + sendBufferLength, isKeyFrame, width, height, spsPpsLength, extendedLength, startCodeLength);
        else
            return tPkt;
    }

    /**
     * Keeps the packet if the whole remainder plus 11 bytes of overhead fits below the MTU, or if
     * at least a partial fragment still fits below MTU minus 4; only when neither holds is it
     * flushed and counted before a new UDP packet is made.
     */
    private TPacket checkSendBufferForNalVideo(TPacket tPkt, int elapsedtTime, int nalDataLength)
    {
        if (tPkt != null) {
            // Check available buffer for nal header and Data
            if ((tPkt.GetCurrentWriteIndex() + nalDataLength + 11) < TPacket.T_PACKET_MTU)
                return tPkt;

            // It has still writable buffer.
            if (tPkt.GetCurrentWriteIndex() < (TPacket.T_PACKET_MTU - 4)) {
                return tPkt;
            }

            long    lStartIndex = TPacket.GetClientVideoDataStartIndex();
            SeedXHelper.INSTANCE.getSeedXUtil().encryptVideoData(
                    tPkt.GetBuffer(),
                    (int) (lStartIndex),
                    (int) (tPkt.GetCurrentWriteIndex() - lStartIndex)
            );
            tPkt.MakePacketLength();

            StatInfo.getInstance().increaseVtxCumPackets();
            Main.getInstance().Send(tPkt);
        }

        ++mVideoPacketIndex;

        if (mVideoPacketIndex == 0)
            mVideoPacketIndex = 1;

        tPkt = Main.getInstance().CreateNewUDPPacket((byte) 8);

        // The header order here differs from checkSendBuffer: version, session code, channel,
        // timestamp, sequence number and a zero group-header length.
        tPkt.write((byte) 1);   // Version for type.

        tPkt.write((int) Main.getInstance().getSessionInfo().myCode());
        tPkt.write((byte) 0);   // Channel index for video is 0
        tPkt.write(elapsedtTime);
        tPkt.write(mVideoPacketIndex);
        tPkt.write((byte) 0);   // Group headers length. Now, no group header

        return tPkt;
    }

    /**
     *
     * @param nalData   NAL unit data, possibly prefixed with a start code
     * @return  if nalData start with start code and return the length of code, This returns 3 or 4.
     *          otherwise, this method returns 0.
     */
    private int getStartCodeLength(byte[] nalData)
    {
        int return_code = 0;

        // Needs at least 5 bytes; a 4-byte array returns 0 even if it is exactly 00 00 00 01. The
        // 4-byte pattern is tried first because 00 00 00 01 would otherwise not match the 3-byte
        // test at offset 0.
        if (nalData.length - 4 > 0) {
            int index = 0;
            if (nalData[index++] == 0x00 &&
                nalData[index++] == 0x00 &&
                nalData[index++] == 0x00 &&
                nalData[index++] == 0x01
            ) {
                return_code = 4;
            } else {
                index = 0;
                if (nalData[index++] == 0x00 &&
                    nalData[index++] == 0x00 &&
                    nalData[index++] == 0x01
                ) {
                    return_code = 3;
                }
            }
        }

        return return_code;
    }

    /**
     * Bit 0 marks the last fragment and bit 1 the first: 3 for a whole buffer, 2 for a first
     * piece, 1 for a last piece, 0 for a middle piece.
     */
    private byte makeMarkNal(boolean isFirst, boolean isLast)
    {
        byte temp = 0;

        if (isLast)
            ++temp;

        if (isFirst)
            temp += 2;

        return temp;
    }
}
