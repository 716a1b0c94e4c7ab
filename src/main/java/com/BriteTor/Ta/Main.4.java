package com.BriteTor.Ta;
import android.os.SystemClock;
import android.util.Log;
import com.BriteTor.Ta.Converters.BitsByDWORD;
import com.BriteTor.Ta.Crypto.SeedXHelper;
import com.BriteTor.Ta.MainSingleton.AudioControllerManager;
import com.BriteTor.Ta.MainSingleton.CallPermissionManager;
import com.BriteTor.Ta.MainSingleton.PrivateEnvVer1;
import com.BriteTor.Ta.MainSingleton.Protocol.BreakoutProtocol;
import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.MainSingleton.UserManager;
import java.util.ArrayList;
import java.util.List;

public class Main {

  //! delegate
  private TFXSessionCtrlDelegate delegate_ = null;
  private final SessionInfo mSessionInfo = new SessionInfo();

  /**
   * These callbacks let the session controller report control changes to the UI layer. The
   * delegate may be null.
   */
  public interface TFXSessionCtrlDelegate {
    void onChangeAudioOnlyMode(boolean audioOnly);
    void onChangeFreeAuthority(boolean bHostOnly);
    void onChangeAuthority(long srcUserCode, long targetUserCode, long authorType);
    void onNeedUpdateViewLayout();
    void shouldReceiveCAMStartRequestBusy(long fromUserCode);
  }

  private void procMessageSubInitEnvFromPrivateForVer1(TUser user, PrivateEnvVer1 _env) {
    if (_env == null) {
      return;
    }

    // Each flag is read from its own bit position in the environment DWORD. The mic mute state
    // takes two bits, starting at bit 4, and is passed on raw.
    user.setCamControllable(BitsByDWORD.Get(_env.environment, 0, 1) != 0);
    user.setEnableDraw(BitsByDWORD.Get(_env.environment, 2, 1) != 0);
    user.setHand(BitsByDWORD.Get(_env.environment, 3, 1) != 0);
    user.setMicMuteByRaw((int) BitsByDWORD.Get(_env.environment, 4, 2));
    user.setAllowShare(BitsByDWORD.Get(_env.environment, 9, 1) != 0);
  }



  private void procMessageSubDisplayNotification(TPacket packet) throws Exception {
    long dwTime = packet.readDWORD();
    long dwFontRGBA = packet.readDWORD();
    String fontText = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);

