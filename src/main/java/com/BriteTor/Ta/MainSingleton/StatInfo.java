/*
 * Keeps one process-wide record of per-channel socket traffic, CPU, memory, fps, captured-video
 * frame counts and video stream loss, delay, jitter and RTT figures. makeStatAndReset pulls each
 * socket's counters through getStateAndReset from the Main singleton's socket array, adds CPU,
 * memory and fps readings, stores them with the public set, and then closes the capture interval
 * with makeCaptureStat. Between those calls, addCaptureVideoStatInfo accumulates frame data, while
 * the stream setters, increase methods and addDecodingInfo update the video stream figures.
 * toString renders everything as a fixed-width text table, and clone gives a full snapshot copy.
 * The synchronized methods lock the instance; the plain getters, setters, increase methods and
 * resetStreamStats do not.
 */
package com.BriteTor.Ta.MainSingleton;

import android.content.Context;

import com.BriteTor.Ta.Utils.SystemInfo;
import com.BriteTor.Ta.socket.TSocket;

import java.util.Locale;

/**
 * DTS/CSS/Audio 망 상태를 파악하기 위한 클레스
 */
public class StatInfo {
    /**
     * Returns the single instance built by StatInfoHolder's class initialisation, which the JVM
     * runs once, on the first call.
     */
    public static StatInfo getInstance(){
        return StatInfoHolder.instance;
    }
    /**
     * Private so that only the holder and clone create instances.
     */
    private StatInfo(){
    }

    /**
     * The DTS, Audio and CSS getters return the values stored by the last public set call, which
     * makeStatAndReset fills from that socket's getStateAndReset result.
     */
    public long recvPakcetsDTS(){
        return recvPakcetsDTS_;
    }
    public long recvBytesDTS(){
        return recvBytesDTS_;
    }
    public long sendPacketsDTS(){
        return sendPacketsDTS_;
    }
    public long sendBytesDTS(){
        return sendBytesDTS_;
    }
    public long packetsInQueueDTS(){
        return packetsInQueueDTS_;
    }

    public long recvPakcetsAudio(){
        return recvPakcetsAudio_;
    }
    public long recvBytesAudio(){
        return recvBytesAudio_;
    }
    public long sendPacketsAudio(){
        return sendPacketsAudio_;
    }
    public long sendBytesAudio(){
        return sendBytesAudio_;
    }
    public long packetsInQueueAudio(){
        return packetsInQueueAudio_;
    }

    public long recvPakcetsCSS(){
        return recvPakcetsCSS_;
    }
    public long recvBytesCSS(){
        return recvBytesCSS_;
    }
    public long sendPacketsCSS(){
        return sendPacketsCSS_;
    }
    public long sendBytesCSS(){
        return sendBytesCSS_;
    }
    public long packetsInQueueCSS(){
        return packetsInQueueCSS_;
    }

    /**
     * toString truncates these floats to int and prints them with a percent sign, so 45.9 shows as
     * 45%.
     */
    public float cpuUsage(){
        return cpuUsage_;
    }
    public float useMemory(){
        return useMemory_;
    }
    public int fps(){
        return fps_;
    }
    /**
     * Capture figures come in three tiers: the Sum fields are running totals over every
     * makeCaptureStat call, the PER fields hold the last closed interval, and the plain fields
     * count the interval still open.
     */
    public int captureFrameCountSum() {return captureFrameCountSum_;}

    public int captureKeyFrameCountSum() {return captureKeyFrameCountSum_;}

    public long captureFrameBytesSum() {return captureFrameBytesSum_;}

    public int captureFrameCountPER() {return captureFrameCountPER_;}

    public int captureKeyFrameCountPER() {return captureKeyFrameCountPER_;}

    public long captureFrameBytesPER() {return captureFrameBytesPER_;}

    public int captureFrameCount() {return captureFrameCount_;}

    public int captureKeyFrameCount() {return captureKeyFrameCount_;}

    public long captureFrameBytes() {return captureFrameBytes_;}

    /**
     * Changes only through increaseVtxCumPackets, resetStreamStats and the private set; toString
     * divides by it for the Tx loss rate.
     */
    public long vtxCumPackets() {return vtxCumPackets_;}
    /**
     * These stream setters overwrite the stored value; they do not accumulate.
     */
    public void setVtxCumLostPackets(long vtxCumLostPackets){vtxCumLostPackets_ = vtxCumLostPackets;}
    public long vtxCumLostPackets() {return vtxCumLostPackets_;}
    public void seVtxCumDelayPackets(long vtxCumDelayPackets){vtxCumDelayPackets_ = vtxCumDelayPackets;}
    public long vtxCumDelayPackets() {return vtxCumDelayPackets_;}
    public void setVtxJitter(long vtxJitter){vtxJitter_ = vtxJitter;}
    public long vtxJitter() {return vtxJitter_;}

