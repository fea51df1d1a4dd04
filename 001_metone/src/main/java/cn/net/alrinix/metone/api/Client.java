/*
 * Client for an SMS gateway reached by HTTP POST through the Commons HttpClient 3 API. Each public
 * operation builds a body of key=value pairs with the serial number, the code from SecurityCode, a
 * command path and a sequence id. It posts that body through sendMessage and reads the answer by
 * plain text search for tags such as result, eachfee or servicecode. Phone lists are filtered
 * through Validation and joined by getMobiles, and message text is re-encoded to GBK by
 * toGBKString and then URL-encoded. Most requests are wrapped by processThreadControl and
 * processThreadControlEnd, which pace calls whose key has a row in the static threadLimit table;
 * that table and the getSeqID counter are shared by every instance. Outcomes come back as return
 * values such as false, null, 0.0, -1 or the negative codes of sendSMSEx2.
 */
package cn.net.alrinix.metone.api;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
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

public class Client
{
	/**
	 * 商户注册时的唯一标识
	 */
	private String softwareSerialNo = ""; //序列号
	/**
	 * 安全码
	 */
	private String softwarePass = "";
	
	/**
	 * Sent as servicetypeid only by registEx, registDetailInfo, setMOForward, setMOForwardEx,
	 * cancelMOForward, getEachFee and logout.
	 */
	private String serviceType = "01";//服务类型
	
	/**
	 * 服务地址
	 */
	private String serverAddres = System.getProperty("metone.server", "http://203.0.113.10:8000");
	
	/**
	 * 每次发送手机数量最大限制
	 */
	private final int MAX_SMSCOUNT = 1000;
	
	/**
	 * 中文单次短信内容长度(汉字个数) 70个
	 */
	private final int MAX_SMS_CONTENT_LENGTH = 70;
	
	
	/**
	 * 英文单次短信内容长度(字符个数) 140个
	 */
	private final int MAX_English_SMS_CONTENT_LENGTH = 140;
	
	
	/**
	 * 最大通道条数
	 */
	private final int MAX_SMS_TRANS_COUNT = 10;
	
	/**
	 *  传递参数的分隔符。
	 */
	private final String delimiter = ",";
	
	/**
	 * 最大附加号码长度 
	 */
	private final int maxAddSerialLength = 11;
	
	/**
	 * 短信内容传递字符集
	 */
	private final  String SMS_CONTENT_CHARSET = "GBK";
	
	/**
	 * 时间阈值,180秒
	 */
	
	private final int timeOut=180000;
	/**
	 * 接口HttpClient
	 */
	private HttpClient api=null;
	/**
	 * XML标签 result
	 */
	public static String XML_RESULT = "result";
	/**
	 * XML标签 eachfee
	 */
	public static String XML_EACHFEE = "eachfee";
	/**
	 * XML标签 servicecode
	 */
	public static String XML_SERVICECODE = "servicecode";
	/**
	 * 是否开启debug模式 true开启 false不开启(默认)
	 */
	private boolean debug = false;
	
	private static final String VERSION = "3.0.7";
	
	/**
	 * Static and public, so every Client in the JVM shares it; getSeqID advances it under the
	 * class lock and keeps it within 0 to 99.
	 */
	public static long SequenceNum = 0;
	
	/**
	 * 初始化客户端
	 * @param serialNumber 序列号
	 */
	public Client(String serialNumber)
	{
		// Trimmed once here and then sent as serialid or serial by every request; a null argument
		// throws NullPointerException here, outside the try.
		softwareSerialNo = serialNumber.trim();
		// Any exception in this block is only printed and the object is still created; if the
		// failure came before the HttpClient was built, api stays null.
		try{
			softwarePass = SecurityCode.getSecurityCode();
			api=new HttpClient();
			HttpClientParams hcp = new HttpClientParams();
			// Both the header charset and the body charset are GBK, the same encoding toGBKString
			// and URLEncoder use for message text.
			hcp.setHttpElementCharset(SMS_CONTENT_CHARSET);
			hcp.setContentCharset(SMS_CONTENT_CHARSET);
			api.setParams(hcp);
			//连接超时3分钟
			
			api.setTimeout(timeOut);
		}catch(Exception e){
			System.out.println("init...error!!");
		}
	}
	/**
	 * 注册序列号
	 * 
	 * @param serialPassword 注册密码
	 * @return boolean 注册结果
	 */
	public boolean registEx(String serialPassword)
	{
		// Pattern shared by the other operations: fields are appended in a fixed order, the
		// command path goes out both as commandid and as the request URI, and getSeqID supplies a
		// fresh sequence id per call.
		String commandid="/0XC00D";
		String sequenceid=getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content = new StringBuffer(content).append("&hdserial=").append(softwarePass).toString();
		content = new StringBuffer(content).append("&servicetypeid=").append(serviceType).toString();
		content = new StringBuffer(content).append("&serialpwd=").append(serialPassword).toString();
		content = new StringBuffer(content).append("&commandid=").append(commandid).toString();
		content = new StringBuffer(content).append("&sequenceid=").append(sequenceid).toString();
		
        // A new PostMethod is made per call; sendMessage then points it at the command path before
        // executing it.
        PostMethod pm=new PostMethod(serverAddres);
        // Pacing happens before the request. From here on, every exit must reach
        // processThreadControlEnd with the same key, or the in-flight count in threadLimit stays
        // raised and later calls sleep longer.
        processThreadControl(49165L);
        int errorCode = sendMessage(pm,content,"/0XC00D");
        
        // sendMessage returns the HTTP status, or -1 after an IOException, so both a transport
        // failure and a non-200 status end up here.
        if(errorCode != HttpStatus.SC_OK)
        {
            System.out.println(new StringBuffer("registEx error ,code is").append(errorCode).toString());
            // Released explicitly because this return is outside the try whose finally releases
            // the count on the other paths.
            processThreadControlEnd(49165L);
            return false;
        }
    	try		
    	{
			// Success means the result element parses to 0; a missing or non-numeric element gives
			// -1 from getCommonResult and so false.
			return (getCommonResult(pm.getResponseBodyAsString()) == 0);
		}
    	catch(IOException e)
		{
    		if(debug)
    			e.printStackTrace();    			
			return false;
		}
    	finally
    	{
    		// Runs on both the normal return and the IOException path, balancing the increment
    		// made before the request.
    		processThreadControlEnd(49165L);
    	}
	}
	
	/**
	 * 修改序列号密码
	 * 
	 * @param serialPwd 原密码
	 * @param serialPwdNew 新密码
	 * @return boolean 修改结果
	 */
	public boolean serialPwdUpd(String serialPwd, String serialPwdNew)
	{
		// Only the new password is checked. A null or empty one returns false before pacing or any
		// request, so no throttle count is taken.
		if(serialPwdNew == null || serialPwdNew.equals(""))
		{
			System.out.println("serialPwdUpd  null is not permit(password)");
			return false;
		}
		String commandid="/0XC00E";
		String sequenceid=getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content = new StringBuffer(content).append("&hdserial=").append(softwarePass).toString();
		// A null old password is appended by StringBuffer as the text null.
		content = new StringBuffer(content).append("&serialpwd=").append(serialPwd).toString();
		content = new StringBuffer(content).append("&serialpwdnew=").append(serialPwdNew).toString();
		content = new StringBuffer(content).append("&commandid=").append(commandid).toString();
		content = new StringBuffer(content).append("&sequenceid=").append(sequenceid).toString();
		
        PostMethod pm=new PostMethod(serverAddres);
        processThreadControl(49166L);
        int errorCode = sendMessage(pm,content,"/0XC00E");
        
        if(errorCode != HttpStatus.SC_OK)
        {
            System.out.println(new StringBuffer("serialPwdUpd error ,code is").append(errorCode).toString());
            processThreadControlEnd(49166L);
            return false;
        }
    	try		
    	{
			return (getCommonResult(pm.getResponseBodyAsString()) == 0);
		}
    	catch(IOException e)
		{
    		if(debug)
    			e.printStackTrace();    			
			return false;
		}
    	finally
    	{
    		processThreadControlEnd(49166L);
    	}
	}
	
	
	/**
	 * 发送注册信息
	 * 
	 * @return boolean 发送结果
	 */
	public boolean registDetailInfo(String eName, String linkMan, String phoneNum,  
									String mobile, String email, String fax, String address, String postcode)
	{
		String commandid="/0XC002";
		String sequenceid=getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content = new StringBuffer(content).append("&servicetypeid=").append(serviceType).toString();
		content = new StringBuffer(content).append("&hdserial=").append(softwarePass).toString();
		// Each optional field is sent as an empty value when null, so the request always carries
		// all eight detail keys.
		content = new StringBuffer(content).append("&cname=").append((eName == null ? "" : eName)).toString();
		content = new StringBuffer(content).append("&elinkman=").append((linkMan == null ? "" : linkMan)).toString();
		content = new StringBuffer(content).append("&ephone=").append((phoneNum == null ? "" : phoneNum)).toString();
		content = new StringBuffer(content).append("&emobile=").append((mobile == null ? "" : mobile)).toString();
		content = new StringBuffer(content).append("&eemail=").append((email == null ? "" : email)).toString();
		content = new StringBuffer(content).append("&efax=").append((fax == null ? "" : fax)).toString();
		content = new StringBuffer(content).append("&eaddress=").append((address == null ? "" : address)).toString();
		content = new StringBuffer(content).append("&epostcode=").append((postcode == null ? "" : postcode)).toString();
		
		content = new StringBuffer(content).append("&commandid=").append(commandid).toString();
		content = new StringBuffer(content).append("&sequenceid=").append(sequenceid).toString();
        PostMethod pm=new PostMethod(serverAddres);
        processThreadControl(49154L);
        int errorCode = sendMessage(pm,content,"/0XC002");
        if(errorCode != HttpStatus.SC_OK)
        {
            System.out.print(new StringBuffer("registDetailInfo error code is:").append(errorCode).toString());
            processThreadControlEnd(49154L);
            return false;
        }
		try 
		{
			return (getCommonResult(pm.getResponseBodyAsString()) == 0);
		}
		catch (IOException e) 
		{
			if(debug)
				e.printStackTrace();			
			return false;
		}	
		finally
		{
			processThreadControlEnd(49154L);
		}
	}
	
