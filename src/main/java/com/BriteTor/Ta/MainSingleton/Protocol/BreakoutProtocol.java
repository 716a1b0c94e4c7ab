package com.BriteTor.Ta.MainSingleton.Protocol;

import android.app.Activity;

import com.BriteTor.Ta.Behaviour.TalkBehaviour;
import com.BriteTor.Ta.Crypto.SeedXHelperCSS;
import com.BriteTor.Ta.Main;
import com.BriteTor.Ta.MainChatItem;
import com.BriteTor.Ta.MainSingleton.LauncherParameter;
import com.BriteTor.Ta.R;
import com.BriteTor.Ta.SYSTEMTIME;
import com.BriteTor.Ta.TPacket;
import com.BriteTor.Ta.Threading.UiBehaviour;
import com.BriteTor.Ta.Threading.WorkBehaviour;
import com.BriteTor.Ta.Utils.Logout;

import java.util.HashMap;

/**
 * 브레이크 아웃 라우터 프로토콜
 * 수신한 패킷에 따라 결과를 Main 화면에 전송 할 때는 프로토콜 처리 함수 안에서 직접 new Thread로 Handler를 생성하지 않도록 한다.
 * 해당 함수로 UI Thread가 묶이기 때문에 실행속도가 느린 함수가 있으면 빠르게 나와야 할 명령들의 반응속도가 느릴 수 있다.
 */
public class BreakoutProtocol {
    private static final String TAG = "BreakoutProtocol";

    /**
     * These byte values are stored as breakout status and sent unchanged to the CSS plugin.
     * Unknown (99) lies outside the 0..4 sequence.
     */
    public static final byte BOStatus_Unknown = 99; /** 알 수 없음 */
    public static final byte BOStatus_None = 0;     /** 없음 */
    public static final byte BOStatus_Ready = 1;    /** 준비 */
    public static final byte BOStatus_Start = 2;    /** 시작 */
    public static final byte BOStatus_Stop = 3;     /** 중지 */
    public static final byte BOStatus_Close = 4;    /** 종료 */

    /** 분임토의 사용가능 여부 */
    public static boolean isBreakoutEnable() {
        if (Main.getInstance().getLauncherParam() == null) return false;
        return Main.getInstance().getLauncherParam().isBreakoutEnable();
    }

    /**
     * Any status other than Start counts as main session, including Stop and Close. Returns false
     * when no launcher parameters exist.
     */
    public static boolean inMainSession() {
        LauncherParameter launcherParam = Main.getInstance().getLauncherParam();
        if (launcherParam == null) return false;
        return Main.getInstance().getLauncherParam().breakoutStatus() != BreakoutProtocol.BOStatus_Start;
    }

    /**
     * 분임토의 미팅 -> 본회의
     * 주의 : 분임실에서 본회의로 이동은 이 함수에서 무조건 이동하도록 구현되었기 때문에 사용시 명확해야 함
     * - 분임실이 Close된 경우 : 분임실로 들어갈 수 없기 때문에 본회의로 반드시 이동이 되어야 하는 로직
     * - 본회의에서 호출된 경우 : 본회의로 나갈 수 없는 경우이기 때문에 오해의 여지가 있으므로 inMainSession() 을 사용해서 체크 후 호출 할 것
     */
    public static void moveSession(Activity activity) {
        // Both the breakout number and the breakout session ID must already be set by
        // procBreakoutSubSessionInfo. Otherwise nothing is shown and the connection is kept.
        if (Main.getInstance().getLauncherParam() == null) return;
        if (Main.getInstance().getLauncherParam().breakoutNumber() == 0) return;
        if (Main.getInstance().getLauncherParam().breakoutSessionID() == 0) return;

        //Moving 창 활성화
        //신청 버튼 비활성, 퇴장 버튼 활성화
        HashMap<String,Object> param = new HashMap<String,Object>();
        param.put("show", true);
        param.put("message", Main.getInstance().getAppContext().getString(R.string.meetingBreakoutMoveMainSession));
        // The moving window is shown before the disconnect, so it stays visible while the socket
        // drops.
        Main.getInstance().postMessage(51, param);

        //기존 이동 명령에 따라 새로운 로그인 및 소켓 처리를 이어서 진행함
        Main.getInstance().tryDisconnect();

        Logout.d(TAG, "moveSession() - " + "externalID = " + Main.getInstance().getLauncherParam().externalID());
        Logout.d(TAG, "moveSession() - " + "mainSessionID = " + Main.getInstance().getLauncherParam().mainSessionID());
        Logout.d(TAG, "moveSession() - " + "breakoutNumber = " + Main.getInstance().getLauncherParam().breakoutNumber());
        Logout.d(TAG, "moveSession() - " + "breakoutSessionID = " + Main.getInstance().getLauncherParam().breakoutSessionID());

        TalkBehaviour.createMoveBehaviour(activity)
                .setSessionID(String.valueOf(Main.getInstance().getLauncherParam().mainSessionID()))
                .setEmail(Main.getInstance().getLauncherParam().userID())
                .setFailedBehaviour(failedBehaviour)
                .move();
    }

