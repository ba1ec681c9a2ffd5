package com.brinera.calcmgr.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.security.GeneralSecurityException;

import org.junit.Test;

/** Job 56: encrypt credentials for the CDF arguments and decrypt them again. */
public class EncryptTest {

	@Test
	public void decryptsWhatWasEncryptedWithAGeneratedKey() throws Exception {
		String key = Encrypt.generateKey();
		String user = Encrypt.encrypt(key, "admin");
		String password = Encrypt.encrypt(key, "a long password of more than 16 characters");

		// the short text was padded with blanks to 16 characters; they are trimmed off again
		assertEquals("admin", Decrypt.decrypt(key, user));
		assertEquals("a long password of more than 16 characters", Decrypt.decrypt(key, password));
		// a random IV makes each encryption differ
		assertNotEquals(user, Encrypt.encrypt(key, "admin"));
	}

	@Test
	public void decryptsALineWrappedValue() throws Exception {
		String key = Encrypt.generateKey();
		String encrypted = Encrypt.encrypt(key, "a long password of more than 16 characters");
		String wrapped = encrypted.substring(0, 20) + "\r\n" + encrypted.substring(20);

		assertEquals("a long password of more than 16 characters", Decrypt.decrypt(key, wrapped));
	}

	@Test
	public void doesNotDecryptWithAnotherKey() throws Exception {
		String encrypted = Encrypt.encrypt(Encrypt.generateKey(), "admin");
		try {
			assertFalse("admin".equals(Decrypt.decrypt(Encrypt.generateKey(), encrypted)));
		} catch (GeneralSecurityException expected) {
		}
	}
}
