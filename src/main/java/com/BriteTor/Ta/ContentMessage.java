/*
 * Defines the numeric codes of the content protocol: handler message IDs, subcommands for listing,
 * upload, download, approval and drawing, result codes, and recording or picture status codes. The
 * nested header class reads and writes the fixed packet header field by field. Many groups reuse
 * the same small numbers: 1 is TCLS_CONTENT_LIST_REQUEST, FDR_PREPARE_SUCCESS, TCCS_UPLOAD_PREPARE
 * and TCNT_INITKEY. A code therefore means something only together with the command it travels
 * with.
 */
package com.BriteTor.Ta;

public class ContentMessage
{

	// Messages
	public static final int MSG_CONTENT_LIST_UPDATE = 101;
	/**
	 * Message IDs run 101 to 107 and so stay apart from the small protocol codes below.
	 */
	public static final int MSG_CONTENT_FILE_RECV_COMPLETE = 102;
	public static final int MSG_CONTENT_FILE_RECV_FAIL = 103;
	public static final int MSG_CONTENT_UPLOAD_COMPLETE = 104;
	public static final int MSG_CONTENT_INFO_UPDATE = 105;
	public static final int MSG_CONTENT_FILE_INFO_UPDATE = 106;
	public static final int MSG_CONTENT_ROTATE_ALL = 107;

	// Content List Update
	public static final short TCLS_CONTENT_LIST_REQUEST = 1;
	public static final short TCLS_CONTENT_LIST_ITEM = 2;
	public static final short TCLS_CONTENT_FILE_LIST_REQUEST = 3;
	public static final short TCLS_CONTENT_FILE_LIST_ITEM = 4;
	public static final short TCLS_CONTENT_ADD = 5;
	public static final short TCLS_CONTENT_UPDATE = 6;
	public static final short TCLS_CONTENT_FILE_UPDATE = 7;

	//
	// <CONTENT: 파일 다운로드 프로토콜>
	//

	// define 파일다운로드 결과값
	public static final short FDR_PREPARE_SUCCESS = 1;
	/**
	 * Download results run 1 to 11; 1 and 10 are the paired prepare success and failure.
	 */
	public static final short FDR_FILE_COMPLETE = 2;
	public static final short FDR_DATA_NEEDNEXT = 3;
	public static final short FDR_DATA_RECV_SUCCESS = 4;
	public static final short FDR_INVALID_USER = 5;
	public static final short FDR_OTHER_FILE_DOWNLOAD = 6;
	public static final short FDR_CONTENT_NOT_EXIST = 7;
	public static final short FDR_FILE_NOT_EXIST = 8;
	public static final short FDR_ANNO_NOT_EXIST = 9;
	public static final short FDR_PREPARE_FAIL = 10;
	public static final short FDR_CANNOT_PROCESS = 11;

	/**
	 * Holds the five header fields in the exact order they appear in a packet.
	 */
	public static class TCNT_PACKET_HEADER
	{
		public short command = 0;
		public short subcommand = 0;
		public int sender = 0;
		public int receiver = 0;
		public int options = 0;

		public void ReadHeader(TPacket packet) throws Exception
		{
			// Each value is narrowed by a cast, so a WORD of 0xFFFF is held as -1 and a DWORD
			// above 0x7FFFFFFF becomes a negative int.
			command = (short) packet.readWORD();
			subcommand = (short) packet.readWORD();
			sender = (int) packet.readDWORD();
			receiver = (int) packet.readDWORD();
			options = (int) packet.readDWORD();
		}

		public void WriteHeader(TPacket packet) throws Exception
		{
			// Writes in the same order that ReadHeader reads, so the two methods round-trip;
			// reordering either one shifts every later field.
			packet.write(command);
			packet.write(subcommand);
			packet.write(sender);
			packet.write(receiver);
			packet.write(options);
		}
	}

	//
	// 컨텐츠 업로드 프로토콜
	//

	public static final short TCCS_UPLOAD_PREPARE = 1;
	/**
	 * TCCS codes run 1 to 15 without overlap across the upload, file-transfer and approval groups,
	 * so one switch can dispatch all of them.
	 */
	public static final short TCCS_UPLOAD_ABORT = 2;
	public static final short TCCS_UPLOAD_COMPLETE = 3;
	public static final short TCCS_UPLOAD_RESULT = 4;

	//
	// 파일 업로드 프로토콜
	//

	public static final short TCCS_FILE_UPLOAD_PREPARE = 5;
	public static final short TCCS_FILE_UPLOAD_ABORT = 6;
	public static final short TCCS_FILE_UPLOAD_COMPLETE = 7;
	public static final short TCCS_FILE_UPLOAD_RESULT = 8;
	public static final short TCCS_FILE_DOWNLOAD_REQUEST = 9;
	public static final short TCCS_FILE_DOWNLOAD_RESULT = 10;
	public static final short TCCS_FILE_DOWNLOAD_ABORT = 11;
	public static final short TCCS_FILE_DATA = 12;