	/**
	 * 获取余额
	 * @return double 余额
	 */
	public double getBalance()
	{
		// The same 0.0 comes back for a transport failure, an unreadable body and a non-numeric
		// result, so callers cannot tell those from a real zero balance.
		double balance = 0.0;
		String commandid = "/0XC003";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content = new StringBuffer(content).append("&hdserial=").append(softwarePass).toString();
		content = new StringBuffer(content).append("&commandid=").append(commandid).toString();
		content = new StringBuffer(content).append("&sequenceid=").append(sequenceid).toString();
        PostMethod pm=new PostMethod(serverAddres);
        processThreadControl(49155L);
        int errorCode = sendMessage(pm,content,"/0XC003");
        if(errorCode != HttpStatus.SC_OK)
        {
            System.out.println(new StringBuffer("getBalance error,code is ").append(errorCode).toString());
            processThreadControlEnd(49155L);
            return balance;
        }
        try
        {
			// The balance is the text of the first result element parsed as a double; for example,
			// <result>12.5</result> gives 12.5.
			balance = getBalanceResult(pm.getResponseBodyAsString());
		}
        catch (IOException e)
        {
        	if(debug) e.printStackTrace();
			return balance;
		}
        finally
        {
        	processThreadControlEnd(49155L);
    	}
		return balance;
	}
	
	
	/**
	 * 充值
	 * @param cardNo 充值卡号
	 * @param cardPass 充值卡密码
	 * @return boolean 充值结果
	 */
	public boolean chargUp(String cardNo,String cardPass)
	{
		// Null card data is rejected before pacing or any request; empty strings are still sent.
		if(cardNo == null || cardPass == null)
		{
			if(debug) System.out.println("chargUp cardNo is null or cardPass is null! please check ");
			return false;
		}
		String commandid = "/0XC004";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content = new StringBuffer(content).append("&hdserial=").append(softwarePass).toString();
		content = new StringBuffer(content).append("&cardnum=").append(cardNo).toString();
		content = new StringBuffer(content).append("&cardcode=").append(cardPass).toString();
		content = new StringBuffer(content).append("&commandid=").append(commandid).toString();
		content = new StringBuffer(content).append("&sequenceid=").append(sequenceid).toString();
        PostMethod pm=new PostMethod(serverAddres);
        processThreadControl(49156L);
        int errorCode = sendMessage(pm,content,"/0XC004");
        
        if(errorCode != HttpStatus.SC_OK)
        {
            // No message is printed on this failure path, unlike most other operations.
            processThreadControlEnd(49156L);
            return false;
        }
        try
        {
        	return (getCommonResult(pm.getResponseBodyAsString()) == 0);
		}
        catch(IOException e)
        {
        	if(debug) e.printStackTrace();
			return false;
		}
        finally
        {
        	processThreadControlEnd(49156L);
    	}
		
	}
	/**
	 * 发送短信
	 * 
	 * @param mobiles  手机号
	 * @param smsContent 信息内容  
	 * @param addSerial 扩展码
	 * @return boolean 发送结果
	 */
	public boolean sendSMS(String[] mobiles, String smsContent, String addSerial)
	{
		// Delegates with a null source charset, which makes toGBKString only round-trip the text
		// through GBK.
		return sendSMSEx(mobiles, smsContent, addSerial, null);
	}
	/**
	 * 判断内容中是否含有非英文字母的文字(如汉字)
	 * 
	 * @return int 1表示含有,0表示不含
	 */
	public  int   isChinese(String   s)   
	{   
	     // Scans from the last character backwards and stops at the first letter that is not an
	     // ASCII letter. Digits, ASCII letters and every non-letter such as spaces or punctuation
	     // are skipped. So "Hi, 2 you!" gives 0, while any CJK character or an accented letter
	     // such as é gives 1.
	     int   intFlag=0;   
	     // Null counts as having no such letter, so sendSMSEx and sendScheduledSMSEx take the 140
	     // branch and then reject the null in their own checks.
	     if (s == null) return intFlag;
	     for   (int   i=s.length()-1;i>=0;i--)   
	     {   
	     if   ((s.charAt(i)>='0'   &&   s.charAt(i)<='9')   
	             ||   (s.charAt(i)>='a'   &&   s.charAt(i)<='z')   
	             ||   (s.charAt(i)>='A'   &&   s.charAt(i)<='Z')   
	             ||(!Character.isLetter(s.charAt(i))))   
	         continue;   
	     else
	     {
	     	  intFlag=1;
	     	  break;
	     }   
	  }   
	  return intFlag;
	} 
	/**
	 * 发送短信
	 * 
	 * @param mobiles  手机号
	 * @param smsContent 信息内容  
	 * @param addSerial 扩展码
	 * @param srcCharset 短信内容的源编码
	 * @return boolean 发送结果
	 */
	public boolean sendSMSEx(String[] mobiles, String smsContent, String addSerial, String srcCharset)
	{
		// The flag picks the length limit: 70 chars when such a letter is present and 140
		// otherwise, counted as Java chars before any GBK conversion. The add serial may have at
		// most 11 characters in both cases.
		int intChFlag=isChinese(smsContent);
		if(intChFlag==1)
		{
			// Null mobiles, content or add serial fail here; sendSMS passes an empty add serial,
			// which is allowed.
			if(mobiles == null || smsContent == null || addSerial == null 
					|| smsContent.length() > MAX_SMS_CONTENT_LENGTH || addSerial.length() > maxAddSerialLength)
			{
				if(debug)
				{
					System.out.println(new StringBuffer("mobiles:").append(mobiles).append("\n").toString());
					System.out.println(new StringBuffer("smsContent:").append(smsContent).append("\n").toString());
					System.out.println(new StringBuffer("addSerial:").append(addSerial).append("\n").toString());
					
					System.out.println(new StringBuffer("smsContentLength:")
							.append((smsContent == null ? 0 : smsContent.length()))
							.append(" permit is :")
							.append(MAX_SMS_CONTENT_LENGTH)
							.append("\n").toString());
					System.out.println(new StringBuffer("addSerialLenth:").append((addSerial == null ? 0 : addSerial.length()))
							.append(" permit is :")
							.append(MAX_SMS_CONTENT_LENGTH)
							.append("\n").toString());
				}
				return false;
			}
		}
		else
		{
			if(mobiles == null || smsContent == null || addSerial == null 
					|| smsContent.length() > MAX_English_SMS_CONTENT_LENGTH|| addSerial.length() > maxAddSerialLength)
			{
				if(debug)
				{
					System.out.println(new StringBuffer("mobiles:").append(mobiles).append("\n").toString());
					System.out.println(new StringBuffer("smsContent:").append(smsContent).append("\n").toString());
					System.out.println(new StringBuffer("addSerial:").append(addSerial).append("\n").toString());
					
					System.out.println(new StringBuffer("smsContentLength:")
							.append((smsContent == null ? 0 : smsContent.length()))
							.append(" permit is :")
							.append(MAX_English_SMS_CONTENT_LENGTH)
							.append("\n").toString());
					System.out.println(new StringBuffer("addSerialLenth:").append((addSerial == null ? 0 : addSerial.length()))
							.append(" permit is :")
							.append(MAX_English_SMS_CONTENT_LENGTH)
							.append("\n").toString());
				}
				return false;
			}
		}
		// Invalid numbers are dropped silently; the call fails only when none remain or more than
		// 1000 valid ones remain.
		Tels tels = getMobiles(mobiles, MAX_SMSCOUNT);
		if(tels == null)
		{
			System.out.println(new StringBuffer("parseMobiles error:").append(mobiles).append("\n")
					.append("permit MaxNum is ").append(MAX_SMSCOUNT).toString());
			return false;
		}
		// toGBKString returns null for empty text or a failed conversion, so an empty message
		// passes the length check but is rejected here.
		smsContent = toGBKString(smsContent, srcCharset);
		if(smsContent == null)
		{
			if(debug) System.out.println(new StringBuffer("smsContent conver error ,srcContent:").append(smsContent).append("\n srcCharset:").append(srcCharset).toString());
			return false;
		}
		String commandid="/0XC005";
		String sequenceid=getSeqID();
		// This request names the key serial rather than serialid, as do the scheduled send, send
		// and the three forwarding requests.
		String content = new StringBuffer("serial=").append(softwareSerialNo).toString();
		content = new StringBuffer(content).append("&hdserial=").append(softwarePass).toString();
		content = new StringBuffer(content).append("&addserial=").append((addSerial == null)?"":addSerial).toString();
		// Only the message text is URL-encoded, from its GBK bytes; a space becomes + and a
		// Chinese character, two bytes in GBK, becomes two %XX escapes.
		content = new StringBuffer(content).append("&smscontent=").append(URLEncoder.encode(smsContent, Charset.forName(SMS_CONTENT_CHARSET))).toString();
		// smscount is the number of numbers left after filtering, which matches the comma-joined
		// list sent as smsmobile.
		content = new StringBuffer(content).append("&smscount=").append(tels.getCount()).toString();
		content = new StringBuffer(content).append("&smsmobile=").append(tels.getTels()).toString();
		
		content = new StringBuffer(content).append("&commandid=").append(commandid).toString();
		content = new StringBuffer(content).append("&sequenceid=").append(sequenceid).toString();
        PostMethod pm=new PostMethod(serverAddres);
        // This key has no row in threadLimit, so findThreadCondition returns -1 and neither pacing
        // call here waits or counts.
        processThreadControl(49157L);
        int errorCode = sendMessage(pm,content,"/0XC005");
        
        if(errorCode != HttpStatus.SC_OK)
        {
            System.out.println(new StringBuffer("sendSms error ,code is").append(errorCode).toString());
            processThreadControlEnd(49157L);
            return false;
        }
    	try		
    	{
			return (getCommonResult(pm.getResponseBodyAsString()) == 0);
		}
    	catch(IOException e)
		{
    		if(debug)
    			e.printStackTrace();    			
			return false;
		}
    	finally
    	{
    		processThreadControlEnd(49157L);
    	}
	}          
	
