/*
 * Opens a TCP connection to a SOCKS5 proxy and takes it through negotiation, optional
 * username/password authentication and a command request, then returns the connected socket or
 * sockets. setSock5Proxy and setSock5ProxBind run the same sequence on one socket's streams:
 * negotiate first, authenticate only when type 0x02 was chosen, then request, which sends a
 * domain-name request and parses the reply. The bind variant sends CONNECT and then BIND on the
 * same streams and opens a second socket to the address and port the proxy reports. Protocol
 * failures print a message and end the JVM through System.exit, while I/O failures close the
 * sockets and return null.
 */
package cn.net.alrinix.metone.api.socksproxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 此类提供了关于socks5代理服务器连接的建立及其操作 socket相关
 */
public class Proxy {
	// socks5协议命令常量
	private static final byte SOCKS_VERSION_4 = 0x04;
	private static final byte SOCKS_VERSION = 0x05;
	private static final byte METHOD_NO_AUTH = 0x00;
	private static final byte METHOD_GSSAPI = 0x01;
	private static final byte METHOD_USERNAME_PASSWORD = 0x02;
	private static final byte CMD_CONNECT = 0x01;
	private static final byte CMD_BIND = 0x02;
	private static final byte CMD_UDP_ASSOCIATE = 0x03;
	public static final byte ADDRESS_TYPE_IPV4 = 0x01;
	public static final byte ADDRESS_TYPE_DOMAINNAME = 0x03;
	public static final byte ADDRESS_TYPE_IPV6 = 0x04;
	/**
	 * These are the method codes offered in negotiation and compared with the server's choice;
	 * NOACCEPT is -1, the same value the negotiation and authentication sends return when I/O
	 * fails.
	 */
	public static final byte AUTHORISE_TYPE_UNAUTH=0x00;
	public static final byte AUTHORISE_TYPE_AUTH=0x02;
	public static final byte AUTHORISE_TYPE_NOACCEPT=-0x01;
	/**
	 * A request counts as accepted only when the reply's status byte equals REPLY_SUCCEEDED.
	 */
	private static final byte REPLY_SUCCEEDED = 0x00;
	private static final byte REPLY_GENERAL_FAILURE = 0x01;
	private static final byte REPLY_CONNECTION_REFUSED = 0x05;
	private static final byte REPLY_HOST_UNREACHABLE = 0x04;
	private static final byte REPLY_NETWORK_UNREACHABLE = 0x03;
	private static final byte REPLY_TTL_EXPIRED = 0x06;
	private static final byte REPLY_COMMAND_NOT_SUPPORTED = 0x07;
	private static final byte REPLY_ADDRESS_TYPE_NOT_SUPPORTED = 0x08;

	/**
	 * 用户进行验证
	 * 验证类型不同 产生的内容也不同 
	 * 提供对基于用户名密码验证 即当前authorise_type==0x02。
	 * 注意此函数只支持用户名、密码两个参数 如果需要多参数 需要进行相应的扩展
	 * @param authorise_type
	 * @param in
	 * @param out
	 * @param userName
	 * @param userPwd
	 * @return
	 */
	private byte authenticate(byte authorise_type,InputStream in,OutputStream out,String userName,String userPwd){
		// Builds the username/password request and returns the server's status byte, where 0 means
		// success, or -1 when writing or reading fails.
		AuthReq ar=new AuthReq(userName,userPwd);
		return ar.sendAuthReq(in, out);
	}
	