	//
	// 파일 업로드 (UR) 결과값 정의
	//

	public static final short UR_PREPARE_SUCCESS = 1;
	/**
	 * Upload results reuse the values 1 and 2 that FUR also uses for prepare success and failure,
	 * so the command decides which table applies.
	 */
	public static final short UR_PREPARE_FAIL = 2;

	//
	// 파일 업로드(FUR) 결과값 정의
	//

	public static final short FUR_PREPARE_SUCCESS = 1;
	public static final short FUR_PREPARE_FAIL = 2;
	/**
	 * The FUR values 3 to 8 have no UR counterpart.
	 */
	public static final short FUR_FILE_NOT_RECEIVE = 3;
	public static final short FUR_FILE_MISSMATCH = 4;
	public static final short FUR_FILE_WRITEFAIL = 5;
	public static final short FUR_FILE_COMPLETE = 6;
	public static final short FUR_DATA_NEEDNEXT = 7;
	public static final short FUR_DATA_RECV_SUCCESS = 8;

	// 컨텐츠 승인 관련 패킷
	public static final short TCCS_CONTENT_APPROVAL = 13;
	public static final short TCCS_CONTENT_APPROVAL_RESULT = 14;
	public static final short TCCS_CONTENT_APPROVAL_CHECK_REQUEST = 15;

	//
	// <CONTENT: 컨텐츠 관련 표준>
	//
	/*********************************************/
	/* 컨텐츠 서브 컨트롤의 명령 */
	/*********************************************/
	public static final short TCNT_INITKEY = 1;
	public static final short TCNT_INITCLIENT = 2;
	public static final short TCNT_INITUSERKEY = 3;
	public static final short TCNT_REQUEST_SESSKEY = 4;
	public static final short TCNT_RESPONSE_SESSKEY = 5;
	public static final short TCNT_CONTENT_CONTROL = 6;
	/**
	 * TCNT_ commands run 1 to 10, and the two DNCTRL commands sit apart at 50 and 51.
	 */
	public static final short TCNT_CONTENT_LIST = 7;
	public static final short TCNT_DRAW = 8;
	public static final short TCNT_CONF_LOCK_OUT = 9;
	public static final short TCNT_CONTENT_ROTATE_ALL = 10;

	public static final short TCNT_INIT_DNCTRL = 50;
	public static final short TCNT_INIT_DNCTRL_KEY = 51;

	/*********************************************/
	/* 컨텐츠 프로토콜 */
	/*********************************************/
	public static final short TCNT_DRAW_DRAWDATA = 1;
	/**
	 * The draw subcodes 1 to 6 overlap the TCNT_ commands; 5, for example, is both
	 * TCNT_RESPONSE_SESSKEY and TCNT_DRAW_ROTATE.
	 */
	public static final short TCNT_DRAW_POLLRESPONSE = 2;
	public static final short TCNT_DRAW_DELETEFILE = 3;
	public static final short TCNT_DRAW_POLLENABLE = 4;
	public static final short TCNT_DRAW_ROTATE = 5;
	public static final short TCNT_DRAW_ROTATE_ALL = 6;

	/**
	 * Picture codes and start/stop codes are separate 16-bit status values that share their low
	 * digits.
	 */
	public static final short TakePicture = 0x0201;
	public static final short TakePictureButNotSupportPostfix = 0x0231;

	public static final short Started = 0x0101;
	public static final short StartedButNotSupportPostfix = 0x0131;
	public static final short StartedButRecordingAlready = 0x0102;
	public static final short Stopped = 0x0103;
	public static final short Done = 0x0104;
	public static final short DoneButNotSupportPostfix = 0x0134;
	public static final short DonePicture = 0x0204;
	public static final short DonePictureButNotSupportPostfix = 0x0234;
	/**
	 * Values of 0x8000 and above do not fit in a short, so they are cast and stored negative; a
	 * status value matches with == only after it has been narrowed to short the same way.
	 */
	public static final short DoneButFailedFFMPEG = (short) 0xF124;
	public static final short DonePictureButFailedCopyTo = (short) 0xF214;
	public static final short DoneButFailedCopyTo = (short) 0xF114;

	public static final short CannotTakePictureBecauseNoLicense = (short) 0xF241;
	public static final short CannotStartBecauseNoLicense = (short) 0xF141;
	public static final short CannotStopBecauseNoLicense = (short) 0xF143;
	public static final short CannotTakePictureBecauseNotPermitted = (short) 0xF251;
	public static final short CannotStartBecauseNotPermitted = (short) 0xF151;
	public static final short CannotStopBecauseNotPermitted = (short) 0xF153;
	public static final short CannotStopBecauseNotAvailable = (short) 0xF163;
	/**
	 * This last code differs in form from the other CannotTakePicture codes, which all begin with
	 * 0xF2.
	 */
	public static final short CannotTakePictureBecauseNotAvailable = (short) 0xF135;
}
