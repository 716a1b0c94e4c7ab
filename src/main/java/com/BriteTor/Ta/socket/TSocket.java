/*
 * Base transport that sorts outgoing packets into four priority send queues and hands received
 * packets to a listener on a worker thread. send picks a queue from the packet's command, drops
 * packets while not connected, and blocks when that queue is full; subclasses drain the queues and
 * fill recvQueue_. connect starts the worker that takes from recvQueue_ and calls
 * PacketProcessListener.onSocketReceive, and disconnect interrupts it and empties all queues.
 * Traffic counters live in a shared StatInfo that getStateAndReset snapshots and zeroes. Static
 * helpers list the device's non-loopback addresses and judge whether the mobile network is IPv4
 * only.
 */
package com.BriteTor.Ta.socket;

import android.os.Handler;
import android.util.Log;

import com.BriteTor.Ta.TPacket;
import com.BriteTor.Ta.Utils.HBThread;
import com.BriteTor.Ta.Utils.Logout;
import com.BriteTor.Ta.Utils.ManagedByteBuffer;
import com.BriteTor.Ta.Utils.ManagedByteBufferPool;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class TSocket
{
    private static final String LOG_TAG = "Ta.TSocket";
    protected int socketID_;
    /**
     * Written only by subclasses; while it is false, send discards every packet.
     */
    protected boolean isConnected_;
    protected ConnectionListener connectionListener_ = null;
    protected PacketProcessListener mPacketProcessListener = null;
    /**
     * Counters updated by subclasses for each packet sent or received; getStateAndReset locks on
     * this object.
     */
    protected StatInfo socketState_ = new StatInfo();

    protected InetSocketAddress sa_ = null;
    protected Thread mPacketProcessThread = null;
    protected String host_ = null;
    protected int port_ = -1;

    /**
     * Number of send queues; the four TFQUEUE_ indexes below run from 0 to 3 and index sendQueue_.
     */
    protected static final int TF_MEDIA_QUEUE_COUNT = 4;
    public static final int TFQUEUE_CONTROL = 0;
    public static final int TFQUEUE_AUDIO = TFQUEUE_CONTROL + 1;
    public static final int TFQUEUE_VIDEO = TFQUEUE_AUDIO + 1;
    public static final int TFQUEUE_FILE = TFQUEUE_VIDEO + 1;


    /**
     * One bounded queue per TFQUEUE_ index, filled by send and drained by a subclass sender
     * thread.
     */
    protected BlockingQueue<byte[]>[] sendQueue_;
    /**
     * Received packets waiting for the worker thread; once a buffer is put here the producer no
     * longer releases it.
     */
    protected BlockingQueue<ManagedByteBuffer> recvQueue_ = null;
    protected ManagedByteBufferPool mPool = null;

    /**
     * Count of sent packets since needSendLiveSignal last ran; UDPSocket.sendReal does not count
     * command 16.
     */
    protected int sentCount_ = 0;
    /**
     * True during disconnect so that I/O errors caused by closing are not reported as lost
     * connections.
     */
    protected boolean inClosing_ = false;
    /**
     * Media time of the newest video packet with command 8 and option bits 2 and 4 both set, or
     * Long.MAX_VALUE after a video backlog is flushed.
     */
    protected long mLatestReadyKeyFrameMediaTime = 0;
    protected long mLastSendingMediaTime = 0;

    public interface ConnectionListener
    {
        public void onConnectSuccess(TSocket socket);
        public void onConnectFail(TSocket socket);
        public void onConnectClosed(TSocket socket);
    }

    public interface PacketProcessListener
    {
        void onSocketReceive( ManagedByteBuffer packet_source ) throws Exception;
    }

    /**
     * Plain counters with no locking of their own; callers wanting a consistent snapshot go
     * through getStateAndReset.
     */
    public class StatInfo implements Cloneable
    {
        private long recvPakcets_ = 0;
        private long recvBytes_ = 0;
        private long sendPackets_ = 0;
        private long sendBytes_ = 0;
        private long packetsInQueue_ = 0;

        public long getRecvPakcets()
        {
            return recvPakcets_;
        }

        public long getRecvBytes()
        {
            return recvBytes_;
        }

        public long getSendPackets()
        {
            return sendPackets_;
        }

        public long getSendBytes()
        {
            return sendBytes_;
        }

        public long getPacketsInQueue()
        {
            return packetsInQueue_;
        }

        public void setPacketsInQueue(long count)
        {
            packetsInQueue_ = count;
        }

        public void reset()
        {
            recvPakcets_ = 0;
            recvBytes_ = 0;
            sendPackets_ = 0;
            sendBytes_ = 0;
            packetsInQueue_ = 0;
        }

        public void recvPakcet(int bytes)
        {
            recvBytes_ += bytes;
            recvPakcets_++;
        }

        public void sendPacket(int bytes)
        {
            sendBytes_ += bytes;
            sendPackets_++;
        }

        /**
         * Copies the fields into a fresh instance instead of calling Object.clone, so no
         * CloneNotSupportedException can arise.
         */
        @Override
        public StatInfo clone()
        {
            StatInfo newInfo = new StatInfo();
            newInfo.recvPakcets_ = this.recvPakcets_;
            newInfo.recvBytes_ = this.recvBytes_;
            newInfo.sendPackets_ = this.sendPackets_;
            newInfo.sendBytes_ = this.sendBytes_;
            newInfo.packetsInQueue_ = this.packetsInQueue_;
            return newInfo;
        }
    }

    /**
     * Reads command and sub command from the packet header and delegates to the two-argument form.
     */
    protected static int getCommandPriority(byte[] packet)
    {
        return getCommandPriority(TPacket.GetCommand(packet), TPacket.GetSubCommand(packet));
    }

    // Maps a packet command (and sub command) to the send queue it belongs to.
    public static int getCommandPriority(int Command, int subCommand)
    {
        // Any command not listed falls through to the control queue, so unknown commands always
        // get TFQUEUE_CONTROL (0).
        int ql = TSocket.TFQUEUE_CONTROL;

        switch (Command)
        {
            case -2:
            case 9:
            case 11:
            case 12:
            case 24:
            case 50:
            case 52:
                ql = TFQUEUE_AUDIO;
                break;

            case 8:
            case 10:
            case 13:
            case 51:
                ql = TFQUEUE_VIDEO;
                break;

            case 14:
                ql = TFQUEUE_FILE;
                break;

            // Command 23 is split by sub command: sub command 1 gives TFQUEUE_VIDEO (2), sub
            // command 2 gives TFQUEUE_AUDIO (1), and any other value gives TFQUEUE_CONTROL (0).
            case 23:
                switch (subCommand)
                {
                    case 0:
                        ql = TFQUEUE_CONTROL;
                        break;
                    case 1:
                        ql = TFQUEUE_VIDEO;
                        break;
                    case 2:
                        ql = TFQUEUE_AUDIO;
                        break;
                    default:
                        ql = TFQUEUE_CONTROL;
                        break;
                }
                break;

            default:
                ql = TFQUEUE_CONTROL;
        }

        return ql;
    }

    /**
     * Each of the four send queues and the receive queue is an ArrayBlockingQueue bounded to 100
     * entries, so producers block when one is full. The last four arguments only configure the
     * buffer pool, which is named after the socket ID.
     */
    protected TSocket(int socketID, BlockingQueue<ManagedByteBuffer> recvQueue, Handler handler, PacketProcessListener outListener,
            int sendQueueInitialCount, int sendQueueMaxCount, int packetMaxSize, long sendQueuePollTimeout )
    {
        socketID_ = socketID;
        sendQueue_ = new ArrayBlockingQueue[TF_MEDIA_QUEUE_COUNT];
        for (int i = 0; i < TF_MEDIA_QUEUE_COUNT; i++)
            sendQueue_[i] = new ArrayBlockingQueue<byte[]>( 100 );

        mPacketProcessListener = outListener;
        mPool = new ManagedByteBufferPool( "Socket #" + socketID_, sendQueueInitialCount, sendQueueMaxCount, packetMaxSize, sendQueuePollTimeout );
        recvQueue_ = new ArrayBlockingQueue<ManagedByteBuffer>( 100 );
    }

    /**
     * Same setup as the other constructor, plus storing the connection listener.
     */
    protected TSocket(int socketID, BlockingQueue<ManagedByteBuffer> recvQueue, ConnectionListener connectionListener, PacketProcessListener outListener,
            int sendQueueInitialCount, int sendQueueMaxCount, int packetMaxSize, long sendQueuePollTimeout )
    {
        socketID_ = socketID;
        connectionListener_ = connectionListener;
        sendQueue_ = new ArrayBlockingQueue[TF_MEDIA_QUEUE_COUNT];
        for (int i = 0; i < TF_MEDIA_QUEUE_COUNT; i++)
            sendQueue_[i] = new ArrayBlockingQueue<byte[]>( 100 );

        mPacketProcessListener = outListener;
        mPool = new ManagedByteBufferPool( "Socket #" + socketID_, sendQueueInitialCount, sendQueueMaxCount, packetMaxSize, sendQueuePollTimeout );
        recvQueue_ = new ArrayBlockingQueue<ManagedByteBuffer>( 100 );
    }

    /**
     * UDPSocket threads copy the listener when connect creates them, so a listener set here
     * reaches them only on the next connect.
     */
    public void setConnectionListener( ConnectionListener listener )
    {
        connectionListener_ = listener;
    }

    /**
     * Clones and zeroes the counters inside one synchronized block, so the result holds the
     * traffic since the previous call; it stays null only if the clone throws.
     */
    public StatInfo getStateAndReset()
    {
        StatInfo lastState = null;
        synchronized( socketState_ )
        {
            try
            {
                lastState = socketState_.clone();
            }
            catch (Exception e)
            {
            }

            socketState_.reset();
        }
        return lastState;
    }

    public boolean isConnected()
    {
        return isConnected_;
    }

    public int socketID()
    {
        return socketID_;
    }

    /**
     * Stores the target and restarts the packet worker; any previous worker is interrupted first
     * so only one thread drains recvQueue_. Always returns true, since opening a socket and
     * setting isConnected_ are left to subclasses, which call this first.
     */
    public boolean connect(String IP, int port)
    {
        inClosing_ = false;

        host_ = IP;
        port_ = port;

        if( mPacketProcessThread != null ) {
            mPacketProcessThread.interrupt();
            mPacketProcessThread = null;
        }

        mPacketProcessThread = new HBThread( "SOC.WORKER",
                new RunnablePacketProcess( this, recvQueue_, mPacketProcessListener ) );
        mPacketProcessThread.start();
        return true;
    }

    public void stop()
    {
        disconnect();
    }

    public void shutdown()
    {
    }

    /**
     * Stops the worker and discards every queued packet in both directions.
     */
    public void disconnect()
    {
        if( mPacketProcessThread != null ) {
            mPacketProcessThread.interrupt();
            mPacketProcessThread = null;
        }

        recvQueue_.clear();

        for( int i=0; i<TF_MEDIA_QUEUE_COUNT; i++ )
            sendQueue_[i].clear();
    }

    public String localIP()
    {
        return "";
    }

    public String remoteIP()
    {
        return "";
    }

    public void send(byte[] packet)
    {
        if( packet == null )
            return;

        // The queue is chosen before the connection check, but nothing is queued while
        // disconnected.
        int ql = getCommandPriority( packet );

        // 1. 연결이 안되어 있으면 그냥 버린다.
        if( isConnected_ == false)
            return;

        if( ql == TSocket.TFQUEUE_VIDEO ) {
            // 2. 송신 대기 중인 영상 패킷이 너무 많이 쌓여 있다면, 큐를 클리어하고
            //   다음 키 프레임까지 전송하지 않도록 한다.
            if ( sendQueue_[ql].size() > 50 )
            {
                Logout.d( LOG_TAG, "영상 패킷이 50개 넘게 쌓여 있어서 다음 키프레임까지 큐를 비우고 전송하지 않도록 한다. [" + sendQueue_[ql].size() + "]" );
                sendQueue_[ql].clear();
                mLatestReadyKeyFrameMediaTime = Long.MAX_VALUE;
            }

            // Only a command 8 packet with both option bits 2 and 4 set records its media time,
            // which is the only place the value drops again after a flush set it to
            // Long.MAX_VALUE.
            if( 8 == TPacket.GetCommand( packet ) ) {
                byte MediaOption = TPacket.GetMediaOption( packet );
                if( (( MediaOption & 2 ) == 2) &&
                    (( MediaOption & 4 ) == 4) ) {
                    mLatestReadyKeyFrameMediaTime = TPacket.GetMediaTime( packet );
                }
            }
        }

        // put() waits while the queue holds 100 packets. An interrupt drops the packet; the flag is
        // kept, so a sending thread that was told to stop (CaptureAudio's MIC.ENC) still ends.
        try {
            sendQueue_[ql].put(packet);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Blocks until a packet is queued; returns null only when no receive queue exists.
     */
    public ManagedByteBuffer Receive() throws InterruptedException
    {
        if( recvQueue_ == null )
            return null;
        return recvQueue_.take();
    }

    /**
     * Returns true when no counted packet was sent since the previous call, and resets the count
     * either way. For example, after three data packets it returns false, and a second call with
     * nothing sent in between returns true.
     */
    public synchronized boolean needSendLiveSignal()
    {
        if( sentCount_ < 1 ) {
            sentCount_ = 0;
            return true;
        }

        sentCount_ = 0;
        return false;
    }

    /**
     * Collects the text form of each non-loopback address on every interface; if enumeration
     * throws, the addresses gathered so far are returned.
     */
    public static ArrayList<String> getMobileIP()
    {
        ArrayList<String> ipList = new ArrayList<String>();
        try
        {
            for( Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
            {
                NetworkInterface intf = en.nextElement();
                for( Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress())
                    {
                        String ip = inetAddress.getHostAddress().toString();
                        ipList.add(ip);
                        Log.d(LOG_TAG, "getMobileIP() " + ip);
                    }
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ipList;
    }

    public static String getIPVersion6(String IP)
    {
        String ipv6 = "";

        int p1 = IP.indexOf(".");
        int p2 = IP.indexOf(".", p1 + 1);
        int p3 = IP.indexOf(".", p2 + 1);

        String ip1 = IP.substring(0, p1);
        String ip2 = IP.substring(p1 + 1, p2);
        String ip3 = IP.substring(p2 + 1, p3);
        String ip4 = IP.substring(p3 + 1, IP.length());

        int ip1_Int = Integer.parseInt(ip1);
        int ip2_Int = Integer.parseInt(ip2);
        int ip3_Int = Integer.parseInt(ip3);
        int ip4_Int = Integer.parseInt(ip4);

        ipv6 = String.format("64:FF9B::%02X%02X:%02X%02X", ip1_Int, ip2_Int, ip3_Int, ip4_Int);

        return ipv6;
    }

    public boolean getMobileIPVersion()
    {
        ArrayList<String> ipList = getMobileIP();
        boolean isIPv4 = true;

        if( ipList == null || ipList.size() <= 0 )
            return isIPv4;

        for( String ip : ipList )
        {
            if( ip.equalsIgnoreCase( "192.0.0.4" ) )
            {
                isIPv4 = false;
            }

            if( ip.contains( "2001:" ) ) // IPv6
                isIPv4 = false;

            if( ip.startsWith( "2" ) && ip.contains( ":" ) ) // IPv6
                isIPv4 = false;
        }
        return isIPv4;
    }

    /**
     * Worker started by connect; it runs onSocketReceive on its own thread, so listener work never
     * blocks the thread that fills recvQueue_.
     */
    class RunnablePacketProcess implements Runnable
    {
        private PacketProcessListener listener_;
        private BlockingQueue<ManagedByteBuffer> mRecvQueue;
        private TSocket owner_;

        public RunnablePacketProcess( TSocket socket, BlockingQueue<ManagedByteBuffer> recvQueue, PacketProcessListener listener )
        {
            owner_ = socket;
            listener_ = listener;
            mRecvQueue = recvQueue;
        }

        @Override
        public void run()
        {
            try
            {
                // An exception from onSocketReceive is printed and the worker goes on with the
                // next packet. Interruption ends it without a stack trace.
                while (!Thread.currentThread().isInterrupted())
                {
                    // 원격에서 수신된 패킷을 응용 영역으로 넘긴다.
                    ManagedByteBuffer packet = mRecvQueue.take();
                    try
                    {
                        listener_.onSocketReceive(packet);
                    }
                    catch( InterruptedException e )
                    {
                        // Rethrown so an interrupt surfacing inside the listener ends the loop
                        // instead of being caught below as an ordinary error.
                        throw e;
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch (InterruptedException e)
            {
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }

            Log.d( "TSocket", "#" + owner_.socketID() + " Socket packet process thread stop." );
        }
    }
}
