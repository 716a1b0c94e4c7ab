/*
 * UDP transport built on TSocket that sends and receives datagrams over one connected
 * DatagramSocket. connect may rewrite the host to an IPv6 form on non-Wi-Fi networks, opens the
 * socket, then starts a sender thread that drains only the control queue and a receiver thread
 * that reads datagrams into pooled buffers and puts them on recvQueue_ for the base worker. Either
 * thread reports a closed connection to its listener, or to Main when it has none, if it fails
 * while inClosing_ is false. disconnect sets inClosing_ before closing so teardown errors go
 * unreported.
 */
package com.BriteTor.Ta.socket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.BriteTor.Ta.Main;
import com.BriteTor.Ta.TPacket;
import com.BriteTor.Ta.Utils.HBThread;
import com.BriteTor.Ta.Utils.ManagedByteBuffer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

public class UDPSocket extends TSocket
{
    private final static String LOG_TAG = "Ta.Socket.UDPSocket";

    private DatagramSocket socket_ = null;
    private Thread sendThread_ = null;
    private Thread recvThread_ = null;
    private Context parent_ = null;
    /**
     * True until the first SocketException in connect; while true, connect may rewrite the host,
     * and after a failure it stays false for later connects as well.
     */
    private boolean tryFirst = true;

    public UDPSocket(int socketID, BlockingQueue<ManagedByteBuffer> recvQueue, Handler handler, PacketProcessListener outListener, Context context)
    {
        super( socketID, recvQueue, handler, outListener, 8192, 1000, 1200, 2 );
        parent_ = context;
    }

    public UDPSocket(int socketID, BlockingQueue<ManagedByteBuffer> recvQueue, ConnectionListener connectionListener, PacketProcessListener outListener, Context context)
    {
        super( socketID, recvQueue, connectionListener, outListener, 8192, 1000, 1200, 2 );
        parent_ = context;
    }

    @Override
    public boolean connect(String IP, int port)
    {
        // Runs the base setup first; on the retry it runs again, replacing the worker and
        // resetting host_ to the given IP before any rewrite.
        super.connect( IP, port );

        try
        {
            // Only on the first attempt, on an active network that is not Wi-Fi and judged not
            // IPv4 only, is the host turned into its 64:FF9B:: form; the retry uses the plain
            // address.
            if( tryFirst == true )
            {
                ConnectivityManager mCM = (ConnectivityManager) parent_.getSystemService( Context.CONNECTIVITY_SERVICE );
                NetworkInfo activeNI = mCM.getActiveNetworkInfo();

                if( activeNI != null )
                {
                    int netType = activeNI.getType();

                    if( netType != ConnectivityManager.TYPE_WIFI )
                    {
                        if(!getMobileIPVersion())
                            host_ = getIPVersion6(host_);
                    }
                }
            }

            sa_ = new InetSocketAddress(host_, port_);
            if (sa_ == null)
                return false;

            socket_ = new DatagramSocket();

            // connect( IP, port ) 이 구문은, this DatagramSocket 의 peer 주소를 설정해 주는 것이다.
            socket_.connect( sa_ );

            socket_.setReceiveBufferSize(65535);

            // Both threads capture connectionListener_ here; isConnected_ becomes true only after
            // they start, so send drops packets until then.
            sendThread_ = new HBThread( "UDP.SEND", new RunnableSender(this, connectionListener_));
            sendThread_.start();

            recvThread_ = new HBThread( "UDP.RECV", new RunnableReceiver(this, connectionListener_));
            recvThread_.start();

            isConnected_ = true;

        } catch (SocketException e)
        {
            // A SocketException closes any half-opened socket and retries once with tryFirst
            // false; a second failure returns false.
            if( socket_ != null )
            {
                socket_.close();
                socket_ = null;
            }

            if( tryFirst )
            {
                tryFirst = false;
                return connect(IP, port);

            } else {
                return false;
            }
        }

        // A successful retry notifies from inside the recursive call and returns from there, so
        // the listener hears of success once.
        if (connectionListener_ != null)
            connectionListener_.onConnectSuccess(this);

        return true;
    }

    @Override
    public void disconnect()
    {
        // Set first so the sender and receiver, which fail once interrupted or once the socket
        // closes, do not report the connection as closed.
        inClosing_ = true;

        if (sendThread_ != null)
        {
            sendThread_.interrupt();
            sendThread_ = null;
        }

        if (recvThread_ != null)
        {
            recvThread_.interrupt();
            recvThread_ = null;
        }


        // Closing unblocks a receiver waiting in receive; any error from close is ignored.
        if (socket_ != null)
        {
            try {
                socket_.close();
            } catch (Exception e) {
            }

            socket_ = null;
        }

        isConnected_ = false;

        // Base cleanup stops the worker and empties all queues after the I/O threads have been
        // told to stop.
        super.disconnect();
    }

    @Override
    public void shutdown()
    {
        // Closes the socket but leaves socket_ and isConnected_ unchanged; a blocked receive then
        // fails and, unless inClosing_ is set, the receiver reports the connection closed.
        if( socket_ == null )
            return;

        socket_.close();

        super.shutdown();
    }

    @Override
    public String localIP()
    {
        // The check keeps socket_ from being used after disconnect, which nulls it and clears
        // isConnected_ together.
        if (!isConnected_)
            return "";

        return socket_.getLocalAddress().getHostAddress();
    }