	/**
	 * 发送短信
	 * 
	 * @param mobiles  手机号
	 * @param smsContent 信息内容  
	 * @return boolean 发送结果
	 */
	public boolean sendSMS(String[] mobiles, String smsContent)
	{
		// The empty add serial passes the non-null check in sendSMSEx and is sent as an empty
		// addserial value.
		return sendSMS(mobiles, smsContent, "");
	}
	
	/**
	 * 发送短信
	 * 
	 * @param mobiles  手机号
	 * @param smsContent 信息内容  
	 * @param srcCharset 短信内容的源编码
	 * @return boolean 发送结果
	 */
	public boolean sendSMSEx(String[] mobiles, String smsContent, String srcCharset)
	{
		return sendSMSEx(mobiles, smsContent, "", srcCharset);
	}		
		
	/**
	 * 发送定时短信
	 * 
	 * @param mobiles  手机号
	 * @param smsContent 信息内容  
	 * @param sendTime 定时发送时间[注意时间方式]
	 * @param addSerial 扩展码
	 * @return boolean 发送结果
	 */
	public boolean sendScheduledSMS(String[] mobiles, String smsContent, String sendTime, String addSerial)
	{
		return sendScheduledSMSEx(mobiles, smsContent, sendTime, addSerial, null);
	}
	/**
	 * 发送定时短信
	 * 
	 * @param mobiles  手机号
	 * @param smsContent 信息内容  
	 * @param sendTime 定时发送时间[注意时间方式]
	 * @param addSerial 扩展码
	 * @param srcCharset 短信内容的源编码
	 * @return boolean 发送结果
	 */
	public boolean sendScheduledSMSEx(String[] mobiles, String smsContent, String sendTime, String addSerial, String srcCharset)
	{
		// Same length and add-serial checks as sendSMSEx; the extra step is the send-time check
		// that follows them.
		int intChFlag=isChinese(smsContent);
		if(intChFlag==1)
		{
			if(mobiles == null || smsContent == null || addSerial == null
					|| smsContent.length() > MAX_SMS_CONTENT_LENGTH || addSerial.length() > maxAddSerialLength)
			{
				if(debug)
				{
					System.out.println(new StringBuffer("mobiles:").append(mobiles).append("\n").toString());
					System.out.println(new StringBuffer("smsContent:").append(smsContent).append("\n").toString());
					System.out.println(new StringBuffer("addSerial:").append(addSerial).append("\n").toString());
					
					System.out.println(new StringBuffer("smsContentLength:")
							.append((smsContent == null ? 0 : smsContent.length()))
							.append(" permit is :")
							.append(MAX_SMS_CONTENT_LENGTH)
							.append("\n").toString());
					System.out.println(new StringBuffer("addSerialLenth:").append((addSerial == null ? 0 : addSerial.length()))
							.append(" permit is :")
							.append(MAX_SMS_CONTENT_LENGTH)
							.append("\n").toString());
				}
				return false;
			}
		}
		else
		{
			if(mobiles == null || smsContent == null || addSerial == null
					|| smsContent.length() > MAX_English_SMS_CONTENT_LENGTH || addSerial.length() > maxAddSerialLength)
			{
				if(debug)
				{
					System.out.println(new StringBuffer("mobiles:").append(mobiles).append("\n").toString());
					System.out.println(new StringBuffer("smsContent:").append(smsContent).append("\n").toString());
					System.out.println(new StringBuffer("addSerial:").append(addSerial).append("\n").toString());
					
					System.out.println(new StringBuffer("smsContentLength:")
							.append((smsContent == null ? 0 : smsContent.length()))
							.append(" permit is :")
							.append(MAX_English_SMS_CONTENT_LENGTH)
							.append("\n").toString());
					System.out.println(new StringBuffer("addSerialLenth:").append((addSerial == null ? 0 : addSerial.length()))
							.append(" permit is :")
							.append(MAX_English_SMS_CONTENT_LENGTH)
							.append("\n").toString());
				}
				return false;
			}
		}
		// isValidDate trims its argument, so a null sendTime throws NullPointerException here.
		// Spaces, colons and hyphens are stripped before the digits are checked.
		if(!isValidDate(sendTime))
		{		
			if(debug) 
				System.out.println(new StringBuffer("time is inValid ,please Check Time:").append(sendTime)
						.append("\n")
						.append("1.time must above system time\n")
						.append("2.time must within 2 years ,not above")
						.toString());
			return false;
		}
		
		Tels tels = getMobiles(mobiles, MAX_SMSCOUNT);
		if(tels == null)
		{
			if(debug) System.out.println(new StringBuffer("parseMobiles error:").append(mobiles).append("\n")
					.append("permit MaxNum is ").append(MAX_SMSCOUNT).toString());
			return false;
		}
		smsContent = toGBKString(smsContent, srcCharset);
		if(smsContent == null)
		{
			if(debug) System.out.println(new StringBuffer("smsContent conver error ,srcContent:").append(smsContent).append("\n srcCharset:").append(srcCharset).toString());
			return false;
		}
		String commandid="/0XC006";
		String sequenceid=getSeqID();
		String content = new StringBuffer("serial=").append(softwareSerialNo).toString();
		content = new StringBuffer(content).append("&hdserial=").append(softwarePass).toString();
		content = new StringBuffer(content).append("&addserial=").append((addSerial == null)?"":addSerial).toString();
		// The send time goes out exactly as the caller wrote it, separators included; only the
		// validation works on the stripped form.
		content = new StringBuffer(content).append("&sendtime=").append(sendTime).toString();
		content = new StringBuffer(content).append("&smscontent=").append(URLEncoder.encode(smsContent, Charset.forName(SMS_CONTENT_CHARSET))).toString();
		content = new StringBuffer(content).append("&smscount=").append(tels.getCount()).toString();
		content = new StringBuffer(content).append("&smsmobile=").append(tels.getTels()).toString();
		
		content = new StringBuffer(content).append("&commandid=").append(commandid).toString();
		content = new StringBuffer(content).append("&sequenceid=").append(sequenceid).toString();
        PostMethod pm=new PostMethod(serverAddres);
        // Like the immediate send, this key has no row in threadLimit, so no pacing or counting
        // applies.
        processThreadControl(49158L);
        int errorCode = sendMessage(pm,content,"/0XC006");
        
        if(errorCode != HttpStatus.SC_OK)
        {
            System.out.println(new StringBuffer("sendSchSms error ,code is").append(errorCode).toString());
            processThreadControlEnd(49158L);
            return false;
        }
    	try		
    	{
			return (getCommonResult(pm.getResponseBodyAsString()) == 0);
		}
    	catch(IOException e)
		{
    		if(debug)
    			e.printStackTrace();    			
			return false;
		}
    	finally
    	{
    		processThreadControlEnd(49158L);
    	}
	}
	/**
	 * 发送定时短信
	 * 
	 * @param mobiles  手机号
	 * @param smsContent 信息内容  
	 * @param sendTime 定时发送时间[注意时间方式]
	 * @return boolean 发送结果
	 */
	public boolean sendScheduledSMS(String[] mobiles, String smsContent, String sendTime)
	{
		return sendScheduledSMS(mobiles, smsContent, sendTime, "");
	}
	