    /**
     * Stored, copied by clone and cleared by resetStreamStats, but toString does not print it.
     */
    public void setVrxCumPacketsAtRemote(long vrxCumPacketsAtRemote){vrxCumPacketsAtRemote_ = vrxCumPacketsAtRemote; }
    public long vrxCumPacketsAtRemote() {return vrxCumPacketsAtRemote_;}
    /**
     * The receive count grows by increaseVrxCumPackets, while addDecodingInfo writes the lost and
     * delay values.
     */
    public long vrxCumPackets() {return vrxCumPackets_;}
    public long vrxCumLostPackets() {return vrxCumLostPackets_;}
    public long vrxCumDelayPackets() {return vrxCumDelayPackets_;}
    public void setRrxJitter(long vrxJitter){vrxJitter_ = vrxJitter;}
    public long vrxJitter() {return vrxJitter_;}

    public void setRttAppToMps(long rttAppToMps){rttAppToMps_ = rttAppToMps;}
    public long rttAppToMps() {return rttAppToMps_;}

    /**
     * Adds one per call; there is no bulk form, so each sent packet needs its own call.
     */
    public void increaseVtxCumPackets() {
        vtxCumPackets_ += 1;
    }
    public void increaseVrxCumPackets() {
        vrxCumPackets_ += 1;
    }

    /**
     * Everything starts at zero; the network and system fields are replaced together on each
     * public set call.
     */
    private long recvPakcetsDTS_  = 0;
    private long recvBytesDTS_    = 0;
    private long sendPacketsDTS_  = 0;
    private long sendBytesDTS_    = 0;
    private long packetsInQueueDTS_ = 0;

    private long recvPakcetsAudio_  = 0;
    private long recvBytesAudio_    = 0;
    private long sendPacketsAudio_  = 0;
    private long sendBytesAudio_    = 0;
    private long packetsInQueueAudio_ = 0;

    private long recvPakcetsCSS_  = 0;
    private long recvBytesCSS_    = 0;
    private long sendPacketsCSS_  = 0;
    private long sendBytesCSS_    = 0;
    private long packetsInQueueCSS_ = 0;

    private float cpuUsage_    = 0;
    private float useMemory_    = 0;
    private int fps_    = 0;

    private int captureFrameCountSum_ = 0;
    private int captureKeyFrameCountSum_ = 0;
    private long captureFrameBytesSum_ = 0;

    /**
     * Filled only by makeCaptureStat, so toString's Encoding Info line lags the frames still being
     * counted.
     */
    private int captureFrameCountPER_ = 0;
    private int captureKeyFrameCountPER_ = 0;
    private long captureFrameBytesPER_ = 0;

    private int captureFrameCount_ = 0;
    private int captureKeyFrameCount_ = 0;
    private long captureFrameBytes_ = 0;
    
    private long vtxCumPackets_ = 0;     // 송신 전체 패킷
    private long vtxCumLostPackets_ = 0; // 송신 누적 패킷 손실
    private long vtxCumDelayPackets_ = 0;// 송신 누적 지연패킷
    private long vtxJitter_ = 0;         // 송신 Jitter
    
    private long vrxCumPacketsAtRemote_= 0;//// 수신 누적 패킷
    private long vrxCumPackets_= 0;//// 수신 누적 패킷
    private long vrxCumLostPackets_= 0;// 수신 누적 패킷 손실
    private long vrxCumDelayPackets_= 0;// 수신 누적 지연패킷
    private long vrxJitter_= 0;//// 수신 Jitter
    
