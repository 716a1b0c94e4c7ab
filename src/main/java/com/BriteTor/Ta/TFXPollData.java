package com.BriteTor.Ta;

import com.BriteTor.Ta.MainSingleton.UserManager;

/**
 * 설문 및 투표 데이터 구조
 */
public class TFXPollData
{
	/**
	 * The answers array always has exactly this many entries, whether parsed or built.
	 */
	public static final int kMaxPollItem	= 7;		/** 설문의 최대 항목 수 */
	private static final String TAG = "TFXPollData";

	private String userID_;								/** 참여자 회원ID */
	private String userName_;							/** 참여자 회원명 */
	private long elapseTime_;							/** 응답 처리 경과 시간 */
	private byte[] answers_;							/** 설문 항목별 응답 값 */

	public synchronized String userID()		{ return userID_; }
	public synchronized String userName()	{ return userName_; }
	public synchronized long elapseTime()	{ return elapseTime_; }
	public synchronized byte[] answers()	{ return answers_; }

	/**
	 * 회원ID, ...을 받아 초기화합니다.
	 * 
	 * @param userID 회원ID
	 * @param userName 회원명
	 * @param elapseTime 응답 처리 경과 시간
	 * @param answers 설문 항목별 응답 값
	 */
	private void init(String userID, String userName, long elapseTime, boolean[] answers) {
		this.userID_ = userID;
		this.userName_ = userName;
		this.elapseTime_ = elapseTime;
		this.answers_ = new byte[kMaxPollItem];
		// Answers beyond 7 are dropped. A shorter input leaves the remaining entries at 0, meaning
		// not chosen.
		for(int i=0; i<kMaxPollItem && i < answers.length; i++)
			this.answers_[i] = (byte)(answers[i] ? 1 : 0);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Poll : ").append(userName_).append(" (").append(userID_).append(") ");
		if(answers_ != null) {
			for(int i=0; i<answers_.length; i++)
				builder.append((answers_[i] != 0 ? "O " : "  "));
		}
		else builder.append("no answer");
		// elapseTime_ is in milliseconds, so 1500 prints as "1.50".
		builder.append(" sec : ").append(String.format("%.2f", elapseTime_/1000.0f));
		return builder.toString();
	}

	/**
	 * ByteBuffer에서 설문 정보를 읽습니다.
	 * 
	 * @param b 설문 정보를 포함한 ByteBuffer
	 * @return 읽기 성공 여부
	 */
	private boolean init(ByteBuffer b) {
		if(b == null)
			return false;

		try {
			// Layout is a DWORD time, 7 answer bytes, then ID and name, each as an int byte length
			// followed by UTF-16LE bytes ("ab" has length 4).
			elapseTime_ = b.GetDWORD();
			answers_ = new byte[kMaxPollItem];
			b.GetBytes(answers_);
			int len = b.GetInt();
			byte[] nameBuffer = new byte[len];
			b.GetBytes(nameBuffer);
			userID_ = new String(nameBuffer, "UTF-16LE");
			len = b.GetInt();
			nameBuffer = new byte[len];
			b.GetBytes(nameBuffer);
			userName_ = new String(nameBuffer, "UTF-16LE");
			return true;
		} catch(Exception e) {
			// Any read error, such as a short buffer or a bad length, fails the whole parse and
			// create returns null.
			return false;
		}
	}

	/**
	 * TPacket에서 설문 정보를 읽습니다.
	 * 
	 * @param packet 설문 정보를 포함한 TPacket
	 * @return 읽기 성공 여부
	 */
	private boolean init(TPacket packet) {
		if(packet == null)
			return false;

		try {
			// The first byte is skipped. The packet carries no name, so it is looked up by ID,
			// falling back to the ID itself.
			packet.GetBYTE();
			elapseTime_ = packet.readDWORD();
			answers_ = new byte[kMaxPollItem];
			packet.readBytes(answers_);

			userID_ = packet.ReadW();
			TUser user = UserManager.getInstance().getUserByID(userID_);
			if(user != null)
				userName_ = user.displayName();
			else 
				userName_ = userID_;

			return true;
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * 객체 생성시 필요한 값들을 입력 받습니다. 
	 * 
	 * @param userID 회원ID
	 * @param userName 회원명
	 * @param elapseTime 응답 처리 경과 시간
	 * @param answers 설문 항목별 응답 값
	 */
	static public TFXPollData createPollData(String userID, String userName, long elapseTime, boolean[] answers) {
		TFXPollData data = new TFXPollData();
		data.init(userID, userName, elapseTime, answers);
		return data;
	}

	/**
	 * 객체 생성시 필요한 ByteBuffer를 입력 받습니다.
	 * 
	 * @param b 설문 정보를 가진 ByteBuffer
	 * @return 읽기에 실패하면 null
	 */
	static public TFXPollData create(ByteBuffer b) {
		TFXPollData data = new TFXPollData();
		if(data.init(b) == false)
			return null;
		return data;
	}

	/**
	 * 객체 생성시 필요한 TPacket을 입력 받습니다.
	 * 
	 * @param packet 설문 정보를 가진 TPacket
	 * @return 읽기에 실패하면 null
	 */
	static public TFXPollData create(TPacket packet) {
		TFXPollData data = new TFXPollData();
		if(data.init(packet) == false)
			return null;
		return data;
	}

	/**
	 * 설문 결과 정보를 ByteBuffer로 만들어옵니다.
	 */
	public ByteBuffer makeResult() {
		// The result holds only the answer bytes, one per item.
		ByteBuffer b = new ByteBuffer(answers_.length);
		b.Write(answers_);

		return b;
	}

	public boolean getItem(int index) {
		boolean result = false;

		// Out-of-range indexes and a missing answers array both read as false.
		if((index >= 0 && index < kMaxPollItem)
			&& answers_ != null && index < answers_.length)
			result = (answers_[index] != 0);

		return result;
	}

	/**
	 * 설문 정보에 대한 Data를 만들어옵니다.
	 */
	public byte[] makeSaveData() {
		ByteBuffer b = new ByteBuffer(2048);
		// Field order follows init(ByteBuffer): time, answers, ID, name. The time is narrowed to
		// int.
		b.Write((int)elapseTime_);
		b.Write(answers_);
		b.writeString(userID_, true);
		b.writeString(userName_, true);
		// Only the bytes actually written are returned, not the whole 2048-byte buffer.
		byte[] data = new byte[b.getCurrentWriteIndex()];
		b.GetBytes(data, 0, b.getCurrentWriteIndex());
		return data;
	}
}
