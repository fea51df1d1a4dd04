package cn.net.alrinix.metone.api.socksproxy;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * 与socket服务建立关系的协商类 socket相关
 */
public class NegoData implements Serializable {
	private byte version;// 版本号
	private byte nmethod;// 支持的认证方法的个数
	private byte[] methods;// 支持的认证方法
	private byte[] buffer;// 用于发送socks代理服务器的字节数组

	/**
	 * NegoData类构造器
	 * @param v 版本号
	 * @param nm 方法个数
	 * @param m 方法的表现形式
	 */
	public NegoData(byte v, byte nm, byte[] m) {
		// The mismatch is only printed. A methods array longer than nm makes copyMethods throw,
		// and a shorter one leaves the trailing bytes zero.
		if (nm != m.length) {
			System.out.println("input methods count error!");
		}
		this.methods = new byte[nm];
		// Version byte, count byte, then nm method bytes.
		this.buffer = new byte[nm + 2];
		this.copyMethods(m);
		this.setNmethod(nm);
		this.setVersion(v);
		// Runs last because it reads the fields set above. Later calls to setVersion do not change
		// the buffer.
		this.buildBuffer();
	}

	
	/**
	 * 获得用于请求服务器的字节数组
	 * @return
	 */
	private byte[] getBuffer() {
		return buffer;
	}

	/**
	 * 获取认证方法数组
	 * @return
	 */
	public byte[] getMethods() {
		return methods;
	}

	/**
	 * 获得nMethod数量
	 * @return
	 */
	public byte getNmethod() {
		return nmethod;
	}

	/**
	 * 得到版本号
	 * @return
	 */
	private byte getVersion() {
		return version;
	}

	/**
	 * 通过输出流发送协商数据包到服务器 并且从输入流获得响应数据
	 * @param out
	 * @param in
	 * @return 服务器选定的认证方法 -1:表示失败
	 */
	public byte sendNegoData(OutputStream out, InputStream in) {
		byte[] bf = new byte[2];
		try {
			if (ProxyUtil.write(out, this.getBuffer(), 0, this.buffer.length) == -1)
				return -1;
			if (ProxyUtil.read(in, bf, 0, 2) == -1)
				return -1;
			return bf[1];
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * 构建请求字节数组
	 */
	private void buildBuffer() {
		this.buffer[0] = this.getVersion();
		this.buffer[1] = this.getNmethod();
		System.arraycopy(this.getMethods(), 0, this.buffer, 2, this.getMethods().length);
	}

	/**
	 * 将methods数组 拷贝到本地缓冲中
	 * @param methods
	 */
	private void copyMethods(byte[] methods) {
		System.arraycopy(methods, 0, this.methods, 0, methods.length);
	}

	/**
	 * 设置nmethod数字
	 * @param nmethod
	 */
	private void setNmethod(byte nmethod) {
		this.nmethod = nmethod;
	}
	
	/**
	 * 设置版本
	 * @param version
	 */
	public void setVersion(byte version){
		this.version=version;
	}
}