    /**
     * Runs on failure of the move. After a 500 ms delay on the UI thread it posts message 51 with
     * no parameter, then the join-error string.
     */
    public static final WorkBehaviour failedBehaviour = new WorkBehaviour() {
        @Override
        public void run() {
            new UiBehaviour() {
                @Override
                public void run() {
                    Main.getInstance().postMessage(51, null);
                    Main.getInstance().postMessage(2, R.string.meetingJoinMeetingStatusError);
                }
            }.dispatch(500);
        }
    };

    /**
     * Packet body: receiver, breakout number and session code, each a DWORD. The values are stored
     * only when the receiver is your own usercode. The breakout number is narrowed to int.
     */
    public static void procBreakoutSubSessionInfo(TPacket tPacket) throws Exception {
        //신청 버튼 비활성
        if (Main.getInstance().getLauncherParam() == null) return;

        long receiver = tPacket.readDWORD();        // 수신자
        long breakoutNumber = tPacket.readDWORD();  // 분임실번호
        long sessionCode = tPacket.readDWORD();     // 미팅실id

        Logout.d(TAG, "procBreakoutSubSessionInfo() receiver = " + receiver + " my = " + Main.getInstance().getSessionInfo().myInfo.code());
        Logout.d(TAG, "procBreakoutSubSessionInfo() breakoutNumber = " + breakoutNumber);
        Logout.d(TAG, "procBreakoutSubSessionInfo() sessionCode = " + sessionCode + " this sessionCode = " + Main.getInstance().getSessionInfo().sessionCode);

        if (receiver == Main.getInstance().getSessionInfo().myInfo.code()) {
            //LauncherParam에 breakoutNumber 저장
            Main.getInstance().getLauncherParam().setBreakoutNumber((int)breakoutNumber);
            //미팅실 id 저장
            Main.getInstance().getLauncherParam().setBreakoutSessionID(sessionCode);

            //신청 버튼 비활성, 퇴장 버튼 활성화
            if (Main.getInstance().getLauncherParam().breakoutStatus() == BreakoutProtocol.BOStatus_Start) {
                Main.getInstance().postMessage(300);
            }
        }
    }

    //브레이크 아웃 방에서 날라오는 채팅 처리
    public static void procBreakoutSubMessage(TPacket tPacket) throws Exception {
        long receiver = tPacket.readDWORD();             // 수신자
        long sessionCode = tPacket.readDWORD();          // 미팅실id
        String senderID = tPacket.ReadW();
        String senderName = SeedXHelperCSS.INSTANCE.getSeedXUtil().readEncStringW(tPacket);
        String message = SeedXHelperCSS.INSTANCE.getSeedXUtil().readEncStringW(tPacket);

        Logout.d(TAG, "procBreakoutSubMessage() receiver = " + receiver + " my = " + Main.getInstance().getSessionInfo().myInfo.code());
        Logout.d(TAG, "procBreakoutSubMessage() sessionCode = " + sessionCode + " this sessionCode = " + Main.getInstance().getSessionInfo().sessionCode);
        Logout.d(TAG, "procBreakoutSubMessage() senderID = " + senderID + ", senderName = " + senderName);
        Logout.d(TAG, "procBreakoutSubMessage() message = " + message);

        //미팅실 아이디가 일치하는지 체크
        //Main session 에 있을 때도 조건을 만족할 수 있으나 그 경우에는 Main session 의 id와 일치해야 하기 때문에 문제가 되지 안음
        if (Main.getInstance().getSessionInfo().sessionCode != sessionCode) return;

        MainChatItem chatItem = new MainChatItem();
        chatItem.mszUserID = senderID;
        chatItem.mszName = senderName;
        chatItem.mszChat = message;
        chatItem.mszTime = SYSTEMTIME.getCurrentSystemTime();

        Main.getInstance().postMessage(88, chatItem);
    }

    //시작
    public static void procBreakoutSubStart(TPacket tPacket) throws Exception {
        //신청 버튼 비활성 상태
        if (Main.getInstance().getLauncherParam() == null) return;

        long receiver = tPacket.readDWORD();    // 수신자
        long sessionCode = tPacket.readDWORD(); // 미팅실id

        Logout.d(TAG, "procBreakoutSubStart() receiver = " + receiver + " my = " + Main.getInstance().getSessionInfo().myInfo.code());
        Logout.d(TAG, "procBreakoutSubStart() sessionCode = " + sessionCode + " this sessionCode = " + Main.getInstance().getSessionInfo().sessionCode);

        // 시작으로 상태 변경
        Main.getInstance().getLauncherParam().setBreakoutStatus(BOStatus_Start);

        //if control app. sending to CSS Plugin
        if (Main.getInstance().getSessionInfo().isCSSReporter) {
            Main.getInstance().sendContentControlSubBreakoutStatus(BOStatus_Start);
        }

        //신청 버튼 비활성, 퇴장 버튼 활성화
        Main.getInstance().postMessage(300);
    }

