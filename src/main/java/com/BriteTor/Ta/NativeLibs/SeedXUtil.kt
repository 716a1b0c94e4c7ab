package com.BriteTor.Ta.NativeLibs

import android.os.SystemClock

import com.BriteTor.Ta.ByteBuffer
import com.BriteTor.Ta.Converters.BitsByBYTE
import com.BriteTor.Ta.Converters.ConvertInt
import com.BriteTor.Ta.Converters.ConvertString
import com.BriteTor.Ta.TPacket

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

open class SeedXUtil(key : ByteArray) {

    /**
     * ------------------------------ SeedX 사용시 유의사항---------------------------------<br>
     *
     * EncString은 암호화한 값을 그대로 사용하는 방식입니다. 즉, writeEncString을 사용했다면 readEncString을 사용해서 다시 값을 읽어야 합니다.<br>
     */

    private val libSeedX = SeedX()
    private val seedKey = libSeedX.seedXInit(key)

    private val docEncryptSize = 10240
    private val encryptData = "SampleVendor Encrypted Data File Ver 1.7"

    /**
     * ByteArray Data를 SeedX 함수를 이용해 Encoding 해주고 그 값을 ByteBuffer에 쓰는 역활을 하는 함수<br>
     * @param String str : 인코딩을 원하는 String 데이터를 직접 입력<br>
     * @param ByteBuffer buf : ByteBufferStream<br>
     * @return success : true, fail : false<br>
     */
    fun writeEncStringA( str: String?, buf: ByteBuffer) : Boolean {
        str?.let {
            if ( str.isEmpty() ) {
                buf.Write( 0.toShort() )
                return true
            }

            val decoded = encoderStringA(str)
            buf.WriteWithLength(decoded!!, decoded.size.toShort())

            return true
        }

        buf.Write( 0.toShort() )
        return true
    }

    /**
     * ByteArray Data를 SeedX 함수를 이용해 Encoding 해주고 그 값을 SendPacket에 쓰는 역활을 하는 함수<br>
     * @param String str : 인코딩을 원하는 String 데이터를 직접 입력<br>
     * @param TPacket p : SendPacketStream<br>
     * @return success : true, fail : false<br>
     */
    fun writeEncStringA(str: String?, p: TPacket) : Boolean {
        str?.let {
            if ( str.isEmpty() ) {
                p.write( 0.toShort() )
                return true
            }

            val decoded = encoderStringA(str)
            return p.WriteWithLength(decoded!!, decoded.size.toShort())

        }

        p.write( 0.toShort() )
        return true
    }

    /**
     * ByteArray Data를 SeedX 함수를 이용해 Encoding 해주고 그 값을 ByteBuffer에 쓰는 역활을 하는 함수<br>
     * @param String str : 인코딩을 원하는 String 데이터를 직접 입력<br>
     * @param ByteBuffer buf : ByteBufferStream<br>
     * @param boolean useSize : 길이값에 대한 사용여부 ( true 사용, false 사용 안함 )<br>
     * @return success : true, fail : false<br>
     */
    fun writeEncStringW( str: String?, buf: ByteBuffer, useSize : Boolean) : Boolean {
        str?.let {
            if ( str.isEmpty() ) {
                buf.Write( 0.toShort() )
                return true
            }

            val decoded = encoderStringW(str)
            decoded?.let {
                if ( useSize ) {
                    buf.WriteWithLength(decoded!!, decoded.size.toShort())
                } else {
                    buf.Write(decoded)
                }
            }

            return true
        }

        buf.Write( 0.toShort() )
        return true
    }

    /**
     * ByteArray Data를 SeedX 함수를 이용해 Encoding 해주고 그 값을 SendPacket에 쓰는 역활을 하는 함수<br>
     * @param String str : 인코딩을 원하는 String 데이터를 직접 입력<br>
     * @param TPacket p : SendPacketStream<br>
     * @return success : true, fail : false<br>
     */
    fun writeEncStringW( str: String?, p: TPacket) : Boolean {
        str?.let {
            if ( str.isEmpty() ) {
                p.write( 0.toShort() )
                return true
            }

            val decoded = encoderStringW(str)
            return p.WriteWithLength(decoded!!, decoded.size.toShort())

        }

        p.write( 0.toShort() )
        return true
    }

