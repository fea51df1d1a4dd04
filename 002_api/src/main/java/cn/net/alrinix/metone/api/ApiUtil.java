/*
 * Helpers for a byte-oriented protocol: filling a buffer completely from a stream, copying between
 * buffers, packing and unpacking big-endian unsigned integers, parsing ASCII digits, decoding
 * zero-padded GBK fields and issuing sequence numbers. The only shared state is the sequence
 * counter, guarded by getSequenceNum's class lock.
 */
package cn.net.alrinix.metone.api;

import java.io.InputStream;
import java.io.OutputStream;

public class ApiUtil {

	/**
	 * Last sequence number issued; changed only inside synchronized getSequenceNum.
	 */
	private static long sequenceNum = 0;

	public static int read(final InputStream input, byte[] buffer, int start,
			int length) throws Exception {
		// A single read may return fewer bytes, so it loops until length bytes land from offset
		// start; returns 0 on success, or -1 if the stream ends first, even after a partial fill.
		int count = start;
		int size = length;
		int len;
		while (size > 0) {
			if ((len = input.read(buffer, count, size)) < 0) {
				return -1;
			}
			count += len;
			size -= len;
		}
		return 0;
	}

	public static int write(final OutputStream output, byte[] buffer,
			int start, int length) throws Exception {

		output.write(buffer, start, length);
		return 0;
	}

	public static void copyByte(byte[] buffer1, int start1, int len,
			byte[] buffer2) {
		int i = start1;
		// Copies buffer2[0, len) into buffer1 from start1; getByte does the reverse.
		int j = 0;
		while (i < start1 + len) {
			buffer1[i] = buffer2[j];
			i++;
			j++;
		}
	}

	public static void getByte(byte[] buffer1, int start, int len,
			byte[] buffer2) {
		int i = start;
		int j = 0;
		while (i < start + len) {
			buffer2[j] = buffer1[i];
			i++;
			j++;
		}
	}

	/**
	 * 将两个字节按大端序组装成无符号整数
	 * 
	 * @param buf
	 *            字节数组
	 * @return 返回组装的整数
	 */

	public static int getUnsignedInt2(byte[] buf) {
		int ret = 0;
		int temp = buf[0] & 0xff;
		ret = temp;
		temp = buf[1] & 0xff;
		ret <<= 8;
		ret |= temp;
		return ret;
	}

	/**
	 * 将四个字节按大端序组装成无符号整数
	 * 
	 * @param buf
	 *            字节数组
	 * @return 返回组装的整数
	 */

	public static long getUnsignedInt4(byte[] buf) {
		// A long keeps values of 0x80000000 and above positive, e.g. FF FF FF FF gives 4294967295.
		long ret = 0;
		int temp = buf[0] & 0xff;
		ret = temp;
		temp = buf[1] & 0xff;
		ret <<= 8;
		ret |= temp;

		temp = buf[2] & 0xff;
		ret <<= 8;
		ret |= temp;

		temp = buf[3] & 0xff;
		ret <<= 8;
		ret |= temp;

		return ret;
	}

	/**
	 * 将整数的低16位按大端序写入两个字节
	 * 
	 * @param bytes
	 *            目标字节数组
	 */

	public void getByteFromUnsignedInt2(byte[] bytes, int int2) {
		bytes[1] = (byte) (int2 & 0xff);
		bytes[0] = (byte) ((int2 & 0xff00) >>> 8);// Big endian

	}

	/**
	 *将ASCII十进制数字字符解析为int型
	 *@param buf  字节数组
	 *@param start 开始位置
	 *@param len 长度
	 *@return 返回解析的整数
	 */

	public static int getInt(byte[] buf, int start, int len) {
		int i = start;
		int t = 0;
		while (i < start + len) {

			// 48 is the code of '0', so bytes "205" give 205; each byte is expected to be a digit.
			t = t * 10 + buf[i] - 48;
			i++;
		}
		return t;
	}

	public static void fillByte(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			b[i] = 0x00;
		}
	}

	/**
	 * 将整数的低32位按大端序写入四个字节
	 * 
	 * @param bytes
	 *            目标字节数组
	 */

	public static void getByteFromUnsignedInt4(byte[] bytes,
			long int4) {
		bytes[3] = (byte) (int4 & 0xff);
		bytes[2] = (byte) ((int4 & 0xff00) >>> 8);
		bytes[1] = (byte) ((int4 & 0xff0000) >>> 16);
		bytes[0] = (byte) ((int4 & 0xff000000l) >>> 24);

	}

	public static String byteArrayToString(byte[] byteDa) {

		// Steps back over trailing zero padding; an all-zero array gives null, and so does a GBK
		// decoding failure.
		int j = byteDa.length - 1;
		while (j < byteDa.length && byteDa[j] == 0) {
			if (j == 0) {
				return null;
			}

			j--;
		}
		byte[] temp = new byte[j + 1];
		System.arraycopy(byteDa, 0, temp, 0, j + 1);
		String text = null;
		try {
			text = new String(temp, "GBK");
		} catch (Exception e) {
		}
		return text;
	}

	/**
	 * 得到一个序列号(32位)
	 */
	public static synchronized long getSequenceNum() {
		// Once 0xFFFFFFFE has been issued the counter restarts, so values cycle through 1 to
		// 0xFFFFFFFE and never reach 0.
		if (sequenceNum > 0xFFFFFFFDL) {
			sequenceNum = 0;
		}
		sequenceNum++;
		return sequenceNum;
	}
}
