/*
 * Builds a SOCKS username/password authentication request and exchanges it over the streams it is
 * given. The constructor encodes both strings in the platform default charset, copies them into
 * arrays of matching size and sizes the request buffer. sendAuthReq then lays the buffer out as
 * version, name length, name, password length and password, writes it and reads a two-byte reply.
 */
package cn.net.alrinix.metone.api.socksproxy;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class AuthReq implements Serializable{
	private final byte VERSION=0x01;//协议版本
	private byte userNameLen;//用户名长度
	private byte[] userNameBytes;//用户名
	private byte userPwdLen;//密码长度
	private byte[] userPwdBytes;//密码
	private byte[] buffer;//请求字节数组
	public AuthReq(String userName,String userPwd){
		userNameLen =(byte) userName.getBytes().length;
		userPwdLen=(byte)userPwd.getBytes().length;
		userNameBytes=new byte[this.userNameLen];
		userPwdBytes=new byte[this.userPwdLen];
		// Three extra bytes hold the version and the two length prefixes, so name "ab" and
		// password "xyz" give 3+2+3 = 8 bytes.
		buffer=new byte[3+userNameLen+userPwdLen];
		this.copyUserName(userName.getBytes());
		this.copyUserPwd(userPwd.getBytes());	
	}
	
	 private byte[] getUserName(){
		 return userNameBytes;
	 }
	 private byte[] getUserPwd(){
		 return userPwdBytes;
	 }
	 public byte sendAuthReq(InputStream in,OutputStream out){
		 this.buildRequest();
		  byte[] result=new byte[2];//用于存放代理服务器的返回
			try {
				ProxyUtil.write(out, this.buffer, 0, this.buffer.length);
			} catch (Exception e2) {
				return -1;
			}
			try {
				ProxyUtil.read(in, result, 0, 2);
			} catch (Exception e1) {
				return -1;
			}
			// The second reply byte is the status, which Proxy treats as success only when it is
			// 0; -1 means the write or the read threw.
			return result[1];
	 }
	 private void copyUserName(byte[] authName){
		 System.arraycopy(authName, 0, this.userNameBytes, 0, authName.length);
	 }
	 private void copyUserPwd(byte[] authPwd){
		 System.arraycopy(authPwd, 0, this.userPwdBytes, 0, authPwd.length);
	 }
	 private void buildRequest(){
		 buffer[0]=this.VERSION;
		 buffer[1]=this.userNameLen;
		 System.arraycopy(getUserName(), 0,buffer, 2, this.userNameLen);//添加名字
		 buffer[2+this.userNameLen]=this.userPwdLen;
		 System.arraycopy(this.getUserPwd(),0,buffer,2+this.userNameLen+1,this.userPwdLen);//添加密码
	 }
}
