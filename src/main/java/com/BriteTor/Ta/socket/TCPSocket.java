package com.BriteTor.Ta.socket;

import android.os.Handler;
import android.util.Log;

import com.BriteTor.Ta.Main;
import com.BriteTor.Ta.TPacket;
import com.BriteTor.Ta.Utils.HBThread;
import com.BriteTor.Ta.Utils.ManagedByteBuffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;

/**
 * TCP transport. Connecting runs on a separate thread. Four send queues are drained in index
 * order. The receiver reads frames that carry a length in the 4-byte header.
 */
public class TCPSocket extends TSocket {
    private static final String TAG = "Ta.Socket.TCPSocket";

    private Socket socket_ = null;
    private DataInputStream inputStream_ = null;
    private DataOutputStream outputStream_ = null;

    private Thread connectorThread_ = null;
    private Thread sendThread_ = null;
    private Thread recvThread_ = null;

    public TCPSocket(int socketId, BlockingQueue<ManagedByteBuffer> queue, ConnectionListener connectionListener, PacketProcessListener packetListener) {
        super(socketId, queue, connectionListener, packetListener, 8*1024, 50, 200, 10);
    }

    public TCPSocket(int socketId, BlockingQueue<ManagedByteBuffer> queue, Handler handler, PacketProcessListener packetListener) {
        super(socketId, queue, handler, packetListener, 8*1024, 50, 200, 10);
    }

    /**
     * Returns true at once. The real outcome is reported later through the listener, or Main when
     * there is no listener.
     */
    @Override
    public boolean connect(String host, int port) {
        super.connect(host, port);

        if (connectorThread_ != null) {
            connectorThread_.interrupt();
            connectorThread_ = null;
        }
        connectorThread_ = new HBThread("TCP.CONNECTOR", new RunnableConnector(this, connectionListener_));
        connectorThread_.start();

        return true;
    }

    private boolean connectInThread() {
    	try {
	    	sa_ = new InetSocketAddress(host_, port_);
            
	        if (sa_ == null) {
	        	return false;
	        }
	        
	        socket_ = new Socket();
	        // The connect times out after 5 seconds. Nagle's algorithm is disabled on the next
	        // line so small packets go out immediately.
	        socket_.connect(sa_, 5 * 1000);

            socket_.setTcpNoDelay(true);

	        inputStream_ = new DataInputStream(socket_.getInputStream());
	        outputStream_ = new DataOutputStream(socket_.getOutputStream());

			if (sendThread_ != null) {
				sendThread_.interrupt();
				sendThread_ = null;
			}

			if (recvThread_ != null) {
				recvThread_.interrupt();
				recvThread_ = null;
			}

			sendThread_ = new HBThread("TCP.SEND", new RunnableSender(this, connectionListener_));
			sendThread_.start();

			recvThread_ = new HBThread("TCP.RECV", new RunnableReceiver(this, connectionListener_));
			recvThread_.start();

			// isConnected_ is set only after both threads have started. Any exception before this
			// leaves it unchanged and returns false.
			isConnected_ = true;
	        return true;
    	} catch (Exception e) {
    		return false;
    	}
    }
    
    /**
     * Called on the connector thread itself, so the interrupt only sets that thread's flag.
     */
    private void onConnetionComplete() {
		if (connectorThread_ != null) {
			connectorThread_.interrupt();
			connectorThread_ = null;
		}

		sa_ = null;
    }

    @Override
    public void disconnect() {
        // Set first so that exceptions from closing the socket are not reported as a lost
        // connection.
        inClosing_ = true;

        if (sendThread_ != null) {
			sendThread_.interrupt();
			sendThread_ = null;
		}

        if (recvThread_ != null) {
			recvThread_.interrupt();
			recvThread_ = null;
		}

		if (socket_ != null) {
			try {
				// Exceptions are ignored so close() and the null assignment are still reached.
				socket_.shutdownInput();
				socket_.shutdownOutput();
				socket_.close();
			} catch (Exception e) {
			}

			socket_ = null;
		}

        isConnected_ = false;

        try {
            if (inputStream_ != null) {
                inputStream_.close();
                inputStream_ = null;
            }
        } catch (Exception e) {
        }

        try {
            if (outputStream_ != null) {
                outputStream_.close();
                outputStream_ = null;
            }
        } catch (Exception e) {
        }

        super.disconnect();
    }

