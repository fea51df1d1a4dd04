/*
 * Hashes the text's GBK bytes with MD5 and returns the digest as upper-case hex.
 */
package cn.net.alrinix.metone.api;

import java.security.MessageDigest;

/**
 * 硬件特征码：MAC 文本的 MD5 摘要，32 位十六进制
 */
public class Encryption {
	public String getEncryptedString(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("GBK"));
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// OR with 0x100 keeps two digits per byte: 0x0a gives "10a", and substring(1)
				// leaves "0a".
				hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
			}
			return hex.toString().toUpperCase();
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
}
