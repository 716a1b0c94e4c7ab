/*
 * Holds one process-wide RSA key pair in static fields and exports its public half as a
 * little-endian binary key blob. CreateKeyPair must run first; until then GetPublicKeyByteArray
 * and Decoding return null. GetPublicKeyByteArray takes the DER encoding of the public key and
 * passes it to SubjectPublicKeyInfoToPublicKeyBlob. That method uses WriteLEInt and ReverseMemory
 * to lay out the header and modulus. Decoding undoes PKCS#1 v1.5 RSA encryption with the private
 * key.
 */
package com.BriteTor.Ta.Crypto;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSACrypto {
    private static final String MAGIC = "RSA1";
    private static final byte CUR_BLOB_VERSION = 2;
    private static final byte PUBLICKEYBLOB = 6;
    private static final short RESERVED = 0;
    private static final int AT_KEYEXCHANGE = 1;
    private static final int AT_SIGNATURE = 2;
    private static final int CALG_RSA_KEYX = 0xA400;
    private static final int CALG_RSA_SIGN = 0x2400;

    /**
     * Indexed by the keyspec argument, so AT_KEYEXCHANGE (1) picks CALG_RSA_KEYX and AT_SIGNATURE
     * (2) picks CALG_RSA_SIGN; slot 0 is never read because keyspec 0 is rejected first.
     */
    private static final int[] KEYSPECS = {
    		0,
    		CALG_RSA_KEYX,
    		CALG_RSA_SIGN
    };

    /**
     * Values from the most recent blob build, shared by every call and overwritten each time.
     */
    private static int bitlen = 0;
    private static int bytelen = 0;
    private static byte[] modulus = null;
    private static int pubexp = 0;
    private static PrivateKey mPrivateKey = null;
    private static PublicKey mPublicKey = null;

    private static byte[] SubjectPublicKeyInfoToPublicKeyBlob(byte[] keyBytes, int keyspec) {
        // Null bytes or any keyspec other than the two accepted ones return null before any
        // parsing.
        if (keyBytes == null || (keyspec != AT_KEYEXCHANGE && keyspec != AT_SIGNATURE))
            return null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(spec);
            // BigInteger.toByteArray is big-endian with a sign byte: a 2048-bit modulus with its
            // top bit set comes back as 257 bytes starting with 0, so bytelen is 256 and bitlen
            // 2048.
            modulus = key.getModulus().toByteArray();
            if (modulus[0] == 0)
                bytelen = modulus.length-1;
            else
                bytelen = modulus.length;
            bitlen = 8 * bytelen;

            // Layout is type, version, two reserved bytes, algorithm id, magic text, bit length,
            // exponent, then the modulus; for 2048 bits that totals 276 bytes.
            dos.write(PUBLICKEYBLOB);
            dos.write(CUR_BLOB_VERSION);
            dos.writeShort(RESERVED);
            WriteLEInt(KEYSPECS[keyspec], dos);
            dos.writeBytes(MAGIC);
            WriteLEInt(bitlen, dos);
            // The exponent goes through its decimal string into an int; 65537 is written as 01 00
            // 01 00.
            pubexp = Integer.parseInt(key.getPublicExponent().toString());
            WriteLEInt(pubexp, dos);
            // Reversing makes the modulus little-endian and moves any leading zero sign byte to
            // the end, where writing only bytelen bytes drops it.
            ReverseMemory(modulus);
            
            dos.write(modulus, 0, bytelen);
            dos.flush();
            dos.close();
            return baos.toByteArray();
        } catch (Exception e) {
            System.err.println(e);
        }
        return null;
    }

    /**
     * Writes the low byte first, so 2048 (0x800) becomes 00 08 00 00.
     */
    private static void WriteLEInt(int v, OutputStream ostream) throws IOException {
    	ostream.write( (v & 0xFF));
    	ostream.write( (v >>> 8) & 0xFF);
    	ostream.write( (v >>> 16) & 0xFF);
    	ostream.write( (v >>> 24) & 0xFF);
    }

    /**
     * Swaps bytes from both ends inward; an odd middle byte stays put and an empty array is left
     * unchanged.
     */
    public static void ReverseMemory(byte[] data) {
        int len = data.length;
    	for (int i = 0; i < len / 2; ++i) {
            byte tmp = data[i];
            data[i] = data[len - i - 1];
            data[len - i - 1] = tmp;
        }
	}
    /**
     * Replaces any earlier pair, so data encrypted with a previously exported public key can no
     * longer be decrypted.
     */
    public static void CreateKeyPair() throws NoSuchAlgorithmException {
    	KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA");
    	keyGenerator.initialize(2048);
    	KeyPair keyPair = keyGenerator.genKeyPair();
    	
    	mPrivateKey = keyPair.getPrivate();
    	mPublicKey = keyPair.getPublic();
    }
    
    public static byte[] GetPublicKeyByteArray() {
    	if (mPublicKey == null) 
    		return null;
    	byte[] mPublicKey_der = mPublicKey.getEncoded();
    	return SubjectPublicKeyInfoToPublicKeyBlob(mPublicKey_der, AT_KEYEXCHANGE);   	
    }

    /**
     * Decrypts one PKCS#1 v1.5 block with the private key; with the 2048-bit key, input longer
     * than 256 bytes makes doFinal throw.
     */
    public static byte[] Decoding(byte[] data) throws Exception{
    	if (mPrivateKey == null)
    		return null;
    	    	
    	byte[] cipherText = null;
    	
    	Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    	cipher.init(Cipher.DECRYPT_MODE, mPrivateKey);
    	cipherText = cipher.doFinal(data);
    	
    	return cipherText;
    }

}
