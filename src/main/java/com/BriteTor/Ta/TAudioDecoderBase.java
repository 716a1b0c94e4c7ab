package com.BriteTor.Ta;

import java.util.HashMap;

/**
 * Implementations of finalize() override Object.finalize, so garbage collection may also call it.
 */
public interface TAudioDecoderBase {
	/* 초기화를 수행한다*/
	public boolean initialize(HashMap<String,Object> profile);

	/**
	 * 오디오 데이터를 디코드한다.
	 *
	 * @param buf [byte[]]
	 *
	 * @return short[]
	 */
	public short[] decode(byte[] buf);

	/* 오디오 디코더를 종료한다 */
	/**
	 * 종료처리를 한다.
	 */
	public void finalize();

}
