/*
 * Splits a buffer of start-code-delimited NAL units into units, one per getNextNAL call. setStream
 * stores the buffer and zeroes parseOffset_. getNextNAL finds the current and next start codes
 * with findNALStartCode, returns a TNALUnit holding offsets into that same buffer, and advances
 * parseOffset_. getNALPosition and getNALStartPosition search without moving it.
 */
package com.BriteTor.Ta.MediaCodec;

public class TNALParser {
    private byte[] streamPtr_;
    private int streamLength_;
    private int parseOffset_;

    /**
     * Keeps the array reference, not a copy; only the first length bytes are searched.
     */
    public void setStream(byte[] inPtr, int length) {
        streamPtr_ = inPtr;
        streamLength_ = length;
        parseOffset_ = 0;
    }

    public void resetParseOffset() {
        parseOffset_ = 0;
    }

    /**
     * Returns the index of the first 00 00 01 or 00 00 00 01 at or after offset, or -1. Only
     * positions up to length-4 are tried, which keeps offset+3 in bounds, and a four-byte code is
     * reported at its first zero.
     */
    public int findNALStartCode(byte[] buffer, int length, int offset) {
        if(buffer == null) return -1;
        if(length <= 3) return -1;

        while (length - offset > 3) {
            if ((buffer[offset] == 0x00) && (buffer[offset + 1] == 0x00)) {
                if (buffer[offset + 2] == 0x01)
                    return offset;
                else if ((buffer[offset + 2] == 0x00) && (buffer[offset + 3] == 0x01))
                    return offset;
            }
            ++offset;
        }

        return -1;
    }

    public TNALUnit getNextNAL() {
        if (streamPtr_ == null) return null;
        if ((streamLength_ - parseOffset_) <= 3) return null;

        int currentOffset = findNALStartCode(streamPtr_, streamLength_, parseOffset_);

        if(currentOffset < 0) return null;

        // Starting at currentOffset+3 keeps the code just found from matching itself. The next
        // code, or the stream end, becomes parseOffset_, so the length check above returns null
        // after the last unit.
        int nextOffset = findNALStartCode(streamPtr_, streamLength_, currentOffset+3);

        if(nextOffset < 0){
            parseOffset_ = streamLength_;
        }else{
            parseOffset_ = nextOffset;
        }

        // Example: 00 00 00 01 67 with the next code at 20 gives nalLength 20, dataOffset 4,
        // dataLength 16, and type 0x67 & 0x1F = 7.
        int nalLength = nextOffset < 0 ? streamLength_ - currentOffset : nextOffset - currentOffset;
        byte[] streamPtr = streamPtr_;
        int offset = currentOffset;
        int nalType=0, dataOffset=0, dataLength=0;
        if ((streamPtr[offset] == 0x00) && (streamPtr[offset + 1] == 0x00)) {

            if (streamPtr[offset + 2] == 0x01) {
                dataOffset = currentOffset + 3;
                dataLength = nalLength - 3;
                nalType = streamPtr[currentOffset + 3] & 0x1F;
            }

            if ((streamPtr[offset + 2] == 0x00) && (streamPtr[offset + 3] == 0x01)) {
                dataOffset = currentOffset + 4;
                dataLength = nalLength - 4;
                nalType = (currentOffset + 4 < streamLength_) ? streamPtr[currentOffset + 4] & 0x1F : 0;
            }
        }

        TNALUnit unit = new TNALUnit(nalType, currentOffset, nalLength, dataOffset, dataLength);
        return unit;
    }

    public TNALPosition getNALPosition(int offset) {
        TNALPosition pos = new TNALPosition();

        if (streamPtr_ == null) return null;
        int currentOffset = findNALStartCode(streamPtr_, streamLength_, offset);

        if(currentOffset < 0) return null;

        int nextOffset = findNALStartCode(streamPtr_, streamLength_, currentOffset + 3);
        int nalLength = nextOffset < 0 ? streamLength_ - currentOffset : nextOffset - currentOffset;

        pos.offset = currentOffset;
        pos.length = nalLength;

        return pos;
    }

    /**
     * Returns 0 both when no start code is found and when the first one is at 0.
     */
    public int getNALStartPosition() {
        if (streamPtr_ == null) return 0;
        int currentOffset = findNALStartCode(streamPtr_, streamLength_, 0);

        if(currentOffset < 0) return 0;

        return currentOffset;
    }

    public class TNALPosition {
        public int offset;
        public int length;
    }

}
