package com.BriteTor.Ta;

import java.util.HashMap;

/**
 * Mirrors TAudioDecoderBase. finalize() also overrides Object.finalize and may run at collection.
 */
public interface TAudioEncoderBase {

	/* 초기화를 수행한다*/
	public boolean initialize(HashMap<String,Object> profile);

	/**
	 * 오디오 데이터를 인코드한다.
	 *
	 * @param buf [short[]]
	 *
	 * @return byte[]
	 *
	 */
	public byte[] encode(short[] buf);


	/* 오디오 인코더를 종료한다 */
	public void finalize();

}