    private long rttAppToMps_=0;        // RTT 값
    /**
     * Holding the lock keeps synchronized writers from changing fields mid-render; the
     * unsynchronized setters are not excluded.
     */
    @Override
    public synchronized String toString() {
        StringBuilder str = new StringBuilder();
        str.append("TCP");
        // Integer division by 128 truncates: 1280 bytes prints as "10k" and 100 bytes as "0k". The
        // trailing number is the queue count.
        str.append(" {r : " + recvBytesDTS_/128 + "k (" + recvPakcetsDTS_ + "), ");
        str.append("s : " + sendBytesDTS_/128 + "k (" + sendPacketsDTS_ + ") " + packetsInQueueDTS_);
        str.append("}\n");
        // The Audio counters appear under the UDP label, just as the DTS counters appear under
        // TCP.
        str.append("UDP");
        str.append(" {r : " + recvBytesAudio_/128 + "k (" + recvPakcetsAudio_ + "), ");
        str.append("s : " + sendBytesAudio_/128 + "k (" + sendPacketsAudio_ + ") " + packetsInQueueAudio_);
        str.append("}\n");
        str.append("CSS");
        str.append(" {r : " + recvBytesCSS_/128 + "k (" + recvPakcetsCSS_ + "), ");
        str.append("s : " + sendBytesCSS_/128 + "k (" + sendPacketsCSS_ + ") " + packetsInQueueCSS_);
        str.append("}\n");
        str.append("CPU : " + (int)cpuUsage_ +"%, MEM : " +(int)useMemory_ + "%, " + "fps : " + fps_);

        str.append("\nEncoding Info : "+ (captureFrameBytesPER_/128) +"k, "  + captureFrameCountPER_ + "fr (key : " + captureKeyFrameCountPER_ + "fr)\n\n");

        // The header uses the same left-aligned 16/12/12 column widths as every row below it, so
        // the columns line up.
        str.append(String.format("%-16s%-12s%-12s\n",
                "[Video Stream]", "Tx", "Rx"));

        // Tx loss is lost*100/sent, with the delay rate in parentheses; 5 lost of 200 gives
        // "2.50(…)". The Rx rates divide by received plus lost, so 95 received and 5 lost gives
        // 5.00. A zero count prints 0.00. On the Rx side only the received count is checked, so 0
        // received with 3 lost still shows 0.00.
        str.append(String.format(Locale.getDefault(),
                "%-16s%-12s%-12s\n", "Loss Rate(%)",
                String.format("%.2f".toLowerCase(), vtxCumPackets_ != 0 ? vtxCumLostPackets_ *100.f/vtxCumPackets_ : 0.0f)
                        + "(" + String.format("%.2f".toLowerCase(), vtxCumPackets_ != 0 ? vtxCumDelayPackets_ *100.f/vtxCumPackets_ : 0.0f) + ")",
                String.format("%.2f".toLowerCase(), vrxCumPackets_ != 0 ? vrxCumLostPackets_ *100.f/(vrxCumPackets_ + vrxCumLostPackets_) : 0.0f)
                        + "("+ String.format("%.2f".toLowerCase(), vrxCumPackets_ != 0 ? vrxCumDelayPackets_ *100.f/(vrxCumPackets_ + vrxCumLostPackets_) : 0.0f) +")"));

        // The Packets, Lost, Delay and Jitter rows print raw longs with %d.
        str.append(String.format(Locale.getDefault(),
                "%-16s%-12d%-12d\n", "Packets",vtxCumPackets_, vrxCumPackets_ ));
        str.append(String.format(Locale.getDefault(),("%-16s%-12d%-12d\n"), "Lost Packets",vtxCumLostPackets_,vrxCumLostPackets_));
        str.append(String.format(Locale.getDefault(),("%-16s%-12d%-12d\n"), "Delay Packets",vtxCumDelayPackets_,vrxCumDelayPackets_));
        str.append(String.format(Locale.getDefault(),("%-16s%-12d%-12d\n"), "Jitter(ms)",vtxJitter_,vrxJitter_));
        // The last row has no trailing newline and no Rx column.
        str.append(String.format(Locale.getDefault(),("%-16s%-12d"), "RTT(Client<>MPS)",rttAppToMps_));
        return str.toString();
    }
    /**
     * Overwrites only the network and system fields; the capture and video stream fields keep
     * their values.
     */
    public synchronized void set(
            long recvPakcetsDTS
            , long recvBytesDTS
            , long sendPacketsDTS
            , long sendBytesDTS
            , long packetsInQueueDTS
            , long recvPakcetsAudio
            , long recvBytesAudio
            , long sendPacketsAudio
            , long sendBytesAudio
            , long packetsInQueueAudio
            , long recvPakcetsCSS
            , long recvBytesCSS
            , long sendPacketsCSS
            , long sendBytesCSS
            , long packetsInQueueCSS
            , float cpuUsage
            , float useMemory
            , int fps
    ){
        recvPakcetsDTS_  = recvPakcetsDTS;
        recvBytesDTS_    = recvBytesDTS;
        sendPacketsDTS_  = sendPacketsDTS;
        sendBytesDTS_    = sendBytesDTS;
        packetsInQueueDTS_ = packetsInQueueDTS;
        recvPakcetsAudio_  = recvPakcetsAudio;
        recvBytesAudio_    = recvBytesAudio;
        sendPacketsAudio_  = sendPacketsAudio;
        sendBytesAudio_    = sendBytesAudio;
        packetsInQueueAudio_ = packetsInQueueAudio;
        recvPakcetsCSS_  = recvPakcetsCSS;
        recvBytesCSS_    = recvBytesCSS;
        sendPacketsCSS_  = sendPacketsCSS;
        sendBytesCSS_    = sendBytesCSS;
        packetsInQueueCSS_ = packetsInQueueCSS;
        cpuUsage_    = cpuUsage;
        useMemory_    = useMemory;
        fps_ = fps;
    }
    /**
     * Copies every field, capture and stream figures included, through the source's getters. It
     * holds this object's lock, and clone supplies the source's lock.
     */
    private synchronized void set(StatInfo info){
        recvPakcetsDTS_  = info.recvPakcetsDTS();
        recvBytesDTS_    = info.recvBytesDTS();
        sendPacketsDTS_  = info.sendPacketsDTS();
        sendBytesDTS_    = info.sendBytesDTS();
        packetsInQueueDTS_ = info.packetsInQueueDTS();
        recvPakcetsAudio_  = info.recvPakcetsAudio();
        recvBytesAudio_    = info.recvBytesAudio();
        sendPacketsAudio_  = info.sendPacketsAudio();
        sendBytesAudio_    = info.sendBytesAudio();
        packetsInQueueAudio_ = info.packetsInQueueAudio();
        recvPakcetsCSS_  = info.recvPakcetsCSS();
        recvBytesCSS_    = info.recvBytesCSS();
        sendPacketsCSS_  = info.sendPacketsCSS();
        sendBytesCSS_    = info.sendBytesCSS();
        packetsInQueueCSS_ = info.packetsInQueueCSS();
        cpuUsage_    = info.cpuUsage();
        useMemory_    = info.useMemory();
        fps_ = info.fps();

        captureFrameCountSum_ = info.captureFrameCountSum();
        captureFrameBytesSum_ = info.captureFrameBytesSum();
        captureKeyFrameCountSum_ = info.captureKeyFrameCountSum();
        captureFrameCountPER_ = info.captureFrameCountPER();
        captureFrameBytesPER_ = info.captureFrameBytesPER();
        captureKeyFrameCountPER_ = info.captureKeyFrameCountPER();
        captureFrameCount_ = info.captureFrameCount();
        captureFrameBytes_ = info.captureFrameBytes();
        captureKeyFrameCount_ = info.captureKeyFrameCount();
        
        vtxCumPackets_ = info.vtxCumPackets();
        vtxCumLostPackets_ = info.vtxCumLostPackets();
        vtxCumDelayPackets_ = info.vtxCumDelayPackets();
        vtxJitter_ = info.vtxJitter();
        vrxCumPacketsAtRemote_ = info.vrxCumPacketsAtRemote();
        vrxCumPackets_ = info.vrxCumPackets();
        vrxCumLostPackets_ = info.vrxCumLostPackets();
        vrxCumDelayPackets_ = info.vrxCumDelayPackets();
        vrxJitter_ = info.vrxJitter();
        rttAppToMps_ = info.rttAppToMps();
    }
    /**
     * Both locks are held during the copy, so the snapshot reflects no partly finished
     * synchronized update. The copy is a separate object that later updates to the singleton do
     * not touch.
     */
    @Override
    public synchronized StatInfo clone(){
        StatInfo clone = new StatInfo();
        clone.set(this);
        return clone;
    }