	/**
	 * Returns 0 for a null socket or after both streams and then the socket are closed, and -1 if
	 * any close throws.
	 */
	private int closeSocket(Socket sock){
		if(sock==null)
			return 0;
		try {
			InputStream in=sock.getInputStream();
			OutputStream out=sock.getOutputStream();
			if(in!=null)
				in.close();
			if(out!=null)
				out.close();
			sock.close();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}
	
	/**
	 * 连接能穿过代理访问的服务器的目标tcp服务器。
	 * 注意此函数用于连接具有bind端口能力的服务器。
	 * 其中的bind属性用于绑定目标端反向连接代理服务器
	 * bind的连接端口 和bind的连接ip通过socksServerResp获得
	 * @param dstIp 目标服务器的ip
	 * @param dstPort 目标服务器的port
	 * @param proxyIp 代理服务器的ip
	 * @param proxyPort  代理服务器的port
	 * @param proxyType 代理服务器的验证类型
	 * @return 返回以目标端反向绑定端口的connectSocket和第一次通过代理的connectSocket的数组
	 */
	public Socket[] setSock5ProxBind(String dstIp,int dstPort,String proxyIp,int proxyPort,String userName,String userPwd,byte proxyType){
		// Index 0 is the socket to the proxy and index 1 the socket later opened to the bind
		// address; each stays null until it is created, which closeSocket tolerates.
		Socket[] ss=new Socket[2];//返回的socket数组
		SockCommandResp scr=null;
		try {
		//根据第一次连接的代理建立socket
			ss[0]=new Socket(proxyIp,proxyPort);
			InputStream in=ss[0].getInputStream();
			OutputStream out=ss[0].getOutputStream();
			//根据外部设置的调用类型进行处理
			if(proxyType!=AUTHORISE_TYPE_UNAUTH&&proxyType!=AUTHORISE_TYPE_AUTH){
				System.out.print("unknown proxyType Type:"+proxyType+"\n required:AUTHORISE_TYPE_UNAUTH,AUTHORISE_TYPE_AUTH");
				System.exit(0);
			}else{
				byte nn=this.negotiate(SOCKS_VERSION,proxyType,in,out);
				// The server must pick exactly the method that was offered, and a -1 from a failed
				// exchange also ends up here.
				if(nn!=proxyType){
					System.out.println("negetation error!\nmay be socket server not surport type!0suportable type is "+nn);
					System.exit(0);
				}
				//如果协商阶段和请求阶段的验证类型不一致
				if(proxyType==AUTHORISE_TYPE_AUTH){
					nn=this.authenticate(AUTHORISE_TYPE_AUTH,in,out,userName,userPwd);
					if(nn!=0){
						System.out.println("auth error !please retry!");
						System.exit(0);
					}
				}
				//进行连接请求操作
				//第一次连接建立
				//第一次请求建立
				scr=request(SOCKS_VERSION,CMD_CONNECT,(byte)0x00, dstIp, dstPort,in,out);
				if(scr==null||scr.getResponse()!=REPLY_SUCCEEDED){
					System.out.println("request server error!");
					System.exit(0);
				}
				//第二次请求(对第一次提供的bind连接)
				scr=this.request(SOCKS_VERSION,CMD_BIND,(byte)0x00, dstIp, dstPort,in,out);
				if(scr==null||scr.getResponse()!=REPLY_SUCCEEDED){
					System.out.println("request server error!");
					System.exit(0);
				}
				//bind getport and getaddress 建立连接
				try{
					// getBindAddrStr drops the length prefix of a domain reply or formats raw
					// IPv4/IPv6 bytes; the port is read big-endian, so bytes 0x1F 0x90 give 8080.
					ss[1]=new Socket(scr.getBindAddrStr(),scr.getBindPortInt());
				}catch(UnknownHostException e){
					// ss[1] is still null because its constructor threw, and closeSocket returns
					// at once for null.
					this.closeSocket(ss[0]);
					this.closeSocket(ss[1]);
					//结束程序的运行
					System.out.println("get bind address and port error!");
					System.exit(0);
					return null;
				}
			}
			}catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
			}catch (IOException e) {
			e.printStackTrace();
			this.closeSocket(ss[0]);
			this.closeSocket(ss[1]);
			return null;
		}
		return ss;
	}

