/*
 * Holds the fields of a SOCKS5 command request and turns them into a byte buffer whose size is
 * fixed at construction by the address type. The constructor sets addrType and allocates dstAddr
 * and buffer. Callers then set the version, command, reserve byte, address and port, and
 * sendNegoData lays them out as four header bytes, the address and two port bytes before writing
 * the buffer. setDstAddr switches on addrType, so it relies on the constructor having run first.
 */
package cn.net.alrinix.metone.api.socksproxy;

import java.io.OutputStream;
import java.io.Serializable;

/**
 * Socks5服务器bind or connect过程中向服务器发送的当前连接请求
 * 请求包的数据结构为<ver,cmd,rsv,addrType,dstAddr,dstPort>
 * 此类提供比较通用的请求 以便满足需要。
 * socket相关 
 */
public class SockCommandReq implements Serializable{
	private byte version;//版本
	private byte command;//操作命令
	private byte reserve;//保留
	private byte addrType;//地址类型
	private byte[] dstAddr;//目标地址
	private byte[] desPort=new byte[2];//目标服务器端口
	private byte[] buffer;//用于发送请求的缓冲数组
	public SockCommandReq(byte dstAddrLen,byte addrType){
		switch(addrType){
			case Proxy.ADDRESS_TYPE_DOMAINNAME:{
				// A domain address carries a one-byte length prefix, and masking with 0xFF reads
				// the length as 0 to 255; for an 11-byte name the buffer is 11+2+4+1 = 18 bytes.
				dstAddr=new byte[(dstAddrLen&0xFF)+1];
				buffer=new byte[(dstAddrLen&0xFF)+2+4+1];
				break;
			}
			case Proxy.ADDRESS_TYPE_IPV4:{
				dstAddr=new byte[4];
				// Four header bytes, four address bytes and two port bytes.
				buffer=new byte[4+6];
				break;
			}
			case Proxy.ADDRESS_TYPE_IPV6:{
				dstAddr=new byte[16];
				// Sixteen address bytes plus the same six header and port bytes.
				buffer=new byte[16+6];
				break;
			}
			// Any other address type ends the process, leaving dstAddr and buffer unallocated.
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
	private byte getAddrType(){
		return this.addrType;
	}
	/**
	 * 获得Command数据
	 * @return
	 */
	public byte getCommand(){
		return this.command;
	}
	/**
	 * 获取目标端口
	 * @return
	 */
	public byte[] getDesPort(){
		return desPort;
	}
	/**
	 * 获取目标地址
	 * @return
	 */
	public byte[] getDstAddr(){
		return dstAddr;
	}
	/**
	 * 获得保留字段
	 * @return
	 */
	public byte getReserve(){
		return this.reserve;
	}
	/**
	 * 获得版本
	 * @return
	 */
	public byte getVersion(){
		return version;
	}
	//设置各个参数
	/**
	 * 构建并发送请求数据
	 * @param out
	 * @return 发送状态 -1:表示失败
	 */
	public int sendNegoData(OutputStream out){
		this.buildRequest();
		try {
			return ProxyUtil.write(out, this.buffer, 0,this.buffer.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	/**
	 * 设置版本信息 <strong>在调用sendNegoData前 必须调用的函数</strong>
	 * @param version
	 */
	public void setVersion(byte version){
		this.version=version;
	}
	/**
	 * 设置地址类型 内部使用
	 * @param addrType
	 */
	private void setAddrType(byte addrType){
		this.addrType=addrType;
	}
	/**
	 * 构造请求数据数组
	 *         在发送之前先将所有你要设置的数据按照正确的顺序进行设置
	 */
	private void buildRequest(){
		buffer[0]=this.getVersion();
		buffer[1]=getCommand();
		buffer[2]=this.getReserve();
		buffer[3]=this.getAddrType();
		System.arraycopy(this.getDstAddr(), 0,buffer, 4, this.getDstAddr().length);
		// The port goes into the last two bytes, which fall right after the address for every type
		// because the buffer length is 4, plus the address length, plus 2.
		System.arraycopy(this.getDesPort(), 0,buffer, buffer.length-2, 2);	
	}
	/**
	 * 设置命令
	 * @param command
	 */
	public void setCommand(byte command){
		this.command=command;
	}
	/**
	 * 设置目标端口
	 * @param desPort
	 */
	public void setDesPort(byte[] desPort){
		// Copies exactly two bytes, expected in big-endian order as ProxyUtil.int2Byte produces
		// them.
		System.arraycopy(desPort, 0, this.desPort, 0, 2);
	}
	/**
	 * 设置目的地址
	 * @param dstAddr
	 */
	public void setDstAddr(byte[] dstAddr){
		switch(this.getAddrType()){
		case Proxy.ADDRESS_TYPE_DOMAINNAME:{
			// The first byte is the name's length and the name follows, so the name must fit the
			// length given to the constructor.
			byte[] len=new byte[1];
			len[0]=(byte)dstAddr.length;
			System.arraycopy(len, 0,this.dstAddr, 0,1);
			System.arraycopy(dstAddr, 0, this.dstAddr, 1, dstAddr.length);
			break;
		}
		// Raw addresses are copied at fixed widths, so the input must hold at least 4 or 16 bytes.
		case Proxy.ADDRESS_TYPE_IPV4:{
			System.arraycopy(dstAddr, 0, this.dstAddr, 0, 4);
			break;
		}
		case Proxy.ADDRESS_TYPE_IPV6:{
			System.arraycopy(dstAddr, 0, this.dstAddr, 0, 16);
			break;
		}
		default:{
			System.out.print("error Address Type");
			//结束程序
			System.exit(0);
			break;
		}
		}
	}
	/**
	 * 设置保留字段
	 * @param reserve
	 */
	public void setReserve(byte reserve){
		this.reserve=reserve;
	}
}
