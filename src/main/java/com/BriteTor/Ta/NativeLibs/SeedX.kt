package com.BriteTor.Ta.NativeLibs

/**
 * Seed-X 알고리즘을 통한 데이터의 암호화/복호화/key생성 Class
 */
class SeedX {
    /**
     * Work on size bytes of data starting at offset, using a key returned by seedXInit.
     */
    external fun encryptMediaData(data: ByteArray, offset: Int, size: Int, seedKey: IntArray): Int
    external fun decryptMediaData(data: ByteArray, offset: Int, size: Int, seedKey: IntArray): Int

    /**
     * Key 생성
     * @param key
     * @return 암호화/복호화에 필요한 seedKey
     */
    fun seedXInit(key: ByteArray): IntArray {
        return jniSeedXInit(key)
    }

    /**
     * Arguments pass straight to native code with no range checks at this level.
     */
    fun seedXEncoder(data: ByteArray, start: Int, length: Int, seedKey: IntArray): Int {
        return jniSeedXEncoder(data, start, length, seedKey)
    }

    fun seedXDecoder(data: ByteArray, start: Int, length: Int, seedKey: IntArray): Int {
        return jniSeedXDecoder(data, start, length, seedKey)
    }

    private external fun jniSeedXInit(key: ByteArray): IntArray

    /**
     * 데이터 암호화
     * @param data       암/복호화할 데이터
     * @param nStart     암/복호화할 data의 부분 배열의 첫 번째 인덱스
     * @param nLength    암/복호화할 data의 부분 배열의 길이
     * @param seedKey    암호화/복호화에 사용할 SeedX Key
     * @return Int
     */
    private external fun jniSeedXEncoder(data: ByteArray, nStart: Int, nLength: Int, seedKey: IntArray): Int

    /**
     * 데이터 복호화
     * @param data       암/복호화할 데이터
     * @param nStart     암/복호화할 data의 부분 배열의 첫 번째 인덱스
     * @param nLength    암/복호화할 data의 부분 배열의 길이
     * @param seedKey    암호화/복호화에 사용할 SeedX Key
     * @return Int
     */
    private external fun jniSeedXDecoder(data: ByteArray, nStart: Int, nLength: Int, seedKey: IntArray): Int
}