	/**
	 * 发送定时短信
	 * 
	 * @param mobiles  手机号
	 * @param smsContent 信息内容  
	 * @param sendTime 定时发送时间[注意时间方式]
	 * @param srcCharset 短信内容的源编码
	 * @return boolean 发送结果
	 */
	public boolean sendScheduledSMSEx(String[] mobiles, String smsContent, String sendTime, String srcCharset)
	{
		return sendScheduledSMSEx(mobiles, smsContent, sendTime, "", srcCharset);
	}	
	
	/**
	 * 获取上行
	 * 
	 * @return ArrayList MO列表
	 */
	public ArrayList getMO()
	{
		// Stays null unless at least one page arrives, so a failure on the first request returns
		// null rather than an empty list.
		ArrayList moAList = null;
		UtilList ul = null;
		// Each getMOEx call is paced by its own threadLimit row. A null page ends the loop and
		// keeps the rows already collected.
		while((ul = getMOEx()) != null)
		{
			if(moAList == null)	moAList = new ArrayList();
			for(int i = 0; i< ul.size(); i++)
			{
				moAList.add(ul.get(i));
			}	
			// The loop also ends when the page's havenext flag was not 1.
			if(!ul.isHaveNext())
				break;
		}
		return moAList;		
	}

	/**
	 * 获取上行
	 * 
	 * @return UtilList MO列表
	 */
	public UtilList getMOEx()
	{
		String commandid = "/0XC007";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content = new StringBuffer(content).append("&hdserial=").append(softwarePass).toString();
		content = new StringBuffer(content).append("&commandid=").append(commandid).toString();
		content = new StringBuffer(content).append("&sequenceid=").append(sequenceid).toString();  
        PostMethod pm=new PostMethod(serverAddres);
        processThreadControl(49159L);
        int errorCode = sendMessage(pm,content,"/0XC007");
        
        if(errorCode != HttpStatus.SC_OK)
        {
            System.out.println(new StringBuffer("getMOEx error ,code is").append(errorCode).toString());
            processThreadControlEnd(49159L);
            return null;
        }
        
        try
        {
        	// NumberFormatException is caught as well, because getMOFromXML parses counts with
        	// Integer.parseInt, which throws it for an absent element (null) or non-numeric text.
        	return getMOFromXML(pm.getResponseBodyAsString());
		}
        catch (IOException | NumberFormatException e)
        {
    		if(debug)
    			e.printStackTrace();    			
			return null;
		}   
        finally{
    		processThreadControlEnd(49159L);
        }

			
	}

	/**
	 * 设置上行转发手机号
	 * 
	 * @param forwardMobile 转发手机号
	 * @return boolean 发送结果
	 */
	public boolean setMOForward(String forwardMobile)
	{
		//判断手机号的合法性
		if(!Validation.validMobileNum(forwardMobile))
		{
			// An invalid number is rejected before pacing, so the throttle count is untouched.
			if(debug) System.out.println(new StringBuffer("setMOForward :").append(forwardMobile).append(" is invalid mobile").toString());
			return false;
		}
		String commandid = "/0XC008";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serial=").append(softwareSerialNo).toString();
		content = new StringBuffer(content).append("&servicetypeid=").append(serviceType).toString();
		content = new StringBuffer(content).append("&hdserial=").append(softwarePass).toString();
		content = new StringBuffer(content).append("&mobile=").append(forwardMobile).toString();		
		content = new StringBuffer(content).append("&commandid=").append(commandid).toString();
		content = new StringBuffer(content).append("&sequenceid=").append(sequenceid).toString();
        PostMethod pm=new PostMethod(serverAddres);
        processThreadControl(49160L);
        int errorCode = sendMessage(pm,content,"/0XC008");
        
        if(errorCode != HttpStatus.SC_OK)
        {
            System.out.println(new StringBuffer("setMOForward error ,code is").append(errorCode).toString());
            processThreadControlEnd(49160L);
            return false;
        }
    	try		
    	{
			return (getCommonResult(pm.getResponseBodyAsString()) == 0);
		}
    	catch(IOException e)
		{
    		if(debug)
    			e.printStackTrace();   			
			return false;
		}
    	finally
    	{
    		processThreadControlEnd(49160L);
    	}	
	}
	
	/**
	 * 设置上行转发手机号(上行实体转发)
	 * 
	 * @param forwardMobile  转发手机号
	 * @return boolean 发送结果
	 */
	public boolean setMOForwardEx(String[] forwardMobile)
	{
		if(forwardMobile == null)
		{
			if(debug)
				System.out.println("setMOForwardEx forwardMobile is null");
			return false;
		}
		// parseTels drops invalid numbers and returns null when none remain; the limit of 10
		// applies to the filtered list, not the input.
		String[] tels = parseTels(forwardMobile);
		if(tels == null)
		{
			if(debug)
				System.out.println(new StringBuffer("setMOForwardEx parseTels error! null\nforwardMobile:")
								.append(forwardMobile)
								.toString());
			return false;
		}
		else if(tels.length > MAX_SMS_TRANS_COUNT)
		{
			if(debug)
				System.out.println(new StringBuffer("setMOForwardEx forwardMobile is exceed permitNumber\npermit is :")
									.append(MAX_SMS_TRANS_COUNT)
									.append(" and now is :")
									.append(tels.length)
									.toString());
			return false;
		}
		String commandid = "/0XC009";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serial=").append(softwareSerialNo).toString();
		content = new StringBuffer(content).append("&servicetypeid=").append(serviceType).toString();
		content = new StringBuffer(content).append("&hdserial=").append(softwarePass).toString();
		content = new StringBuffer(content).append("&isentitytrans=").append("1").toString();
		// Always sends ten slots, mobile and then mobile1 to mobile9, with empty values for unused
		// slots. With two valid numbers a and b the body carries mobile=a&mobile1=b and eight
		// empty keys.
		for(int i = 0; i < MAX_SMS_TRANS_COUNT; i++)
		{
			content = new StringBuffer(content)
							.append("&mobile")
							.append((i == 0) ? "":String.valueOf(i))
							.append("=")
							.append(i < tels.length ? tels[i]:"")
							.toString();
		}

		content = new StringBuffer(content).append("&commandid=").append(commandid).toString();
		content = new StringBuffer(content).append("&sequenceid=").append(sequenceid).toString();
		
        PostMethod pm=new PostMethod(serverAddres);
        processThreadControl(49161L);
        int errorCode = sendMessage(pm,content,"/0XC009");
        
        if(errorCode != HttpStatus.SC_OK)
        {
            System.out.println(new StringBuffer("setMOForward error ,code is").append(errorCode).toString());
            processThreadControlEnd(49161L);
            return false;
        }
	    try		
	    {
			return (getCommonResult(pm.getResponseBodyAsString()) == 0);
		}
	    catch(IOException e)
		{
			if(debug)
				e.printStackTrace();   			
			return false;
		}
	    finally
	    {
	    	processThreadControlEnd(49161L);
	    }
	}