    Main.getInstance().postMessage(110, fontText);
  }

  private void procMessageSubUserChat(TPacket packet) throws Exception {
    long oneOnOne = packet.readDWORD();
    long userCode = packet.readDWORD();
    String szChat = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);

    MainChatItem item = new MainChatItem();

    TUser user = UserManager.getInstance().getUser(userCode);
    // For an unknown sender, the name falls back to a placeholder and the user ID and code stay
    // unset.
    if (user == null) {
      item.mszName = getString(R.string.ids_chat_0001);
    } else {
      item.mszUserID = user.ID();
      item.mszUserCode = user.code();
      item.mszName = user.displayName();
    }

    item.mszChat = szChat;

    Log.d("Main", "procMessageSubUserChat() " + szChat);

    // Any nonzero value marks a one-on-one chat with "*".
    if (oneOnOne != 0) {
      item.mszOneOnOne = "*";
    }

    Main.getInstance().postMessage(40, item);
  }

  private void procMessageSubUserQuestion(TPacket packet) throws Exception {
    long fromUserCode = packet.readDWORD();
    long MSEC = packet.readDWORD();
    int unicodeDataLen = packet.readWORD();
    if (unicodeDataLen <= 0) {
      return;
    }
    String szID = SeedXHelper.INSTANCE.getSeedXUtil().readStringAnsi(packet);
    String szChatUnicode = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);
    SYSTEMTIME currentTime = packet.readSYSTEMTIME();
    String szChat = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);


    MainChatItem item = new MainChatItem();

    item.mszUserID = szID;
    // A null name falls back to the same placeholder used for unknown chat senders.
    if (szChatUnicode == null) {
      item.mszName = getString(R.string.ids_chat_0001);
    } else {
      item.mszName = szChatUnicode;
    }
    item.mszTime = currentTime;
    item.mszChat = szChat;
    Main.getInstance().postMessage(84, item);
  }

  private void procMessageSubUserQuestionBefore(TPacket packet) throws Exception {
    long dwToUserCode = packet.readDWORD();
    long dwMSEC = packet.readDWORD();
    // The count comes from a signed byte. A value of 0 or below skips the loop and posts an empty
    // list.
    int nNumOfChat = packet.readByte();

    List<MainChatItem> items = new ArrayList<MainChatItem>();

    for (int i = 0; i < nNumOfChat; i++) {
      int unicodeDataLen = packet.readWORD();

      // This returns from the whole method, not just the loop, so items already read are dropped
      // and message 85 is never posted.
      if (unicodeDataLen <= 0) {
        return;
      }

      MainChatItem item = new MainChatItem();

      item.mszUserID = SeedXHelper.INSTANCE.getSeedXUtil().readStringAnsi(packet);
      item.mszName = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);
      item.mszTime = packet.readSYSTEMTIME();
      item.mszChat = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);


      items.add(item);
    }


    Main.getInstance().postMessage(85, items);
  }
  private void procMessageSubNotification(TPacket packet) throws Exception {
    long dwReciverCode = packet.readDWORD();
    long dwMSEC = packet.readDWORD();
    int nDataLen = packet.readWORD();
    if (nDataLen <= 0) {
      return;
    }
    String szID = SeedXHelper.INSTANCE.getSeedXUtil().readStringAnsi(packet);
    String szName = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);
    SYSTEMTIME recvTime = packet.readSYSTEMTIME();
    String szChat = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);

    MainChatItem item = new MainChatItem();
    item.mszChat = szChat;
    item.mszTime = recvTime;

    // A missing receive time is replaced with the current system time so the item always has a
    // timestamp.
    if (item.mszTime == null) {
      item.mszTime = SYSTEMTIME.getCurrentSystemTime();
    }

    Main.getInstance().postMessage(86, item);
  }


  private void procMessageSubNotificationBefore(TPacket packet) throws Exception {
    long dwReciverCode = packet.readDWORD();
    long dwMSEC = packet.readDWORD();
    int nNumOfChat = packet.readByte();

    List<MainChatItem> items = new ArrayList<MainChatItem>();

    for (int i = 0; i < nNumOfChat; i++) {
      int unicodeDataLen = packet.readWORD();

      // This returns from the whole method, so a zero length in any entry drops the whole batch
      // and message 87 is not posted.
      if (unicodeDataLen <= 0) {
        return;
      }

      MainChatItem item = new MainChatItem();

      item.mszUserID = SeedXHelper.INSTANCE.getSeedXUtil().readStringAnsi(packet);
      item.mszName = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);
      item.mszTime = packet.readSYSTEMTIME();
      item.mszChat = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);
      items.add(item);
    }

    Main.getInstance().postMessage(87, items);
  }

  private void procMessageSubCallPermission(TPacket packet) throws Exception {
    // Only the supremacy user handles permission calls. Others return before reading any fields.
    if (!this.mSessionInfo.isSupremacyUser()) {
      return;
    }

    // Skipped fields must still be consumed so the later reads line up with the wire order.
    packet.skipRead(4); // dwUserCode
    long dwTartgetCode = packet.readDWORD();
    byte byAuthor = packet.readByte();

    TUser user = UserManager.getInstance().getUser(dwTartgetCode);

    if (user == null) {
      return;
    }

    CallPermissionManager.getInstance().addNewPermissionCall(byAuthor, user);
    postMessage(26, Boolean.TRUE);
  }

  private void procMessageSubSetAllwaysOnTop(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    long dwSID = packet.readDWORD();
    byte byAlwaysOnTop = packet.readByte();

    // All fields are read before the share-control check, so a rejected packet is still fully
    // consumed.
    if (!this.mSessionInfo.enableShareControl(dwSID)) {
      return;
    }

    this.mSessionInfo.alwaysOnTop = byAlwaysOnTop != 0;
  }

  private void procMessageSubSetDrawEnable(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    long dwSID = packet.readDWORD();
    long dwTargetUserCode = packet.readDWORD();
    boolean bEnable = packet.readByte() != 0;


    // Target 0 or our own code changes our own draw flag with no share-control check. Any other
    // target needs enableShareControl(dwSID) to pass first.
    if (dwTargetUserCode == 0 || dwTargetUserCode == this.mSessionInfo.myCode()) {
      this.mSessionInfo.myInfo.setEnableDraw(bEnable);
    } else {
      //권한 체크
      if (this.mSessionInfo.enableShareControl(dwSID)) {
        TUser user = UserManager.getInstance().getUser(dwTargetUserCode);

        if (user != null) {
          user.setEnableDraw(bEnable);
        }
      }
    }

    // Both messages are posted even when the check failed or the user was unknown and nothing
    // changed.
    postMessage(18);
    postMessage(24);
  }

  private void procMessageSubSetFullScreen(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    long dwSID = packet.readDWORD();
    byte byFullScreen = packet.readByte();

    if (!this.mSessionInfo.enableShareControl(dwSID)) {
      return;
    }

    this.mSessionInfo.isFullScreen = byFullScreen != 0;
  }

  private void procMessageSubSetUserAllowShare(TPacket packet) throws Exception {
    packet.readDWORD();// dwReciverCode
    packet.readDWORD();// dwUserCode
    long dwTargetUserCode = packet.readDWORD();
    byte byAllowShare =  packet.readByte();
    TUser user = UserManager.getInstance().getUser(dwTargetUserCode);
    if (user == null) {
      return;
    }

    user.setAllowShare(byAllowShare != 0);

    postMessage(48);
  }

  private void procMessageSubSetHand(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    long dwTartgetCode = packet.readDWORD();
    byte byAlwaysOnTop = packet.readByte();


    TUser user = UserManager.getInstance().getUser(dwTartgetCode);

    if (user == null) {
      return;
    }

    // Unlike the other setters, a hand change posts no UI message.
    user.setHand(byAlwaysOnTop != 0);

  }

  //0 : 자동, 1 : 반반, 2 : 커스텀
  private void procMessageSubSetSplitMode(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    packet.skipRead(4); // dwSID
    byte byMode = packet.readByte();
    long dwRatio = packet.readDWORD();

    // Mode 0 (auto) leaves splitRatio as it was. dwRatio is read in every mode to keep the packet
    // aligned but used only for mode 2. Values above 2147483647 wrap negative in the int cast.
    if (byMode == 1) {
      mSessionInfo.splitRatio = 50;
    } else if (byMode == 2) {
      mSessionInfo.splitRatio = (int) dwRatio;
    }
  }

  private void procMessageSubSetUserMicMute(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    packet.skipRead(4); // dwSID
    long dwTartgetCode = packet.readDWORD();
    byte byAlwaysOnTop = packet.readByte();
    TUser user = UserManager.getInstance().getUser(dwTartgetCode);

    if (user == null) {
      return;
    }

    user.setMicMuteByRaw(byAlwaysOnTop);

    Main.getInstance().postMessage(42);
  }

  private void procMessageSubShowUserInfo(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    long dwTartgetCode = packet.readDWORD();
    byte requestINFO = packet.readByte();

    // The extra gain DWORD exists only for requests 9 and 10, so it is read only in those
    // branches. Request 0 answers with volume, IP and resource info, in that order.
    if (requestINFO == 0) {//0
      sendResponseAudioVolume(dwTartgetCode);
      sendResponseUserIP(dwTartgetCode);
      sendResponseResourceInfo(dwTartgetCode);
    } else if (requestINFO == 12 || requestINFO == 2 || requestINFO == 11) {
      // 처리하지 않음
    } else if (requestINFO == 10) {
      long gain = packet.readDWORD();
      if (AudioControllerManager.getInstance().getAudioOutputController() != null) {
        // Gain is sent in percent, so 150 becomes 1.5f. With no output controller, the value is
        // read and dropped.
        AudioControllerManager.getInstance().getAudioOutputController().setGain(gain / 100f);
      }
    } else if (requestINFO == 9) {
      long gain = packet.readDWORD();
      if (AudioControllerManager.getInstance().getAudioInputController() != null) {
        // Same percent scale as output gain, so 80 becomes 0.8f. It is dropped when there is no
        // input controller.
        AudioControllerManager.getInstance().getAudioInputController().setGain(gain / 100f);
      }
    } else if (requestINFO == 14) {
      sendResponseUserIP(dwTartgetCode);
    }



  }

  private void procMessageSubUserKick(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    packet.skipRead(4); // dwSID
    byte cReason = packet.readByte();
    packet.skipRead(4); // dwLevel

    String szMessage;

    // Reasons 1 to 8 each have their own text. Every other value, including 0, falls back to the
    // generic message.
    switch (cReason) {
      case 1:
        szMessage = getString(R.string.ids_app_0401);
        break;
      case 2:
        szMessage = getString(R.string.ids_app_0402);
        break;
      case 3:
        szMessage = getString(R.string.ids_app_0403);
        break;
      case 4:
        szMessage = getString(R.string.ids_app_0404);
        break;
      case 5:
        szMessage = getString(R.string.ids_app_0407);
        break;
      case 6:
        szMessage = getString(R.string.ids_app_0400);
        break;
      case 7:
        szMessage = getString(R.string.ids_app_0405);
        break;
      case 8:
        szMessage = getString(R.string.ids_app_0414);
        break;
      default:
        szMessage = getString(R.string.ids_app_0406);
        break;
    }

    Main.getInstance().postMessage(45, szMessage);
  }

  private void procMessageSubShowUserStatus(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    long dwTartgetCode = packet.readDWORD();
    byte cRequestINFO = packet.readByte();

    // Replies always use code 2. Request 3 sends two separate replies, status first and then
    // device info.
    if (cRequestINFO == 2) {
      // 처리하지 않음
    } else if (cRequestINFO == 1) { //자기 상태 정보 요청
      sendMessageSubShowUserStatus(dwTartgetCode, (byte) 2, makeUserStatus());
    } else if (cRequestINFO == 3) { //자기 상태정보, 디바이스 상태 정보 요청
      sendMessageSubShowUserStatus(dwTartgetCode, (byte) 2, makeUserStatus());
      sendMessageSubShowUserStatus(dwTartgetCode, (byte) 2, makeDeviceInfo());
    }

  }

  private void procMessageSubNetStatusRequest(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    long dwTartgetCode = packet.readDWORD();
    byte byAction = packet.readByte();

    // Requests that target our own code are ignored.
    if (dwTartgetCode == this.mSessionInfo.userCode) {
      return;
    }

    TUser user = UserManager.getInstance().getUser(dwTartgetCode);

    if (user == null) {
      return;
    }

    if (byAction == 1) {
      // bEmpty is taken before the add, so the start request (1) goes out only when the list goes
      // from empty to non-empty. Adding to a list that already has users sends nothing.
      boolean bEmpty = UserManager.getInstance().mNetStatusMonitorUser == null || UserManager.getInstance().mNetStatusMonitorUser.size() == 0;

      UserManager.getInstance().addNetStatusMonitorUser(user);

      if (bEmpty) {
        sendSystemSubNetStatus((byte) 1);
      }
    } else {
      UserManager.getInstance().removeNetStatusMonitorUser(user);

      // This check runs after every removal, so stop (0) is sent whenever the list ends up empty.
      // Any byAction other than 1 counts as a removal.
      if (UserManager.getInstance().mNetStatusMonitorUser == null || UserManager.getInstance().mNetStatusMonitorUser.size() == 0) {
        sendSystemSubNetStatus((byte) 0);
      }
    }
  }

  /**
   * dwDataLen comes before the target fields on the wire and is passed through unchanged as the
   * third argument.
   */
  private void procMessageSubContentsRotateAllRequestForTomms(TPacket packet) throws Exception {
    packet.readDWORD();// dwUserCode
    packet.readDWORD();// dwSID
    long dwDataLen = packet.readDWORD();
    long tncUserCode = packet.readDWORD();
    byte tncType = packet.readByte();

    sendMessageSubContentsRotateAllRequest(tncUserCode, tncType, dwDataLen);
  }
  private void procMessageSubContentsRotateAllResponse(TPacket packet) throws Exception {
    packet.readDWORD();// dwReciverCode
    packet.readDWORD();// dwUserCode
    long tncUserCode = packet.readDWORD();
    byte tncType = packet.readByte();
    // elapsedRealtime is milliseconds since boot and counts deep sleep. It is not wall-clock time.
    sendMessageSubContentsRotateAllNotifyRequest(tncUserCode, tncType, SystemClock.elapsedRealtime());
  }

  private void procMessageSubContentsRotateAllNotifyRequest(TPacket packet) throws Exception {
    packet.readDWORD();// dwReciverCode
    packet.readDWORD();// dwUserCode
    long dwTime = packet.readDWORD();
    long tncUserCode = packet.readDWORD();
    byte tncType = packet.readByte();

    // Only the CSS reporter forwards the notify. Other clients read the packet and do nothing with
    // it.
    if (mSessionInfo.isCSSReporter) {
      sendMessageSubContentsRotateAllNotify(tncUserCode, tncType, dwTime);
    }

  }

  private void procMessageSubCAMStartRequestBusy(TPacket packet) throws Exception {
    long dwReciverCode = packet.readDWORD();

    // The delegate is copied to a local so the null check and the call use the same reference even
    // if delegate_ is replaced in between.
    TFXSessionCtrlDelegate delegate = delegate_;
    if (delegate != null) {
      delegate.shouldReceiveCAMStartRequestBusy(dwReciverCode);
    }
  }

  private void ProcControl(TPacket packet) throws Exception{
    // -------------------------
    byte cControlID = packet.readByte();

    // Control IDs are not contiguous. Unknown IDs are ignored and the rest of the packet is left
    // unread.
    switch (cControlID) {
      case 0: // 초기 환경 설정
        procControlSubInitEnvFromMPS(packet);
        break;
      case 1: // set audio only
        procControlSubSetAudioOnly(packet);
        break;
      case 20: // 전체 권한 설정
        procControlSubAllowShare(packet);
        break;
      case 3: // 채팅 가능 설정
        procControlSubSetChatEnable(packet);
        break;
      case 4: // set fixed on air
        procControlSubSetFixedOnAir(packet);
        break;
      case 5: //set lock on air
        procControlSubSetLockOnAir(packet);
        break;
      case 6: //mic mute All
        procControlSubSetMicMuteAll(packet);
        break;
      case 7:// 세션 컨트롤
        procControlSubSessionControl(packet);
        break;
      case 8:
        procControlSubSetMVASPosChange(packet);
        break;
      case 11: // 회의 시간
        procControlSubSetConfTime(packet);
        break;
      case 14: //micunmute allow
        procControlSetAllowMicUnMute(packet);
        break;
      case 15: // CAM 자동 시작
        procControlSubSetCAMAutoStart(packet);
        break;
      case 16:
        procControlSubSetNoUserVoicePlayback(packet);
        break;
      case 63:
        procControlSubServerRecordingResult(packet);
        break;
      case 64:
        procControlSubServerRecordingResponse(packet);
        break;
      case 65:
        procControlSubTakePictureResponse(packet);
        break;
      case 30: // breakout start
        BreakoutProtocol.procBreakoutSubStart(packet);
        break;
      case 31:// breakout stop
        BreakoutProtocol.procBreakoutSubStop(packet);
        break;
      case 32:// breakout close
        BreakoutProtocol.procBreakoutSubClose(packet);
        break;
      default:
        break;
    }
    // -------------------------
  }

  private void procControlSubServerRecordingResult(TPacket packet) throws Exception {
    Log.d("Main", "procControlSubServerRecordingResult");
    long dwSeq = packet.readDWORD();
    long dwUserCode = packet.readDWORD();
    byte cType = packet.readByte();
    // The WORD is cast to short, so results of 32768 and up become negative. For example, 0xFFFF
    // gives -1.
    short ret = (short)packet.readWORD();

    // A recording result carries no file name, so the item gets an empty string.
    postMessage(5001, new ServerRecordingItem(ret, ""));


  }

  private void procControlSubServerRecordingResponse(TPacket packet) throws Exception {
    Log.d("Main", "procControlSubServerRecordingResponse");
    long dwSeq = packet.readDWORD();
    long dwUserCode = packet.readDWORD();
    byte cType = packet.readByte();
    short ret = (short)packet.readWORD();
    String filename = packet.ReadW();
    filename = Functions.GetFileNameNameExt(filename);

    postMessage(5002, new ServerRecordingItem(ret, filename));
  }

  private void procControlSubTakePictureResponse(TPacket packet) throws Exception {
    Log.d("Main", "procControlSubTakePictureResponse");
    long dwSeq = packet.readDWORD();
    long dwUserCode = packet.readDWORD();
    byte cType = packet.readByte();
    short ret = (short)packet.readWORD();
    String filename = packet.ReadW();
    filename = Functions.GetFileNameNameExt(filename);
    postMessage(5003, new ServerRecordingItem(ret, filename));
  }
}
