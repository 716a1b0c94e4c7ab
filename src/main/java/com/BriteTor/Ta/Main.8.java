package com.BriteTor.Ta;

import android.util.Log;
import com.BriteTor.Ta.Crypto.RSACrypto;
import com.BriteTor.Ta.Crypto.SeedXHelperCSS;
import com.BriteTor.Ta.MainSingleton.Protocol.BreakoutProtocol;
import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.MainSingleton.SharingManager;
import com.BriteTor.Ta.Utils.Logout;
import java.util.HashMap;

public class Main {
	
	private final SessionInfo mSessionInfo = new SessionInfo();
	private boolean isCSSConnectComplete_ = false;
	private boolean isServerVersionCheckFault_ = false;
	private int connectStatus_ = 0;
	

	public void sendMessageSubCallPermission(long toCode, byte call)
	{
		// Every builder writes the full payload first, then calls MakePacketLength, then Send. New
		// fields must go before MakePacketLength.
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 6);
		packet.write((byte) 17);
		// The codes are long here but written as int, so only the low 32 bits are sent.
		packet.write((int)toCode);
		packet.write((int)mSessionInfo.userCode);
		packet.write(call);
		packet.MakePacketLength();
		Send(packet);
	}
	
	public void sendMessageSubSetDrawEnable(long toCode, long targetUserCode, boolean enable)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 6);
		packet.write((byte) 24);
		packet.write((int)toCode);
		packet.write((int)mSessionInfo.userCode);
		packet.write((int)targetUserCode);
		packet.write((byte) (enable ? 0x01 : 0x00));
		packet.MakePacketLength();
		
		Send(packet);
	}
	
	public void sendMessageSubContentsClose(int registerID)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 6);
		packet.write((byte) 5);
		// The literal 0 is an int, so this fills the four-byte slot that other message builders
		// use for toCode.
		packet.write(0);
		packet.write((int)mSessionInfo.userCode);
		// registerID is narrowed to one byte, so only values 0..255 survive unchanged.
		packet.write((byte)registerID);
		packet.MakePacketLength();
		
		Send(packet);
	}
	

	public void sendMessageSubContentListUpdate(long cssClientCode, byte isCSSReporter, byte isOnUser, byte isFromScreenCapture, String registeredUserName)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 6);

		packet.write((byte) 41);
		// These two int zeros fill the first fields before the server socket key.
		packet.write(0);
		packet.write(0);
		packet.write((int)mSessionInfo.CSSServerSocketKey);
		packet.write((int)SharingManager.getInstance().getContentManager().getUniqueNumber());
		packet.write((int)cssClientCode);	//CSSClientCode_
		packet.write(isCSSReporter);
		packet.write(isOnUser);
		packet.write(isFromScreenCapture);
		
		// The user name goes through the SeedX helper, unlike the recording paths, which use plain
		// writeW.
		SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringW(registeredUserName, packet);
		
		packet.MakePacketLength();
		
		Send(packet);
	}
	
	public void sendSystemSubNetStatus(byte isAlive)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 15);
		packet.write((byte) 1);
		packet.write(isAlive);
		packet.MakePacketLength();
		Send(packet);
	}

	public void sendMediaControlSubCAMChangePosByIndex(long toCode, int userindex)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 7);
		packet.write((byte) 10);
		packet.write((int)mSessionInfo.userCode);
		packet.write((int)toCode);
		packet.write(userindex);
		packet.MakePacketLength();
		Send(packet);			
	}
		
	public void sendMediaControlSubCAMChangePos(long toCode, long fromCode)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 7);
		packet.write((byte) 9);
		packet.write((int)mSessionInfo.userCode);
		packet.write((int)toCode);
		packet.write((int)fromCode);		
		packet.MakePacketLength();
		Send(packet);
	}	
		

	public void sendMediaControlSubSetConferenceMode(byte confMode)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 7);
		// -93 goes out as byte 0xA3. The sub-command bytes in this family above 127 are written as
		// negative literals.
		packet.write((byte) -93);
		packet.write((int)mSessionInfo.sessionCode);
		packet.write((int)mSessionInfo.userCode);
		packet.write(confMode);
		packet.MakePacketLength();
		Send(packet);
	}


	public void sendMediaControlSubVideoKeyFrameRequest()
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 7);
		packet.write((byte) -95);
		packet.write((int)mSessionInfo.sessionCode);
		packet.write((int)mSessionInfo.userCode);
		packet.MakePacketLength();
		Send(packet);
	}



	public void sendControlSubSetAudioOnly(boolean onOff)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 5);
		packet.write((byte) 1);
		packet.write((int)mSessionInfo.sessionCode);
		packet.write((int)mSessionInfo.userCode);
		packet.write((byte) (onOff ? 0x01 : 0x00));
		packet.MakePacketLength();
		Send(packet);
	}
	

	public void sendControlSubSetMicMuteAll(boolean onOff)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 5);

		packet.write((byte) 6);
		packet.write((int)mSessionInfo.sessionCode);
		packet.write((int)mSessionInfo.userCode);
		packet.write((byte) (onOff ? 0x01 : 0x00));
		packet.MakePacketLength();
		Send(packet);
	}

	
	public void sendControlSubSetMVASPosChange(boolean onOff)
	{
		TPacket pack = Main.getInstance().CreateNewPacket((byte) 5);

		pack.write((byte) 8);
		pack.write((int)mSessionInfo.sessionCode);
		pack.write((int)mSessionInfo.userCode);
		pack.write((byte)(onOff ? 0x01 : 0x00));
		pack.MakePacketLength();
		Send(pack);
	}




	public void sendControlSubAllowShare(boolean onOff)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 5);
		packet.write((byte) 20);
		packet.write((int)mSessionInfo.sessionCode);
		packet.write((int)mSessionInfo.userCode);
		packet.write((byte) (onOff ? 0x01 : 0x00));
		packet.MakePacketLength();
		Send(packet);
	}
				

	public void sendMediaControlSubSetMaxMVASVideoCount( int maxMVASVideoCount, int maxTwoVideoCount, int maxRealVideoCount)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 7);
		packet.write((byte) -92);
		packet.write((int)mSessionInfo.sessionCode);
		packet.write((int)mSessionInfo.userCode);
		
		// The counts below are narrowed to one byte each, so only the low 8 bits are sent. A count
		// of 300 arrives as 44.
		packet.write((byte)mSessionInfo.videoLayout);			//최대 Video수만 변경하는 작업이므로 자신의 레이아웃은 경신하지 않고 동기화된 정보만 POST한다.
		
		packet.write((byte)maxMVASVideoCount);
		packet.write((byte)maxTwoVideoCount);
		packet.write((byte)maxRealVideoCount);
		packet.MakePacketLength();
		Send(packet);
						
		Log.d("MainSetting.SPINNER", "SEND TCmdMediaControlSubSetMaxMVASVideoCount videoLayout: " + mSessionInfo.videoLayout + " maxVideoNumDoc: " + maxMVASVideoCount + " maxVideoNumVideo: " + maxTwoVideoCount + " videoQuality: " + maxRealVideoCount);
	}


	public void sendFastControlSubClientRequestDnUserVideoDrop(long droppedCode)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 24);
		packet.write((byte) 4);
		packet.write((int)mSessionInfo.userCode);
		packet.write((int)droppedCode);
		packet.MakePacketLength();
		Send(packet);
	}
	
	public void sendFastControlSubSetVideoDataSend(int flag) 
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 24);
		packet.write((byte) 6);
		packet.write((int)mSessionInfo.userCode);
		packet.write(flag);
		packet.MakePacketLength();
		Send(packet); 
	}


	public void sendUDPConnect() 
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 52);
		packet.write((byte) 0);
		packet.MakePacketLength();
		Send(packet); 
	}
		

	public void sendControlSubSessionClose()
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 5);
		packet.write((byte) 7);
		packet.write((int)mSessionInfo.sessionCode);
		packet.write((int)mSessionInfo.userCode);
		packet.write((byte)0x01);
		packet.MakePacketLength();
		Send(packet);
	}



    // recording request
    public void sendControlSubStartRecording(String filePath)
    {
        TPacket packet = Main.getInstance().CreateNewPacket((byte) 5);
        packet.write((byte) 60);
        packet.write((int)mSessionInfo.sessionCode);
        packet.write((int)mSessionInfo.userCode);
        packet.writeW(filePath);
        packet.MakePacketLength();
        Send(packet);
    }


    public void sendControlSubStopRecording()
    {
        TPacket packet = Main.getInstance().CreateNewPacket((byte) 5);
        packet.write((byte) 61);
        packet.write((int)mSessionInfo.sessionCode);
        packet.write((int)mSessionInfo.userCode);
        packet.MakePacketLength();
        Send(packet);
    }


    public void sendControlSubTakePicture(String savePath)
    {
        TPacket packet = Main.getInstance().CreateNewPacket((byte) 5);
        packet.write((byte) 62);
        packet.write((int)mSessionInfo.sessionCode);
        packet.write((int)mSessionInfo.userCode);
        packet.writeW(savePath);
        packet.MakePacketLength();
        Send(packet);
    }


    ///////////////////////////////////////////////////////////////////////////////////
    //////////////////////// Packet Process Function //////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////
    
    
	private void procInitCSS(TPacket packet) throws Exception
	{
		// Sub-commands not listed here are consumed and ignored.
		byte cmdSub = packet.readByte();
		if(cmdSub == 3)
		{
			procInitCSSSubResponseInfo(packet);
		}

		else if(cmdSub == 5)
		{
			procInitCSSSubConnectSuccess(packet);
		}

		else if(cmdSub == 9)
		{
			procInitCSSSubSessionCheckResult(packet);
		}
		
		else if(cmdSub == 7)
		{
			procInitCSSSubSessionKeyResponse(packet);
		}
	}
	
	
	private void procInitCSSSubResponseInfo(TPacket packet) throws Exception
	{		
		long majorVersion =	packet.readDWORD();
		long minorVersion =	packet.readDWORD();
		
		// Only this exact major version continues the handshake. Any other value sets the version
		// flag, posts message 53 and sends nothing more, so the connection goes no further from
		// here.
		if(majorVersion != 65537L)
		{
			isServerVersionCheckFault_ = true;
			postMessage(53, null);
		}
		else
		{
			// The minor version field is kept as the server socket key, and
			// sendMessageSubContentListUpdate writes it back to the server later.
			mSessionInfo.CSSServerSocketKey = minorVersion;
			
			// With breakout enabled, the session key must arrive before client init.
			// procInitCSSSubSessionKeyResponse sends client init only after SeedXHelperCSS has
			// been initialised with the decoded key.
			if(BreakoutProtocol.isBreakoutEnable())
			{
				sendInitCSSSubSessionKeyRequest();
			}
			else
			{
				sendInitCSSSubClientInit();
			}
		}
	}
	
	
	
	private void procInitCSSSubConnectSuccess(TPacket packet) throws Exception
	{
		long SessionUserCode = packet.readDWORD();
		packet.readByte();		//vmode
		
		// The reporter byte is optional. When it is absent, isCSSReporter keeps its previous
		// value.
		if(packet.GetLeftReadableBufferLength() > 0)
		{
			byte isReporter = packet.readByte();
			mSessionInfo.isCSSReporter = (isReporter != 0x00);
			
			Logout.d("Main", "[Breakout] procInitCSSSubConnectSuccess() CSS Reporter : " + (mSessionInfo.isCSSReporter ? "YES" : "NO"));
		}
		
		// This code is the requester code that later upload results must carry.
		mSessionInfo.userCode4CSS = SessionUserCode;		
		
		sendInitCSSSubSessionCheck();
	}
	
	
	private void procInitCSSSubSessionKeyResponse(TPacket packet) throws Exception
	{
		Logout.i("Main", "[Breakout] Main::procInitCSSSubSessionKeyResponse() Packet Length : " + packet.GetPacketLength());

		int length = packet.readWORD();
		// An empty key or a failed read returns without sending client init, so the handshake
		// stops at this step.
		if (length == 0)
			return;
		
		byte[] encKey = new byte[length];
	
		if (!packet.Read(encKey, length))
		{
			Logout.e("Main", "[Breakout] Main::procInitCSSSubSessionKeyResponse() read fail.");
			return;
		}
	
		// endian decoding.
		RSACrypto.ReverseMemory(encKey);
	
		// rsa decoding.
		byte[] decKey = RSACrypto.Decoding(encKey);
	
		// save StdCommunication seed key.
		SeedXHelperCSS.INSTANCE.init(decKey);
	
		sendInitCSSSubClientInit();
	}
	
	
	private void procInitCSSSubSessionCheckResult(TPacket packet) throws Exception
    {
        boolean exist = packet.readBOOL();

        // Only a true result completes the CSS connection. A false result changes nothing and
        // sends nothing.
        if (exist == true)
        {
            Logout.i("Main", "[Breakout] Main::procInitCSSSubSessionCheckResult() check = " + exist);

            isCSSConnectComplete_ = true;
    		connectStatus_ = 5;
            
            postMessage(51, null);

            // The content list is requested only after the connection is marked complete.
            sendContentListSubListRequest();
        }
    }
	
	
	
    private void procContentList(TPacket packet) throws Exception
    {
		// Sub-commands not listed here are consumed and ignored.
		byte cmdSub = packet.readByte();
		
		if(cmdSub == 2)
		{					
			procContentListSubContentItem(packet);
		}
	
		else if(cmdSub == 4)
		{
			procContentListSubFileItem(packet);
		}
	
		else if(cmdSub == 5)
		{
			procContentListSubAdd(packet);
		}
	
		else if(cmdSub == 6)
		{
			procContentListSubUpdate(packet);
		}
	
		else if(cmdSub == 7)
		{                        
			procContentListSubFileUpdate(packet);
		}	
	
		else if(cmdSub == 8)
		{
			procContentListSubAddOnFly(packet);
		}

		else if(cmdSub == 10)
		{
			procContentListSubContentListUpdate(packet);
		}	
    }
    
    
    public void getProcContentListSubContentItem(TPacket packet) throws Exception {
    	procContentListSubContentItem(packet);
    }
	
	private void procContentListSubContentItem(TPacket packet) throws Exception
	{		
		long contentItemCount = packet.readDWORD();
		if(contentItemCount == 0)
		{
			Log.d("Main", "procContentListSubContentItem() item count == 0");
			return;
		}
		
		// These four bytes are skipped unread. The 8-byte skips in the add and update handlers do
		// the same for their leading fields.
		packet.skipRead(4);		//isSet, serverCode
	
		long contentID = packet.readDWORD();
		byte contentType = packet.readByte();
	
		long adderCode = packet.readDWORD();
		byte hasAcannotation = packet.readByte();
		byte isLink  = packet.readByte();
		String title = SeedXHelperCSS.INSTANCE.getSeedXUtil().readEncStringW(packet);	
	
		byte rotate = packet.readByte();			////rotate : 0(Rotate0); 1(Rotate90); 2(Rotate180); 3(Rotate270) of Content Item
	
		byte brkOutCtrlBits = 0;
		boolean addContent = true;
		if(BreakoutProtocol.isBreakoutEnable())
		{
			// 반출 제어 Flag (없거나 범위를 벗어나면 0)
			if ( packet.GetLeftReadableBufferLength() >= 1 )
			{
				// The byte is signed, so only 0..10 is kept. A wire value of 0xFF reads as -1 and
				// becomes 0. When the byte is absent, the value also stays 0.
				brkOutCtrlBits = packet.readByte();
				if ( brkOutCtrlBits < 0 || brkOutCtrlBits > 10 )
					brkOutCtrlBits = 0;
			}
			
			// With non-zero control bits and breakout status 4, the item is not stored and
			// setContents is not called.
			if ( brkOutCtrlBits != 0 && getInstance().getLauncherParam().breakoutStatus() == 4 )
				addContent = false;
		}
	
		Log.d("Main", "procContentListSubContentItem() ContentItem " + contentID + " "
					+ title + " rotated = " + rotate + " breakout = "+ brkOutCtrlBits);
	
		ContentManager con_mgr = SharingManager.getInstance().getContentManager();
		if ( addContent )
		{
			con_mgr.addContentToNonFileListContentArray(new ContentInfo(contentID, title, contentType, adderCode,
					(hasAcannotation != 0x00), (isLink != 0x00), rotate, brkOutCtrlBits ));
			
			// addContent is always true on this branch.
			getInstance().getSessionInfo().setContents(addContent);
		}
	
		// contentItemCount is the list total, and each packet carries one item. With a total of 3,
		// file list reception starts once the third item is held.
		if(contentItemCount == con_mgr.numberOfNonFileListContent())
			con_mgr.startContentFileListRecv();
	}
	
	
	private void procContentListSubFileItem(TPacket packet) throws Exception
	{
		// A zero item count means the packet carries no file item.
		if(packet.readDWORD() == 0) return;
	
		packet.skipRead(4);		//isSet, serverCode
	
		long contentID = packet.readDWORD();
		long fileID = packet.readDWORD();		
		
		packet.skipRead(4);		//contentServerCode
		byte hasAnnotation = packet.readByte();
		packet.skipRead(4);		//annotationServerCode
		
		String name = SeedXHelperCSS.INSTANCE.getSeedXUtil().readEncStringW(packet);
		String id = SeedXHelperCSS.INSTANCE.getSeedXUtil().readEncStringW(packet);
		int crc = 0;
		
		// The CRC field is optional. If it cannot be read, the file item is still added with a CRC
		// of 0.
		try {
			crc = (int) packet.readDWORD();
		} catch (Exception e) {
			Log.d("Main", "RECV TCmdContentListSubFileItem crc field read fail.");
		}
		
	
		Log.d("Main", "RECV FileItem contentID = " + contentID + ", fileID = " + fileID + ", fileName = " + name
					+ ", hasAnnotation = " + hasAnnotation);
	
		SharingManager.getInstance().getContentManager().addContentFileToCurrentFileListRecvContentByContentID(contentID, fileID,
																												   name, id, hasAnnotation == 0x01, crc);
	}
	
	
	private void procContentListSubAdd(TPacket packet) throws Exception
	{
		packet.skipRead(4);		//Set
		packet.skipRead(4);
	
		long contentID = packet.readDWORD();
		byte contentType = packet.readByte();
	
		long adderCode = packet.readDWORD();
		byte hasAnnotation = packet.readByte();
		byte isLink  = packet.readByte();
		String title = SeedXHelperCSS.INSTANCE.getSeedXUtil().readEncStringW(packet);
		byte brkOutCtrlBits = 0;
		if(BreakoutProtocol.isBreakoutEnable())
		{
			if ( packet.GetLeftReadableBufferLength() >= 1 )
			{
				brkOutCtrlBits = packet.readByte();
				if ( brkOutCtrlBits < 0 || brkOutCtrlBits > 10 )
					brkOutCtrlBits = 0;
			}
			
			// In breakout status 4, controlled content is dropped before the duplicate check, so
			// it is never added.
			if ( brkOutCtrlBits != 0 && getInstance().getLauncherParam().breakoutStatus() == 4 )
				return;
		}
	
	
		ContentManager conMgr = SharingManager.getInstance().getContentManager();
	
		if(conMgr.getContentByID(contentID) != null) return;			//이미 있는 컨텐츠는 무시.
	
		// Content added this way always starts unrotated, unlike list items, which carry their own
		// rotate byte.
		ContentInfo co = new ContentInfo(contentID, title, contentType, adderCode,
										 (hasAnnotation != 0x00), (isLink != 0x00), (byte) 0, brkOutCtrlBits);
	
		conMgr.addContentToNonFileListContentArray(co);
		// File list reception starts at once for the newly added content.
		conMgr.startContentFileListRecv();
	}
	
	
	private void procContentListSubUpdate(TPacket packet) throws Exception
	{
		packet.skipRead(4);		//Set, ClientCode skip
		packet.skipRead(4);
	
		long contentID = packet.readDWORD();
		byte page = packet.readByte();
		
		byte rotate = packet.readByte();
		byte annotation = packet.readByte();
	
		String imgPath = SeedXHelperCSS.INSTANCE.getSeedXUtil().readEncStringW(packet);
	
		SharingManager.getInstance().getContentManager().procContentListSubUpdate(contentID, page, rotate, annotation, imgPath);	
	}
	
	
	private void procContentListSubFileUpdate(TPacket packet) throws Exception
	{
		packet.skipRead(4);		//Set, ClientCode skip
		packet.skipRead(4);
	
		long contentID = packet.readDWORD();
		long fileID = packet.readDWORD();
		
		byte rotate = packet.readByte();
		String imgPath = SeedXHelperCSS.INSTANCE.getSeedXUtil().readEncStringW(packet);
	
		SharingManager.getInstance().getContentManager().procContentListSubFileUpdate(contentID, fileID, rotate, imgPath);
	}
	
	
	private void procContentListSubAddOnFly(TPacket packet) throws Exception
	{	
		Logout.d("Main", "RECV TCmdContentListSubAddOnFly and SEND TCmdMessageSubCSSAddList");
	
		TPacket pP = Main.getInstance().CreateNewPacket((byte) 6);
		pP.write((byte) 40);
		// The first 5 bytes of the received buffer are left out and the rest is forwarded as is.
		// For a packet length of 40, this copies 35 bytes starting at index 5.
		pP.write(packet.GetBuffer(), (short) 5, (short) (packet.GetPacketLength() - 5));			//SerCode부터 쏘는것임
		pP.MakePacketLength();
		Send(pP);
	}
	
	
	private void procContentListSubContentListUpdate(TPacket packet) throws Exception 
	{
		Logout.d("Main", "RECV TCmdContentListSubContentListUpdate (\ucee8\ud150\uce20 \ubaa9\ub85d \uac31\uc2e0)");
	
		postMessage(21);
	
		// The whole list is requested again after message 21 is posted, rather than being patched
		// in place.
		sendContentListSubListRequest();
	}
	
	
	private void procContentControl(TPacket packet) throws Exception
	{
		// Sub-commands not listed here are consumed and ignored.
		byte cmdSub = packet.readByte();
		if(cmdSub == 8)
		{
			procContentControlSubFileUploadResult(packet);
		}
	
		else if(cmdSub == 4)
		{
			procContentControlSubUploadResult(packet);
		}
	
		else if(cmdSub == 12)
		{
			procContentControlSubFileData(packet);
		}
	
		else if(cmdSub == 10)
		{
			procContentControlSubFileDownloadResult(packet);
		}
	
		else if(cmdSub == 16)
		{
			procContentControlSubCSSReporterNotify(packet);
		}
	}
	
	
	
	
	private void procContentControlSubUploadResult(TPacket packet) throws Exception
	{
		long requestCode = packet.readDWORD();
		packet.skipRead(4);
		long errorCode = packet.readDWORD();
		long contentID = packet.readDWORD();
	
		// Results addressed to another requester are read and then ignored.
		if(requestCode != mSessionInfo.userCode4CSS) return;
	
		SharingManager.getInstance().getContentUploadManager().procContentControlSubUploadResult(contentID, errorCode);
	}
	
	
	private void procContentControlSubFileUploadResult(TPacket packet) throws Exception
	{
		long requestCode = packet.readDWORD();
		long contentID = packet.readDWORD();
		long fileID = packet.readDWORD();
		long errorCode = packet.readDWORD();
	
		if(requestCode != mSessionInfo.userCode4CSS) return;
	
		SharingManager.getInstance().getContentUploadManager().procContentControlSubFileUploadResult(errorCode, contentID, fileID);
	}
	
	
	private void procContentControlSubFileDownloadResult(TPacket packet) throws Exception
	{
		long requestCode = packet.readDWORD();
		long contentID = packet.readDWORD();
		long fileID = packet.readDWORD();
		
		long errorCode = packet.readDWORD();
		// The volume field is present only when errorCode is 1. Otherwise nothing more is read and
		// 0 is passed on.
		long volume = (errorCode == 1 ? packet.readDWORD() : 0);
		
		Logout.d("Main", "RECV TCCS_FILE_DOWNLOAD_RESULT " + contentID + " " + fileID + " " + errorCode);
	
		// Download results are matched against cssSessionCode, while upload results are matched
		// against userCode4CSS. The log above runs before this check, so it also records results
		// that are then dropped.
		if(requestCode != mSessionInfo.cssSessionCode) return;
	
		SharingManager.getInstance().getContentManager().procContentControlSubFileDownloadResult(errorCode, contentID, fileID, volume);		
	}
	
	
	private void procContentControlSubFileData(TPacket pP) throws Exception
	{
		long requestCode = pP.readDWORD();
		long contentID = pP.readDWORD();
		long fileSize = pP.readDWORD();
		long volume = pP.readDWORD();
	
		// The packet is passed on with its read position just after the four header fields, so the
		// receiver reads the remaining payload.
		SharingManager.getInstance().getContentManager().procContentControlSubFileData(requestCode, contentID, fileSize, volume, pP);
	}
	
	
	private void procContentControlSubCSSReporterNotify(TPacket packet) throws Exception
	{
		// Both codes are read only to advance past them, and only the reporter flag is kept.
		packet.readDWORD();		//myCSSCode
		packet.readDWORD();		//reporterCSSCode
				
		byte isReporter = packet.readByte();
		mSessionInfo.isCSSReporter = (isReporter != 0x00);
	}
	
	
	
	private void procMessageSubContentsRotateAll(TPacket packet) throws Exception
	{
		//cssserver
		long contentCode = packet.readDWORD();
		byte rotate = packet.readByte();
		SharingManager.getInstance().getContentManager().procMessageSubContentsRotateAll(contentCode, rotate);
		
		Log.d("Main", "procMessageSubContentsRotateAll() contentID = " + contentCode + " rotate = " + rotate);
		
		SharingManager.OpenContentInfo conInfo = SharingManager.getInstance().getOpenContent(1);
		// The view is refreshed only when the rotated content is the one open in slot 1.
		if(contentCode == conInfo.contentID) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("contentID"		,contentCode);
			params.put("fileID"			,conInfo.fileID);
			getInstance().postMessage(39, params );
		}
	}
	
	
	//CSS//////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	public void sendInitCSSSubRequestInfo()
	{
		Logout.d("Main", "[Breakout] Main::sendInitCSSSubRequestInfo()");
		
		// -56 goes out as byte 0xC8. This first handshake packet goes through sendToInitCSS rather
		// than Send.
		TPacket packet = Main.getInstance().CreateNewPacket((byte) -56);
		packet.write((byte) 2);
		packet.write((byte) 0);
		packet.MakePacketLength();
		
		sendToInitCSS(packet);
	}
	
}
