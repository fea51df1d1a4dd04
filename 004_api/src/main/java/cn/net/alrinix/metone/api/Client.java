/*
 * Wraps an HTTP SMS service. Each public operation builds a GBK URL-encoded form body from the
 * stored serial number, the code from SecurityCode, a command path and a fresh sequence id. It
 * posts that body through one shared commons-httpclient instance and reads the reply by plain
 * string search for XML tags. Most operations bracket the request with processThreadControl and
 * processThreadControlEnd, which pace calls per command through the static threadLimit table and
 * must be paired on every exit path. Before posting, the send operations check their arguments,
 * query the balance via getBalanceIn, filter the numbers through Validation and convert the text
 * with toGBKString. Replies become a result code, a number, a string, or a UtilList of MO or
 * StatusReport records read one element at a time.
 */
package cn.net.alrinix.metone.api;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;

/**
 *客户端短信发送核心类
 */
public class Client {
	/**
	 * Trimmed copy of the constructor argument; every request sends it, under the key serialid or
	 * serial.
	 */
	private String softwareSerialNo = ""; //软件序列号
	/**
	 * Filled from SecurityCode in the constructor and sent as hdserial; it stays empty if that
	 * call throws.
	 */
	private String softwarePass = ""; //软件密码
	/**
	 * Sent as servicetypeid by the registration, detail, forward, fee and logout requests.
	 */
	private String serviceType = "01";   //服务类型，请勿修改
	private String serverAddres = Properties.URL; //短信接口服务器地址
	/**
	 * Upper bound on valid numbers per send. It is checked after parseTels drops invalid numbers,
	 * so 1200 inputs of which 1000 are valid still pass.
	 */
	private final int MAX_SMSCOUNT = 1000; //短信最大合法数
	/**
	 * Compared against String.length before GBK conversion, so it counts characters, not bytes.
	 */
	private final int MAX_SMS_CONTENT_LENGTH = 70; //短信最大长度
	/**
	 * setMOForwardEx rejects more valid numbers than this and always sends exactly this many
	 * mobile fields.
	 */
	private final int MAX_SMS_TRANS_COUNT = 10; //上行转发的最大号码数
	/**
	 * Joins the phone numbers in composeTel.
	 */
	private final String delimiter = ",";  //分割符
	private final int maxAddSerialLength = 10;// 附加码最大长度
	/**
	 * Used both as the HTTP client's element and content charset and for URL-encoding every
	 * parameter, so the form body and its declared charset agree.
	 */
	private final String SMS_CONTENT_CHARSET = "GBK";

	/**
	 * Passed to HttpClient.setTimeout: 180000 ms, i.e. 180 seconds.
	 */
	private final int timeOut = 180000; //http连接时间
	/**
	 * Shared by every request of this instance, so proxy settings and credentials set on it apply
	 * to all later calls.
	 */
	private HttpClient api = null;   //实体化一个httpclient
	
	/**
	 * Tag names searched in replies; getCommonResult and getBalanceResult both read the result
	 * tag.
	 */
	public static String XML_RESULT = "result";
	public static String XML_EACHFEE = "eachfee";
	public static String XML_SERVICECODE = "servicecode";
	/**
	 * Only decides whether validation details and stack traces are printed; return values are the
	 * same either way.
	 */
	private boolean debug = false;
	private static final String VERSION = "3.0.7";
	
