package com.lanlemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AESUtilTest {

	@Test
	public void encryptedTextDecryptsBackExactly() throws Exception {
		String key = "ENCRYPTION_KEY_PLACEHOLDER";
		String plain = "pässwörd 密码 123";
		String cipher = AESUtil.encrypt(key, plain);
		assertFalse(cipher.contains("pässwörd"));
		assertTrue(cipher.matches("[0-9A-Fa-f]+"));
		assertEquals(cipher, AESUtil.encrypt(key, plain));
		assertEquals(plain, AESUtil.decrypt(key, cipher));
	}
}