    /**
     * ByteArray Data를 SeedX 함수를 이용해 Decoding 해주고 디코딩된 값을 String으로 변환해주는 함수 ( Ansi 타입 )<br>
     * @param ByteBuffer buf : ByteBufferStream<br>
     * @return success : String, fail : null<br>
     */
    fun readEncStringA(buf: ByteBuffer) : String? {
        val nCryptLen = buf.GetWORD()
        if ( nCryptLen == 0 ) {
            return null
        }
        val crypt = ByteArray(nCryptLen)
        buf.GetBytes(crypt)

        val length = decoder(crypt, 0, nCryptLen)
        if ( length > 0 ) {
            return ConvertString.A2S(crypt, 5, length).trim { it <= ' ' }
        }

        return null
    }

    /**
     * ByteArray Data를 SeedX 함수를 이용해 Decoding 해주고 디코딩된 값을 String으로 변환해주는 함수 ( Ansi 타입 )<br>
     * @param TPacket p : TPacketStream<br>
     * @return success : String, fail : null<br>
     */
    fun readEncStringA(p: TPacket) : String? {
        val nCryptLen = p.readWORD()
        if ( nCryptLen == 0 ) {
            return null
        }
        val crypt = ByteArray(nCryptLen)
        p.readBytes(crypt)

        val length = decoder(crypt, 0, nCryptLen)
        if ( length > 0 ) {
            return ConvertString.A2S(crypt, 5, length).trim { it <= ' ' }
        }

        return null
    }

    /**
     * ByteArray Data를 SeedX 함수를 이용해 Decoding 해주고 디코딩된 값을 String으로 변환해주는 함수 ( Unicode 타입 )<br>
     * @param ByteBuffer buf : ByteBufferStream<br>
     * @return success : String, fail : null<br>
     */
    fun readEncStringW(buf: ByteBuffer) : String? {
        val nCryptLen = buf.GetWORD()
        if ( nCryptLen == 0 ) {
            return null
        }
        val crypt = ByteArray(nCryptLen)
        buf.GetBytes(crypt)

        val length = decoder(crypt, 0, nCryptLen)
        if ( length > 0 ) {
            return ConvertString.U2S(crypt, 5, length).trim { it <= ' ' }
        }

        return null
    }

    /**
     * ByteArray Data를 SeedX 함수를 이용해 Decoding 해주고 디코딩된 값을 String으로 변환해주는 함수 ( Unicode 타입 )<br>
     * @param TPacket p : TPacketStream<br>
     * @return success : String, fail : null<br>
     */
    fun readEncStringW(p: TPacket) : String? {
        val nCryptLen = p.readWORD()
        if ( nCryptLen == 0 ) {
            return null
        }
        val crypt = ByteArray(nCryptLen)
        p.readBytes(crypt)

        val length = decoder(crypt, 0, nCryptLen)
        if ( length > 0 ) {
            return ConvertString.U2S(crypt, 5, length).trim { it <= ' ' }
        }

        return null
    }

    /**
     * TPacket StringStream Data Receive를 실제 사용할 수 있는 String으로 변환해주는 함수<br>
     * @param TPacket p : TPacketStream<br>
     * @return success : String, fail : null<br>
     */
    fun readStringAnsi(p: TPacket) : String? {
        val nLen = p.readWORD()
        if ( nLen == 0 ) {
            return null
        }

        val strBuffer = ByteArray( nLen )
        p.readBytes(strBuffer)

        return String(strBuffer)
    }

    /**
     * ByteBuffer에 Size를 포함하지 않는 Encode된 String Data를 Decode 시켜주는 함수<br>
     * @param ByteBuffer buf : ByteBufferStream<br>
     * @param boolean isWChar : 현재 Encrypt 데이터가 Unicode인지 Ansi 인지 구분짓는 bool 변수, true = Unicode, false = Ansi<br>
     * @return success : String, fail : null<br>
     */
    fun readNoSizeEncString( buf : ByteBuffer, isWChar: Boolean ) : String? {
        // 암호화 헤더데이터 읽어오기
        val bHeader = buf.GetByte()

        // 전송된 데이터 길이 읽어오기
        val packetSize = buf.GetDWORD().toInt()

        // 데이터 읽어오기
        val crypt = ByteArray(packetSize)
        buf.GetBytes( crypt, 0, packetSize )

        // 만약 암호화가 되어 있는 데이터일 경우
        if( isEncrypted(bHeader) ) {
            val nRemain = getHeaderValue(bHeader)
            if( nRemain != -1 ) {
                val length = decoderNoHeader( crypt, packetSize, nRemain)
                if( length != -1 ) {
                    return if( isWChar ) {
                        ConvertString.U2S(crypt, 0, length).trim { it <= ' ' }
                    } else {
                        ConvertString.A2S(crypt, 0, length).trim { it <= ' ' }
                    }
                }
            }
        }
        return null
    }