	/**
	 * Shared counter behind getSeqID; it runs 1 to 99 and then wraps to 0.
	 */
	public static long SequenceNum = 0;
	/**
	 * The HttpClient is configured before any request so the body and the replies use GBK.
	 */
	public Client(String serialNumber){
		this.softwareSerialNo = serialNumber.trim();
		
		try {
			this.softwarePass = SecurityCode.getSecurityCode();
			this.api = new HttpClient();
			//设置字符集和超时时间
			HttpClientParams hcp = new HttpClientParams();
			hcp.setHttpElementCharset(SMS_CONTENT_CHARSET);
			hcp.setContentCharset(SMS_CONTENT_CHARSET);//添加contenttype的charset 这里为gbk
			this.api.setParams(hcp);
			this.api.setTimeout(timeOut);
			
		} catch (Exception ex){
			// On failure only this message is printed; api is assigned only after getSecurityCode
			// has returned.
			System.out.println("init...error!!");
		}
	}
	/**
	 *系统注册
	 * @param serialPassword 密码
	 * @return true注册成功，false注册不成功
	 */
	public boolean registEx(String serialPassword){
		// Each command method has this shape: build the form body, take the throttle row, post,
		// then release the row on every exit path.
		String commandid = "/0XC00D";
		String sequenceid = getSeqID(); //序列号
		String content = "serialid=" + encodeParam(softwareSerialNo);
		content += "&hdserial=" + encodeParam(softwarePass);
		content += "&servicetypeid=" + serviceType;
		content += "&serialpwd="+encodeParam(serialPassword);
		content += "&commandid=" + commandid;
		content += "&sequenceid=" + sequenceid;
		PostMethod pm = new PostMethod(serverAddres);
		// The early return below releases the row itself because the finally only covers the try
		// that reads the reply. If either release is skipped, the row's count stays raised and
		// every later caller sleeps an extra interval.
		processThreadControl(49165);
		int errorCode = sendMessage(pm,content,"/0XC00D");
		if (errorCode != HttpStatus.SC_OK){
			System.out.println("registEx error ,code is"+errorCode);
			processThreadControlEnd(49165);
			return false;
		}
		try {
			// A reply of <result>0</result> gives true; a missing or non-numeric result parses to
			// -1 and gives false.
			return getCommonResult(pm.getResponseBodyAsString())==0;
		} catch (IOException ex1){
			if (this.debug) {
				ex1.printStackTrace();
			}
		} finally {
			processThreadControlEnd(49165);
		}
		// Reached only when reading the reply body threw.
		return false;
	}
	/**
	 * *序列号密码修改
	 * @param serialPwd 原密码
	 * @param serialPwdNew 新密码
	 * @return true 修改成功，false修改不成功
	 */
	public boolean serialPwdUpd(String serialPwd,String serialPwdNew){
		// A null or empty new password is refused without any request; the old password is not
		// checked here.
		if (serialPwdNew == null || serialPwdNew.equals("")){
			
			System.out.println("serialPwdUpd  null is not permit(password)");
			return false;
		}
		String commandid = "/0XC00E";
		String sequenceid = getSeqID(); //序列号
		String content = "serialid=" + encodeParam(softwareSerialNo);
		content += "&hdserial=" + encodeParam(softwarePass);
		content += "&serialpwd=" + encodeParam(serialPwd);
		content += "&serialpwdnew=" + encodeParam(serialPwdNew);
		
		content += "&commandid=" + commandid;
		content += "&sequenceid=" + sequenceid;
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49166);
		int errorCode = sendMessage(pm,content,"/0XC00E");
		if (errorCode != HttpStatus.SC_OK){
			System.out.println("serialPwdUpd error ,code is"+errorCode);
			processThreadControlEnd(49166);
			return false;
		}
		try {
			return getCommonResult(pm.getResponseBodyAsString())==0;
		} catch (IOException ex1){
			if (this.debug) {
				ex1.printStackTrace();
			}
		} finally {
			processThreadControlEnd(49166);
		}
		return false;
	}
	/**
	 * *用户资料录入
	 * @param eName  企业名称
	 * @param linkMan 联系人
	 * @param phoneNum 联系电话
	 * @param mobile 联系手机
	 * @param email 联系邮箱
	 * @param fax 传真
	 * @param address 联系地址
	 * @param postcode 邮政编码
	 * @return true 注册成功，反之
	 */
	public boolean registDetailInfo(String eName,String linkMan,String phoneNum
			,String mobile,String email,String fax,String address,String postcode){
		String commandid = "/0XC002";
		String sequenceid = getSeqID(); //序列号
		String content = "serialid=" + encodeParam(softwareSerialNo);
		content += "&servicetypeid=" + serviceType;
		content += "&hdserial=" + encodeParam(softwarePass);
		// Null fields are sent as empty values rather than the text null that encodeParam would
		// produce.
		content += "&cname=" + encodeParam(eName==null?"":eName);
		content += "&elinkman=" + encodeParam(linkMan==null?"":linkMan);
		content += "&ephone=" + encodeParam(phoneNum==null?"":phoneNum);
		content += "&emobile=" + encodeParam(mobile==null?"":mobile);
		content += "&eemail=" + encodeParam(email==null?"":email);
		content += "&efax=" + encodeParam(fax==null?"":fax);
		content += "&eaddress=" + encodeParam(address==null?"":address);
		content += "&epostcode=" + encodeParam(postcode==null?"":postcode);
		content += "&commandid=" + commandid;
		content += "&sequenceid=" + sequenceid;
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49154);
		int errorCode = sendMessage(pm,content,"/0XC002");
		if (errorCode != HttpStatus.SC_OK){
			System.out.print("registDetailInfo error code is:"+errorCode);
			processThreadControlEnd(49154);
			return false;
		}
		try {
			return getCommonResult(pm.getResponseBodyAsString())==0;
		} catch (IOException ex1){
			if (this.debug) {
				ex1.printStackTrace();
			}
		} finally {
			processThreadControlEnd(49154);
		} 
		return false;
	}
	/**
	 * *获得系统余额
	 * @return 系统余额，0为错误或者未获取到
	 */
	public double getBalance(){
		// Zero is also the failure value, so a failed request and an empty account look the same.
		double balance=0.00;
		String commandid = "/0XC003";
		String sequenceid = getSeqID(); //序列号
		String content = "serialid=" + encodeParam(softwareSerialNo);
		
		content += "&commandid=" + commandid;
		content += "&sequenceid=" + sequenceid;
		// Printed whether or not debug is on.
		System.out.println("content======="+content);
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49155);
		int errorCode = sendMessage(pm,content,"/0XC003");
		if (errorCode != HttpStatus.SC_OK){
			System.out.println("getBalance error,code is "+errorCode);
			processThreadControlEnd(49155);
			return balance;
		}
		try {
			// The balance is read from the result element, e.g. <result>12.5</result> gives 12.5.
			balance= getBalanceResult(pm.getResponseBodyAsString());
			return balance;
		}catch (IOException ex1){
			if (this.debug) {
				ex1.printStackTrace();
			}
		} finally {
			processThreadControlEnd(49155);
		}
		return balance;
	}
	/**
	 * *充值
	 * @param cardNo 卡号
	 * @param cardPass 卡密
	 * @return true 成功 false 不成功
	 */
	public boolean chargUp(String cardNo,String cardPass)
	{
		// Only null is refused; empty card values are still sent.
		if(cardNo==null||cardPass==null){
			if(this.debug){
			System.out.println("chargUp cardNo is null or cardPass is null! please check ");
			}
			return false;
		}
		String commandid = "/0XC004";
		String sequenceid = getSeqID(); //序列号
		String content = "serialid=" + encodeParam(softwareSerialNo);
		content += "&hdserial=" + encodeParam(softwarePass);
		content += "&cardnum=" + encodeParam(cardNo);
		content += "&cardcode=" + encodeParam(cardPass);
		
		content += "&commandid=" + commandid;
		content += "&sequenceid=" + sequenceid;
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49156);
		int errorCode = sendMessage(pm,content,"/0XC004");
		if (errorCode != HttpStatus.SC_OK){
			processThreadControlEnd(49156);
			return false;
		}
		try {
			return getCommonResult(pm.getResponseBodyAsString()) == 0;
		}catch (IOException ex1){
			if (this.debug) {
				ex1.printStackTrace();
			}
		} finally {
			processThreadControlEnd(49156);
		}
		
		return false;
	}
	/**
	 * *发送短信默认字符集是GBK
	 * @param mobiles
	 * @param smsContent
	 * @param addSerial
	 * @return
	 */
	public boolean sendSMS(String[] mobiles,String smsContent,String addSerial){
		// A null charset makes toGBKString round-trip the text through GBK directly.
		String srcCharset = null;//默认字符集是GBK字符串
		return sendSMSEx(mobiles,smsContent,addSerial,srcCharset);
	}
	/**
	 * 发送短信方法
	 * @param mobiles 手机包数组，最多1000个
	 * @param smsContent 短信内容，最长70个字
	 * @param addSerial 附加码，用于拓展方便对用户上行进行分类型获取，以及自定义短信序列号使用，
	 * @param srcCharset 字符集，会将一切字符集转为GBK编码
	 * @return true 为成功短信已经提交。<br>false 为失败，短信提交失败。
	 */
	public boolean sendSMSEx(String[] mobiles,String smsContent,String addSerial,String srcCharset){
		// Checks run in this order: arguments, balance (a network call), numbers, text conversion;
		// the first failure returns false and nothing is sent. An empty addSerial passes. An empty
		// smsContent passes here, but toGBKString returns null for it, so it fails below.
		if (mobiles == null 
				|| smsContent == null 
				|| addSerial == null
				|| smsContent.length() > MAX_SMS_CONTENT_LENGTH
				|| addSerial.length() > maxAddSerialLength){
			if (this.debug) {
				System.out.println("mobiles:"+mobiles+"\n");
				System.out.println("smsContent:"+smsContent+"\n");
				System.out.println("addSerial:"+addSerial+"\n");
				if (smsContent != null) {
					System.out.println("smsContentLength:"+smsContent.length()+" permit is :"+MAX_SMS_CONTENT_LENGTH+"\n");
				}
				if (addSerial != null) {
					System.out.println("addSerialLenth:"+addSerial.length()+" permit is :"+maxAddSerialLength+"\n");
				}
			}
			return false;
		}
		double balance=0.00;
		// Uses getBalanceIn, which posts its own balance request without throttling.
		if ((balance = getBalanceIn()) <= 0) {
			if (this.debug) {
				System.out.println("balance is "+balance);
			}
			return false;
		}
		Tels tels = null;//现在最大支持1000个手机包
		// Null means either no valid number was left after filtering or more than MAX_SMSCOUNT
		// remained.
		if ((tels = getMobiles(mobiles,this.MAX_SMSCOUNT)) == null){
			System.out.println("parseMobiles error:"+mobiles+"\n"
					+"permit MaxNum is "+this.MAX_SMSCOUNT);
			return false;
		}
		// Returns null for empty text or an unsupported srcCharset; otherwise single quotes come
		// back doubled, e.g. it's becomes it''s.
		smsContent = toGBKString(smsContent,srcCharset);
		
		if(smsContent==null){
			if (this.debug) {
			System.out.println("smsContent conver error ,srcContent:"+smsContent+
					"\n srcCharset:"+srcCharset);

			}
			return false;
		}
		String commandid = "/0XC005";
		String sequenceid = getSeqID(); //序列号
		String content = "serialid=" + encodeParam(softwareSerialNo);
		content += "&hdserial=" + encodeParam(softwarePass);
		content += "&addserial=" + encodeParam(addSerial==null?"":addSerial);
		content += "&smscontent=" + encodeParam(smsContent);
		// smscount is the number of valid numbers, which matches the entries joined into
		// smsmobile.
		content += "&smscount=" + tels.getCount();
		content += "&smsmobile=" + encodeParam(tels.getTels());
		
		content += "&commandid=" + commandid;
		content += "&sequenceid=" + sequenceid;
		PostMethod pm = new PostMethod(serverAddres);
		// 49157 has no row in threadLimit, so this pair of throttle calls returns at once and
		// these sends are not paced.
		processThreadControl(49157);
		int errorCode = sendMessage(pm,content,"/0XC005");
		if (errorCode != HttpStatus.SC_OK){
			System.out.println("sendSms error ,code is"+errorCode);
			processThreadControlEnd(49157);
			return false;
		}
		try {
			return getCommonResult(pm.getResponseBodyAsString())==0;
		} catch (IOException ex1){
			if (this.debug) {
				ex1.printStackTrace();
			}
		} finally {
			processThreadControlEnd(49157);
		}
		return false;
	}
	/**
	 * *发送短信默认字符集是GBK
	 * @param mobiles
	 * @param smsContent
	 * @return
	 */
	public boolean sendSMS(String[] mobiles,String smsContent){
		// Passes an empty addSerial, which clears the length check.
		return sendSMS(mobiles,smsContent,"");
	}
	/**
	 * 发送短信方法
	 * @param mobiles 手机包数组，最多1000个
	 * @param smsContent 短信内容，最长70个字
	 * @param srcCharset 原字符集
	 * @return true 为成功短信已经提交。<br>false 为失败，短信提交失败。
	 */
	public boolean sendSMSEx(String[] mobiles,String smsContent,String srcCharset){
		return sendSMSEx(mobiles,smsContent,"",srcCharset);
	}
	/**
	 * 发送定时短信，默认字符集是GBK
	 * @param mobiles 手机包数组，最多1000个
	 * @param smsContent 短信内容，最长70个字
	 * @param sendTime 短信发送时间时间格式yyyyMMddHHmmss
	 * @param addSerial 附加码，用于拓展方便对用户上行进行分类型获取，以及自定义短信序列号使用，
	 * @return true 为成功短信已经提交。<br>false 为失败，短信提交失败。
	 */
	public boolean sendScheduledSMS(String[] mobiles,String smsContent
			,String sendTime,String addSerial){
		return sendScheduledSMSEx(mobiles,smsContent,sendTime,addSerial,null);
	}
	/**
	 * 发送定时短信
	 * @param mobiles 手机包数组，最多1000个
	 * @param smsContent 短信内容，最长70个字
	 * @param sendTime 短信发送时间时间格式yyyyMMddHHmmss
	 * @param addSerial 附加码，用于拓展方便对用户上行进行分类型获取，以及自定义短信序列号使用，
	 * @param srcCharset 原字符集，会将一切字符集转为GBK编码
	 * @return true 为成功短信已经提交。<br>false 为失败，短信提交失败。
	 */
	public boolean sendScheduledSMSEx(String[] mobiles,String smsContent
			,String sendTime,String addSerial,String srcCharset){
		if (mobiles == null 
				|| smsContent == null 
				|| addSerial == null
				|| smsContent.length() > MAX_SMS_CONTENT_LENGTH
				|| addSerial.length() > maxAddSerialLength){
			if (this.debug) {
				System.out.println("mobiles:"+mobiles+"\n");
				System.out.println("smsContent:"+smsContent+"\n");
				System.out.println("addSerial:"+addSerial+"\n");
				if (smsContent != null) {
					System.out.println("smsContentLength:"+smsContent.length()+" permit is :"+MAX_SMS_CONTENT_LENGTH+"\n");
				}
				if (addSerial != null) {
					System.out.println("addSerialLenth:"+addSerial.length()+" permit is :"+maxAddSerialLength+"\n");
				}
			}
			return false;
		}
		double balance=0.00;
		// Runs before the balance request, so a bad time costs no network call. isValidDate
		// accepts times written with spaces, colons and dashes, and it compares dates only.
		if (!isValidDate(sendTime)){
			if (this.debug) {
				System.out.println("time is inValid ,please Check Time:"+sendTime+"\n"
					+"1.time must above system time\n"
					+"2.time must within 2 years ,not above");
			}
			return false;
		}
		if ((balance = getBalanceIn()) <= 0) {
			if (this.debug) {
				System.out.println("balance is "+balance);
			}
			return false;
		}
		Tels tels = null;
		if ((tels = getMobiles(mobiles,this.MAX_SMSCOUNT)) == null){
			
			if (this.debug) {
				System.out.println("parseMobiles error:"+mobiles+"\n"
						+"permit MaxNum is "+this.MAX_SMSCOUNT);
			}
			return false;
		}
		smsContent = toGBKString(smsContent,srcCharset);
		if(smsContent==null){
			if (this.debug) {
			System.out.println("smsContent conver error ,srcContent:"+smsContent+
					"\n srcCharset:"+srcCharset);
			}
			return false;
		}
		String commandid = "/0XC006";
		String sequenceid = getSeqID(); //序列号
		String content = "serial=" + encodeParam(softwareSerialNo);
		content += "&hdserial=" + encodeParam(softwarePass);
		content += "&addserial=" + encodeParam(addSerial==null?"":addSerial);
		// sendTime is sent exactly as the caller gave it; isValidDate strips separators only from
		// its own copy.
		content += "&sendtime=" + encodeParam(sendTime);
		content += "&smscontent=" + encodeParam(smsContent);
		content += "&smscount=" + tels.getCount();
		content += "&smsmobile=" + encodeParam(tels.getTels());
		content += "&commandid=" + commandid;
		content += "&sequenceid=" + sequenceid;
		PostMethod pm = new PostMethod(serverAddres);
		// 49158 also has no row in threadLimit, so scheduled sends are not paced either.
		processThreadControl(49158);
		int errorCode = sendMessage(pm,content,"/0XC006");
		if (errorCode != HttpStatus.SC_OK){
			System.out.println("sendSchSms error ,code is"+errorCode);
			processThreadControlEnd(49158);
			return false;
		}
		try {
			return getCommonResult(pm.getResponseBodyAsString())==0;
		} catch (IOException ex1){
			if (this.debug) {
				ex1.printStackTrace();
			}
		} finally {
			processThreadControlEnd(49158);
		}
		return false;
	}
	/**
	 * 发送定时短信
	 * @param mobiles 手机包数组，最多1000个
	 * @param smsContent 短信内容，最长70个字
	 * @param sendTime 短信发送时间时间格式yyyyMMddHHmmss
	 * @return
	 */
	public boolean sendScheduledSMS(String[] mobiles,String smsContent
			,String sendTime){
		return sendScheduledSMS(mobiles,smsContent,sendTime,"");
	}
	/**
	 * 发送定时短信
	 * @param mobiles 手机包数组，最多1000个
	 * @param smsContent 短信内容，最长70个字
	 * @param sendTime 短信发送时间时间格式yyyyMMddHHmmss
	 * @param srcCharset 原字符集
	 * @return
	 */
	public boolean sendScheduledSMSEx(String[] mobiles,String smsContent
			,String sendTime,String srcCharset){
		return sendScheduledSMSEx(mobiles,smsContent,sendTime,"",srcCharset);
	}
	/**
	 * 获取上行短信
	 * @return 上行集合
	 */
	public ArrayList getMO(){
		// Stays null until the first page arrives. A failure on the first request therefore
		// returns null, while a failure on a later one returns the records gathered so far.
		ArrayList moAList = null;
		UtilList ul = null;
		do{
			ul = getMOEx();
			if (ul == null){
				return moAList;
			}
			if (moAList == null){
				moAList = new ArrayList();
			}
			for (int i=0;i<ul.size();i++){
				moAList.add(ul.get(i));
			}
		} while(ul.isHaveNext());
		return moAList;
	}
	/**
	 * *获取上行短信
	 * @return
	 */
	public	UtilList getMOEx(){
		String commandid = "/0XC007";
		String sequenceid = getSeqID(); //序列号
		String content = "serialid=" + encodeParam(softwareSerialNo);
		content += "&hdserial=" + encodeParam(softwarePass);
		content += "&commandid=" + commandid;
		content += "&sequenceid=" + sequenceid;
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49159);
		int errorCode = sendMessage(pm,content,"/0XC007");
		if (errorCode != HttpStatus.SC_OK){
			System.out.println("getMOEx error ,code is"+errorCode);
			processThreadControlEnd(49159);
			return null;
		}
		try {
			// A reply without a numeric smscount or havenext makes getMOFromXML throw
			// NumberFormatException, which is caught here and treated as a failure.
			return getMOFromXML(pm.getResponseBodyAsString());
		} catch (IOException | NumberFormatException ex1){
			if (this.debug) {
				ex1.printStackTrace();
			}
		} finally {
			processThreadControlEnd(49159);
		}
		return null;
	}
	/**
	 * *设置上行转发
	 * @param forwardMobile 转发手机号码
	 * @return
	 */
	public boolean setMOForward(String forwardMobile){
		// Validation.validMobileNum decides whether the number is accepted; a rejected number
		// sends nothing.
		if (!Validation.validMobileNum(forwardMobile)){
			if (this.debug) {
				System.out.println("setMOForward :"+forwardMobile+" is invalid mobile");
			}
			return false;
		}
		String commandid = "/0XC008";
		String sequenceid = getSeqID(); //序列号
		String content = "serial=" + encodeParam(softwareSerialNo);
		content += "&servicetypeid=" + serviceType;
		content += "&hdserial=" + encodeParam(softwarePass);
		content += "&mobile=" + encodeParam(forwardMobile);
		content += "&commandid=" + commandid;
		content += "&sequenceid=" + sequenceid;
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49160);
		int errorCode = sendMessage(pm,content,"/0XC008");
		if (errorCode != HttpStatus.SC_OK){
			System.out.println("setMOForward error ,code is"+errorCode);
			processThreadControlEnd(49160);
			return false;
		}
		try {
			return getCommonResult(pm.getResponseBodyAsString())==0;
		} catch (IOException ex1){
			if (this.debug) {
				ex1.printStackTrace();
			}
		} finally {
			processThreadControlEnd(49160);
		}
		return false;
	}
	/**
	 * *设置上行转发
	 * @param forwardMobile 转发手机号码，最多10个
	 * @return
	 */
	public boolean setMOForwardEx(String[] forwardMobile){
		if (forwardMobile == null){
			if (this.debug) {
				System.out.println("setMOForwardEx forwardMobile is null");
			}
			return false;
		}
		// Invalid entries are dropped first, so the ten-number limit applies to valid numbers
		// only; an array with no valid number gives null.
		String[] tels = parseTels(forwardMobile);
		if (tels == null){
			if (this.debug) {
				System.out.println("setMOForwardEx parseTels error! null"+"\n"+
						"forwardMobile:"+forwardMobile);
			}
			return false;
		}
		else if (tels.length > this.MAX_SMS_TRANS_COUNT){
			if (this.debug) {
				System.out.println("setMOForwardEx forwardMobile is exceed permitNumber"+"\n"+
						"permit is :"+this.MAX_SMS_TRANS_COUNT+" and now is :"+tels.length);
			}
			return false;
		}
		String commandid = "/0XC009";
		String sequenceid = getSeqID(); //序列号
		String content = "serial=" + encodeParam(softwareSerialNo);
		content += "&servicetypeid=" + serviceType;
		content += "&hdserial=" + encodeParam(softwarePass);
		content += "&isentitytrans=1";
		// Always emits ten fields, mobile and mobile1 up to mobile9, with unused ones left empty.
		// With two numbers a and b this gives &mobile=a&mobile1=b&mobile2= and so on up to
		// &mobile9=.
		for (int i=0;i<this.MAX_SMS_TRANS_COUNT;i++){
			content += "&mobile" + (i==0?"":String.valueOf(i))
					+"="
					+((i<tels.length)?encodeParam(tels[i]):"");
		}
		content += "&commandid=" + commandid;
		content += "&sequenceid=" + sequenceid;
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49161);
		int errorCode = sendMessage(pm,content,"/0XC009");
		if (errorCode != HttpStatus.SC_OK){
			System.out.println("setMOForward error ,code is"+errorCode);
			processThreadControlEnd(49161);
			return false;
		}
		try {
			return getCommonResult(pm.getResponseBodyAsString())==0;
		} catch (IOException ex1){
			if (this.debug) {
				ex1.printStackTrace();
			}
		} finally {
			processThreadControlEnd(49161);
		}
		return false;
	}
	/**
	 * *取消上行转发
	 * @return
	 */
	public boolean cancelMOForward(){
		// Takes no arguments; the request carries only the identity fields.
		String commandid = "/0XC00A";
		String sequenceid = getSeqID(); //序列号
		String content = "serial=" + encodeParam(softwareSerialNo);
		content += "&servicetypeid=" + serviceType;
		content += "&hdserial=" + encodeParam(softwarePass);
		content += "&commandid=" + commandid;
		content += "&sequenceid=" + sequenceid;
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49162);
		int errorCode = sendMessage(pm,content,"/0XC00A");
		if (errorCode != HttpStatus.SC_OK){
			System.out.println("cancelMOForward error code is :"+errorCode);
			processThreadControlEnd(49162);
			return false;
		}
		try {
			return getCommonResult(pm.getResponseBodyAsString())==0;
		} catch (IOException ex1){
			if (this.debug) {
				ex1.printStackTrace();
			}
		} finally {
			processThreadControlEnd(49162);
		}
		return false;
	}
	/**
	 * *获取资费
	 * @return
	 */
	public float getEachFee(){
		float fee = 0.00f;
		String commandid = "/0XC00B";
		String sequenceid = getSeqID(); //序列号
		String content = "serialid=" + encodeParam(softwareSerialNo);
		content += "&servicetypeid=" + serviceType;
		content += "&hdserial=" + encodeParam(softwarePass);
		content += "&commandid=" + commandid;
		content += "&sequenceid=" + sequenceid;
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49163);
		int errorCode = sendMessage(pm,content,"/0XC00B");
		if (errorCode != HttpStatus.SC_OK){
			System.out.println("getEachFee error,code is"+errorCode);
			processThreadControlEnd(49163);
			return fee;
		}
		try {
			// Reads the eachfee element, not result; a missing or unparsable value gives 0.
			return getEachFee(pm.getResponseBodyAsString());
			
		}catch(IOException e){
			
		} finally {
			processThreadControlEnd(49163);
		}
		// Also reached when reading the body threw; that error is ignored here whatever the debug
		// setting.
		return fee;
	}

	/**
	 * *注销序列号
	 * @return
	 */
	public int logout(){
		String commandid = "/0XC00C";
		String sequenceid = getSeqID(); //序列号
		String content = "serialid=" + encodeParam(softwareSerialNo);
		content += "&servicetypeid=" + serviceType;
		content += "&hdserial=" + encodeParam(softwarePass);
		content += "&commandid=" + commandid;
		content += "&sequenceid=" + sequenceid;
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49164);
		int errorCode = sendMessage(pm,content,"/0XC00C");
		if (errorCode != HttpStatus.SC_OK){
			System.out.println("logout error ,code is"+errorCode);
			processThreadControlEnd(49164);
			return -1;
		}
		try {
			// Unlike the boolean commands, this returns the raw result code. -1 covers an HTTP
			// failure, a read failure and an unparsable result.
			return getCommonResult(pm.getResponseBodyAsString());
		} catch (IOException ex1){
			if (this.debug) {
				ex1.printStackTrace();
			}
		} finally {
			processThreadControlEnd(49164);
		}
		return -1;
	}
	/**
	 * *获取扩展状态报告
	 * @return 状态集合
	 */
	public  UtilList getReportEx(){
		String commandid = "/0XC012";
		String sequenceid = getSeqID(); //序列号
		String content = "serialid=" + encodeParam(softwareSerialNo);
		content += "&hdserial=" + encodeParam(softwarePass);
		content += "&commandid=" + commandid;
		content += "&sequenceid=" + sequenceid;
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49170);
		int errorCode = sendMessage(pm,content,"/0XC012");
		if (errorCode != HttpStatus.SC_OK){
			System.out.println("getReportEx error ,code is"+errorCode);
			processThreadControlEnd(49170);
			return null;
		}
		try {
			// A reply without numeric reportcount, sequenceid, reporttype or havenext throws
			// NumberFormatException, which is caught here and returns null.
			return getStatusReportFromXML(pm.getResponseBodyAsString());
		} catch (IOException | NumberFormatException ex1){
			if (this.debug) {
				ex1.printStackTrace();
			}
		} finally {
			processThreadControlEnd(49170);
		}
		return null;
	}
	
	/**
	 * *获取服务码
	 * @return 服务码，失败时为null
	 */
	public String getServiceCode(String serialPassword){
		String commandid = "/0xC010";
		String sequenceid = getSeqID(); //序列号
		String content = "serialid=" + encodeParam(softwareSerialNo);
		content += "&serialpwd=" + encodeParam(serialPassword);
		content += "&commandid=" + commandid;
		content += "&sequenceid=" + sequenceid;
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49168);
		int errorCode = sendMessage(pm,content,"/0xC010");
		if (errorCode != HttpStatus.SC_OK){
			System.out.println("getServiceCode error ,code is"+errorCode);
			processThreadControlEnd(49168);
			return null;
		}
		try {
			// Returns the servicecode element text, or null when the tag pair is missing.
			return getServiceCodeXML(pm.getResponseBodyAsString());
		} catch (IOException ex1){
			if (this.debug) {
				ex1.printStackTrace();
			}
		} finally {
			processThreadControlEnd(49168);
		}
		return null;

	}
	
	//工具方法
	/**
	 *将手机包数组转为程序需要的手机包
	 * @param mobiles 手机包数组
	 * @param maxCount 最大个数
	 * @return 手机包
	 */
	private Tels getMobiles(String[] mobiles,int maxCount){
		// Filtering keeps the original order; composeTel then reverses it.
		String telArray[] = parseTels(mobiles);
		if (telArray == null){
			return null;
		}
		int len = telArray.length;
		if (len > maxCount){
			return null;
		}
		Tels tl = new Tels();
		tl.setCount(len);
		tl.setTels(composeTel(telArray));
		return tl;
	}
	/**
	 * 将手机包数组过滤错误数据后返回新的手机包数组
	 * @param mobiles 手机包数组
	 * @return 过滤后的手机包数组，没有有效号码时为null
	 */
	private String[] parseTels(String[] mobiles){
		// Valid entries are packed to the front of a scratch array of the same size, then copied
		// into an array of exact length; e.g. {a, bad, b} yields {a, b}. Callers check the array
		// for null before calling, since mobiles.length needs it.
		String[] tels = new String[mobiles.length];
		int len = 0;
		for (int i=0;i<mobiles.length;i++){
			if (Validation.validMobileNum(mobiles[i])){
				tels[len] = mobiles[i];
				len ++;
			}
		}
		if (len == 0){
			return null;
		}
		String[] finalTels = new String[len];
		// Copies from index len-1 down to 0, where len starts as the count of valid entries.
		while(--len>=0){
			finalTels[len] = tels[len];
		}
		return finalTels;
	}
	/**
	 * 将手机包数组用分隔符拼接成字符串（倒序）
	 * @param tels 手机包数组
	 * @return
	 */
	private String composeTel(String[] tels){
		if (tels == null){
			return null;
		}
		int len = tels.length;
		String filteredTels="";
		// Appends from the last element down to index 1, each followed by the delimiter. The loop
		// leaves len at 0 for the final element, so {a, b, c} becomes c,b,a.
		while(--len>0){
			filteredTels+=tels[len]+this.delimiter;
		}
		filteredTels+=tels[len];
		return filteredTels;
	}
	
	/**
	 * 判断格式是不是yyyyMMddHHmmss，且日期不早于今天、不超出明年
	 * @param dateString
	 * @return true 是，false 否
	 */
	private boolean isValidDate(String dateString){
		// Only the copy is stripped, so a value written with dashes, spaces and colons reduces to
		// fourteen digits in yyyyMMddHHmmss order.
		String dateStringTemp = dateString.trim();
		dateStringTemp = dateStringTemp.replaceAll(" ","");
		dateStringTemp = dateStringTemp.replaceAll(":","");
		dateStringTemp = dateStringTemp.replaceAll("-","");
		// Requires exactly fourteen digits: 20 and two more year digits, a month whose first digit
		// is 0 or 1, a day whose first digit is 0 to 3, then seven more digits for the second day
		// digit and HHmmss.
		String regexString = "20[0-9]{2}[0-1][0-9]{1}[0-3]{1}[0-9]{7}";
		if (Pattern.matches(regexString, dateStringTemp.subSequence(0, dateStringTemp.length()))){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date nowDate = null;
			// Today's date is rebuilt from a yyyy-MM-dd string, so the time of day is dropped and
			// both dates are built the same way.
			String temp = sdf.format(new Date());
			String yearNow = temp.substring(0,4);
			String monthNow = temp.substring(5,7);
			String dayNow = temp.substring(8,10);
			// Both dates go through the same Date(int, int, int) constructor with raw year, month
			// and day numbers, so before() and getYear() compare them consistently.
			nowDate = new Date(Integer.parseInt(yearNow),
					Integer.parseInt(monthNow),
					Integer.parseInt(dayNow));
			String year = dateStringTemp.substring(0,4);
			String month = dateStringTemp.substring(4,6);
			String day = dateStringTemp.substring(6,8);
			Date compDate = new Date(Integer.parseInt(year),
					Integer.parseInt(month),
					Integer.parseInt(day));
			// Any earlier day fails; the same day passes whatever its time part, since hours are
			// not compared.
			if (compDate.before(nowDate)){
				return false;
			}
			// Rejects a year more than one ahead of the current year, so any date in the next
			// calendar year still passes.
			if ((compDate.getYear()-nowDate.getYear())>1){
				return false;
			}
			return true;
		}
		// Reached when the stripped string is not fourteen matching digits.
		return false;
	}
	/**
	 * 字符转换(支持从UTF-8， GBK ，GB2312等转到GBK)
	 * @param smscontent 字符内容
	 * @param srcCharset 原编码
	 * @return 返回GBK的字符串
	 */
	private String toGBKString(String smscontent,String srcCharset){
		byte[] bytes = null;
		String converted = null;
		// Null and empty text both return null, which callers treat as a conversion failure.
		if ((smscontent == null) || (smscontent.length() == 0)) {
			return null;
		}
		try {
			if (srcCharset == null){
				// Encodes to GBK and decodes back, so the text returned holds only what survived a
				// GBK round trip.
				converted = new String(smscontent.getBytes(this.SMS_CONTENT_CHARSET), this.SMS_CONTENT_CHARSET);
			} else {
					// An unknown srcCharset throws here, before converted is set, so the method
					// ends up returning null.
					bytes = smscontent.getBytes(srcCharset);
					converted = new String(bytes, srcCharset);
					converted = new String(converted.getBytes(this.SMS_CONTENT_CHARSET), this.SMS_CONTENT_CHARSET);
			}

			if (converted != null) {
				// Single quotes are doubled on every successful path.
				converted = converted.replaceAll("'","''");
				return converted;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return converted;
	}
	
	/**
	 * 分析返回值中的result
	 * @param response 返回值
	 * @return 0为成功，非0为失败
	 */
	private int getCommonResult(String response){
		try {
			// A missing tag yields null, parseInt then throws, and the catch turns it into -1, the
			// same as a non-zero failure code.
			return Integer.parseInt(parseXMLElmentText(XML_RESULT, response));
		} catch (Exception e){
			return -1;
		}
	}
	
	/**
	 * *分析返回值中的余额
	 * @param response
	 * @return 余额，0为错误，或者未充值
	 */
	private double getBalanceResult(String response){
		try {
			// A missing or non-numeric result gives 0.00, the same value a real zero balance
			// gives.
			return Double.parseDouble(parseXMLElmentText(XML_RESULT, response));
		} catch (Exception e){
			return 0.00;
		}
		
	}
	
	/**
	 * *分析返回值中的eachfee
	 * @param response 
	 * @return 资费，0为未设置或者获未获取到资费
	 */
	private float getEachFee(String response){
		try{
			return Float.parseFloat(parseXMLElmentText(XML_EACHFEE, response));
		} catch (Exception e){
			return 0.00f;
		}

	}
	
	
	/**
	 * *分析上行短信
	 * @param response
	 * @return
	 */
	private UtilList getMOFromXML(String response){
		// A null response returns an empty list before setHaveNext is ever called.
		UtilList ul = new UtilList();
		if (response == null){
			return ul;
		}
		// A missing smscount tag makes parseInt throw NumberFormatException, which getMOEx
		// catches.
		int smscount = Integer.parseInt(getSingleElment("smscount", response));
		if (smscount == 0){
			return ul;
			
		}
		MO mo = null;
		for (int i=0;i<smscount;i++){
			mo = new MO();
			
			// Each field is read from the first matching tag and then that element is cut out, so
			// the next loop pass finds the next record's element. For each field the read must
			// come before the cut.
			mo.setMobileNumber(parseXMLElmentText("smsmobile", response));
			response = deleteXMLFirstElement("smsmobile", response);
			
			mo.setAddSerial(parseXMLElmentText("addiserial",response));
			response = deleteXMLFirstElement("addiserial", response);
			
			mo.setAddSerialRev(parseXMLElmentText("addserialrecv",response));
			response = deleteXMLFirstElement("addserialrecv", response);
			
			mo.setSmsContent(parseXMLElmentText("smscontent", response));
			response = deleteXMLFirstElement("smscontent", response);
			
			mo.setSentTime(parseXMLElmentText("smstime", response));
			response = deleteXMLFirstElement("smstime", response);
			
			ul.add(mo);
		}
		// Read after all records have been cut out; a value of 1 tells getMO to fetch again.
		ul.setHaveNext(Integer.parseInt(getSingleElment("havenext", response))==1);
		return ul;
	}
	/**
	 * *分析状态报告
	 * @param response
	 * @return
	 */
	private UtilList getStatusReportFromXML(String response){
		UtilList ul = new UtilList();
		// Unlike getMOFromXML there is no early return for a null response. A missing reportcount
		// throws NumberFormatException, which getReportEx catches.
		int smscount = Integer.parseInt(getSingleElment("reportcount", response));
		StatusReport mo = null;
		for (int i=0;i<smscount;i++){
			mo = new StatusReport();
			
			// Uses the same read-then-cut order as getMOFromXML, so the fields must appear in the
			// reply in this per-record order for records to line up.
			mo.setSeqID(Long.parseLong(parseXMLElmentText("sequenceid", response)));
			response = deleteXMLFirstElement("sequenceid", response);

			mo.setMobile(parseXMLElmentText("mobile", response));
			response = deleteXMLFirstElement("mobile", response);
			
			mo.setSubmitDate(parseXMLElmentText("submitdate", response));
			response = deleteXMLFirstElement("submitdate", response);
			
			mo.setReceiveDate(parseXMLElmentText("recieverdate", response));
			response = deleteXMLFirstElement("recieverdate", response);
			
			mo.setErrorCode(parseXMLElmentText("errorcode",response));
			response = deleteXMLFirstElement("errorcode", response);
			
			mo.setMemo(parseXMLElmentText("memo",response));
			response = deleteXMLFirstElement("memo", response);
			
			mo.setServiceCodeAdd(parseXMLElmentText("servicecodeadd",response));
			response = deleteXMLFirstElement("servicecodeadd", response);
			
			// reporttype must be numeric; its parsed value becomes the report status.
			mo.setReportStatus(Integer.parseInt(parseXMLElmentText("reporttype",response)));
			response = deleteXMLFirstElement("reporttype", response);
			
			ul.add(mo);
		}
		// A missing havenext tag throws here, even after every record was read.
		ul.setHaveNext(Integer.parseInt(getSingleElment("havenext", response))==1);
		return ul;
	}
	
	/**
	 *设置代理http代理验证的用户名密码
	 * @param proxyAddress 代理地址
	 * @param proxyPort 代理端口
	 * @param userName 登陆用户名
	 * @param userPassword 登陆密码
	 */
	public void setProxyBasicAndDegist(String proxyAddress,int proxyPort,String userName,String userPassword) {
		// Clears the HttpState first, so earlier credentials and cookies are dropped and only this
		// proxy login remains. The proxy host itself is set by setProxy.
		this.api.getState().clear();
		this.api.getState().setProxyCredentials(new AuthScope(proxyAddress,proxyPort),
				new UsernamePasswordCredentials(userName,userPassword)); 
	}
	/**
	 * 设置代理ntlm域验证的用户名密码
	 * @param proxyAddress 代理地址
	 * @param proxyPort 代理端口
	 * @param userName 登陆用户名
	 * @param userPassword 登陆密码
	 * @param host 登陆主机名
	 * @param domain 登陆域名
	 */
	public void setProxyNTML(String proxyAddress,int proxyPort,String userName,String userPassword,String host,String domain){
		// Same as the basic form, but with NTLM credentials that also carry the workstation host
		// and domain; the state is cleared first here too.
		this.api.getState().clear();
		this.api.getState().setProxyCredentials(new AuthScope(proxyAddress,proxyPort),
				new NTCredentials(userName,userPassword,host,domain)); 
	}
	/**
	 * 设置代理地址和端口
	 * @param proxyAddress 代理地址
	 * @param proxyPort 代理端口
	 * 
	 */
	public void setProxy(String proxyAddress,int proxyPort){
		// Routes all later requests of this client through the proxy; pair it with a credential
		// setter if the proxy requires login.
		this.api.getHostConfiguration().setProxy(proxyAddress,proxyPort);
	}
	
	/**
	 * 获取单个elment
	 * @param element
	 * @param response
	 * @return
	 */
	private String getSingleElment(String element,String response){
		// Same as parseXMLElmentText; used for single-valued reply fields such as smscount and
		// havenext.
		return parseXMLElmentText(element,response);
	}
	/**
	 * 获取xml头
	 * @param element
	 * @return
	 */
	private String setXMLElementHead(String element){
		return "<"+element+">";
	}
	
	/**
	 * 获取xml尾
	 * @param element
	 * @return
	 */
	private String setXMLElementEnd(String element){
		return "</"+element+">";
	}
	/**
	 * XML读取
	 * <element>dasdasd</element>--->dasdasd
	 * @param elment
	 * @param src
	 * @return
	 */
	private String parseXMLElmentText(String elment,String src){
		// Both searches start at the beginning, so the first opening tag and the first closing tag
		// are used. <smscount>3</smscount> yields 3, and a missing tag of either kind yields null.
		int indexOfStart = src.indexOf(setXMLElementHead(elment)); 
		int indexOfEnd = src.indexOf(setXMLElementEnd(elment));
		
		return (indexOfStart != -1 && indexOfEnd != -1)?
				src.substring(indexOfStart+setXMLElementHead(elment).length(),indexOfEnd):
					null;
	}
	/**
	 * 从xml中删除第一个指定元素（含标签和内容）
	 * @param elment
	 * @param src
	 * @return
	 */
	private String deleteXMLFirstElement(String elment,String src){
		// Removes everything from the first opening tag through the end of the first closing tag;
		// in <a>1</a><a>2</a> it leaves <a>2</a>.
		int indexOfStart = src.indexOf(setXMLElementHead(elment));
		int indexOfEnd = src.indexOf(setXMLElementEnd(elment))+setXMLElementEnd(elment).length();
		return (indexOfStart != -1 && indexOfEnd != -1)?
				(src.substring(0,indexOfStart)+src.substring(indexOfEnd)):null;
	}
	
	/**
	 * 发送message
	 * @param pm 必须是new PostMethod(地址);
	 * @param message 发送数据
	 * @param uri 命令路径
	 * @return http状态码，出错时为-1
	 */
	private int sendMessage(PostMethod pm,String message,String uri){
		try {
			// Only the command path is set here, and the PostMethod keeps the host it was built
			// with, so it must be created on serverAddres.
			pm.setURI(new URI(uri));
			pm.setRequestBody(message);
			// Returns the HTTP status; a URI or I/O error gives -1, which callers treat like any
			// other non-200 status.
			return this.api.executeMethod(pm);
		} catch (IOException ex){
			if (this.debug){
				ex.printStackTrace();
			}
			return -1;
		}
	}
	
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// Only builds a client and turns debug on; no request is sent.
		Client cl = new Client("YOUR-SERIAL-NO");
		cl.setDebug(true);
	}
	
	public void setDebug(boolean debug){
		this.debug = debug;
	}
	
	public String getVersion(){
		return VERSION;
	}
	
	/**
	 * Returns a negative code for the first failed check, in this order: -100 null numbers, -101
	 * null content, -102 content over 70 characters, -103 bad schedule time, -108 addserial over
	 * 10 characters, -107 conversion failure, -104 no balance, -105 no usable numbers. Otherwise
	 * send returns the sequence id as a number on success, or -1.
	 */
	public long sendSMSEx2(String[] mobiles, String content, String schtime,
			String charset, String serCodeAdd){
		
		if (mobiles == null){ //手机号空
			return -100;
		}
		if (content == null) { //短信内容空
			return -101;
		}
		if ((content.length() > MAX_SMS_CONTENT_LENGTH)){
			return -102;
		}

		// A null schtime means an immediate send; only a non-null time is validated.
		if (schtime != null && !isValidDate(schtime)){
			return -103;
		}
		if (serCodeAdd != null){
			if (serCodeAdd.length()>maxAddSerialLength){
				return -108; //addserial错误，不能大于10
			}
		} else {
			// A null addserial becomes empty so that encodeParam does not send the text null.
			serCodeAdd = "";
		}
		
		content = toGBKString(content,charset);
		if (content == null) { //转码错误
			return -107;
		}
		
		if (getBalanceIn() <= 0) {  //余额不足
			return -104;
		}
		Tels tels = null;
		if ((tels = getMobiles(mobiles,this.MAX_SMSCOUNT)) == null){
			return -105;
		}
		

		 // 49158 has no row in threadLimit, so no pacing happens and the release in the finally
		 // does nothing.
		 processThreadControl(49158);
		 try {
				return send(tels, serCodeAdd, schtime, content, charset);
			} catch (Exception ex) {
				// Any runtime failure inside send is printed and reported as -1.
				System.out.println(ex.getMessage());
				return -1;
			}finally{
				processThreadControlEnd(49158);
			}
		
		
	}
	private long send(
			Tels tels,
			String serviceCodeAdd,
			String sendTime,
			String smsContent,
			String srcCharset){
		// Chooses the scheduled command when sendTime is present, and adds the sendtime field only
		// in that case.
		boolean issch = false;
		String commandid = null;
		String sequenceid = getSeqID(); //序列号
		
		if (sendTime != null){
			issch = true;
			commandid = "/0XC006";
		} else {
			commandid = "/0XC005";
		}
		String content = "serial=" + encodeParam(softwareSerialNo);
		content += "&hdserial=" + encodeParam(softwarePass);
		content += "&addserial=" + encodeParam(serviceCodeAdd);
		if (issch){
			content += "&sendtime=" + encodeParam(sendTime);
		}
		content += "&smscontent=" + encodeParam(smsContent);
		content += "&smscount=" + tels.getCount();
		content += "&smsmobile=" + encodeParam(tels.getTels());
		content += "&commandid=" + commandid;
		content += "&sequenceid=" + sequenceid;
		PostMethod pm = new PostMethod(serverAddres);
		// Posts to the same command path that the body names.
		int errorCode = sendMessage(pm,content,commandid);
		if (errorCode != HttpStatus.SC_OK){
			System.out.println("sendSchSms error ,code is"+errorCode);
			return -1;
		}
		try {
			// Returns the sequence id parsed as a long, so a leading zero is lost: the id
			// 0514030907 returns 514030907.
			return getCommonResult(pm.getResponseBodyAsString())==0? Long.parseLong(sequenceid)
					: -1;
		} catch (IOException ex1){
			if (this.debug) {
				ex1.printStackTrace();
			}
		} 
		return -1;
	}
	
	/**
	 * Synchronized on the class so concurrent callers get distinct counter values. The id is the
	 * day of month, the hour (1 to 24), the minute and the second, followed by a two-digit
	 * counter: ten digits in all. At day 05, 14:03:09 with counter 7 it is 0514030907. The counter
	 * repeats every 100 calls, so two ids from the same second can match once more than 100 are
	 * made.
	 */
	private static synchronized String getSeqID(){
		SequenceNum++;
		if (SequenceNum > 99){
			SequenceNum = 0;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("ddkkmmss");
		String temp = sdf.format(new Date());
		if (SequenceNum < 10) {
			temp += "0"+SequenceNum;	
		} else {
			temp += SequenceNum;
		}
		
		return temp;
	}
	private String getServiceCodeXML(String response){
		return parseXMLElmentText(XML_SERVICECODE, response);
	}
	
	/**
	 * URL-encodes in GBK, e.g. a b becomes a+b. A null value becomes the text null through
	 * String.valueOf. A missing GBK charset is rethrown as IllegalStateException.
	 */
	private String encodeParam(String value){
		try {
			return URLEncoder.encode(String.valueOf(value), SMS_CONTENT_CHARSET);
		} catch (UnsupportedEncodingException e){
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	// 每个命令一行：{命令号, 上次调用时间, 间隔毫秒, 当前并发数, 除数}
	private static long[][] threadLimit = new long[][]{
		{49165,0,30000,0,1},
		{49164,0,30000,0,1},
		{49154,0,30000,0,1},
		{49166,0,60000,0,1},
		{49160,0,60000,0,1},
		{49161,0,60000,0,1},
		{49162,0,60000,0,1},
		{49163,0,60000,0,1},
		{49155,0,10000,0,1},
		{49159,0,10000,0,1},
		{49170,0,50000,0,1},
		{49156,0,50000,0,1},
		{49168,0,60000,0,1}
		};
	/**
	 * Linear search on column 0. -1 means the command is not throttled, and both control methods
	 * then return at once.
	 */
	private int findThreadCondition(long command){
		
			
		for (int i=0;i<threadLimit.length;i++){
			if (command == threadLimit[i][0]){
				return i;
			}
		}
		
		
		return -1;
	}
	/**
	 * Throttles calls per command, using the threadLimit row whose first column equals the command
	 * number. The first caller (count 0) compares the current time with the row's last-call time
	 * and skips sleeping once the row's interval has passed; before that it sleeps for the rest of
	 * the interval. Each caller already in flight adds a
	 * full interval. With the 49155 row (10000 ms, divisor 1), the third overlapping caller (count
	 * 2) sleeps 2 * 10000 / 1 = 20000 ms. A command with no row returns at once and is never
	 * throttled.
	 */
	private void processThreadControl(long command){
		
		try {
			int index = findThreadCondition(command);
			
			if (index == -1){
				return;
			}
			long count;
			synchronized (threadLimit) {
				// Only the in-flight count is changed under the lock. Its value before the
				// increment decides whether this caller waits out the rest of the interval or
				// sleeps whole intervals.
				count = (threadLimit[index][3]++);
			}
			
			
			if (count == 0){
				long crttime = System.currentTimeMillis();
				// With the 49159 row (10000 ms) and a last call 4000 ms ago, divide is 4000 and
				// the caller sleeps 6000 ms.
				long divide = crttime - threadLimit[index][1];
				if (divide >= threadLimit[index][2]){
					threadLimit[index][1] = crttime;
					return;
				}
				Thread.sleep((threadLimit[index][2]-divide)/threadLimit[index][4]);
				// Records the time read before the sleep, so the next interval is measured from
				// that moment.
				threadLimit[index][1] = crttime;
				return;
			}
			
			
			long sleeptime = count*threadLimit[index][2]/threadLimit[index][4];
			
			Thread.sleep(sleeptime);
			
		}catch (InterruptedException e){
			// Restores the interrupt flag; the caller then goes on without finishing its wait.
			Thread.currentThread().interrupt();
		}
		
		
	}
	
	/**
	 * Must follow each processThreadControl for the same command; the decrement uses the same lock
	 * as the increment.
	 */
	private void processThreadControlEnd(long command){
		int index = findThreadCondition(command);
		if (index == -1){
			return;
		}
		synchronized (threadLimit) {
			--threadLimit[index][3];
		}
	}
	
	/**
	 * Same request as getBalance, but without the throttle pair or the content printout, so the
	 * send paths check the balance without waiting on the 49155 row. Returns 0 on any failure,
	 * which those callers treat as no balance.
	 */
	private double getBalanceIn(){

		double balance=0.00;
		String commandid = "/0XC003";
		String sequenceid = getSeqID(); //序列号
		String content = "serialid=" + encodeParam(softwareSerialNo);
		content += "&commandid=" + commandid;
		content += "&sequenceid=" + sequenceid;
		PostMethod pm = new PostMethod(serverAddres);
		int errorCode = sendMessage(pm,content,"/0XC003");
		if (errorCode != HttpStatus.SC_OK){
			System.out.println("getBalance error,code is "+errorCode);
			return balance;
		}
		try {
			balance= getBalanceResult(pm.getResponseBodyAsString());
			return balance;
		}catch (IOException ex1){
			if (this.debug) {
				ex1.printStackTrace();
			}
		} 
		return balance;
	}
}
