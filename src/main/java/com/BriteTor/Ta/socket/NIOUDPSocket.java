/*
 * Carries packets over a non-blocking UDP DatagramChannel. connect opens a channel and selector,
 * then starts a sender thread that drains sendQueue_[0] through sendReal and a receiver thread
 * that waits on the selector and hands filled pooled buffers to recvQueue_. send only enqueues, so
 * every write runs on the sender thread. If setup throws, connect closes what it opened and
 * retries once with tryFirst cleared. doDisconnect sets inClosing_ before stopping the threads, so
 * their exception handlers do not report a closed connection.
 */
package com.BriteTor.Ta.socket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.BriteTor.Ta.Functions;
import com.BriteTor.Ta.Main;
import com.BriteTor.Ta.TPacket;
import com.BriteTor.Ta.Utils.HBThread;
import com.BriteTor.Ta.Utils.ManagedByteBuffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;

public class NIOUDPSocket extends TSocket {
    private static final String TAG = "Ta.Socket.NIOUDPSocket";

    private static final long TIME_OUT = 1000 * 10;

    private DatagramChannel mChannel;
    private Selector mSelector;

    private Thread sendThread_ = null;
    private Thread recvThread_ = null;

    /**
     * Starts true and is cleared on the first failed connect. It is never set back in this class,
     * so once cleared the IPv6 rewrite of host_ is skipped on all later connects.
     */
    private boolean tryFirst = true;

    private Context parent_;

    public NIOUDPSocket(int socketId, BlockingQueue<ManagedByteBuffer> queue, ConnectionListener connectionListener, PacketProcessListener packetListener, Context parent) {
        super(socketId, queue, connectionListener, packetListener, 8*1024, 1000, 1200, 2);
        parent_ = parent;
    }

    public NIOUDPSocket(int socketId, BlockingQueue<ManagedByteBuffer> queue, Handler handler, PacketProcessListener packetListener, Context parent) {
        super(socketId, queue, handler, packetListener, 8*1024, 1000, 1200, 2);
        parent_ = parent;
    }

    @Override
    public boolean connect(String host, int port) {
        super.connect(host, port);

        // The previous channel and selector are held so they are closed only after the new ones
        // are open and registered. If setup fails, both the old and the new pair are closed.
        DatagramChannel oldChannel = mChannel;
        Selector oldSelector = mSelector;

        try {

            if ( tryFirst ) {
                ConnectivityManager manager = (ConnectivityManager)parent_.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();

                // The host is rewritten only when an active network exists, it is not Wi-Fi, and
                // getMobileIPVersion returns false.
                if ( info != null && info.getType() != ConnectivityManager.TYPE_WIFI && getMobileIPVersion() == false ) {
                    host_ = getIPVersion6(host_);
                }
            }

            // The address is built from the host_ and port_ fields, not directly from the method
            // arguments.
            sa_ = new InetSocketAddress(host_, port_);

            mChannel = DatagramChannel.open();
            mSelector = Selector.open();

            // Selector registration needs a non-blocking channel; a blocking one makes register
            // throw.
            mChannel.configureBlocking(false);

            // Connecting a DatagramChannel limits it to datagrams from sa_ and lets write be
            // called without a target address.
            mChannel.connect(sa_);
            mChannel.register(mSelector, SelectionKey.OP_READ);

                // Old threads are interrupted before their channel is closed, and new threads
                // start only after that.
                if (sendThread_ != null) {
                    sendThread_.interrupt();
                    sendThread_ = null;
                }

                if (recvThread_ != null) {
                    recvThread_.interrupt();
                    recvThread_ = null;
                }

                closeQuietly(oldChannel, oldSelector);

                sendThread_ = new HBThread("TSOC.SEND", new RunnableSender(this, connectionListener_));
                sendThread_.start();

                recvThread_ = new HBThread("TSOC.RECV", new RunnableReceiver(this, connectionListener_));
                recvThread_.start();

                isConnected_ = true;
        }

        catch (SocketException se) {
            // Retries once by calling connect again with tryFirst false, which skips the rewrite
            // branch. A failure on that second call returns false.
            closeQuietly(oldChannel, oldSelector);
            closeQuietly(mChannel, mSelector);
            if ( tryFirst ) {
                tryFirst = false;

                return connect(host,port);
            } else {
                return false;
            }
        }
        catch (IOException ioe) {
            closeQuietly(oldChannel, oldSelector);
            closeQuietly(mChannel, mSelector);
            if ( tryFirst ) {
                tryFirst = false;

                return connect(host,port);
            } else {
                return false;
            }
        }

        // The listener hears only about success; a failed connect is reported through the false
        // return value.
        if ( connectionListener_ != null )
        {
            connectionListener_.onConnectSuccess(this);
        }

        return true;
    }

    private static void closeQuietly(DatagramChannel channel, Selector selector) {
        Functions.closeQuietly(channel);
        Functions.closeQuietly(selector);
    }

    private void doDisconnect() {
        // Set first so that exceptions raised while the threads die, such as a closed selector in
        // the receiver, are not reported as a lost connection.
        inClosing_ = true;

        if (sendThread_ != null) {
            sendThread_.interrupt();
            sendThread_ = null;
        }

        if (recvThread_ != null) {
            recvThread_.interrupt();
            recvThread_ = null;
        }

        try {
            mChannel.close();
            // wakeup releases a receiver blocked in select before the selector is closed.
            mSelector.wakeup();
            mSelector.close();
        } catch (IOException e) {
        }

        mChannel = null;

        isConnected_ = false;
    }