	/**
	 * 取消上行转发
	 * 
	 * @return boolean 发送结果
	 */
	public boolean cancelMOForward()
	{
		String commandid = "/0XC00A";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serial=").append(softwareSerialNo).toString();
		content = new StringBuffer(content).append("&servicetypeid=").append(serviceType).toString();
		content = new StringBuffer(content).append("&hdserial=").append(softwarePass).toString();
		content = new StringBuffer(content).append("&commandid=").append(commandid).toString();
		content = new StringBuffer(content).append("&sequenceid=").append(sequenceid).toString();
        PostMethod pm=new PostMethod(serverAddres);
        processThreadControl(49162L);
        int errorCode = sendMessage(pm,content,"/0XC00A");
        
        if(errorCode != HttpStatus.SC_OK)
        {
            System.out.println(new StringBuffer("cancelMOForward error code is :").append(errorCode).toString());
            processThreadControlEnd(49162L);
            return false;
        }
    	try		
    	{
			return (getCommonResult(pm.getResponseBodyAsString()) == 0);
		}
    	catch(IOException e)
		{
    		if(debug)
    			e.printStackTrace();   			
			return false;
		}
    	finally
    	{
    		processThreadControlEnd(49162L);
    	}
	}

	/**
	 * 获取单条费率
	 * 
	 * @return float 短信费率
	 */
	public float getEachFee()
	{
		// Returns 0.0f for any failure, as getBalance does; the value is read from the eachfee
		// element rather than result.
		float fee = 0.0f;
		String commandid = "/0XC00B";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content = new StringBuffer(content).append("&servicetypeid=").append(serviceType).toString();
		content = new StringBuffer(content).append("&hdserial=").append(softwarePass).toString();
		content = new StringBuffer(content).append("&commandid=").append(commandid).toString();
		content = new StringBuffer(content).append("&sequenceid=").append(sequenceid).toString();
        PostMethod pm=new PostMethod(serverAddres);
        processThreadControl(49163L);
        int errorCode = sendMessage(pm,content,"/0XC00B");
        if(errorCode != HttpStatus.SC_OK)
        {
            System.out.println(new StringBuffer("getEachFee error,code is").append(errorCode).toString());
            processThreadControlEnd(49163L);
            return fee;
        }
        try 
        {
			// This call resolves to the private getEachFee(String) overload that parses the body,
			// not to this public method.
			fee = getEachFee(pm.getResponseBodyAsString());
		}
        catch (IOException e) 
        {
			return fee;
		}
        finally
        {
        	processThreadControlEnd(49163L);
        }
		return fee;
	}
	
	/**
	 * 注销
	 * 
	 * @return int 注销结果
	 */
	public int logout()
	{
		// Unlike the boolean operations, the raw result value is returned. -1 stands for a
		// transport failure, an unreadable body or a non-numeric result, as well as for a server
		// result of -1.
		String commandid = "/0XC00C";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content = new StringBuffer(content).append("&servicetypeid=").append(serviceType).toString();
		content = new StringBuffer(content).append("&hdserial=").append(softwarePass).toString();
		content = new StringBuffer(content).append("&commandid=").append(commandid).toString();
		content = new StringBuffer(content).append("&sequenceid=").append(sequenceid).toString();
        PostMethod pm=new PostMethod(serverAddres);
        processThreadControl(49164L);
        int errorCode = sendMessage(pm,content,"/0XC00C");
        if(errorCode != HttpStatus.SC_OK)
        {
            System.out.println(new StringBuffer("logout error ,code is").append(errorCode).toString());
            processThreadControlEnd(49164L);
            return -1;
        }
    	try		
    	{
			return (getCommonResult(pm.getResponseBodyAsString()));
		}
    	catch(IOException e)
		{
    		if(debug)
    			e.printStackTrace();   			
			return -1;
		}
    	finally
    	{
    		processThreadControlEnd(49164L);
    	}
	}
		
	
	/**
	 * 获取状态报告
	 * 
	 * @return UtilList 状态报告列表
	 */
	public UtilList getReportEx()
	{
		// Returns a single page; callers read isHaveNext on the result to decide whether to
		// request again.
		String commandid = "/0XC012";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content = new StringBuffer(content).append("&hdserial=").append(softwarePass).toString();
		content = new StringBuffer(content).append("&commandid=").append(commandid).toString();
		content = new StringBuffer(content).append("&sequenceid=").append(sequenceid).toString();
        PostMethod pm=new PostMethod(serverAddres);
        processThreadControl(49170L);
        int errorCode = sendMessage(pm,content,"/0XC012");
        
        if(errorCode != HttpStatus.SC_OK)
        {
            System.out.println(new StringBuffer("getReportEx error ,code is").append(errorCode).toString());
            processThreadControlEnd(49170L);
            return null;
        }
    	try		
    	{
			// getStatusReportFromXML parses with Integer.parseInt and Long.parseLong, which throw
			// NumberFormatException for absent or non-numeric elements; that exception is caught
			// here.
			return getStatusReportFromXML(pm.getResponseBodyAsString());
		}
    	catch(IOException | NumberFormatException e)
		{
    		if(debug)
    			e.printStackTrace();    			
			return null;
		}
    	finally
    	{
    		processThreadControlEnd(49170L);
    	}
	}
	
	/**
	 * 获取服务代码
	 * 
	 * @return String 服务返回代码
	 */
	public String getServiceCode(String serialPassword)
	{
		// This request carries the serial password but no hdserial. Its command path is written
		// with a lowercase 0x, and the same string is used for commandid and for the URI.
		String commandid = "/0xC010";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content = new StringBuffer(content).append("&serialpwd=").append(serialPassword).toString();
		content = new StringBuffer(content).append("&commandid=").append(commandid).toString();
		content = new StringBuffer(content).append("&sequenceid=").append(sequenceid).toString();
        PostMethod pm=new PostMethod(serverAddres);
        processThreadControl(49168L);
        int errorCode = sendMessage(pm,content,"/0xC010");        
        if(errorCode != HttpStatus.SC_OK)
        {
            System.out.println(new StringBuffer("getServiceCode error ,code is").append(errorCode).toString());
            processThreadControlEnd(49168L);
            return null;
        }
    	try		
    	{
			// Returns the raw text between the first servicecode tags, or null if either tag is
			// absent.
			return getServiceCodeXML(pm.getResponseBodyAsString());
		}
    	catch(IOException e)
		{
    		if(debug)
    			e.printStackTrace();			
			return null;
		}
    	finally
    	{
    		processThreadControlEnd(49168L);
    	}
	}
	/**
	 * 拼接手机号
	 * 
	 * @param mobiles 手机数组
	 * @param maxCount 最大支持数量
	 * @return Tels 手机类
	 */
	private Tels getMobiles(String[] mobiles, int maxCount)
	{
		// Returns null both when no number is valid and when more than maxCount are valid;
		// sendSMSEx2 reports both as -105.
		String[] telArray = parseTels(mobiles);
		if(telArray == null)	return null;
		int len = telArray.length;
		if(len > maxCount)	return null;
		Tels tl = new Tels();
		tl.setCount(len);
		tl.setTels(composeTel(telArray));
		return tl;
	}

	/**
	 * 过滤手机号
	 * 
	 * @param mobiles  手机号
	 * @return String[] 过滤后的手机号
	 */
	private String[] parseTels(String[] mobiles)
	{
		// mobiles must be non-null, since its length is read at once. Elements are kept in input
		// order, and only when Validation.validMobileNum accepts them.
		String[] tels = new String[mobiles.length];
		int len = 0 ;
		for(int i = 0 ; i< mobiles.length; i++)
		{			
			if(Validation.validMobileNum(mobiles[i]))
			{
				tels[len] = mobiles[i];
				len++;
			}
		}
		// No valid number gives null instead of a zero-length array, so composeTel always receives
		// at least one element through getMobiles.
		if(len == 0) return null;
		String[] finalTels = new String[len];
		// Copies the first len kept entries into an exact-size array, walking backwards.
		while(--len >= 0)
			finalTels[len] = tels[len];
		return finalTels;
	}

