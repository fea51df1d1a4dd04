package cn.net.alrinix.metone.api.socksproxy;

import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 对socket请求的返回
 * 在与socks服务器建立连接后 会返回一个服务器返回的数据包,数据格式为<ver,rep,rsv,addrType,bindAddr,bindPort>
 * 此函数提供一个对返回封装的类
 * socket相关 
 */
public class SockCommandResp implements Serializable{
	private byte version;//版本
	private byte response;//响应码
	private byte reserve;//保留
	private byte addrType;//ip地址类型
	private byte[] bindAddr;//ip地址
	private byte[] bindPort=new byte[2];//绑定端口
	/**
	 * 初始化SockCommandResp 需要提供参数
	 * @param dstAddrLen
	 * @param addrType
	 */
	public SockCommandResp(byte dstAddrLen,byte addrType){
		switch(addrType){
		case Proxy.ADDRESS_TYPE_DOMAINNAME:{
			bindAddr=new byte[(dstAddrLen&0xFF)+1];
			break;
		}
		case Proxy.ADDRESS_TYPE_IPV4:{
			bindAddr=new byte[4];
			break;
		}
		case Proxy.ADDRESS_TYPE_IPV6:{
			bindAddr=new byte[16];
			break;
		}
		default:{
			System.out.print("error Address Type");
			//结束程序
			System.exit(0);
			break;
		}
	}
	this.setAddrType(addrType);
	}
	/**
	 * 获取地址类型
	 * @return
	 */
	public byte getAddrType(){
		return this.addrType;
	}
	/**
	 * 获取地址
	 * @return bindAddr
	 */
	public byte[] getBindAddr(){
		return this.bindAddr;
	}
	/**
	 * 获取地址的字符串形式
	 * @return
	 * @throws UnknownHostException
	 */
	public String getBindAddrStr() throws UnknownHostException{
		InetAddress ia=null;
		switch(this.getAddrType()){
		case Proxy.ADDRESS_TYPE_IPV4:
		case Proxy.ADDRESS_TYPE_IPV6:{
			ia=InetAddress.getByAddress(this.getBindAddr());
			return ia.getHostAddress();
		}
		case Proxy.ADDRESS_TYPE_DOMAINNAME:{
			//去掉对应的第一位长度字节
			return new String(this.getBindAddr(),1,this.getBindAddr().length-1);
		}
		default:
			return null;
		}
	}
	/**
	 * 获取端口 形式为数组
	 * @return bindPort
	 */
	public byte[] getBindPort(){
		return this.bindPort;
	}
	/**
	 * 获取端口号 int形式
	 * @return 端口号
	 */
	public int getBindPortInt(){
		return ProxyUtil.byte2Int(this.getBindPort());
	}
	/**
	 * 获取保留字节
	 * @return 保留字节
	 */
	public byte getReserve(){
		return this.reserve;
	}
	/**
	 * 获得响应码
	 * @return response
	 */
	public byte getResponse(){
		return this.response;
	}
	/**
	 * 获得版本号
	 * @return version
	 */
	public byte getVersion(){
		return this.version;
	}
	/**
	 * 创建SockCommandResp对象
	 * 在请求成功后 从返回包中 得到对应的指令 
	 * @param in 输入流
	 * @return 返回创建后的SockCommandResp对象
	 */
	public static SockCommandResp readSockCommandResp(InputStream in){
		byte[] header=new byte[4];//对AddrType的探测数组
		byte[] address=null;//定义最后结果
		byte[] port=new byte[2];//绑定端口
		byte[] domainLen=new byte[1];//如果ADDRESSTYPE==DOMAIN_NAME,用于标识域名长度
		try {
			//读取指定的四位长度信息
			if (ProxyUtil.read(in, header, 0, 4) < 0) return null;
			switch(header[3]){
			case Proxy.ADDRESS_TYPE_IPV4:{
				address=new byte[4];
				if (ProxyUtil.read(in, address, 0, 4) < 0) return null;
				break;
			}
			case Proxy.ADDRESS_TYPE_IPV6:{
				address=new byte[16];
				if (ProxyUtil.read(in, address, 0, 16) < 0) return null;
				break;
			}
			case Proxy.ADDRESS_TYPE_DOMAINNAME:{
				if (ProxyUtil.read(in, domainLen, 0, 1) < 0) return null;//从中读出域名的长度
				int nameLen=domainLen[0]&0xFF;
				// The length byte is kept at index 0, so the name "ab" becomes {2,'a','b'}.
				address=new byte[nameLen+1];
				address[0]=domainLen[0];
				if (ProxyUtil.read(in, address, 1,nameLen) < 0) return null;
				break;
			}
			default:{
				System.out.print("error Address Type");
				return null;
			}
			}
			if (ProxyUtil.read(in, port, 0, 2) < 0) return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		//域名形式时address已包含长度字节 构造器需要的是域名本身的长度
		SockCommandResp resp=new SockCommandResp((byte)(address.length-1),header[3]);
		resp.setVersion(header[0]);
		resp.setResponse(header[1]);
		resp.setReserve(header[2]);
		// bindAddr was sized from address.length, so this copy always fits.
		resp.copyBindAddr(address);
		resp.copyBindPort(port);
		return resp;
	}
	
	/**
	 * 初始化设置addrType
	 * @param addrType
	 */
	private void setAddrType(byte addrType){
		this.addrType=addrType;
	}
	/**
	 * 将得到的addr值放在缓冲数组中
	 * @param bindAddr
	 */
	private void copyBindAddr(byte[] bindAddr){
		System.arraycopy(bindAddr, 0, this.bindAddr, 0, bindAddr.length);
	}
	/**
	 * 将Port放在缓冲数据中
	 * @param bindPort
	 */
	private void copyBindPort(byte[] bindPort){
		System.arraycopy(bindPort, 0, this.bindPort, 0, bindPort.length);
	}
	/**
	 * 设置保留字段
	 * @param reserve
	 */
	private void setReserve(byte reserve){
		this.reserve=reserve;
	}
	/**
	 * 设置rep
	 * @param response
	 */
	private void setResponse(byte response){
		this.response=response;
	}
	/**
	 * 设置版本信息
	 * @param version
	 */
	private void setVersion(byte version){
		this.version=version;
	}
}