    @Override
    public void disconnect() {
        doDisconnect();
        super.disconnect();
    }

    @Override
    public void shutdown() {

        doDisconnect();

        super.shutdown();
    }

	@Override
    public String localIP() {
        try {
            return ((InetSocketAddress)mChannel.getLocalAddress()).getAddress().getHostAddress();
        }
        catch (Exception e) {
        }
        return "";
    }

	@Override
    public String remoteIP() {
        if (isConnected_ == false) {
            return "";
        }
        if ( sa_ == null )
        {
            return "";
        }
        return sa_.getHostName();
    }

    @Override
    public void send(byte[] data) {
        if ( data == null )
        {
            return;
        }
        if ( isConnected_ == false )
        {
            return;
        }
        try
        {
            sendQueue_[0].put(data);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the sender thread. Packets whose command is not 16 are counted in sentCount_. Only
     * the length stated in the packet header is written, so a 100-byte array whose header says 60
     * sends 60 bytes. A header saying 120 drops the packet without counting it in socketState_.
     */
    public void sendReal(byte[] data) throws Exception {
        int cmd = TPacket.GetCommand(data);
        if (cmd != 16) {
            sentCount_++;
        }

        int length = TPacket.GetPacketLength(data);

        if ( length > data.length )
        {
            return;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(data, 0, length);

        // A write IOException is only logged, and the length is still recorded below.
        try {
            mChannel.write(byteBuffer);
        } catch (IOException ioe) {
            Log.e(TAG, "realSend() exception.", ioe);
        }


        socketState_.sendPacket(length);
    }

    /**
     * take blocks until a packet arrives. An interrupt ends the loop through InterruptedException.
     * Any other exception from sendReal ends the thread and reports closure unless inClosing_ is
     * set, to the listener if one exists and otherwise to Main by socket id.
     */
    class RunnableSender implements Runnable {
        private boolean running_;
        private TSocket owner_;
        private ConnectionListener listener_;

        public RunnableSender(NIOUDPSocket owner, ConnectionListener listener) {
            this.running_ = false;

            this.owner_ = owner;
            this.listener_ = listener;
        }

        public void run() {
            try {
                running_ = true;

                while (running_ && !Thread.currentThread().isInterrupted()) {
                    byte[] packet = sendQueue_[0].take();
                    if (packet == null) {
                        continue;
                    }

                    sendReal(packet);
                }
            }
            catch (InterruptedException ie) {
                this.stop();
            }
            catch (Exception e) {
                Log.e(TAG, "RunnableSender thread Error." + socketID_, e);

                if (!inClosing_) {
                    if ( listener_ != null )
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

        public void stop() {
            running_ = false;
        }
    }

    /**
     * Each pass blocks in select until the channel is readable or is woken, then reads one
     * datagram per selected key into a pooled buffer.
     */
    class RunnableReceiver implements Runnable {
        private boolean running_;
        private TSocket owner_;
        private ConnectionListener listener_;

        public RunnableReceiver(NIOUDPSocket owner, ConnectionListener listener) {
            running_ = false;

            this.owner_ = owner;
            this.listener_ = listener;
        }

        public void run() {
            running_ = true;

            try {
				while (running_ && !Thread.currentThread().isInterrupted() ) {

				    // This reads the mSelector field, so it waits on whatever selector the field
				    // holds at that moment.
				    mSelector.select();

				    Iterator<SelectionKey> i = mSelector.selectedKeys().iterator();

					// A borrowed buffer is reused for later keys in this round until it is queued.
					// After that it is set to null so the next read borrows a fresh one.
					ManagedByteBuffer managedBuffer = null;
                    while (i.hasNext()) {
                        SelectionKey sk = i.next();
                        // The key is removed so that the next select does not return it again.
                        i.remove();

						DatagramChannel channel = (DatagramChannel) sk.channel();

						if ( managedBuffer == null ) {
							managedBuffer = mPool.borrowBuffer();
						}
						ByteBuffer byteBuffer = managedBuffer.buffer();
						// The byte array backs the same buffer, so the header parsed below belongs
						// to the datagram just read.
						byte[] packet = managedBuffer.bytes();

                        if (sk.isReadable()) {
                            byteBuffer.clear();
                            int readBytes = channel.read(byteBuffer);
                            byteBuffer.flip();

                            if(readBytes < 0) {
                            } else {
                                // The recorded length comes from the packet header, not from
                                // readBytes.
                                int recv_packet_length = TPacket.GetPacketLength(packet);

                                socketState_.recvPakcet(recv_packet_length);

                                if (recvQueue_ != null) {
                                    // Ownership of the buffer passes to the consumer of
                                    // recvQueue_; put blocks while that queue is full.
                                    recvQueue_.put(managedBuffer);
									managedBuffer = null;
                                }
                            }
                        }
                    }


				}

			}
            catch (InterruptedException ie) {
                this.stop();
            }
			catch (Exception e) {
                if (!inClosing_) {
                    if ( listener_ != null )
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

        public void stop() {
            running_ = false;
        }
    }
}