	/**
	 * 设置代理通过socks代理服务器的流量。
	 * @param dstIp 目标服务器地址
	 * @param dstPort 目标服务器端口
	 * @param proxyIp 代理服务器地址
	 * @param proxyPort 代理服务器端口
	 * @param proxyType 验证类型
	 * @return 与代理服务器的Socket连接
	 */
	public Socket setSock5Proxy(String dstIp, int dstPort, String proxyIp,
			int proxyPort,String userName,String userPwd,byte proxyType) {
		Socket ss=null;//返回的socket
		SockCommandResp scr=null;
		try {
			// 连接指定的代理服务器
			ss = new Socket(proxyIp, proxyPort);
			InputStream in=ss.getInputStream();
			OutputStream out=ss.getOutputStream();
			if(proxyType!=AUTHORISE_TYPE_UNAUTH&&proxyType!=AUTHORISE_TYPE_AUTH){
				System.out.print("unknown proxyType Type:"+proxyType+"\n required:AUTHORISE_TYPE_UNAUTH,AUTHORISE_TYPE_AUTH");
				System.exit(0);
			}else{
				byte nn=this.negotiate(SOCKS_VERSION,proxyType,in,out);
				if(nn!=proxyType){
					System.out.println("negetation error!\nmay be socket server not surport type!0suportable type is "+nn);
					System.exit(0);
				}
				//如果协商阶段和请求阶段的验证类型不一致
				if(proxyType==AUTHORISE_TYPE_AUTH){
					nn=this.authenticate(AUTHORISE_TYPE_AUTH,in,out,userName,userPwd);
					if(nn!=0){
						System.out.println("auth error !please retry!");
						System.exit(0);
					}
				}
				//进行连接请求操作
				//请求建立
				scr=this.request(SOCKS_VERSION,CMD_CONNECT,(byte)0x00, dstIp, dstPort,in,out);
				if(scr==null||scr.getResponse()!=REPLY_SUCCEEDED){
					System.out.println("request server error!");
					System.exit(0);
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			this.closeSocket(ss);
			return null;
		}
		return ss;
	}

	/**
	 * 负责套接字建立后和代理服务器的协商包的组装以及对返回包的验证消息的处理。 每一个协商包依次为<ver,nMethod,associateArray>
	 * @param version
	 *            协议版本号 通常为SOCKS_VERSION
	 * @param authorise_type
	 *            协议请求的验证类型
	 * @param in
	 *            读取流
	 * @param out
	 *            写入流
	 * @return 返回的实际验证类型
	 */
	private byte negotiate(byte version, byte authorise_type, InputStream in,
			OutputStream out) {
		// Only one method is offered, so the negotiation packet is three bytes: version, count 1
		// and the method.
		byte nMethod = 0x01;// 在该参数中为1表示只有一个AssociateArray
		byte[] methods = new byte[1];//存放验证方法的数组
		NegoData nego=null;//声明类
		switch (authorise_type) {
		case AUTHORISE_TYPE_UNAUTH: {
			methods[0] = AUTHORISE_TYPE_UNAUTH;
			nego=new NegoData(version, nMethod,methods);
			return nego.sendNegoData(out, in);
		}
		case AUTHORISE_TYPE_AUTH: {
			//添加多个验证类型只需在这里进行修改
			methods[0] =AUTHORISE_TYPE_AUTH;
			nego=new NegoData(version, nMethod,methods);
			return nego.sendNegoData(out, in);
		}
		// An unrecognised type sends nothing on the streams and returns -1.
		default:
			methods[0] = AUTHORISE_TYPE_NOACCEPT;
			return AUTHORISE_TYPE_NOACCEPT;
		}
	}

	/**
	 * 请求建立 请求的构成为<ver,cmd,rsv,addrType,dstAddr,dstPort>
	 * 
	 * @param command
	 *            请求指令
	 * @param reserve
	 *            保留使用 通常为 0x00
	 * @param desAddres
	 *            目标地址 目前只认为是域名 如果有其他地址类型 要加一些扩展 参见SockCommandReq
	 * @param port
	 *            目标端口
	 * @return 返回的socket服务器响应
	 */
	private SockCommandResp request(byte version ,byte command, 
			byte reserve, String desAddres, int port,InputStream in,OutputStream out) {
		// The address is sent as a domain name even when it is an IP string, and its
		// default-charset byte count becomes the one-byte length prefix, e.g. "example.org" gives
		// 11.
		byte len = (byte)desAddres.getBytes().length;
		byte addrType=ADDRESS_TYPE_DOMAINNAME;
		SockCommandResp scr=null;
		SockCommandReq req=new SockCommandReq(len,addrType);
		req.setVersion(version);
		req.setCommand(command);
		req.setReserve(reserve);
		req.setDstAddr(desAddres.getBytes());
		// The port is split big-endian into two bytes, so 1080 becomes 0x04 0x38.
		byte[] dstPort=ProxyUtil.int2Byte(port);
		req.setDesPort(dstPort);
		// The request must be written before the reply is read; the read blocks until the whole
		// variable-length reply arrives, or it yields null on end of stream or an error.
		req.sendNegoData(out);// 向服务器发送请求数据
		// 获取服务器的相应的数据包
		scr=SockCommandResp.readSockCommandResp(in);// 对请求信息的响应
		return scr;
	}
}