    //중지
    public static void procBreakoutSubStop(TPacket tPacket) throws Exception {
        //신청 버튼 활성 상태
        if (Main.getInstance().getLauncherParam() == null) return;

        long receiver = tPacket.readDWORD();    // 수신자
        long sessionCode = tPacket.readDWORD(); // 미팅실id

        Logout.d(TAG, "procBreakoutSubStop() receiver = " + receiver + " my = " + Main.getInstance().getSessionInfo().myInfo.code());
        Logout.d(TAG, "procBreakoutSubStop() sessionCode = " + sessionCode + " this sessionCode = " + Main.getInstance().getSessionInfo().sessionCode);

        //중지로 상태 변경
        Main.getInstance().getLauncherParam().setBreakoutStatus(BOStatus_Stop);

        //if control app. sending to CSS Plugin
        if (Main.getInstance().getSessionInfo().isCSSReporter) {
            Main.getInstance().sendContentControlSubBreakoutStatus(BOStatus_Stop);
        }

        //버튼변경
        Main.getInstance().postMessage(300);
    }

    //종료
    public static void procBreakoutSubClose(TPacket tPacket) throws Exception {
        //신청 버튼 비활성
        if (Main.getInstance().getLauncherParam() == null) return;

        long receiver = tPacket.readDWORD();    // 수신자
        long sessionCode = tPacket.readDWORD(); // 미팅실id

        Logout.d(TAG, "procBreakoutSubStop() receiver = " + receiver + " my = " + Main.getInstance().getSessionInfo().myInfo.code());
        Logout.d(TAG, "procBreakoutSubStop() sessionCode = " + sessionCode + " this sessionCode = " + Main.getInstance().getSessionInfo().sessionCode);

        boolean inBreakout = !inMainSession(); // asked before the status goes to Close, after which it always says main

        //분임실 종료로 상태 변경
        Main.getInstance().getLauncherParam().setBreakoutStatus(BOStatus_Close);

        //if control app. sending to CSS Plugin
        if (Main.getInstance().getSessionInfo().isCSSReporter) {
            Main.getInstance().sendContentControlSubBreakoutStatus(BOStatus_Close);
        }

        //분임실로 진입 한 상태인 경우 메인세션으로 이동해야 함
        if (inBreakout) {
            HashMap<String, Object> param = new HashMap<>();
            param.put("show", true);
            param.put("message", Main.getInstance().getAppContext().getString(R.string.meetingBreakoutMoveMainSession));
            Main.getInstance().postMessage(51, param);

            Main.getInstance().postMessage(300);
        }
        //본회의에 있는 경우 버튼만 변경
        else {
            //버튼변경
            Main.getInstance().postMessage(25);
        }
    }

    //CSS 시험 시작.
    public static void procMessageSubExamStart(TPacket tPacket) throws Exception {
        // This shares the flag with sendMessageSubExamStart, so once a start has been received, a
        // local start is not sent again.
        Main.getInstance().getSessionInfo().examStart = true;
        Main.getInstance().postMessage(93);
    }


    /**
     * Command 0x28 layout: subcommand byte, 4 reserved bytes, usercode narrowed to int, then
     * encrypted name and encrypted text. MakePacketLength must come after all writes.
     */
    public static void sendBreakoutSubMessage2(String localMessage) {
        TPacket tPacket = Main.getInstance().CreateNewPacket((byte) 0x28);

        tPacket.write((byte) 0x0F);                                                         //분임토의 메시지 subcommand
        tPacket.write(0);                                                                   //예비 4bytes
        tPacket.write((int) Main.getInstance().getSessionInfo().myCode());                  //usercode
        SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringW(Main.getInstance().getSessionInfo().myName(), tPacket);  //name
        SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringW(localMessage, tPacket);                                  //chat text

        tPacket.MakePacketLength();
        Main.getInstance().Send(tPacket);
    }

    /** 시험 시작 */
    public static void sendMessageSubExamStart() {
        // Sends only with share control allowed and only once. The flag is set before sending, so
        // repeated calls send nothing more.
        if(!Main.getInstance().getSessionInfo().enableShareControl(0L)) return;
        if(Main.getInstance().getSessionInfo().examStart) return;

        Main.getInstance().getSessionInfo().examStart = true;
        TPacket tPacket = Main.getInstance().CreateNewPacket((byte) 0x06);

        tPacket.write((byte)0x3B);									        //시험 시작 subcommand
        tPacket.write(0);                                                   //예비 4bytes
        tPacket.write((int) Main.getInstance().getSessionInfo().myCode());  //usercode

        tPacket.MakePacketLength();
        Main.getInstance().Send(tPacket);
    }
}