    /**
     * Lazy-holder idiom: instance is created only when getInstance first touches this class.
     */
    private static class StatInfoHolder {
        public static final StatInfo instance = new StatInfo();
    }

    /**
     * Called once per captured frame. For example, frames of 1000, 500 and 500 bytes, the first a
     * key frame, leave count 3, bytes 2000 and key count 1.
     */
    public synchronized void addCaptureVideoStatInfo(int length, boolean isKeyFrame) {
        captureFrameCount_ ++;
        captureFrameBytes_ += length;
        if (isKeyFrame){
            captureKeyFrameCount_ ++;
        }
    }

    /**
     * Each counter moves to PER, is added to Sum, and is then zeroed, in that order; zeroing first
     * would record an empty interval. Continuing the example, PER becomes 3, Sum grows by 3 and
     * the open count returns to 0.
     */
    public synchronized void makeCaptureStat() {
        captureFrameCountPER_ = captureFrameCount_;
        captureFrameCountSum_+= captureFrameCountPER_;
        captureFrameCount_ =0;

        captureFrameBytesPER_ = captureFrameBytes_;
        captureFrameBytesSum_+= captureFrameBytesPER_;
        captureFrameBytes_ = 0;

        captureKeyFrameCountPER_ = captureKeyFrameCount_;
        captureKeyFrameCountSum_ += captureKeyFrameCountPER_;
        captureKeyFrameCount_ = 0;

    }