    /********************************************************
     * <h4>데이터 암호화 함수</h4>
     * 데이터 내용을 암호화 후 별도 파일을 생성해서 기록한다.
     ********************************************************/
    /**
     * data(ByteArrayOutputStream) 데이터를 암호화를 해서 path에 저장하는 형태로 만들어주는 함수.<br>
     * @param data 암호화 할 데이터<br>
     * @param path 암호화 데이터가 저장될 파일<br>
     * @return 성공 true; 실패 false<br>
     */
    fun contentDataToEncryptedFile( data: ByteArrayOutputStream?, path: String? ) : Boolean {
        if (data == null || path == null ) {
            return false
        }

        return try {
            dataToEncodedFile(data, path)
        } catch (e: Exception) {
            false
        }
    }

    /********************************************************
     * <h4>내부 사용 함수</h4>
     ********************************************************/

    private fun makeHeader(nRemain: Int): Byte {
        var bYear = 0
        if (nRemain < 0 || nRemain > 15) {
            return 0
        }

        // 00 00 00 00
        var bHeader = 0.toByte()

        // 0 ~ 2 비트는 사용하지 않음. 즉, 임의의 값으로 사용
        // ex) 0 0 0 0 0 3 4 5
        // Res Bits
        bYear = (SystemClock.elapsedRealtime() % 3).toInt()
        bHeader = BitsByBYTE.Set(bHeader, 0, 2, bYear)

        // 3번 비트는 암호화 식별의 용도로 사용.
        // 1 이면 암호화, 0이면 암호화 되지 않음을 뜻함
        bHeader = BitsByBYTE.Set(bHeader, 3, 1, 1)

        // 4 ~ 7 비트는 나머지 변수로 사용.
        // 즉, 나머지가 0일 경우에는 0값을 쓰게 되고, 3일경우에는 0 0 1 1 의 값을 쓰게 됨
        // SeedX를 사용하려면 블럭 단위로 처리를 해야하기 때문에, 이 값들이 0 ~ 15 사이에 들어가게 된다.
        // ex) 0 0 0 1 1 1 1 1
        // Res Bit - Ecode Bit - Blank Bit
        bHeader = BitsByBYTE.Set(bHeader, 4, 4, nRemain)

        return bHeader
    }

    // Header 값을 이용해 암호화 여부 판단하는 함수
    fun isEncrypted(bHeader: Byte): Boolean {
        val nRemain = getHeaderValue(bHeader)
        return nRemain >= 0 && nRemain < 16
    }

    // Header 값에 대한 실제 Remain 값(공백 길이)을 추출해주는 함수
    fun getHeaderValue(bHeader: Byte): Int {
        // 3번 비트가 1이면 암호화. 그게 아니면 암호화 상태가 아님
        if (BitsByBYTE.Get(bHeader, 3, 1) != 1) {
            return -1
        }

        // 4 ~ 7 비트는 나머지 변수로 사용.
        return  BitsByBYTE.Get(bHeader, 4, 4)
    }

    fun encoder(lpSrc: ByteArray, nSize: Int): Int {
        // 16 byte 씩 암호화 하기 때문에, nSize의 16 byte 공백 단위를 만들어 주는 함수
        // nSize가 20 바이트 라고 했을 때 nRemain : 12
        // nSize가 32 바이트 라고 했을 때 nRemain : 0
        // nSize가 48 바이트 라고 했을 때 nRemain : 0
        // encode 용 header를 조합
        val nRemain: Int = (16 - nSize % 16) % 16

        lpSrc[0] = makeHeader(nRemain)

        // header(1byte) + blocksize(4byte) 만큼 이동

        // 블록 크기 설정
        val nBlockSize = nSize + nRemain
        ConvertInt.SetInt(lpSrc, 1, nBlockSize)

        // 5 byte 쉬프트 시킨 다음 encoder
        libSeedX.seedXEncoder(lpSrc, 5, nBlockSize, seedKey)

        // 암호화 된 데이터 길이 설정
        return 5 + nBlockSize
    }

