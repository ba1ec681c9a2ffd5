package com.brinera.calcmgr.common;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Decrypt {
	
	/**
	 * The decoded text must hold at least 16 bytes. With fewer, the cipher array size goes
	 * negative and NegativeArraySizeException is thrown. The key must decode to 16, 24 or 32
	 * bytes, or init throws InvalidKeyException.
	 */
	public static String decrypt(String key, String text)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException 
	{// func decrypt: this function uses AES CBC decryption to 
	// decrypt a BASE64 encoded buffer made of a 16 byte IV followed by the cipher text.
		// Returns the decrypted text, trimmed.
		// input parameters: key = the BASE64 encoded key to be used for decryption
		//						text = BASE64 encoded IV followed by the cipher text


		byte[] securityKey = null;
		securityKey = BASE64Decoder.decodeBuffer(key);
		// create a AES cipher object. The cipher object can be reused for 
		// encryption or decryption
		Cipher decryptionCipher = null;
		String decryptedTextString = null;
		// create a secret AES key out of the String key

		decryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		SecretKeySpec keySpec = new SecretKeySpec(securityKey, "AES");
		byte[] iv_cipher=BASE64Decoder.decodeBuffer(text);
		byte[] iv = new byte[16];
		byte[] cipher = new byte[iv_cipher.length-16];
		int i=0;
		int j=0;
		for ( i=0;i<16;i++)
		{
			iv[i]=iv_cipher[i];
		}
		
		// i continues from 16, so the bytes after the IV are copied to cipher starting at index 0.
		for(j=0;i<iv_cipher.length;i++)
		{
			cipher[j]=iv_cipher[i];
			j++;	
		}
		
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		decryptionCipher.init(Cipher.DECRYPT_MODE, keySpec,ivSpec);
		byte[] decryptedText = null;

		// Now try to decrypt it
		decryptedText = decryptionCipher.doFinal(cipher);
		// trim removes the leading blanks Encrypt pads with, and with them any whitespace at
		// either end of the original text.
		decryptedTextString = new String(decryptedText,"UTF8");
		//now we wipe out the arrays with 0's before leaving the function

		for (i=0;i<iv_cipher.length;i++)
		{
			iv_cipher[i]=0;
		}
		for (i=0;i<iv.length;i++)
		{
			iv[i]=0;
		}
		for (i=0;i<securityKey.length;i++)
		{
			securityKey[i]=0;
		}
		
		decryptionCipher = null;
		cipher=null;
		ivSpec=null;
		decryptedText=null;
		return decryptedTextString.trim();
	}

}
