/*
 * Read once at class load; metone.server must be set before first use.
 */
package cn.net.alrinix.metone.api;

/**
 * 配置：短信接口服务器地址，可由系统属性 metone.server 指定
 */
public class Properties {
	public static String URL = System.getProperty("metone.server", "http://sdk.sms-gateway.example");
}