	/**
	 * 拼接成手机号字符串
	 * 
	 * @param tels 手机号码数组
	 * @return String 拼接后的手机号
	 */
	private String composeTel(String[] tels)
	{
		if(tels == null) return null;
		int len = tels.length;
		String filteredTels = "";		
		// Joins in reverse order: for [a, b, c] the loop appends c, then b, each followed by a
		// comma, and the last step appends tels[0], giving c,b,a.
		while(--len > 0)
			filteredTels = new StringBuffer(filteredTels).append(tels[len]).append(this.delimiter).toString();
		filteredTels = new StringBuffer(filteredTels).append(tels[len]).toString();
		return filteredTels;
	}	
	
	/**
	 * 判断时间是否合法  
	 * 
	 * @param dateString 时间字符串
	 * @return boolean 是否合法
	 */	
	private boolean isValidDate(String dateString)
	{
		// Removes every space, colon and hyphen, so a value written as yyyy-MM-dd HH:mm:ss
		// collapses to 14 digits.
		String dateStringTemp = dateString.trim().replaceAll(" ", "").replaceAll(":", "").replaceAll("-","");
		// Requires exactly 14 digits: a year starting with 20, a month digit pair starting with 0
		// or 1, a day whose first digit is 0 to 3, then seven more digits for the day's second
		// digit and hhmmss.
		String regexString = "20[0-9]{2}[0-1][0-9]{1}[0-3]{1}[0-9]{7}";		
		if(Pattern.matches(regexString, dateStringTemp.subSequence(0, dateStringTemp.length())))
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date nowDate=null;
			// Today is rebuilt from yyyy-MM-dd text, so both sides go through the deprecated
			// Date(year, month, day) constructor with raw numbers and share its offsets.
			String temp = sdf.format(new Date());
			String yearNow = temp.substring(0,4);
			String monthNow = temp.substring(5,7);
			String dayNow = temp.substring(8,10);
			nowDate = new Date(Integer.parseInt(yearNow), Integer.parseInt(monthNow), Integer.parseInt(dayNow));
			String year =dateStringTemp.substring(0,4);
			String month=dateStringTemp.substring(4,6);
			String day=dateStringTemp.substring(6,8);
			Date compDate = new Date(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
			// Only the date part is compared, so a time earlier today still passes; a day before
			// today is rejected.
			if(compDate.before(nowDate))
			{
				return false;
			}
			else if(compDate.getYear()-nowDate.getYear()>1)
			{
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * 转换成GBK编码  
	 * 
	 * @param smscontent 发送内容
	 * @param srcCharset  源编码
	 * @return String 转换后的内容
	 */	
	private String toGBKString(String smscontent, String srcCharset)
	{
		byte[] srcBytes = null;
		String converted=null;
    	// Null or empty text returns null, which every caller treats as a failed conversion.
    	if ((smscontent == null) || (smscontent.length() == 0)) return null;
    	
		try
		{
			// With no source charset the text is encoded to GBK and decoded back, so characters
			// GBK cannot represent come back as the encoder's replacement character.
			if(srcCharset == null)
			{
				converted = new String(smscontent.getBytes(SMS_CONTENT_CHARSET), SMS_CONTENT_CHARSET);
			}
			
			else
			{	
				// First a round trip through srcCharset, then the same GBK round trip. An unknown
				// charset name throws here, before converted is assigned.
				srcBytes = smscontent.getBytes(srcCharset);
				converted = new String(srcBytes, srcCharset);
				converted = new String(converted.getBytes(SMS_CONTENT_CHARSET),SMS_CONTENT_CHARSET);
			}
			// After this check each single quote is doubled, so it's (4 chars) becomes it''s (5
			// chars).
			if(converted == null)
				return null;
			//单引号替换为两个单引号
			converted = converted.replaceAll("'", "''");
		}
		catch (Exception e)
		{
			// Printed regardless of the debug flag. converted is returned as it stood, which is
			// null when the exception came before any assignment.
			e.printStackTrace();     
		}   
		return converted;	
	}

	/**
	 * 获取通用返回code
	 * 
	 * @param response 返回的字符串
	 * @return int 返回状态code
	 */	
	private int getCommonResult(String response)
	{
		try
		{
			// Any exception maps to -1, including parseInt on null when the tag is absent or on
			// text with surrounding spaces.
			return Integer.parseInt(parseXMLElmentText(XML_RESULT,response));
		}
		catch(Exception e)
		{
			return -1;
		}
	}
	
	/**
	 * 获取余额code
	 *  
	 * @param response 服务返回的串
	 * @return double 余额
	 */
	private double getBalanceResult(String response)
	{
		try
		{
			// A missing tag makes parseDouble throw, which is caught and turned into 0.0.
			return Double.parseDouble(parseXMLElmentText(XML_RESULT,response));
		}
		catch(Exception e)
		{
			return 0.0;
		}
	}	
	
	/**
	 * 获取单条费用
	 * 
	 * @param response 服务返回串
	 * @return float 费用
	 */
	private float getEachFee(String response)
	{
		try
		{
			// Reads eachfee rather than result; an absent or non-numeric value gives 0.0f.
			return Float.parseFloat(parseXMLElmentText(XML_EACHFEE,response));
		}
		catch(Exception e)
		{
			return 0.0f;
		}
	}


	/**
	 * 获取上行(服务返回xml串格式)
	 * 
	 * @param response 服务返回串
	 * @return UtilList MO列表
	 */
	private UtilList getMOFromXML(String response)
	{
		// A null response gives an empty list whose haveNext is not set here.
		UtilList ul = new UtilList();
		if(response == null)
			return ul;
		// An absent smscount makes parseInt throw NumberFormatException, which propagates to
		// getMOEx; a count of 0 returns the empty list without reading havenext.
		int smscount = Integer.parseInt(getSingleElment("smscount",response));
		if(smscount == 0)	return ul;
		MO mo = null;
		// Records are read by consumption: each field is taken from the first matching element,
		// and then that element is cut out. With smscount 2, the first smsmobile read yields
		// record one's number, and after the cut the second read yields record two's. This depends
		// on every record containing all five elements.
		for(int i = 0; i< smscount; i++)
		{
			mo = new MO();
			mo.setMobileNumber(parseXMLElmentText("smsmobile",response));
			response = deleteXMLFirstElement("smsmobile",response);
			mo.setAddSerial(parseXMLElmentText("addiserial",response));
			response = deleteXMLFirstElement("addiserial",response);
			mo.setAddSerialRev(parseXMLElmentText("addserialrecv", response));
			response = deleteXMLFirstElement("addserialrecv",response);
			mo.setSmsContent(parseXMLElmentText("smscontent",response));
			response = deleteXMLFirstElement("smscontent",response);
			mo.setSentTime(parseXMLElmentText("smstime",response));
			response = deleteXMLFirstElement("smstime",response);
			
			ul.add(mo);
		}
		// havenext is read after the records are consumed; only the value 1 counts as more pages.
		ul.setHaveNext(Integer.parseInt(getSingleElment("havenext",response)) == 1);
		return ul;
			
	}

	/**
	 * 获取状态报告串(服务返回xml串格式)
	 * 
	 * @param response 服务返回串
	 * @return UtilList 状态报告列表
	 */
	private UtilList getStatusReportFromXML(String response)
	{
		UtilList ul = new UtilList();
		// The count comes from reportcount; an absent or non-numeric value throws
		// NumberFormatException up to getReportEx.
		int smscount = Integer.parseInt(getSingleElment("reportcount",response));
		StatusReport mo = null;
		for(int i = 0; i< smscount; i++)
		{
			mo = new StatusReport();
			// Same consume-and-cut walk as getMOFromXML over eight elements per report; sequenceid
			// and reporttype are parsed as numbers, so an absent one throws.
			mo.setSeqID(Long.parseLong(parseXMLElmentText("sequenceid",response)));
			response = deleteXMLFirstElement("sequenceid", response);
			mo.setMobile(parseXMLElmentText("mobile",response));
			response = deleteXMLFirstElement("mobile",response);
			
			mo.setSubmitDate(parseXMLElmentText("submitdate",response));
			response = deleteXMLFirstElement("submitdate",response);
			mo.setReceiveDate(parseXMLElmentText("recieverdate", response));
			response = deleteXMLFirstElement("recieverdate",response);
			
			mo.setErrorCode(parseXMLElmentText("errorcode",response));
			response = deleteXMLFirstElement("errorcode",response);
			mo.setMemo(parseXMLElmentText("memo",response));
			response = deleteXMLFirstElement("memo",response);
			mo.setServiceCodeAdd(parseXMLElmentText("servicecodeadd",response));
			response = deleteXMLFirstElement("servicecodeadd",response);			
			
			mo.setReportStatus(Integer.parseInt(parseXMLElmentText("reporttype",response)));
			response = deleteXMLFirstElement("reporttype",response);
			
			ul.add(mo);
		}
		ul.setHaveNext(Integer.parseInt(getSingleElment("havenext",response)) == 1);
		return ul;
			
	}

	/**
	 * 此方法为客户端代理验证方法,此为basic和degist验证方式
	 * 
	 * @param proxyAddress 代理服务器地址
	 * @param proxyPort 代理服务器端口
	 * @param userName 用户名
	 * @param userPassword 密码
	 */	                       
	public void setProxyBasicAndDegist(String proxyAddress, int proxyPort, String userName, String userPassword)
	{
		// HttpState.clear drops all cookies and credentials stored earlier, including those from
		// another proxy setter, before the new proxy credentials are stored for this host and
		// port.
		api.getState().clear();
		api.getState().setProxyCredentials(new AuthScope(proxyAddress, proxyPort), new UsernamePasswordCredentials(userName, userPassword));
	}
	
	/**
	 * 此方法为客户端代理验证方法,此为NTML验证方式
	 * 
	 * @param proxyAddress 代理服务器地址
	 * @param proxyPort 代理服务器端口
	 * @param userName 用户名
	 * @param userPassword 密码
	 * @param host 计算机名
	 * @param domain 域名
	 */	        
    public void setProxyNTML(String proxyAddress, int proxyPort, String userName, String userPassword, String host,String domain)
    {
    	api.getState().clear();
    	// Same clearing as the basic variant, but stores NTCredentials carrying the host and
    	// domain as well.
    	api.getState().setProxyCredentials(new AuthScope(proxyAddress, proxyPort), new NTCredentials(userName,userPassword,host,domain));
    }
    
    /**
	 * 此方法为客户端代理验证方法,无需验证
	 * 
	 * @param proxyAddress 代理服务器地址
	 * @param proxyPort 代理服务器端口
	 */	    
    public void setProxy(String proxyAddress, int proxyPort)
	{
    	// Only routes requests through the proxy; any credentials already in the state are left as
    	// they are.
    	api.getHostConfiguration().setProxy(proxyAddress, proxyPort);
	}
	
	/**
	 * 获取XML标签的文本
	 * 
	 * @param element 元素
	 * @param response 返回串
	 * @return String 元素文本
	 */	
	private String getSingleElment(String element,String response)
	{
		return parseXMLElmentText(element,response);			
	}
		
	/**
	 * 设置XML标签头
	 * 
	 * @param element 元素
	 * @return String 标签头
	 */
	private String setXMLElementHead(String element)
	{		
		// Builds <name> exactly, so a tag with attributes or inner whitespace is not found by the
		// text search.
		return new StringBuffer("<").append(element).append(">").toString();
	}	
	
	/**
	 * 设置XML标签尾
	 * 
	 * @param element 元素
	 * @return String 标签尾
	 */
	private String setXMLElementEnd(String element)
	{
		return new StringBuffer("</").append(element).append(">").toString();
	}	
		
	/**
	 * 取出XML标签的文本
	 * 
	 * @param elment 元素
	 * @param src 源字符串
	 * @return String 标签的文本
	 */
	private String parseXMLElmentText(String elment,String src)
	{
		// Plain text search, not an XML parser: it takes the first opening and the first closing
		// tag of that name, so <result>0</result> yields 0.
		int indexOfStart = src.indexOf(setXMLElementHead(elment));
		int indexOfEnd = src.indexOf(setXMLElementEnd(elment));
		// Null when either tag is absent; callers turn that null into a parse failure and their
		// fallback value.
		return (indexOfStart == -1 || indexOfEnd == -1) ? null : src.substring(indexOfStart + setXMLElementHead(elment).length(), indexOfEnd);
	}
	
	/**
	 * 删除XML标签的文本
	 * 
	 * @param elment 元素
	 * @param src 源字符串
	 * @return String 删除文本后的字符串
	 */
	private String deleteXMLFirstElement(String elment,String src)
	{
		// Cuts from the first opening tag through the end of the first closing tag, so
		// <a>1</a><a>2</a> becomes <a>2</a>; the record loops advance this way.
		int indexOfStart = src.indexOf(setXMLElementHead(elment));
		int indexOfEnd = src.indexOf(setXMLElementEnd(elment)) + setXMLElementEnd(elment).length();
		return (indexOfStart == -1 || indexOfEnd == -1) ? null : new StringBuffer(src.substring(0, indexOfStart)).append(src.substring(indexOfEnd)).toString();
	}
	
	/**
	 * 同服务器交互
	 * 
	 * @param pm postmethod
	 * @param message 内容串
	 * @param uri 地址串
	 * @return int 状态代码
	 */
	private int sendMessage(PostMethod pm,String message,String uri)
	{
		try
		{
			// The command path replaces the URI given to the PostMethod constructor. A URI parsing
			// error is also an IOException and likewise gives -1.
			pm.setURI(new URI(uri));
			pm.setRequestBody(message);
			// Returns the HTTP status; the response body stays in pm for the caller to read.
			return api.executeMethod(pm);
		}
		catch(IOException ex)
		{
			if(debug) ex.printStackTrace();
			return -1;
		}
	}
	
    public void setDebug(boolean debug)
    {
    	// Only switches stack traces and some diagnostic prints; the other failure messages print
    	// whatever its value.
    	this.debug = debug;
    }

	public String getVersion()
	{
		return VERSION;
	}
	
    /**
     * 发送短信(有错误码返回,返回错误码)
     * @param mobiles 手机号码
     * @param content 短信内容
     * @param schtime 定时时间(如果此值为null则为即时发送)
     * @param charset 短信内容的源编码(如果不传默认为GBK)
     * @param serCodeAdd 用户服务扩展码(接收回复的附加号)
     * @return long正确,整数为该批次短信流水号,可用来接收状态时进行处理 </br>
	 *         -100 表示手机号码为空</br>
	 *         -101 表示发送内容为空</br>
	 *         -102 表示发送内容超过限制 </br>
	 *         -103 表示日期不对 </br>
	 *         -104 表示余额不足 </br> 
	 *         -105 表示批量超过限制</br>
	 *         -107 表示短信内容编码转换失败 </br>
	 *         -108 表示子扩展号超过规定的长度 </br>
	 *         -1 表示服务器异常或登录http不对 </br>
	 */
	public long sendSMSEx2(String[] mobiles, String content, String schtime, String charset,String serCodeAdd){
		
		// Checks run in this order and the first failure decides the code, so null mobiles with
		// null content returns -100.
		if(mobiles==null) return -100;
		
		if(content==null) return -101;
		
		// Same rule as sendSMSEx: 70 chars when a non-ASCII letter is present, 140 otherwise.
		int intChFlag=isChinese(content);
		if(intChFlag==1)
		{
			if(content.length()>MAX_SMS_CONTENT_LENGTH) return -102;
		}
		else
		{
			if(content.length()>MAX_English_SMS_CONTENT_LENGTH) return -102;
		}
		
		// A null schtime means immediate sending and skips the date check; a non-null one must
		// pass isValidDate.
		if(schtime!=null && !isValidDate(schtime)) return -103;
		
		if(serCodeAdd!=null){
			if(serCodeAdd.length()>maxAddSerialLength){
				return -108;
			}
		}else{
			// A null add serial becomes empty so send can append it directly.
			serCodeAdd="";
		}
		
		// Empty content passes the earlier checks and comes back null here, giving -107 rather
		// than -101.
		content=toGBKString(content,charset);
		
		if(content==null)
			return -107;
			
		//余额判断
		if(getBalanceIn()<=0) return -104;
		// By this point getBalanceIn has already made one unpaced request, and a failed balance
		// query returns 0.0, so it also yields -104. -105 covers both no valid number and more
		// than 1000 valid ones.
		Tels tels = getMobiles(mobiles, MAX_SMSCOUNT);
		if(tels == null) return -105;
		// This key has no row in threadLimit, so this pair neither waits nor counts.
		processThreadControl(49158L);
		try{
			// send returns the sequence id as a number on success or -1 on failure; any unchecked
			// exception from it also becomes -1 here.
			return send( tels , serCodeAdd ,  schtime, content,  charset);
		}catch (Exception ex){
			System.out.println(ex.getMessage());
			return -1;
		}finally{
    		processThreadControlEnd(49158L);
    	}
		
		
	}
	
	  //发送短信(sendTime不为null时为定时短信)
    private long send(Tels tels, String serviceCodeAdd, String sendTime, String smsContent, String srcCharset){
    	boolean issch=false;
    	String commandid=null;
		String sequenceid=getSeqID();
		// A non-null send time selects the scheduled command and adds a sendtime field; null
		// selects the immediate command.
		if(sendTime != null){
			issch=true;
			commandid="/0XC006";
		}else{
			commandid="/0XC005";
		}
		String content = new StringBuffer("serial=").append(softwareSerialNo).toString();
		content = new StringBuffer(content).append("&hdserial=").append(softwarePass).toString();
		content = new StringBuffer(content).append("&addserial=").append(serviceCodeAdd).toString();
		if(issch){
			content = new StringBuffer(content).append("&sendtime=").append(sendTime).toString();
		}
		content = new StringBuffer(content).append("&smscontent=").append(URLEncoder.encode(smsContent, Charset.forName(SMS_CONTENT_CHARSET))).toString();
		content = new StringBuffer(content).append("&smscount=").append(tels.getCount()).toString();
		content = new StringBuffer(content).append("&smsmobile=").append(tels.getTels()).toString();
		
		content = new StringBuffer(content).append("&commandid=").append(commandid).toString();
		content = new StringBuffer(content).append("&sequenceid=").append(sequenceid).toString();
	    PostMethod pm=new PostMethod(serverAddres);
	    int errorCode = sendMessage(pm,content,commandid);
	    
	    if(errorCode != HttpStatus.SC_OK) {
	        System.out.println(new StringBuffer("sendSchSms error ,code is").append(errorCode).toString());
	        return -1;
	    }
	    
		try {
			// On result 0 the sequence id sent with this request is returned as a long; 0714050903
			// becomes 714050903, so the leading zero is lost. Any other result gives -1.
			return (getCommonResult(pm.getResponseBodyAsString()) == 0) ? Long.parseLong(sequenceid) : -1;
		}catch(IOException e){
			if(debug) e.printStackTrace();
			return -1;
		}
    }
    
	private static synchronized String getSeqID(){
		// The counter runs 1 to 99 and then wraps to 0. Both it and this method are static and
		// synchronized on the class, so all instances draw from one sequence.
		SequenceNum++;
		if(SequenceNum>99){
			SequenceNum=0;
		}
		// dd is day of month, kk hour 1-24, mm minutes and ss seconds, giving eight digits; the
		// two-digit counter completes a ten-digit id. Day 07 at 14:05:09 with counter 3 gives
		// 0714050903, and at most 100 distinct ids exist within one second.
		SimpleDateFormat sdf = new SimpleDateFormat("ddkkmmss");
		String temp = sdf.format(new Date());
		if(SequenceNum <10)
			temp=new StringBuffer(temp).append("0").append(SequenceNum).toString();
		else
			temp=new StringBuffer(temp).append(SequenceNum).toString();
		
		return temp;
	}
	private String getServiceCodeXML(String response){
		return parseXMLElmentText(XML_SERVICECODE,response);
	}
    
   
    //{命令码, 上次执行时间, 执行阀值(毫秒), 当前线程数, 可并发线程总数}
    private static long [][] threadLimit={
    	{ 49165L , 0L , 1000L , 0L , 1L} ,                    //注册序列号
    	{ 49164L , 0L , 1000L , 0L , 1L} ,                    //注销
    	{ 49154L , 0L , 1000L , 0L , 1L} ,                    //发送注册信息
    	{ 49166L , 0L , 1000L , 0L , 1L} ,                    //修改密码
    	{ 49160L , 0L , 1000L , 0L , 1L} ,                    //上行转发
    	{ 49161L , 0L , 1000L , 0L , 1L} ,                    //批量上行转发
    	{ 49162L , 0L , 1000L , 0L , 1L} ,                    //取消上行转发
    	{ 49163L , 0L , 1000L , 0L , 1L} ,                    //查询单条费用
    	{ 49155L , 0L , 1000L , 0L , 1L} ,                    //余额查询
    	{ 49159L , 0L , 1000L , 0L , 1L} ,                    //获取上行
    	{ 49170L , 0L , 1000L , 0L , 1L} ,                    //状态报告
    	{ 49156L , 0L , 1000L , 0L , 1L} ,                    //充值
    	{ 49168L , 0L , 1000L , 0L , 1L}                      //获取服务代码
    };
    
    /** 
     * 根据命令,获得需要限制访问的标识数组中的位置
     * @param command
     * @return int 位置,>= 0 表示命令存在,-1表示命令不存在
     */
    private int findThreadCondition(long command){
    	// Linear scan by key. An unknown key returns -1, which turns both processThreadControl and
    	// processThreadControlEnd into no-ops for it.
    	for(int i = 0 ; i < threadLimit.length ; i++){
    		if(command == threadLimit[i][0]){
    			return i;
    		}
    	}
    	return -1;
    }
    /**
     * 流程规划
     * @param command 长命令
     */
    private void processThreadControl(long command){
    	try{
	    	int index = findThreadCondition(command);
	    	if(index == -1 ){
	    		return;
	    	}	    	
	    	//当前线程数量+1
	    	long count;
	    	synchronized (threadLimit) {
	    		// Post-increment under the table lock: count is the number already in flight, and
	    		// this thread is now included, so a matching processThreadControlEnd must follow.
	    		// If others are in flight, with threshold 1000 and concurrency 1, two in flight
	    		// make this call sleep 2 * 1000 / 1 = 2000 ms without updating the last time.
	    		count = threadLimit[index][3]++;
	    	}
	    	//原来没有线程在执行
	    	if( count == 0){
	    		// With threshold 1000 and concurrency 1: a last recorded start 400 ms ago means a
	    		// 600 ms sleep, and one 1500 ms ago means no sleep. The time recorded is taken
	    		// before any sleep.
	    		long crttime = System.currentTimeMillis();
	    		//两次线程访问时间的差
	    		long divide = crttime -  threadLimit[index][1];
	    		//如果两次线程访问时间的差大于限定的值,不需要休眠,直接退出
	    		if(divide >= threadLimit[index][2]){
	    			//更新上次访问时间
	    			threadLimit[index][1] = crttime;
	    			return;
	    		}
	    		//休眠
	    		Thread.sleep((threadLimit[index][2] - divide) / threadLimit[index][4] );//(限定值剩下的时间/并发的线程最大值)
	    		//更新上次时间
	    		threadLimit[index][1] = crttime;	    		
	    	}else{
	    		//当前线程数量大于0,当前线程数量*当前最大阻塞时间/最大允许并发线程数
	    		long sleeptime = count * threadLimit[index][2] / threadLimit[index][4];
	    		//休眠时间
	    		Thread.sleep(sleeptime);
	    	}
   		}catch(InterruptedException e){
   			// Restores the interrupt flag and returns without sleeping further; the count stays
   			// raised, so the caller's End call is still needed.
   			Thread.currentThread().interrupt();
   		}
    }
    
    /**
     * 同processThreadControl,但在尾部执行,更新线程计数标识
     * @param command 长命令
     */
    private void processThreadControlEnd(long command){
    	// Only decrements the in-flight count; the last-start time stays as processThreadControl
    	// set it.
    	int index = findThreadCondition(command);
    	if(index == -1)
    		return;
    	synchronized (threadLimit) {
    		threadLimit[index][3]--;
    	}
    }
    
    /**
	 * 获取余额(不做线程控制)
	 *  
	 * @return double 余额
	 */
	private double getBalanceIn()
	{
		// Same request and parsing as getBalance but without pacing, so sendSMSEx2 can query the
		// balance without touching the getBalance row of threadLimit.
		double balance = 0.0;
		String commandid = "/0XC003";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content = new StringBuffer(content).append("&hdserial=").append(softwarePass).toString();
		content = new StringBuffer(content).append("&commandid=").append(commandid).toString();
		content = new StringBuffer(content).append("&sequenceid=").append(sequenceid).toString();
        PostMethod pm=new PostMethod(serverAddres);
        int errorCode = sendMessage(pm,content,"/0XC003");
        if(errorCode != HttpStatus.SC_OK)
        {
            System.out.println(new StringBuffer("getBalance error,code is ").append(errorCode).toString());
            return balance;
        }
        try
        {
			balance = getBalanceResult(pm.getResponseBodyAsString());
		}
        catch (IOException e)
        {
        	if(debug) e.printStackTrace();
			return balance;
		}
		return balance;
	}

}