    @Override
    public String remoteIP()
    {
        if (!isConnected_)
            return "";

        return socket_.getInetAddress().getHostAddress();
    }

    @Override
    public void send(byte[] packet)
    {
        if( packet == null )
            return;

        // 1. 연결이 안되어 있으면 그냥 버린다.
        if( isConnected_ == false )
            return;

        // Every packet goes to the control queue whatever its command, because RunnableSender
        // drains only that queue; put blocks while 100 packets wait.
        try {
            // UDP Packet 들이 송신되는 통로가 1개 밖에 없다.
            sendQueue_[TFQUEUE_CONTROL].put(packet);

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the sender thread. Command 16 packets leave sentCount_ unchanged, so they never stop
     * needSendLiveSignal from returning true. Only the header's length is sent, and a header
     * length beyond the array drops the packet without touching socketState_.
     */
    public void sendReal( byte[] packet ) throws Exception
    {
        if( TPacket.GetCommand(packet) != 16 )
        {
            // Live Signal 패킷은 Count 에서 제외한다.
            sentCount_++;
        }
        int len = TPacket.GetPacketLength( packet );

        if( len > packet.length )
            return;

        DatagramPacket datagram = new DatagramPacket( packet, len );
        socket_.send( datagram );
        socketState_.sendPacket( len );
    }

    /**
     * Sole consumer of the control queue; its loop ends on interrupt or on the first send error.
     */
    class RunnableSender implements Runnable
    {
        private TSocket owner_;
        private ConnectionListener listener_;
        private boolean running_ = false;

        public RunnableSender(UDPSocket socket, ConnectionListener listener)
        {
            owner_ = socket;
            listener_ = listener;
        }

        @Override
        public void run()
        {
            try
            {
                running_ = true;

                while( running_ && !Thread.currentThread().isInterrupted() )
                {
                    byte[] packet = sendQueue_[TFQUEUE_CONTROL].take();

                    if( packet == null )
                        continue;

                    sendReal( packet );

                }
            }
            catch (InterruptedException e)
            {
                // Interruption comes from disconnect and ends the thread without any report.
                stop();
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "RunnableSender thread Error." + socketID_, e);

                // Failures during disconnect are not reported; others go to the listener, or to
                // Main when there is none.
                if( inClosing_ == false )
                {
                    if( listener_ != null )
                    {
                        listener_.onConnectClosed(owner_);
                    }
                    else
                    {
                        Main.getInstance().onConnectClosed(socketID_);
                    }
                }
            }
        }

        public void stop()
        {
            running_ = false;
        }
    }

    /**
     * Reads one datagram per loop into a pooled buffer and hands the buffer to recvQueue_ for the
     * base worker.
     */
    class RunnableReceiver implements Runnable
    {
        private TSocket owner_;
        private ConnectionListener listener_;
        private boolean running_ = false;

        public RunnableReceiver(UDPSocket socket, ConnectionListener listener)
        {
            owner_ = socket;
            listener_ = listener;
        }

        private int ReadSocket( byte[] packet, int start, int len ) throws Exception
        {
            // The datagram wraps the given array, so the data lands directly in the pooled buffer;
            // getLength gives the bytes actually received.
            DatagramPacket datagram = new DatagramPacket( packet, start, len );
            socket_.receive( datagram );
            int reads = datagram.getLength();

            return reads;
        }

        @Override
        public void run()
        {
            running_ = true;
            ManagedByteBuffer rcvBuf = null;

            try
            {
                while( running_ && !Thread.currentThread().isInterrupted() )
                {
                    rcvBuf = mPool.borrowBuffer();
                    byte[] bytes = rcvBuf.bytes();

                    int reads = ReadSocket( bytes, 0, 8192 );
                    // A negative count ends the loop after returning the buffer to the pool.
                    if( reads < 0 )
                    {
                        rcvBuf.releaseBuffer();
                        break;
                    }

                    // Statistics use the length in the packet header, not the count returned by
                    // ReadSocket.
                    int packetLength = TPacket.GetPacketLength( bytes );
                    socketState_.recvPakcet( packetLength );

                    if( recvQueue_ == null ) {
                        rcvBuf.releaseBuffer();
                        rcvBuf = null;
                        continue;
                    }
                    recvQueue_.put( rcvBuf );
                    // Once queued the buffer belongs to the queue, so the local is cleared to keep
                    // the catch blocks from releasing it a second time.
                    rcvBuf = null;
                }
            }
            catch (InterruptedException e)
            {
                // A buffer still held here was borrowed but never queued, so it goes back to the
                // pool.
                if( rcvBuf != null )
                    rcvBuf.releaseBuffer();
                stop();
            }
            catch (Exception e)
            {
                if( rcvBuf != null )
                    rcvBuf.releaseBuffer();
                // Same rule as the sender: only failures outside disconnect are reported.
                if( inClosing_ == false )
                {
                    if( listener_ != null )
                    {
                        listener_.onConnectClosed(owner_);
                    }
                    else
                    {
                        Main.getInstance().onConnectClosed(socketID_);
                    }
                }
            }
        }

        public void stop()
        {
            running_ = false;
        }
    }
}
