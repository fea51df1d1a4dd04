package cn.net.alrinix.metone.api.socksproxy;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 提供和Proxy建立的连接之间的基础交流操作 socket相关
 */
public class ProxyUtil {

	/**
	 * 将Proxy返回的bind之后的端口号转换为对应的数字
	 * 
	 * @param value
	 * @return
	 */
	public static int byte2Int(byte[] value) {
		int ret = 0;
		int temp = value[0] & 0xFF;
		ret = temp;
		temp = value[1] & 0xFF;
		ret <<= 8;
		ret |= temp;
		return ret;
	}

	/**
	 * 提供给bind之后的端口转换
	 * 
	 * @param value
	 * @return
	 */
	public static byte[] int2Byte(int value) {
		byte[] finalbyte = new byte[2];
		finalbyte[0] = (byte) ((value >>> 8) & 0xFF);
		finalbyte[1] = (byte) (value & 0xFF);
		return finalbyte;
	}
	/**
	 * 从in流里读取内容组成buffer数组.
	 * 
	 * @param input
	 *            读取流
	 * @param buffer
	 *            数据缓冲
	 * @param start
	 *            buffer内部偏移
	 * @param length
	 *            读取大小
	 * @return 读取状态 -1:表示失败
	 * @throws Exception
	 */
	public static int read(InputStream input, byte[] buffer, int start,
			int length) throws Exception {
		int count = start;
		int size = length;
		// Loops because InputStream.read may return fewer bytes than asked for. End of stream
		// before length bytes arrive gives -1, and a length of 0 returns 0 at once.
		while (size > 0) {
			int len= input.read(buffer, count, size);
			if (len< 0)
				return -1;
			count += len;
			size -= len;
		}
		return 0;
	}

	/**
	 * 将buffer数组的内容发送到out流.
	 * 
	 * @param output
	 *            输出流
	 * @param buffer
	 *            缓冲
	 * @param start
	 *            读取offset
	 * @param length
	 *            读取长度
	 * @return 状态失败 -1
	 * @throws Exception
	 */
	public static int write(OutputStream output, byte[] buffer, int start,
			int length) throws Exception {
			// Always returns 0; failures arrive only as exceptions.
			output.write(buffer, start, length);
		return 0;
	}

}