    /**
     * Assigns rather than adds, so the arguments become the new receive lost and delay totals. The
     * int values widen to long.
     */
    public synchronized void addDecodingInfo(int intLostPackets, int intDelayPackets) {
        vrxCumLostPackets_ = intLostPackets;
        vrxCumDelayPackets_ = intDelayPackets;
    }

    /**
     * Clears only the video stream figures and RTT; the socket, system and capture fields stay as
     * they are.
     */
    public void resetStreamStats() {
        vtxCumPackets_ = 0;     
        vtxCumLostPackets_ = 0;
        vtxCumDelayPackets_ = 0;
        vtxJitter_ = 0;         

        vrxCumPacketsAtRemote_ = 0;
        vrxCumPackets_ = 0;     
        vrxCumLostPackets_ = 0; 
        vrxCumDelayPackets_ = 0;
        vrxJitter_ = 0;         

        rttAppToMps_ = 0;
    }

    /**
     * Reads and resets each present socket's counters, samples the system, and stores the results.
     * Slots that are null are skipped.
     */
    public void makeStatAndReset(Context context) {
        TSocket.StatInfo statInfoDTS = null;
        TSocket.StatInfo statInfoAudio = null;
        TSocket.StatInfo statInfoCSS = null;
        // 소켓 배열: 0 = DTS, 1 = CSS, 2 = Audio
        if(com.BriteTor.Ta.Main.getInstance().getSocket()[0] != null)
        {
            statInfoDTS = com.BriteTor.Ta.Main.getInstance().getSocket()[0].getStateAndReset();

        }
        if(com.BriteTor.Ta.Main.getInstance().getSocket()[2]!= null) {
            statInfoAudio = com.BriteTor.Ta.Main.getInstance().getSocket()[2].getStateAndReset();

        }
        if(com.BriteTor.Ta.Main.getInstance().getSocket()[1] != null) {
            statInfoCSS= com.BriteTor.Ta.Main.getInstance().getSocket()[1].getStateAndReset();

        }
        // CPU, memory and fps are sampled on every call, even when they will not be stored.
        float cpuUsage = SystemInfo.cpuUsage();
        float useMemory = SystemInfo.usedMemory(context, true);
        int fps = 0;
        // With no media delegate, fps stays 0.
        if (com.BriteTor.Ta.Main.getInstance().getMediaDelegate() != null) {
            fps = com.BriteTor.Ta.Main.getInstance().getMediaDelegate().readFrameCountAndReset();
        }
        // Values are stored only when both DTS and CSS stats exist; otherwise this round's
        // readings are dropped and the old values stay. A missing Audio socket stores zeros in the
        // Audio fields.
        if(statInfoDTS != null && statInfoCSS != null){
            set(
                  statInfoDTS.getRecvPakcets()
                    , statInfoDTS.getRecvBytes()
                    , statInfoDTS.getSendPackets()
                    , statInfoDTS.getSendBytes()
                    , statInfoDTS.getPacketsInQueue()
                    , statInfoAudio == null ? 0 : statInfoAudio.getRecvPakcets()
                    , statInfoAudio == null ? 0 : statInfoAudio.getRecvBytes()
                    , statInfoAudio == null ? 0 : statInfoAudio.getSendPackets()
                    , statInfoAudio == null ? 0 : statInfoAudio.getSendBytes()
                    , statInfoAudio == null ? 0 : statInfoAudio.getPacketsInQueue()
                    , statInfoCSS.getRecvPakcets()
                    , statInfoCSS.getRecvBytes()
                    , statInfoCSS.getSendPackets()
                    , statInfoCSS.getSendBytes()
                    , statInfoCSS.getPacketsInQueue()
                    , cpuUsage
                    , useMemory
                    , fps
            );
        }
        // The capture interval closes whether or not the socket values were stored.
        makeCaptureStat();
    }
}