    // encrypt된 src가 들어오면 복호화를 해주는 함수
    fun decoder(lpSrc: ByteArray, nStart: Int, nEncLength: Int): Int {
        // 5 byte( header + blocksize ) shift
        val bHeader = lpSrc[nStart + 0]

        val nBlockSize = ConvertInt.GetInt(lpSrc, nStart + 1)

        // 블록 크기보다 전달된 길이가 작으면 오류
        if (nBlockSize < 0 || nEncLength - 5 < nBlockSize || lpSrc.size - (nStart + 5) < nBlockSize) {
            return -1
        }

        // 4 ~ 7 비트는 나머지 변수로 사용.
        val nRemain = getHeaderValue(bHeader)

        // 잘못된 헤더 값
        if( nRemain < 0 ) {
            return -1
        }

        // 5 byte 쉬프트 이후부터 decode 시작
        libSeedX.seedXDecoder(lpSrc, nStart + 5, nBlockSize, seedKey)

        // 복호 후에 데이터 크기 리턴
        return nBlockSize - nRemain
    }

    fun decoderNoHeader(lpSrc: ByteArray?, nLength : Int, nRemain : Int ) : Int {
        if (nLength < 0 || nLength > lpSrc!!.size) {
            return -1
        }
        libSeedX.seedXDecoder(lpSrc, 0, nLength, seedKey)
        return nLength - nRemain
    }

    // szString1과 szString2를 비교해서 문자열 값이 일치한다면 true, 아닐경우 false를 반환하는 함수
    private fun compareString(szString1: String, szString2: String): Boolean {
        var cResult = true
        val wStr1Len = szString1.length

        // 길이가 다를 경우 false
        if (szString1.length != szString2.length) {
            cResult = false
            return cResult
        }

        for (i in 0 until wStr1Len) {
            if (szString1[i] != szString2[i]) {
                cResult = false
                return cResult
            }
        }
        return cResult
    }

    /**
     * srcPath을 이용해 읽어들인 내용을 암호화를 해서 dstPath 경로에 동일한 파일로 만들어 저장하는 형태로 만들어주는 함수.<br>
     * @param srcPath 암호화를 할 파일<br>
     * @param dstPath 암호화 데이터가 저장될 파일<br>
     * @return 성공 true; 실패 false<br>
     */
    @Throws(Exception::class)
    fun fileToEncodedFile(srcPath: String, dstPath: String): Boolean {
        val srcFileToken = File(srcPath)
        val fis = FileInputStream(srcFileToken)

        // 파일쓰기를 위한 디렉토리가 존재하지 않을경우 새로 생성
        val tempFile = File(dstPath)
        val parentDir = tempFile.parentFile
        if (parentDir != null) {
            if (!parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    fis.close()
                    throw IllegalStateException("Couldn't create dir: $parentDir")
                }
            }
        }
        val fos = try {
            FileOutputStream(dstPath)
        } catch (e: Exception) {
            fis.close()
            throw e
        }
        val szHeader = encryptData.toByteArray(charset("UTF-16LE"))

        val buf = ByteArray(docEncryptSize + 30)
        val lReadSize = if (srcFileToken.length() > docEncryptSize) docEncryptSize.toLong() else srcFileToken.length()

        val nEncVoiceSize: Int

        // 암호화사이즈 > 0 이면서 데이터를 불러오는 함수를 진행,
        if (lReadSize < 1 || fis.read(buf, 5, lReadSize.toInt()) < 0) {
            fos.close()
            fis.close()
            return false
        }

        // 암호화 된 데이터 사이즈를 받는다.
        nEncVoiceSize = encoder(buf, lReadSize.toInt())

        // 암호화 사이즈가 0 보다 작으면 데이터 저장되지 않음
        if (nEncVoiceSize < 0) {
            fos.close()
            fis.close()
            return false
        }

        // 암호화를 위한 헤더 데이터 작성
        fos.write(szHeader, 0, szHeader.size)

        // 읽어들인 데이터 작성
        fos.write(buf, 0, nEncVoiceSize)

