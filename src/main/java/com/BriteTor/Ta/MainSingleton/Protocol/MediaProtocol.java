package com.BriteTor.Ta.MainSingleton.Protocol;

import com.BriteTor.Ta.TPacket;
import com.BriteTor.Ta.Utils.ManagedByteBuffer;
import com.BriteTor.Ta.socket.TSocket;

/**
 * Media에서 필요한
 * 수신한 패킷에 따라 결과를 Main 화면에 전송 할 때는 프로토콜 처리 함수 안에서 직접 new Thread로 Handler를 생성하지 않도록 한다.
 * 해당 함수로 UI Thread가 묶이기 때문에 실행속도가 느린 함수가 있으면 빠르게 나와야 할 명령들의 반응속도가 느릴 수 있다.
 */

public class MediaProtocol {
    static final String TAG = "MediaProtocol";
    private MediaVideoFromMPSDelegate mediaDelegate;

    private MediaProtocol() {
    }

    public static MediaProtocol getInstance() {
        return MediaProtocol.MediaProtocolHolder.instance;
    }

    private static class MediaProtocolHolder {
        public static final MediaProtocol instance = new MediaProtocol();
    }

    public void setMediaDelegate(MediaVideoFromMPSDelegate mediaDelegate) {
        this.mediaDelegate = mediaDelegate;
    }

    public interface MediaVideoFromMPSDelegate {
        void procMediaVideoFromMPS(TPacket tPacket) throws Exception;
    }

    /**
     * One listener per singleton, so getListener always returns the same object.
     */
    private final MediaProtocol.MediaProtocolPacketProcessListener listener = new MediaProtocol.MediaProtocolPacketProcessListener();

    public MediaProtocol.MediaProtocolPacketProcessListener getListener() {
        return this.listener;
    }

    /**
     * Only command 0x0A is forwarded. Other commands, and frames arriving while no delegate is
     * set, are dropped.
     */
    public class MediaProtocolPacketProcessListener implements TSocket.PacketProcessListener {
        @Override
        public void onSocketReceive(ManagedByteBuffer packetBuffer) throws Exception {
            TPacket tPacket = new TPacket(packetBuffer);
            // Reading starts after the 4-byte header.
            tPacket.SetReadIndex((short) 4);
            tPacket.SetPacketLength2WriteIndex();

            try {
                /** TCP 비디오 프레임 응답 */
                if (tPacket.GetCommand() == 0x0A) {
                    if (mediaDelegate != null) {
                        mediaDelegate.procMediaVideoFromMPS(tPacket);
                    }
                }
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
