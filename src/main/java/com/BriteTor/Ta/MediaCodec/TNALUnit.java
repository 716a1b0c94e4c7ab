/*
 * Holds one NAL unit located by TNALParser.getNextNAL: its type and two spans in the parser's
 * buffer, one including the start code and one starting right after it. The constants are the
 * 5-bit type values the parser masks from the header byte, and NALTypeString turns them into
 * labels.
 */
package com.BriteTor.Ta.MediaCodec;

public class TNALUnit {
    /**
     * Values of the 5-bit nal_unit_type field of H.264; 0 is also what the parser stores when no
     * header byte lies inside the stream.
     */
    public static final int kTFXNALTypeUnknown       = 0;
    public static final int kTFXNALTypeSlice         = 1;
    public static final int kTFXNALTypeIDRSlice      = 5;
    public static final int kTFXNALTypeSEI           = 6;
    public static final int kTFXNALTypeSequenceParams= 7;
    public static final int kTFXNALTypePictureParams = 8;
    public static final int kTFXNALTypeAUD           = 9;
    public static final int kTFXNALTypeSequenceParsmsExt= 13;
    public static final int kTFXNALTypePartitionA    = 2;
    public static final int kTFXNALTypePartitionB    = 3;
    public static final int kTFXNALTypePartitionC    = 4;


    /**
     * Offsets are indexes into the array given to TNALParser.setStream. nalOffset_ and nalLength_
     * cover the start code, while dataOffset_ and dataLength_ begin right after it.
     */
    private int type_;
    private int nalOffset_;
    private int nalLength_;
    private int dataOffset_;
    private int dataLength_;

    /**
     * Labels only the listed cases; 0, 13 and any other value all map to "Unknown".
     */
    static public String NALTypeString(int type){
        String nalTypeString ="";
        switch(type){
            case kTFXNALTypeSlice         :nalTypeString ="Slice";break;
            case kTFXNALTypeIDRSlice      :nalTypeString ="IDR Slice";break;
            case kTFXNALTypeSEI           :nalTypeString ="SEI";break;
            case kTFXNALTypeSequenceParams:nalTypeString ="Sequence Params";break;
            case kTFXNALTypePictureParams :nalTypeString ="Picture Params";break;
            case kTFXNALTypeAUD           :nalTypeString ="AUD";break;
            case kTFXNALTypePartitionA    :nalTypeString ="Partition A";break;
            case kTFXNALTypePartitionB    :nalTypeString ="Partition B";break;
            case kTFXNALTypePartitionC    :nalTypeString ="Partition C";break;
            default                       :nalTypeString ="Unknown";break;
        }
        return nalTypeString;
    }

    public TNALUnit(int type, int nalStartOffset , int nalLength , int dataOffset , int dataLength) {
        type_ = type;
        nalOffset_ = nalStartOffset;
        nalLength_ = nalLength;
        dataOffset_ = dataOffset;
        dataLength_ = dataLength;
    }

    public String getTypeString() {
        return TNALUnit.NALTypeString(type_);
    }

    public int type() {
        return type_;
    }

    public int nalOffset() {
        return nalOffset_;
    }

    public int nalLength() {
        return nalLength_;
    }

    public int dataOffset() {
        return dataOffset_;
    }

    public int dataLength() {
        return dataLength_;
    }
}