    @Override
    public void shutdown() {

        // After disconnect, or before any connect, this returns without calling super.shutdown().
        if (socket_ == null) {
            return;
        }

        try {
            socket_.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        super.shutdown();
    }

    @Override
    public String localIP() {
        if (isConnected_ == false) {
            return "";
        }
        return socket_.getLocalAddress().getHostAddress();
    }

	@Override
    public String remoteIP() {
        if (isConnected_ == false) {
            return "";
        }
        return socket_.getInetAddress().getHostAddress();
    }

    class RunnableConnector implements Runnable {
    	private TCPSocket owner_;
    	private ConnectionListener listener_;
    	
    	public RunnableConnector(TCPSocket owner, ConnectionListener listener) {
    		owner_ = owner;
    		listener_ = listener;
    	}
    	public void run() {
    		try {
	    		if ( owner_.connectInThread() ) {
	    			if ( listener_ != null ) {
						listener_.onConnectSuccess(owner_);
					}
		            else
		            {
		            	Main.getInstance().onConnectSuccess(socketID_);
					}
	    		} else {
	
	    			if ( listener_ != null ) {
						listener_.onConnectFail(owner_);
					}
		            else
		            {
		            	Main.getInstance().onConnectFail(socketID_);
		            }
	    		}
    		} catch (Exception e) {
    		}
    		// Runs after the success or failure callback, whichever fired.
    		owner_.onConnetionComplete();
    	}
    }
    
    class RunnableSender implements Runnable {
        private boolean running_ = false;
        
        private TSocket owner_;
        private ConnectionListener listener_;

        public RunnableSender(TCPSocket owner, ConnectionListener listener) {
        	owner_ = owner;
        	listener_ = listener;
        }

        public void run() {
			try {
				running_ = true;

				while (running_ && !Thread.currentThread().isInterrupted()) {

					int totalSent = 0;

					int queueNum = 0;

					// The total across all four queues is published to socketState_. When it is
					// zero, the thread polls every 1 ms instead of blocking.
					for ( int i=0; running_ && i<4; i++ )
					{
						queueNum += sendQueue_[i].size();
					}
					socketState_.setPacketsInQueue(queueNum);
					
					if ( queueNum == 0 )
					{
						Thread.sleep(1);
						continue;
					}

					// Lower-index queues go first. totalSent accumulates across queues, and the
					// break leaves only the current queue. Example: queue 0 holds three 4000-byte
					// packets and sends all three, reaching 12000 bytes. After that, each later
					// queue sends at most one packet this pass.
					for ( int i=0; running_ && i<4; i++ )
					{
						while ( running_ && sendQueue_[i].size() > 0 )
						{
							byte[] packet = sendQueue_[i].take();
				            if ( packet == null )
				            {
				            	continue;
				            }

                            long mt = 0;
							int cmd = TPacket.GetCommand(packet);
                            if ( cmd == 8 )
                            {
                                mt = TPacket.GetMediaTime(packet);

                                // Skip video frames older than the latest ready key frame.
                                if ( mt != mLastSendingMediaTime ) {
                                    if ( mt < mLatestReadyKeyFrameMediaTime ) {
                                        continue;
                                    }
                                }

                                mLastSendingMediaTime = mt;
                            }

                            // Command 16 packets are not counted in sentCount_.
                            if (cmd != 16) {
                                sentCount_++;
                            }

							int length = TPacket.GetPacketLength(packet);

							if ( length > packet.length )
							{
							    continue;
							}

							outputStream_.write(packet, 0, length);

                            totalSent += length;


                            socketState_.sendPacket(length);

                            if ( totalSent >= 8192 ) {
                                break;
                            }
						}
					}
					// Flushed once per pass, not per packet.
					outputStream_.flush();
				}

			}
			catch (InterruptedException ie) {
				this.stop();
			}
			catch (Exception e) {
				Log.e(TAG, "RunnableSender thread Error." + socketID_, e);

				if ( !inClosing_ ) {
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

    class RunnableReceiver implements Runnable {
        private boolean running_ = false;
        
        private TSocket owner_;
        private ConnectionListener listener_;

        public RunnableReceiver(TSocket owner, ConnectionListener listener) {
        	owner_ = owner;
        	listener_ = listener;
        }

        /**
         * Loops until exactly readLength bytes arrive. Returns -1 on end of stream or once
         * inputStream_ is null. A readLength of 0 returns 0.
         */
        private int ReadSocket(byte[] packet, int offset, int readLength) throws Exception {
        	int recvPos = 0;
            while ( inputStream_ != null ) {
            	int readBytes = inputStream_.read(packet, offset+recvPos, readLength-recvPos);
            	if ( readBytes < 0 ) {
            		break;
            	}
                recvPos += readBytes;
            	if ( recvPos >= readLength ) {
            		return recvPos;
            	}
			}
            return (-1);
        }

        public void run() {
            try {
                running_ = true;

				while (running_ && !Thread.currentThread().isInterrupted() ) {
					int readBytes = 0;


					ManagedByteBuffer managedBuffer = mPool.borrowBuffer();
					byte[] packet = managedBuffer.bytes();

					// The 4-byte header is read first. Its length includes the header, so only 4
					// to 8192 is accepted.
					readBytes = ReadSocket(packet, 0, 4);
					if (readBytes < 0) {
						managedBuffer.releaseBuffer();
						// End of stream: the server closed the link, reported below as a close.
						throw new IOException("end of stream");
					}

					if (!TPacket.isValidPacket(packet)) {
						Log.w(TAG, "invalid packet received.");
						managedBuffer.releaseBuffer();
						continue;
					}

					int length = TPacket.GetPacketLength(packet);
					if ( length < 4 )
					{
						managedBuffer.releaseBuffer();
						continue;
					}

					if ( length > 8192 )
					{
						managedBuffer.releaseBuffer();
						continue;
					}

					readBytes = ReadSocket(packet, 4, length-4);

					if (readBytes < 0) {
						managedBuffer.releaseBuffer();
						throw new IOException("end of stream");
					}
					if (readBytes != length - 4) {
						managedBuffer.releaseBuffer();
						continue;
					}

					socketState_.recvPakcet(length);

					if (recvQueue_ == null) {
						managedBuffer.releaseBuffer();
						continue;
					}
					// Ownership of the buffer passes to recvQueue_. Every other path releases it.
					recvQueue_.put(managedBuffer);

				}
			}catch (InterruptedException ie) {
				this.stop();
            }
            catch (Exception e) {
                Log.e(TAG, "TSocket::RunnableReceiver exception. " + socketID_, e);
                if ( !inClosing_ ) {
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
