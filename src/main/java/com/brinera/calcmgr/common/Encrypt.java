package com.brinera.calcmgr.common;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encrypt {
	/**
     * func encrypt: this function uses AES CBC encryption to 
	 * encrypt a plain text string. The input "text" is padded with blanks to at least 16 chars.
     * Returns the BASE64 encoded buffer made of the IV followed by the cipher text.
	 * input parameters: key = the BASE64 encoded key to be used for encryption
	 *					text = string to be encrypted
     */
	public static String encrypt(String key, String text)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException 
	{
		
		byte[] securityKey = BASE64Decoder.decodeBuffer(key);	// Gets binary buffer from a string encoded in BASE64
		// %16s right-justifies, padding on the left. For example, "abc" becomes 13 blanks then
		// "abc". Text of 16 or more characters is unchanged.
		text = String.format("%16s", text);						// Pad the string with blanks to at least 16 chars
		// create a AES cipher object. The cipher object can be reused for 
		// encryption or decryption
		Cipher encryptionCipher = null;
		String encodedCipherText = null;
		IvParameterSpec ivSpec = null;  							// Declaring to allow explicit memory deletion
		
		// create a secret AES key out of the String key
		SecretKeySpec keySpec = new SecretKeySpec(securityKey, "AES");
		encryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		
		// Generate a random initVector for encryption
		byte[] iv = generateInitVectorForEncryption();
		
		ivSpec = new IvParameterSpec(iv);

		encryptionCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		byte[] cipherText = null;

		// Now try to encrypt it
		cipherText = encryptionCipher.doFinal(text.getBytes("UTF8"));
		
		// Construct a combined buffer - start w/ IV, append cipherText
		byte[] iv_cipher = new byte[iv.length +  cipherText.length];
		int i;
		for ( i = 0;i < iv.length;i++)
			iv_cipher[i]=iv[i];
		
		for (int j = 0; j < cipherText.length;j++)
		{
			iv_cipher[i + j] = cipherText[j];
		}
		
		// Base64 encode the buffer (essential to get as String & transport)
		encodedCipherText = BASE64Encoder.encode(iv_cipher);
		
		//now we wipe out the arrays with 0's before leaving the function

		for (i = 0;i < iv_cipher.length;i++)
		{
			iv_cipher[i]=0;
		}
		for (i = 0;i < cipherText.length;i++)
		{
			cipherText[i]=0;
		}
		for (i = 0;i < securityKey.length;i++)
		{
			securityKey[i]=0;
		}
		for (i = 0;i < iv.length;i++)
		{
			iv[i]=0;
		}
		
		encryptionCipher = null;
		ivSpec = null;
					
		return encodedCipherText;
	}

	/**
	 * Generate a legal AES128 initialization vector
	 * No writes; only return generated vector and force clean memory management here
	 */	
	private static byte[] generateInitVectorForEncryption() throws NoSuchAlgorithmException {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		kgen.init(128);
		SecretKey ivKey = kgen.generateKey();
		byte[] ivRaw = ivKey.getEncoded(); 
		
		ivKey = null;
		return ivRaw;
	}
	
	/**
	 * Internal method to generate an established-length String composed of random elements from a set of characters
	 * @param rand Random instance to use to generate
	 * @param len Desired number of characters in the key
	 * @return Generated key
	 */
	private static String getRandText(Random rand, int len) {
		int charIndx;
		String key = "";
		// Keeps only the 62 ASCII letters and digits drawn from 0..126. len must be at least 1, or
		// the loop never ends.
		while(true) {
			charIndx = rand.nextInt(127);		// ASCII range
			if (((charIndx >= 0x30) && (charIndx <= 0x39)) || // 0-9
				((charIndx >= 0x61) && (charIndx <= 0x7a)) || // a-z
				((charIndx >= 0x41) && (charIndx <= 0x5a)) ) { // A-Z
				key = key + (char)charIndx;
				if (key.length() == len)
					break;
			}
		}
		return key;
	}
	
	/**
	 * Helper methods for client to use in generating keys for this technique
	 * @return a String safe to pass to the encrypt() method; not null
	 * @throws Exception consumer should catch and generate a new key
	 */
	public static String generateKey() throws Exception {
		String key;
		Random rand = new SecureRandom();		// Create a random source that may be used to generate keys
		String testValue = "AlexDoe";

		// Retries until encrypt accepts the key. If no key is ever accepted, this never returns.
		while(true) {
			// Each Base64 character carries 6 bits, so 22 characters hold 132 bits, enough for a
			// 16-byte AES-128 key.
			key = getRandText(rand, 22);		// Nulls are padded, so ending up short of 24 is no problem
			try {
				encrypt(key, testValue);
				break;
			} catch(Throwable t) { 				// Don't return; regenerate a new one
			}
		}
		return key;
	}
}