        // 남은 데이터 작성
        val bufPath = ByteArray(1024)
        while (true) {
            val readSize = fis.read(bufPath)
            if (readSize == -1) {
                break
            }
            fos.write(bufPath, 0, readSize)
        }
        fos.close()
        fis.close()
        return true
    }

    /**
     * data(ByteArrayOutputStream)를 암호화를 해서 path 경로에 저장하는 형태로 만들어주는 함수.<br>
     * @param data 암호화를 할 데이터<br>
     * @param path 암호화 데이터가 저장될 파일<br>
     * @return 성공 true; 실패 false<br>
     */
    @Throws(Exception::class)
    fun dataToEncodedFile(data: ByteArrayOutputStream, path: String): Boolean {
        // 파일쓰기를 위한 디렉토리가 존재하지 않을경우 새로 생성
        val tempFile = File(path)
        val parentDir = tempFile.parentFile
        if (parentDir != null) {
            if (!parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    throw IllegalStateException("Couldn't create dir: $parentDir")
                }
            }
        }

        val fos = FileOutputStream(path)
        val inBuf = data.toByteArray()
        val szHeader = encryptData.toByteArray(charset("UTF-16LE"))
        val buf = ByteArray(docEncryptSize + 30)
        val lReadSize = if (data.size() > docEncryptSize) docEncryptSize else data.size()
        val nEncVoiceSize: Int

        // 암호화사이즈 > 0 이면서 데이터를 불러오는 함수를 진행,
        if (lReadSize < 1) {
            fos.close()
            return false
        }

        System.arraycopy(inBuf, 0, buf, 5, lReadSize)

        // 암호화 된 데이터 사이즈를 받는다.
        nEncVoiceSize = encoder(buf, lReadSize)

        // 암호화 사이즈가 0 보다 작으면 데이터 저장되지 않음
        if (nEncVoiceSize < 0) {
            fos.close()
            return false
        }

        try {
            // 암호화를 위한 헤더 데이터 작성
            fos.write(szHeader, 0, szHeader.size)

            // 읽어들인 데이터 작성
            fos.write(buf, 0, nEncVoiceSize)

            // 남은 데이터 작성
            fos.write(inBuf, lReadSize, inBuf.size - lReadSize)
        } finally {
            fos.close()
        }
        return true
    }

    /**
     * 선택한 파일이 암호화가 되어 있던 것이면 디코딩해서 user 데이터를 새파일로 생성해서 복구하는 함수
     * 단, 새 파일 생성할 때 파일 이름을 결정해서 보내줘야 한다. 물론 그 이름에 대한 주소를 반환해준다.<br>
     * @param szFile 파일주소<br>
     * @param szNew 새로 생성될 파일 이름<br>
     * @return 성공 szNew 주소; 실패 공백값 ("")
     */
    fun decryptFile(szFile: String?, szNew: String): String {
        var fis: FileInputStream? = null
        var fos: FileOutputStream? = null

        try {
            fis = FileInputStream(szFile)

            val buf = ByteArray(encryptData.length * 2)
            val header = ByteArray(1)

            // 암호화 식별자가 읽힐때까지 문제가 있으면 return
            if (fis.read(buf) != encryptData.length * 2) {
                return ""
            }

            val szCheck = ConvertString.U2S(buf, 0, buf.size).substring(0, encryptData.length)
            if (!compareString(szCheck, encryptData)) {
                return ""
            }

            // Header 정보 받기
            if (fis.read(header) != 1) {
                return ""
            }

            val bHeader = header[0]

            // 3번 비트가 1이면 암호화. 그게 아니면 암호화 상태가 아님
            if (BitsByBYTE.Get(bHeader, 3, 1) != 1) {
                return ""
            }

            // 4 ~ 7 비트는 나머지 변수로 사용.
            val nRemain = BitsByBYTE.Get(bHeader, 4, 4)

            // 잘못된 헤더 값
            if (nRemain < 0 || nRemain > 15) {
                return ""
            }

            // 데이터 크기를 읽을 버퍼
            val dataSize = ByteArray(4)
            // 데이터 받기
            if (fis.read(dataSize) != 4) {
                return ""
            }

            // 암호화 복호화시 필요한 데이터 사이즈 정보
            val dwEncrypSize = ConvertInt.GetDWORD(dataSize, 0)
            val crypt = ByteArray(dwEncrypSize.toInt())

            // 데이터 읽기
            val nEncVoiceSize = decoderNoHeader(crypt, fis.read(crypt), nRemain)
            if (nEncVoiceSize <= 0) {
                return ""
            }

            fos = FileOutputStream(szNew)
            fos.write(crypt, 0, nEncVoiceSize)

            val bufPath = ByteArray(docEncryptSize)
            while (true) {
                // 남은 데이터부분 읽기
                val readCount = fis.read(bufPath)
                if (readCount < 1) {
                    break
                }
                fos?.write(bufPath, 0, readCount)
            }

            fos?.close()
            return szNew
        } catch (e: Exception) {
            return ""
        } finally {
            try {
                fis?.close()
            } catch (e: Exception) {
            }
            try {
                fos?.close()
            } catch (e: Exception) {
            }

        }
    }

    /**
     * 선택한 파일이 암호화가 되어 있던 것인지에 대한 여부를 확인해주는 함수<br>
     * @param szFile 파일주소<br>
     * @return 성공 true; 실패 false
     */
    fun isEncryptedFile(szFile: String?): Boolean {
        try {
            val fis = FileInputStream(szFile)

            val buf = ByteArray(encryptData.length * 2)
            val headInfo = ByteArray(1)
            val szCheck: String;

            // 암호화 식별자가 읽힐때까지 문제가 있으면 return
            if (fis.read(buf) != encryptData.length * 2) {
                fis.close()
                return false
            }

            szCheck = ConvertString.U2S(buf, 0, buf.size).substring(0, encryptData.length)

            if (!compareString(szCheck, encryptData)) {
                fis.close()
                return false
            }

            // Header 정보 받기
            if (fis.read(headInfo) != 1) {
                fis.close()
                return false
            }

            val bTestHeader = headInfo[0]

            // 3번 비트가 1이면 암호화. 그게 아니면 암호화 상태가 아님
            if (BitsByBYTE.Get(bTestHeader, 3, 1) != 1) {
                fis.close()
                return false
            }

            // 4 ~ 7 비트는 나머지 변수로 사용.
            val nTestRemain = BitsByBYTE.Get(bTestHeader, 4, 4)

            // 잘못된 헤더 값
            val result = !(nTestRemain < 0 || nTestRemain >= 16)
            fis.close()
            return result
        } catch (e: Exception) {
        }
        return false
    }

    fun encoderStringW(szString: String): ByteArray? {
        val out: ByteArray
        try {
            out = szString.toByteArray(charset("UTF-16LE"))
        } catch (e: Exception) {
            return null
        }

        val pnEncrypt = ByteArray(out.size + 21)
        System.arraycopy( out, 0, pnEncrypt, 5, out.size)
        val nEncSize = encoder(pnEncrypt, out.size)

        val length = ByteArray(nEncSize)
        System.arraycopy( pnEncrypt, 0, length, 0, nEncSize )

        return length
    }

    fun encoderStringA(szString: String): ByteArray? {
        val out: ByteArray
        try {
            out = szString.toByteArray(charset("US-ASCII"))
        } catch (e: Exception) {
            return null
        }

        val pnEncrypt = ByteArray(out.size + 21)
        System.arraycopy( out, 0, pnEncrypt, 5, out.size)
        val nEncSize = encoder(pnEncrypt, out.size)

        val length = ByteArray(nEncSize)
        System.arraycopy( pnEncrypt, 0, length, 0, nEncSize )

        return length
    }

    fun encryptVideoData(src : ByteArray, offset: Int, size : Int ) : Int {
        if( size < 16 ) {
            return -1
        }
        /// 비디오 데이터는 최대 512 바이트까지만 암호화
        var length = size - ( size % 16 )

        if( size > 512 ) {
            length = 512
        }

        return libSeedX.encryptMediaData(src, offset, length, seedKey)
    }

    fun decryptVideoData(src : ByteArray, offset: Int, size : Int ) : Int {
        if( size < 16 ) {
            return -1
        }
        var length = size - ( size % 16 )

        if( length > 512 ) {
            length = 512
        }

        return libSeedX.decryptMediaData(src, offset, length, seedKey)
    }

    fun encryptAudioData(src : ByteArray, offset : Int, size : Int ) : Int {
        if( size < 16 ) {
            return -1
        }
        var length = size - ( size % 16 )

        return libSeedX.encryptMediaData(src, offset, length, seedKey)
    }

    fun decryptAudioData( src : ByteArray, offset : Int, size : Int ) : Int {
        if( size < 16 ) {
            return -1
        }
        var length = size - ( size % 16 )

        return libSeedX.decryptMediaData(src, offset, length, seedKey)
    }
}
