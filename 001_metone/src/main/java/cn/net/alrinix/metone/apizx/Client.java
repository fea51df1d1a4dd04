/*
 * Sends commands to an SMS gateway as HTTP POST requests and reads the answers out of the XML
 * replies. Each public operation builds a form-style body from the serial number, the security
 * code fetched at construction and its own command fields. It posts that body through sendMessage
 * and pulls a number or text out of the reply with plain tag-string searches. Most operations wrap
 * the request in processThreadControl and processThreadControlEnd, which share the static
 * threadLimit table to space out concurrent calls per command id. Sequence ids come from the
 * static getSeqID counter, so all instances share it. The send methods check content length
 * against a limit picked by isChinese, filter numbers through parseTels and re-encode content
 * through toGBKString before posting.
 */
package cn.net.alrinix.metone.apizx;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import cn.net.alrinix.metone.api.MO;
import cn.net.alrinix.metone.api.SecurityCode;
import cn.net.alrinix.metone.api.StatusReport;
import cn.net.alrinix.metone.api.Tels;
import cn.net.alrinix.metone.api.UtilList;
import cn.net.alrinix.metone.api.Validation;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;

/**
 * Holds one HttpClient set to GBK with a fixed timeout. The sequence counter and the throttle
 * table are static, so every instance in the JVM shares them.
 */
public class Client {

	/**
	 * Sent as serialid or serial in every request; the constructor stores it trimmed.
	 */
	private String softwareSerialNo = "";
	/**
	 * Filled from SecurityCode in the constructor and sent as hdserial by most commands; it stays
	 * empty if that call throws.
	 */
	private String softwarePass = "";
	private String serviceType = "01";
	/**
	 * Base address for every PostMethod, read once from the metone.server system property, with a
	 * built-in default when the property is unset.
	 */
	private String serverAddres = System.getProperty("metone.server", "http://203.0.113.10:80");
	/**
	 * Upper bound on valid numbers per send; getMobiles returns null above it, and the send
	 * methods treat that as failure.
	 */
	private final int MAX_SMSCOUNT = 1000;
	/**
	 * Character limit used when isChinese returns 1; any other content may be up to 140
	 * characters.
	 */
	private final int MAX_SMS_CONTENT_LENGTH = 70;
	private final int MAX_English_SMS_CONTENT_LENGTH = 140;
	/**
	 * setMOForwardEx refuses more valid numbers than this and always emits exactly this many
	 * mobile fields.
	 */
	private final int MAX_SMS_TRANS_COUNT = 10;
	private final String delimiter = ",";
	/**
	 * Longest addSerial or serCodeAdd accepted, counted in characters.
	 */
	private final int maxAddSerialLength = 11;
	/**
	 * GBK is used for the client's header and body charset, for URL-encoding smscontent and as the
	 * target of toGBKString.
	 */
	private final String SMS_CONTENT_CHARSET="GBK";
	/**
	 * 1000*60*3 = 180000 ms, passed to the HttpClient as its timeout.
	 */
	private final int timeOut = 1000*60*3;
	private HttpClient api = null;
	/**
	 * Tag names searched for in replies: result carries status codes and balances, eachfee the
	 * fee, servicecode the service code.
	 */
	public static String XML_RESULT = "result";
	public static String XML_EACHFEE = "eachfee";
	public static String XML_SERVICECODE = "servicecode";
	/**
	 * When true, extra diagnostics and stack traces are printed; set through setDebug.
	 */
	private boolean debug = false;
	private static final String VERSION = "3.0.7";
	/**
	 * Shared counter appended to each sequence id; getSeqID keeps it in 0..99 under the class
	 * lock.
	 */
	public static long SequenceNum = 0;

	// columns: command id, last start time, interval (ms), running count, divisor
	private static long[][] threadLimit = {  
			{49165L,0,1000,0,1},  
			{49164L,0,1000,0,1},  
			{49154L,0,1000,0,1}, 
			{49166L,0,1000,0,1},
			{49160L,0,1000,0,1},
			{49161L,0,1000,0,1},
			{49162L,0,1000,0,1},
			{49163L,0,1000,0,1},
			{49155L,0,1000,0,1},
			{49159L,0,1000,0,1},
			{49170L,0,1000,0,1},
			{49156L,0,1000,0,1},
			{49168L,0,1000,0,1}
	};

	/**
	 * Trims and stores the serial, then fetches the security code and configures the HTTP client.
	 * The serial must be non-null because it is trimmed first. Any exception in the setup is only
	 * printed, and the instance is still created.
	 */
	public Client(String softwareSerialNo){
		this.softwareSerialNo = softwareSerialNo.trim();		
		try {
			// Fetched once here; every later request reuses this value as hdserial.
			softwarePass = SecurityCode.getSecurityCode();
			api = new HttpClient();
			HttpClientParams hcp = new HttpClientParams();
			// Header elements and body both use GBK, so form values travel in the same encoding
			// that toGBKString targets.
			hcp.setHttpElementCharset(SMS_CONTENT_CHARSET);
			hcp.setContentCharset(SMS_CONTENT_CHARSET);
			api.setParams(hcp);
			api.setTimeout(timeOut); 
		} catch (Exception ex) {
			System.out.println("init...error!!");
		}
	}

	/**
	 * Posts the registration command with the given serial password. Returns true only when the
	 * reply's result element parses to 0; a non-200 status, a read error or an unparsable reply
	 * gives false.
	 */
	public boolean registEx(String serialPassword) {
		String commandid = "/0XC00D";
		// A fresh id for each request; see getSeqID for how it is built.
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content += new StringBuffer("&hdserial=").append(softwarePass).toString();
		content += new StringBuffer("&servicetypeid=").append(serviceType).toString();
		content += new StringBuffer("&serialpwd=").append(serialPassword).toString();
		content += new StringBuffer("&commandid=").append(commandid).toString();
		content += new StringBuffer("&sequenceid=").append(sequenceid).toString();
		// The PostMethod starts on the base address; sendMessage then sets its request URI to the
		// command path.
		PostMethod pm = new PostMethod(serverAddres);
		// Waits according to this command's threadLimit row. It must be matched by exactly one
		// processThreadControlEnd, so the row's running count returns to its earlier value.
		processThreadControl(49165L);
		int errorCode = sendMessage(pm, content, "/0XC00D");
		if (errorCode != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("registEx error ,code is").append(errorCode).toString());
			// This early return comes before the try block, so the finally does not run; this is
			// the only decrement on the HTTP-failure path.
			processThreadControlEnd(49165L);
			return false;
		}
		try {
			// getCommonResult returns -1 for a missing or non-numeric result, so only an explicit
			// 0 counts as success.
			return getCommonResult(pm.getResponseBodyAsString()) == 0;
		} catch (java.io.IOException ex1) {
			if (debug)
				ex1.printStackTrace();
			return false;
		}finally{
			// Runs on both the success path and the IOException path, releasing the slot taken
			// before the request.
			processThreadControlEnd(49165L);
		}

	}

	/**
	 * Changes the serial password. A null or empty new password is refused before any request,
	 * while the old password is sent as given.
	 */
	public boolean serialPwdUpd(String serialPwd, String serialPwdNew) {
		if (serialPwdNew == null || serialPwdNew.equals("")) {
			System.out.println("serialPwdUpd  null is not permit(password)");
			return false;
		}
		String commandid = "/0XC00E";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content += new StringBuffer("&hdserial=").append(softwarePass).toString();
		content += new StringBuffer("&serialpwd=").append(serialPwd).toString();
		content += new StringBuffer("&serialpwdnew=").append(serialPwdNew).toString();
		content += new StringBuffer("&commandid=").append(commandid).toString();
		content += new StringBuffer("&sequenceid=").append(sequenceid).toString();
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49166L);
		int errorCode = sendMessage(pm, content, "/0XC00E");
		if (errorCode != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("serialPwdUpd error ,code is").append(errorCode).toString());
			processThreadControlEnd(49166L);
			return false;
		}
		try {
			return getCommonResult(pm.getResponseBodyAsString()) == 0;
		} catch (java.io.IOException ex1) {
			if (debug)
				ex1.printStackTrace();
			return false;

		}  finally{
			processThreadControlEnd(49166L);
		}

	}

	/**
	 * Sends company contact details. Each null argument is sent as an empty value and every value
	 * is appended as given, and the result is judged like registEx.
	 */
	public boolean registDetailInfo(String eName, String linkMan, String phoneNum, String mobile,
			String email, String fax, String address, String postcode) {
		String commandid = "/0XC002";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content += new StringBuffer("&servicetypeid=").append(serviceType).toString();
		content += new StringBuffer("&hdserial=").append(softwarePass).toString();
		content += new StringBuffer("&cname=").append((eName == null) ? "" : eName).toString();
		content += new StringBuffer("&elinkman=").append((linkMan == null) ? "" : linkMan).toString();
		content += new StringBuffer("&ephone=").append((phoneNum == null) ? "" : phoneNum).toString();
		content += new StringBuffer("&emobile=").append((mobile == null) ? "" : mobile).toString();
		content += new StringBuffer("&eemail=").append((email == null) ? "" : email).toString();
		content += new StringBuffer("&efax=").append((fax == null) ? "" : fax).toString();
		content += new StringBuffer("&eaddress=").append((address == null) ? "" : address)
				.toString();
		content += new StringBuffer("&epostcode=").append((postcode == null) ? "" : postcode)
				.toString();
		content += new StringBuffer("&commandid=").append(commandid).toString();
		content += new StringBuffer("&sequenceid=").append(sequenceid).toString();
		PostMethod pm = new PostMethod(serverAddres);

		processThreadControl(49154L);

		int errorCode = sendMessage(pm, content, "/0XC002");

		if (errorCode != HttpStatus.SC_OK) {
			System.out.print(new StringBuffer("registDetailInfo error code is:").append(errorCode)
					.toString());
			processThreadControlEnd(49154L);
			return false;
		}
		try {
			return getCommonResult(pm.getResponseBodyAsString()) == 0;
		} catch (java.io.IOException ex1) {
			if (debug)
				ex1.printStackTrace();
			return false;
		}  finally{
			processThreadControlEnd(49154L);
		}

	}

	/**
	 * Returns the balance parsed from the result element. It returns 0.0 when the request fails,
	 * the body cannot be read or the value does not parse, so callers cannot tell a zero balance
	 * from a failure.
	 */
	public double getBalance() {
		double balance = 0.0;
		String commandid = "/0XC003";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content += new StringBuffer("&hdserial=").append(softwarePass).toString();
		content += new StringBuffer("&commandid=").append(commandid).toString();
		content += new StringBuffer("&sequenceid=").append(sequenceid).toString();
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49155L);
		int errorCode = sendMessage(pm, content, "/0XC003");

		if (errorCode != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("getBalance error,code is ").append(errorCode).toString());
			processThreadControlEnd(49155L);
			return balance;
		}
		try {
			balance = getBalanceResult(pm.getResponseBodyAsString());
		} catch (java.io.IOException ex1) {
			if (debug)
				ex1.printStackTrace();
		} finally{
			processThreadControlEnd(49155L);
		}

		return balance;
	}

	/**
	 * Recharges with a card number and card password. Null for either returns false without a
	 * request, and a non-200 status returns false without printing anything.
	 */
	public boolean chargUp(String cardNo, String cardPass) {
		if (cardNo == null || cardPass == null) {
			if (debug)
				System.out
						.println("chargUp cardNo is null or cardPass is null! please check ");
			return false;
		}
		String commandid = "/0XC004";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content += new StringBuffer("&hdserial=").append(softwarePass).toString();
		content += new StringBuffer("&cardnum=").append(cardNo).toString();
		content += new StringBuffer("&cardcode=").append(cardPass).toString();
		content += new StringBuffer("&commandid=").append(commandid).toString();
		content += new StringBuffer("&sequenceid=").append(sequenceid).toString();
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49156L);
		int errorCode = sendMessage(pm, content, "/0XC004");
		if (errorCode != HttpStatus.SC_OK) {
			processThreadControlEnd(49156L);
			return false;
		}
		try {
			return getCommonResult(pm.getResponseBodyAsString()) == 0;
		} catch (java.io.IOException ex1) {
			if (debug)
				ex1.printStackTrace();
			return false;

		} finally{
			processThreadControlEnd(49156L);
		}

	}

	/**
	 * Passes a null source charset, so toGBKString only round-trips the content through GBK.
	 */
	public boolean sendSMS(String mobiles[], String smsContent, String addSerial) {		
		return sendSMSEx(mobiles,smsContent, addSerial,null);
	}

	/**
	 * 
	 * @param smsContent
	 * @return  int intChFlag;
	 * intChFlag ==0 英文信息
	 * intChFlag ==1 中文信息
	 */
	public int isChinese(String smsContent){
		// The flag becomes 1 at the first character, scanning from the end, that is not an ASCII
		// digit or letter but is a letter for Character.isLetter. For "ab中" the scan meets 中 first
		// and returns 1. "hello, 123!" stays 0 because punctuation and spaces are not letters.
		// Accented Latin letters such as é also set the flag.
		int intChFlag=0;
		// Null yields 0, so callers check the 140 limit before running their own null test.
		if (smsContent == null) return intChFlag;
		char c;
		for(int i=smsContent.length()-1;i>=0;i--){		 
			c = smsContent.charAt(i);
			// neither a digit nor an ASCII letter
			if ((c<'0' || c>'9') && (c<'a' || c>'z') && (c<'A' || c>'Z'))
				if(Character.isLetter(c) )  //if the character belongs to the letter category          
				{
					intChFlag=1 ;
					break;
				}
		}
		return intChFlag;
	}

	/**
	 * Validates, filters and encodes before any request is made. The content limit depends on
	 * isChinese, addSerial may be at most 11 characters, at least one number must pass validation
	 * and at most 1000 may, and toGBKString must return a value. Returns true only when the
	 * reply's result is 0.
	 */
	public boolean sendSMSEx(String mobiles[], String smsContent, String addSerial,String srcCharset) {		 
		int intChFlag = isChinese(smsContent);
		// Both branches apply the same null and addSerial checks; only the content limit differs,
		// 70 here and 140 in the else branch.
		if (intChFlag == 1) {
			if (mobiles == null || smsContent == null || addSerial == null
					|| smsContent.length() > MAX_SMS_CONTENT_LENGTH
					|| addSerial.length() > maxAddSerialLength) {
				if (debug) {
					System.out.println(new StringBuffer("mobiles:").append(mobiles).append("\n")
							.toString());
					System.out.println(new StringBuffer("smsContent:").append(smsContent)
							.append("\n").toString());
					System.out.println(new StringBuffer("addSerial:").append(addSerial).append("\n")
							.toString());
					System.out.println(new StringBuffer("smsContentLength:").append(
							(smsContent == null ? 0 : smsContent.length())).append(" permit is :").append(
							MAX_SMS_CONTENT_LENGTH).append("\n").toString());
					System.out.println(new StringBuffer("addSerialLenth:").append(
							(addSerial == null ? 0 : addSerial.length())).append(" permit is :").append(
							MAX_SMS_CONTENT_LENGTH).append("\n").toString());
				}
				return false;
			}		 
		} else {
			if (mobiles == null || smsContent == null || addSerial == null
					|| smsContent.length() > MAX_English_SMS_CONTENT_LENGTH
					|| addSerial.length() > maxAddSerialLength) {
				if (debug) {
					System.out.println(new StringBuffer("mobiles:").append(mobiles).append("\n")
							.toString());
					System.out.println(new StringBuffer("smsContent:").append(smsContent)
							.append("\n").toString());
					System.out.println(new StringBuffer("addSerial:").append(addSerial).append("\n")
							.toString());
					System.out.println(new StringBuffer("smsContentLength:").append(
							(smsContent == null ? 0 : smsContent.length())).append(" permit is :").append(
							MAX_English_SMS_CONTENT_LENGTH).append("\n").toString());
					System.out.println(new StringBuffer("addSerialLenth:").append(
							(addSerial == null ? 0 : addSerial.length())).append(" permit is :").append(
							MAX_English_SMS_CONTENT_LENGTH).append("\n").toString());
				}
				return false;
			} 
		}
		// Null means either no number survived parseTels or more than MAX_SMSCOUNT did.
		Tels tels = getMobiles(mobiles, MAX_SMSCOUNT);
		if (tels == null) {
			System.out.println(new StringBuffer("parseMobiles error:").append(mobiles).append("\n")
					.append("permit MaxNum is ").append(MAX_SMSCOUNT).toString());
			return false;
		}
		// Conversion runs after the length check and doubles apostrophes, so the text that is sent
		// can be longer than the text that was checked.
		smsContent = toGBKString(smsContent,srcCharset);
		if (smsContent==null){
			if (debug){
				System.out.println(new StringBuffer("smsContent conver error ,srcContent:").append(smsContent).append("\n srcCharset:").append(srcCharset).toString());
			}
			return false;
		}
		String commandid = "/0XC005";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serial=").append(softwareSerialNo).toString();
		content += new StringBuffer("&hdserial=").append(softwarePass).toString();
		content += new StringBuffer("&addserial=").append((addSerial == null) ? "" : addSerial)
				.toString();
		// Only smscontent is URL-encoded, as GBK bytes; the serial, addSerial and number list go
		// in as they are.
		content += new StringBuffer("&smscontent=").append(URLEncoder.encode(smsContent, Charset.forName(SMS_CONTENT_CHARSET))).toString();
		content += new StringBuffer("&smscount=").append(tels.getCount()).toString();
		// Comma-joined number list built by composeTel, with smscount giving how many it holds.
		content += new StringBuffer("&smsmobile=").append(tels.getTels()).toString();
		content += new StringBuffer("&commandid=").append(commandid).toString();
		content += new StringBuffer("&sequenceid=").append(sequenceid).toString();
		PostMethod pm = new PostMethod(serverAddres);
		// findThreadCondition finds no threadLimit row for 49157, so this call and the matching
		// end call return without waiting or counting.
		processThreadControl(49157L);
		int errorCode = sendMessage(pm, content, "/0XC005");
		if (errorCode != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("sendSms error ,code is").append(errorCode)
					.toString());
			processThreadControlEnd(49157L);
			return false;
		}
		try {
			return getCommonResult(pm.getResponseBodyAsString()) == 0;
		} catch (java.io.IOException ex1) {
			if (debug)
				ex1.printStackTrace();
			return false;

		}  finally{
			processThreadControlEnd(49157L);
		}

	}

	/**
	 * Uses an empty addSerial, which passes the length check.
	 */
	public boolean sendSMS(String mobiles[], String smsContent) {
		return sendSMS(mobiles, smsContent, "");
	}

	public boolean sendSMSEx(String mobiles[], String smsContent,String srcCharset) {
		return sendSMSEx(mobiles, smsContent, "",srcCharset);
	}
 
	public boolean sendScheduledSMS(String mobiles[], String smsContent, String sendTime,
			String addSerial) {		
		return sendScheduledSMSEx(mobiles,smsContent, sendTime,addSerial,null);
	}

	/**
	 * Applies the same checks as sendSMSEx and also requires sendTime to pass isValidDate, then
	 * posts the scheduled command with sendtime inserted as given.
	 */
	public boolean sendScheduledSMSEx(String mobiles[], String smsContent, String sendTime,
			String addSerial,String srcCharset) {		
		int intChFlag = isChinese(smsContent);
		if (intChFlag == 1) {
			if (mobiles == null || smsContent == null || addSerial == null
					|| smsContent.length() > MAX_SMS_CONTENT_LENGTH
					|| addSerial.length() > maxAddSerialLength) {
				if (debug) {
					System.out.println(new StringBuffer("mobiles:").append(mobiles).append("\n")
							.toString());
					System.out.println(new StringBuffer("smsContent:").append(smsContent)
							.append("\n").toString());
					System.out.println(new StringBuffer("addSerial:").append(addSerial).append("\n")
							.toString());
					System.out.println(new StringBuffer("smsContentLength:").append(
							(smsContent == null ? 0 : smsContent.length())).append(" permit is :").append(
							MAX_SMS_CONTENT_LENGTH).append("\n").toString());
					System.out.println(new StringBuffer("addSerialLenth:").append(
							(addSerial == null ? 0 : addSerial.length())).append(" permit is :").append(
							MAX_SMS_CONTENT_LENGTH).append("\n").toString());
				}
				return false;
			}		 
		} else {
			if (mobiles == null || smsContent == null || addSerial == null
					|| smsContent.length() > MAX_English_SMS_CONTENT_LENGTH
					|| addSerial.length() > maxAddSerialLength) {
				if (debug) {
					System.out.println(new StringBuffer("mobiles:").append(mobiles).append("\n")
							.toString());
					System.out.println(new StringBuffer("smsContent:").append(smsContent)
							.append("\n").toString());
					System.out.println(new StringBuffer("addSerial:").append(addSerial).append("\n")
							.toString());
					System.out.println(new StringBuffer("smsContentLength:").append(
							(smsContent == null ? 0 : smsContent.length())).append(" permit is :").append(
							MAX_English_SMS_CONTENT_LENGTH).append("\n").toString());
					System.out.println(new StringBuffer("addSerialLenth:").append(
							(addSerial == null ? 0 : addSerial.length())).append(" permit is :").append(
							MAX_English_SMS_CONTENT_LENGTH).append("\n").toString());
				}
				return false;
			} 
		}
		double balance = 0.0;
		// sendTime must be non-null here, because isValidDate trims it directly.
		if (!isValidDate(sendTime)) {
			if (debug) {
				System.out.println(new StringBuffer(
						"time is inValid ,please Check Time:").append(sendTime).append("\n")
						.append("1.time must above system time\n").append(
								"2.time must within 2 years ,not above").toString());
			}
			return false;
		}
		Tels tels = getMobiles(mobiles, MAX_SMSCOUNT);
		if (tels == null) {
			if (debug) {
				System.out.println(new StringBuffer("parseMobiles error:").append(mobiles).append(
						"\n").append("permit MaxNum is ").append(
						MAX_SMSCOUNT).toString());
			}
			return false;
		}
		smsContent = toGBKString(smsContent,srcCharset);
		if (smsContent==null){
			if (debug){
				System.out.println(new StringBuffer("smsContent conver error ,srcContent:").append(smsContent).append("\n srcCharset:").append(srcCharset).toString());
			}
			return false;
		}
		String commandid = "/0XC006";
		String sequenceid = getSeqID();

		String content = new StringBuffer("serial=").append(softwareSerialNo).toString();
		content += new StringBuffer("&hdserial=").append(softwarePass).toString();
		content += new StringBuffer("&addserial=").append((addSerial == null) ? "" : addSerial)
				.toString();
		content += new StringBuffer("&sendtime=").append(sendTime).toString();
		content += new StringBuffer("&smscontent=").append(URLEncoder.encode(smsContent, Charset.forName(SMS_CONTENT_CHARSET))).toString();
		content += new StringBuffer("&smscount=").append(tels.getCount()).toString();
		content += new StringBuffer("&smsmobile=").append(tels.getTels()).toString();
		content += new StringBuffer("&commandid=").append(commandid).toString();
		content += new StringBuffer("&sequenceid=").append(sequenceid).toString();

		PostMethod pm = new PostMethod(serverAddres);
		// 49158 also has no threadLimit row, so this command is never delayed.
		processThreadControl(49158L);
		int errorCode = sendMessage(pm, content, "/0XC006");
		if (errorCode != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("sendSchSms error ,code is").append(errorCode)
					.toString());
			processThreadControlEnd(49158L);
			return false;
		}
		try {
			return getCommonResult(pm.getResponseBodyAsString()) == 0;
		} catch (java.io.IOException ex1) {
			if (debug)
				ex1.printStackTrace();
			return false;

		}  finally{
			processThreadControlEnd(49158L);
		}

	}

	public boolean sendScheduledSMS(String mobiles[], String smsContent, String sendTime) {

		return sendScheduledSMS(mobiles, smsContent, sendTime, "");

	}

	public boolean sendScheduledSMSEx(String mobiles[], String smsContent, String sendTime,String srcCharset) {

		return sendScheduledSMSEx(mobiles, smsContent, sendTime, "",srcCharset);

	}


	/**
	 * Fetches pages through getMOEx until a page reports no further page, copying each page's
	 * items into one list. Returns null if the first page fails. If a later page fails, the items
	 * gathered so far are returned. An empty page that still reports havenext keeps the loop
	 * going.
	 */
	public ArrayList getMO() {
		ArrayList moAList = null;
		UtilList ul = null;
		do {
			ul = getMOEx();
			if (ul == null)
				return moAList;
			if (moAList == null)
				moAList = new ArrayList();
			for (int i = 0; i < ul.size(); i++)
				moAList.add(ul.get(i));
		} while (ul.isHaveNext());
		return moAList;
	}

	/**
	 * Fetches one page of inbound messages. NumberFormatException is caught as well because
	 * getMOFromXML parses counts that come out null or non-numeric when the reply lacks them.
	 */
	public UtilList getMOEx() {
		String commandid = "/0XC007";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content += new StringBuffer("&hdserial=").append(softwarePass).toString();
		content += new StringBuffer("&commandid=").append(commandid).toString();
		content += new StringBuffer("&sequenceid=").append(sequenceid).toString();
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49159L);
		int errorCode = sendMessage(pm, content, "/0XC007");
		if (errorCode != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("getMOEx error ,code is").append(errorCode)
					.toString());
			processThreadControlEnd(49159L);
			return null;
		}
		try {
			return getMOFromXML(pm.getResponseBodyAsString());
		} catch (java.io.IOException | NumberFormatException ex1) {
			if (debug)
				ex1.printStackTrace();
			return null;
		}  finally{
			processThreadControlEnd(49159L);
		}

	}

	/**
	 * A number that Validation.validMobileNum rejects returns false before any request; an
	 * accepted number is sent as the mobile field.
	 */
	public boolean setMOForward(String forwardMobile) {
		if (!Validation.validMobileNum(forwardMobile)) {
			if (debug)
				System.out.println(new StringBuffer("setMOForward :").append(forwardMobile).append(
						" is invalid mobile").toString());
			return false;
		}
		String commandid = "/0XC008";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serial=").append(softwareSerialNo).toString();
		content += new StringBuffer("&servicetypeid=").append(serviceType).toString();
		content += new StringBuffer("&hdserial=").append(softwarePass).toString();
		content += new StringBuffer("&mobile=").append(forwardMobile).toString();
		content += new StringBuffer("&commandid=").append(commandid).toString();
		content += new StringBuffer("&sequenceid=").append(sequenceid).toString();
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49160L);
		int errorCode = sendMessage(pm, content, "/0XC008");
		if (errorCode != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("setMOForward error ,code is").append(errorCode)
					.toString());
			processThreadControlEnd(49160L);
			return false;
		}
		try {
			return getCommonResult(pm.getResponseBodyAsString()) == 0;
		} catch (java.io.IOException ex1) {
			if (debug)
				ex1.printStackTrace();
			return false;

		} finally{
			processThreadControlEnd(49160L);
		}

	}

	/**
	 * Invalid numbers are dropped by parseTels, and false is returned if none remain or if more
	 * than 10 remain.
	 */
	public boolean setMOForwardEx(String[] forwardMobile) {
		if (forwardMobile == null) {
			if (debug)
				System.out.println("setMOForwardEx forwardMobile is null");
			return false;
		}
		String[] tels = parseTels(forwardMobile);
		if (tels == null) {
			if (debug)
				System.out.println(new StringBuffer("setMOForwardEx parseTels error! null")
						.append("\n").append("forwardMobile:").append(forwardMobile).toString());
			return false;
		}
		if (tels.length > MAX_SMS_TRANS_COUNT) {
			if (debug)
				System.out.println(new StringBuffer(
						"setMOForwardEx forwardMobile is exceed permitNumber").append("\n").append(
						"permit is :").append(MAX_SMS_TRANS_COUNT).append(" and now is :").append(
						tels.length).toString());
			return false;
		}
		String commandid = "/0XC009";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serial=").append(softwareSerialNo).toString();
		content += new StringBuffer("&servicetypeid=").append(serviceType).toString();
		content += new StringBuffer("&hdserial=").append(softwarePass).toString();
		// The isentitytrans flag is always sent as 1 by this method.
		content += new StringBuffer("&isentitytrans=").append('1').toString();
		// Always emits ten fields named mobile, mobile1 … mobile9 and fills unused ones with empty
		// values. With numbers a and b the body gets mobile=a&mobile1=b&mobile2= and so on through
		// mobile9=.
		for (int i = 0; i < MAX_SMS_TRANS_COUNT; i++)
			content += new StringBuffer("&mobile").append(i == 0 ? "" : i).append("=").append(
					i < tels.length ? tels[i] : "").toString();
		content += new StringBuffer("&commandid=").append(commandid).toString();
		content += new StringBuffer("&sequenceid=").append(sequenceid).toString();
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49161L);
		int errorCode = sendMessage(pm, content, "/0XC009");
		if (errorCode != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("setMOForward error ,code is").append(errorCode)
					.toString());
			processThreadControlEnd(49161L);
			return false;
		}
		try {
			return getCommonResult(pm.getResponseBodyAsString()) == 0;
		} catch (java.io.IOException ex1) {
			if (debug)
				ex1.printStackTrace();
			return false;

		} finally{
			processThreadControlEnd(49161L);
		}

	}

	/**
	 * Sends the cancel command with no numbers; true only when the result is 0.
	 */
	public boolean cancelMOForward() {
		String commandid = "/0XC00A";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serial=").append(softwareSerialNo).toString();
		content += new StringBuffer("&servicetypeid=").append(serviceType).toString();
		content += new StringBuffer("&hdserial=").append(softwarePass).toString();
		content += new StringBuffer("&commandid=").append(commandid).toString();
		content += new StringBuffer("&sequenceid=").append(sequenceid).toString();
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49162L);
		int errorCode = sendMessage(pm, content, "/0XC00A");
		if (errorCode != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("cancelMOForward error code is :").append(
					errorCode).toString());
			processThreadControlEnd(49162L);
			return false;
		}
		try {
			return getCommonResult(pm.getResponseBodyAsString()) == 0;
		} catch (java.io.IOException ex1) {
			if (debug)
				ex1.printStackTrace();
			return false;

		} finally{
			processThreadControlEnd(49162L);
		}

	}

	/**
	 * Returns the eachfee value as a float, or 0 on any failure; this method prints no stack trace
	 * for a read error, even in debug mode.
	 */
	public float getEachFee() {
		float fee = 0;

		String commandid = "/0XC00B";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content += new StringBuffer("&servicetypeid=").append(serviceType).toString();
		content += new StringBuffer("&hdserial=").append(softwarePass).toString();
		content += new StringBuffer("&commandid=").append(commandid).toString();
		content += new StringBuffer("&sequenceid=").append(sequenceid).toString();
		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49163L);
		int errorCode = sendMessage(pm, content, "/0XC00B");
		if (errorCode != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("getEachFee error,code is").append(errorCode)
					.toString());
			processThreadControlEnd(49163L);
			return fee;
		}
		try {
			fee = getEachFee(pm.getResponseBodyAsString());
		} catch (java.io.IOException ex1) {
			// The finally block still runs after this return, so the throttle slot is released.
			return fee;
		} finally{
			processThreadControlEnd(49163L);
		}
		return fee;
	}

	/**
	 * Returns the raw result code rather than a boolean; -1 covers an HTTP failure, an unreadable
	 * body and an unparsable result alike.
	 */
	public int logout() {

		String commandid = "/0XC00C";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content += new StringBuffer("&servicetypeid=").append(serviceType).toString();
		content += new StringBuffer("&hdserial=").append(softwarePass).toString();
		content += new StringBuffer("&commandid=").append(commandid).toString();
		content += new StringBuffer("&sequenceid=").append(sequenceid).toString();

		PostMethod pm = new PostMethod(serverAddres);

		processThreadControl(49164L);

		int errorCode = sendMessage(pm, content, "/0XC00C");

		if (errorCode != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("logout error ,code is").append(errorCode)
					.toString());
			processThreadControlEnd(49164L);
			return -1;
		}
		try {
			return getCommonResult(pm.getResponseBodyAsString());
		} catch (java.io.IOException ex1) {
			if (debug)
				ex1.printStackTrace();
			return -1;
		}  finally{
			processThreadControlEnd(49164L);
		}

	}

	/**
	 * Fetches one batch of status reports. A missing or malformed count or numeric field in the
	 * reply surfaces as NumberFormatException and yields null.
	 */
	public UtilList getReportEx() {

		String commandid = "/0XC012";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content += new StringBuffer("&hdserial=").append(softwarePass).toString();
		content += new StringBuffer("&commandid=").append(commandid).toString();
		content += new StringBuffer("&sequenceid=").append(sequenceid).toString();

		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49170L);
		int errorCode = sendMessage(pm, content, "/0XC012");
		if (errorCode != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("getReportEx error ,code is").append(errorCode)
					.toString());
			processThreadControlEnd(49170L);
			return null;
		}
		try {
			return getStatusReportFromXML(pm.getResponseBodyAsString());
		} catch (java.io.IOException | NumberFormatException ex1) {
			if (debug)
				ex1.printStackTrace();
			return null;
		}  finally{
			processThreadControlEnd(49170L);
		}

	}

	/**
	 * Sends the serial password without hdserial and returns the text of the servicecode element.
	 * It returns null on an HTTP failure, a read error or when the tag is absent.
	 */
	public String getServiceCode(String serialPassword) {
		String commandid = "/0xC010";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content += new StringBuffer("&serialpwd=").append(serialPassword).toString();
		content += new StringBuffer("&commandid=").append(commandid).toString();
		content += new StringBuffer("&sequenceid=").append(sequenceid).toString();

		PostMethod pm = new PostMethod(serverAddres);
		processThreadControl(49168L);
		int errorCode = sendMessage(pm, content, "/0xC010");

		if (errorCode != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("getServiceCode error ,code is").append(errorCode)
					.toString());
			processThreadControlEnd(49168L);
			return null;
		}
		try {
			return getServiceCodeXML(pm.getResponseBodyAsString());
		} catch (java.io.IOException ex1) {
			if (debug)
				ex1.printStackTrace();
			return null;
		}  finally{
			processThreadControlEnd(49168L);
		}

	}

	/**
	 * Combines parseTels and composeTel into a Tels holding the count and the joined list. Returns
	 * null when nothing is valid or when the count exceeds maxCount; for example, 1001 valid
	 * numbers with a maxCount of 1000 give null.
	 */
	private Tels getMobiles(String mobiles[], int maxCount) {

		String telArray[] = parseTels(mobiles);

		if (telArray == null)
			return null;

		int len = telArray.length;
		if (len > maxCount)
			return null;

		Tels tl = new Tels();
		tl.setCount(len);
		tl.setTels(composeTel(telArray));
		return tl;

	}

	/**
	 * Keeps the numbers accepted by Validation.validMobileNum, in their original order, in an
	 * array of exact size. Returns null when none pass. mobiles itself must be non-null.
	 */
	private String[] parseTels(String mobiles[]) {

		String tels[] = new String[mobiles.length];
		int len = 0;
		for (int i = 0; i < mobiles.length; i++) {
			if (Validation.validMobileNum(mobiles[i])) {
				tels[len] = mobiles[i];
				len++;
			}

		}

		if (len == 0)
			return null;

		String finalTels[] = new String[len];

		// Copies the first len kept entries from back to front, so finalTels holds them in the
		// same order as tels.
		while (--len >= 0) {
			finalTels[len] = tels[len];
		}

		return finalTels;
	}

	/**
	 * Joins numbers with commas in reverse order: for {a, b, c} the loop appends "c," and then
	 * "b,", and the final line adds a, giving "c,b,a". A single entry is returned alone. It
	 * expects at least one entry, and parseTels never returns an empty array.
	 */
	private String composeTel(String[] tels) {
		if (tels == null)
			return null;
		int len = tels.length;
		String filteredTels = "";
		while (--len > 0) {
			filteredTels += new StringBuffer(String.valueOf(tels[len])).append(delimiter).toString();
		}
		filteredTels += new StringBuffer(String.valueOf(tels[len])).toString();
		return filteredTels;
	}

	/**
	 * Accepts a time whose digits, after spaces, colons and hyphens are removed, match a
	 * 14-character pattern starting with 20; the yyyy-MM-dd HH:mm:ss layout fits. After that, only
	 * year, month and day are compared and the time of day is not checked.
	 */
	private boolean isValidDate(String dateString) {

		String dateStringTemp = dateString.trim().replaceAll(" ", "").
				replaceAll(":", "").replaceAll("-", "");
		// Four-digit year from 2000, month digits [0-1][0-9], a first day digit of 0-3, then seven
		// digits covering the second day digit and hhmmss: 14 characters in total.
		String regexString = "20[0-9]{2}[0-1][0-9]{1}[0-3]{1}[0-9]{7}";
		if (!Pattern.matches(regexString, dateStringTemp.subSequence(0,
				dateStringTemp.length())))
			return false;
		else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			Date nowDate = null;
			String temp = sdf.format(new Date());
			String yearNow = temp.substring(0, 4);
			String monthNow = temp.substring(5, 7);
			String dayNow = temp.substring(8, 10);

			// Today's date is rebuilt from formatted text with the Date(int,int,int) constructor,
			// and the send date is built the same way, so only their relative order and year
			// difference matter.
			nowDate = new Date(Integer.parseInt(yearNow), Integer.parseInt(monthNow), Integer
					.parseInt(dayNow));

			String year = dateStringTemp.substring(0, 4);
			String month = dateStringTemp.substring(4, 6);
			String day = dateStringTemp.substring(6, 8);

			Date compDate = new Date(Integer.parseInt(year), Integer.parseInt(month), Integer
					.parseInt(day));

			// A day earlier than today fails, while today itself passes.
			if (compDate.before(nowDate))
				return false;

			// A year difference above 1 fails: next year passes in any month, and the year after
			// that fails.
			if ((compDate.getYear() - nowDate.getYear()) > 1)
				return false;

			return true;
		}
	}

	/**
	 * Returns null for null or empty content. Without srcCharset the text is encoded to GBK and
	 * decoded back, so characters GBK cannot hold become the charset's replacement. With
	 * srcCharset it first round-trips through that charset. On an exception the trace is printed
	 * and whatever converted holds at that moment is returned.
	 */
	private String toGBKString(String smscontent,String srcCharset) {
		byte[] srcBytes = null;
		String converted = null;
		
		if (smscontent==null || smscontent.length()==0)
			return null;
	
		 
		try {
			
			if (srcCharset==null){
				converted = new String(smscontent.getBytes(SMS_CONTENT_CHARSET), SMS_CONTENT_CHARSET);
			}else{		 
				srcBytes = smscontent.getBytes(srcCharset);
				converted = new String(srcBytes, srcCharset);
				converted = new String(converted.getBytes(SMS_CONTENT_CHARSET),SMS_CONTENT_CHARSET);
			}
			if (converted==null)
				return null;
			// Single quotes are doubled, so it's becomes it''s.
			converted = converted.replaceAll("'", "''");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return converted;
	}

	/**
	 * Returns -1 whenever the result tag is missing (null text) or is not an integer, so callers
	 * can test == 0 for success.
	 */
	private int getCommonResult(String response) {

		try {
			return Integer.parseInt(parseXMLElmentText(XML_RESULT, response));
		} catch (Exception ex) {
		}
		return -1;
	}

	/**
	 * Returns 0 when the result tag is missing or is not a number, the same value a real zero
	 * balance gives.
	 */
	private double getBalanceResult(String response) {

		try {
			return Double.parseDouble(parseXMLElmentText(XML_RESULT, response));
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * Returns 0 when the eachfee tag is missing or is not a float.
	 */
	private float getEachFee(String response) {
		try {
			return Float.parseFloat(parseXMLElmentText(XML_EACHFEE, response));
		} catch (Exception ex) {

		}
		return 0;
	}

	/**
	 * Reads smscount, then for each message takes the first smsmobile, addiserial, addserialrecv,
	 * smscontent and smstime element and cuts it from the working string, so the next pass sees
	 * the next message's tags. The fields line up only if the reply repeats those tags once per
	 * message. A null response yields an empty list without the havenext flag being set.
	 */
	private UtilList getMOFromXML(String response) {
		UtilList ul = new UtilList();
		if (response == null)
			return ul;
		// A missing smscount makes parseInt throw NumberFormatException, which getMOEx catches.
		int smscount = Integer.parseInt(getSingleElment("smscount", response));
		if (smscount == 0)
			return ul;

		for (int i = 0; i < smscount; i++) {

			String smsMobile = null;
			String addSerial = null;
			String addSerialRev = null;
			String smsContent = null;
			String sentTime = null;

			MO mo = new MO();

			smsMobile = parseXMLElmentText("smsmobile", response);

			mo.setMobileNumber(smsMobile);
			response = deleteXMLFirstElement("smsmobile", response);

			addSerial = parseXMLElmentText("addiserial", response);
			mo.setAddSerial(addSerial);
			response = deleteXMLFirstElement("addiserial", response);

			addSerialRev = parseXMLElmentText("addserialrecv", response);
			mo.setAddSerialRev(addSerialRev);
			response = deleteXMLFirstElement("addserialrecv", response);

			smsContent = parseXMLElmentText("smscontent", response);
			mo.setSmsContent(smsContent);
			response = deleteXMLFirstElement("smscontent", response);

			sentTime = parseXMLElmentText("smstime", response);
			mo.setSentTime(sentTime);
			response = deleteXMLFirstElement("smstime", response);

			ul.add(mo);

		}
		// havenext is read from what remains after all message elements were cut out; a value of 1
		// tells getMO to request another page.
		ul.setHaveNext(Integer.parseInt(getSingleElment("havenext", response)) == 1);
		return ul;

	}

	/**
	 * Same cut-as-you-go parsing as getMOFromXML, driven by reportcount and applied to eight
	 * report fields. sequenceid is parsed as a long and reporttype as an int, and either failing
	 * throws to getReportEx. response must be non-null.
	 */
	private UtilList getStatusReportFromXML(String response) {

		UtilList ul = new UtilList();
		StatusReport mo = null;

		int smscount = Integer.parseInt(getSingleElment("reportcount", response));
		for (int i = 0; i < smscount; i++) {

			mo = new StatusReport();
			mo.setSeqID(Long.parseLong(parseXMLElmentText("sequenceid", response)));

			response = deleteXMLFirstElement("sequenceid", response);

			mo.setMobile(parseXMLElmentText("mobile", response));
			response = deleteXMLFirstElement("mobile", response);
			mo.setSubmitDate(parseXMLElmentText("submitdate", response));
			response = deleteXMLFirstElement("submitdate", response);
			mo.setReceiveDate(parseXMLElmentText("recieverdate", response));
			response = deleteXMLFirstElement("recieverdate", response);
			mo.setErrorCode(parseXMLElmentText("errorcode", response));
			response = deleteXMLFirstElement("errorcode", response);
			mo.setMemo(parseXMLElmentText("memo", response));
			response = deleteXMLFirstElement("memo", response);
			mo.setServiceCodeAdd(parseXMLElmentText("servicecodeadd", response));
			response = deleteXMLFirstElement("servicecodeadd", response);
			mo.setReportStatus(Integer.parseInt(parseXMLElmentText("reporttype", response)));
			response = deleteXMLFirstElement("reporttype", response);
			ul.add(mo);

		}

		ul.setHaveNext(Integer.parseInt(getSingleElment("havenext", response)) == 1);

		return ul;

	}

	/**
	 * Clears the client's HttpState, dropping any credentials stored earlier, then registers
	 * username and password credentials for that proxy host and port. The proxy route itself is
	 * set separately by setProxy.
	 */
	public void setProxyBasicAndDegist(String proxyAddress, int proxyPort, String userName,
			String userPassword) {
		api.getState().clear();
		api.getState().setProxyCredentials(new AuthScope(proxyAddress, proxyPort),
				new UsernamePasswordCredentials(userName, userPassword));

	}

	/**
	 * Like setProxyBasicAndDegist, but stores NTCredentials that also carry the workstation host
	 * and domain.
	 */
	public void setProxyNTML(String proxyAddress, int proxyPort, String userName,
			String userPassword, String host, String domain) {
		api.getState().clear();
		api.getState().setProxyCredentials(new AuthScope(proxyAddress, proxyPort),
				new NTCredentials(userName, userPassword, host, domain));

	}

	/**
	 * Routes later requests through the given proxy via the client's host configuration; pair it
	 * with one of the credential methods when the proxy needs authentication.
	 */
	public void setProxy(String proxyAddress, int proxyPort) {
		api.getHostConfiguration().setProxy(proxyAddress, proxyPort);

	}

	private String getSingleElment(String element, String response) {
		return parseXMLElmentText(element, response);
	}
	
	
	private String setXMLElementHead(String element) {
		return new StringBuffer("<").append(element).append(">").toString();
	}

	private String setXMLElementEnd(String element) {
		return new StringBuffer("</").append(element).append(">").toString();
	}

	/**
	 * Returns the text between the first opening tag and the first closing tag of that name, or
	 * null when either is absent. For example, result on "<result>0</result>" gives "0". Tags must
	 * appear exactly as <name>, and src must be non-null.
	 */
	private String parseXMLElmentText(String elment, String src) {

		int indexOfStart = src.indexOf(setXMLElementHead(elment));
		int indexOfEnd = src.indexOf(setXMLElementEnd(elment));
		if (indexOfStart != -1 && indexOfEnd != -1)
			return src.substring(indexOfStart + setXMLElementHead(elment).length(), indexOfEnd);
		return null;
	}

	/**
	 * Removes everything from the first opening tag through the end of the first closing tag. For
	 * "<a>1</a><a>2</a>" and a it returns "<a>2</a>", so repeated calls walk through repeated
	 * elements.
	 */
	private String deleteXMLFirstElement(String elment, String src) {

		int indexOfStart = src.indexOf(setXMLElementHead(elment));
		int indexOfEnd = src.indexOf(setXMLElementEnd(elment)) + setXMLElementEnd(elment).length();
		if (indexOfStart != -1 && indexOfEnd != -1)
			return new StringBuffer(src.substring(0, indexOfStart)).append(
					src.substring(indexOfEnd)).toString();
		return null;
	}

	/**
	 * Sets the request URI to the command path and the body to the form string, then runs the
	 * request on the shared client. Returns the HTTP status, or -1 on IOException; callers treat
	 * anything other than 200 as failure.
	 */
	private int sendMessage(PostMethod pm, String message, String uri) {
		try {
			pm.setURI(new URI(uri));
			pm.setRequestBody(message);
			return api.executeMethod(pm);

		} catch (java.io.IOException ex) {
			if (debug)
				ex.printStackTrace();
			return -1;
		}

	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getVersion(){
		return VERSION;
	}

	/**
	 * -100参数mobiles为空<br>
	 * -101参数content为空<br>
	 * -102参数content长度超过限制<br>
	 * -103参数schtime格式不正确<br>
	 * -104余额不足<br>
	 * -105手机号码不能大于1000个<br>
	 * -107字符转换异常<br>
	 * -108参数addserial过长<br>
	 */
	public long sendSMSEx2(String mobiles[],String content,String schtime,String charset,String serCodeAdd){
		// Checks run in the listed order, so the first one that fails decides the code. On success
		// it returns the batch sequence id from send; -1 means an HTTP or reply failure, or an
		// exception. Content over 70 characters when isChinese gives 1, or over 140 otherwise,
		// gives -102.
		if (mobiles == null) return -100;
		if (content == null) return -101;
		int intChFlag = isChinese(content);
		if (intChFlag==1)
		{if (content.length()> MAX_SMS_CONTENT_LENGTH)
			return -102;
		}else	
		if (content.length()> MAX_English_SMS_CONTENT_LENGTH)
			return -102;
		// schtime is optional: null sends at once, and any other value must pass isValidDate.
		if (schtime!=null && !isValidDate(schtime)) return -103;
		if (serCodeAdd!=null){
			if (serCodeAdd.length()>maxAddSerialLength) return -108;
		}else{
			// A null serCodeAdd is replaced with an empty string, so send always appends an
			// addserial value.
			serCodeAdd = "";
		}
		content = toGBKString(content,charset);
		if (content==null) return -107;
		// getBalanceIn returns 0.0 when its own request fails, so an unreachable server also
		// yields -104 here.
		if (getBalanceIn() <=0) return -104;
		Tels tels = getMobiles(mobiles, MAX_SMSCOUNT);
		if (tels==null){
			return -105;
		}
		// Only send is throttled; the balance query above runs outside this slot.
		processThreadControl(49158L);
		try{
			return send(tels,serCodeAdd,schtime,content,charset);
		}catch(Exception ex){
			System.out.println(ex.getMessage());
			return -1;
		}finally{
			processThreadControlEnd(49158L);
		}
	}

	/**
	 * @return seqID 批次号，失败返回 -1
	 */
	private long send(Tels tels,String serviceCodeAdd,String sendTime,String smsContent,String srcCharset){
		// Uses the scheduled command and adds the sendtime field only when sendTime is non-null.
		// If the reply's result is 0, it returns the generated sequence id as a long.
		boolean issch = false;
		String commandid = null;
		String sequenceid = getSeqID();

		if (sendTime != null){
			issch = true;
			commandid = "/0XC006";
		}else 	commandid = "/0XC005";

		String content = new StringBuffer("serial=").append(softwareSerialNo).toString();
		content += new StringBuffer("&hdserial=").append(softwarePass).toString();
		content += new StringBuffer("&addserial=").append(serviceCodeAdd).toString();
		if (issch){
			content += new StringBuffer("&sendtime=").append(sendTime).toString();
		}
		content += new StringBuffer("&smscontent=").append(URLEncoder.encode(smsContent, Charset.forName(SMS_CONTENT_CHARSET))).toString();
		content += new StringBuffer("&smscount=").append(tels.getCount()).toString();
		content += new StringBuffer("&smsmobile=").append(tels.getTels()).toString();
		content += new StringBuffer("&commandid=").append(commandid).toString();
		content += new StringBuffer("&sequenceid=").append(sequenceid).toString();
		PostMethod pm = new PostMethod(serverAddres);
		int errorCode = sendMessage(pm, content, commandid);
		if (errorCode != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("sendSchSms error ,code is").append(errorCode)
					.toString());
			return -1;
		}
		try {
			// Any leading zero from the day part is lost in the long, so 0912300507 becomes
			// 912300507.
			return getCommonResult(pm.getResponseBodyAsString()) == 0 ? Long.parseLong(sequenceid) : -1;
		} catch (java.io.IOException ex1) {
			if (debug)
				ex1.printStackTrace();
			return -1;
		}
	}

	/**
	 * Builds an id from day of month, hour (kk, 1–24), minute and second, followed by the shared
	 * counter as two digits. The counter is incremented before use and wraps to 0 after 99: the
	 * first call gives the suffix 01, and the call after 99 gives 00. Two ids made in the same
	 * second differ only in that suffix.
	 */
	private static synchronized String getSeqID(){
		SequenceNum = SequenceNum +1;
		if (SequenceNum >99) SequenceNum=0;
		SimpleDateFormat sdf = new SimpleDateFormat("ddkkmmss");
		String temp = sdf.format(new Date());
		if (SequenceNum<10) temp +="0"+ SequenceNum;
		else temp += SequenceNum;
		return temp;
	}

	private String getServiceCodeXML(String response) {
		return parseXMLElmentText(XML_SERVICECODE, response);
	}

	/**
	 * Linear search of each row's first column; returns the row index, or -1 when the command has
	 * no row.
	 */
	private int findThreadCondition(long command){
		for (int i=0;i< threadLimit.length;i++){
			if (command == threadLimit[i][0]) return i;
		}
		return -1;
	}

	/**
	 * Reads the command's running count and increments it under the table lock. The first caller,
	 * with count 0, waits out the rest of the interval since the last recorded start; with a 1000
	 * ms interval and 400 ms elapsed it sleeps 600 ms. Later concurrent callers sleep count ×
	 * interval ÷ divisor, which is 2000 ms for count 2. A command with no row returns at once.
	 */
	private void processThreadControl(long command){
		try {
			int index = findThreadCondition(command);
			if (index == -1) return;
			long count;
			synchronized (threadLimit) {
				// The post-increment hands back the count from before this caller, and that value
				// picks the branch below.
				count = threadLimit[index][3]++;
			}
			if (count==0){
				long crttime = System.currentTimeMillis();
				long divide = (crttime - threadLimit[index][1]);
				if (divide >= threadLimit[index][2]) {
					// The interval has already passed, so the caller only records its start time
					// and proceeds without sleeping.
					threadLimit[index][1] = crttime;
					return;
				}
				// With divisor 1 the caller sleeps the full remainder of the interval.
				Thread.sleep((threadLimit[index][2] - divide) / threadLimit[index][4]);
				// The recorded start is the time read before sleeping, not the time the sleep
				// ends.
				threadLimit[index][1] = crttime;				 
			}else{
				long sleeptime = (count * threadLimit[index][2] / threadLimit[index][4]);
				Thread.sleep(sleeptime);
			}	
		 
		} catch (InterruptedException e) {		
			// Restores the interrupt flag so callers can still see it; the request itself goes
			// ahead.
			Thread.currentThread().interrupt();
		}

	}

	/**
	 * Decrements the running count under the same lock; it must be called once per
	 * processThreadControl with the same command.
	 */
	private void processThreadControlEnd(long command){
		int index = findThreadCondition(command);
		if (index == -1) return;
		synchronized (threadLimit) {
			threadLimit[index][3]--;
		}
	}

	/**
	 * Same balance query as getBalance but with no throttling; it returns 0.0 on an HTTP failure,
	 * a read error or an unparsable value.
	 */
	private double getBalanceIn() {
		double balance = 0.0;
		String commandid = "/0XC003";
		String sequenceid = getSeqID();
		String content = new StringBuffer("serialid=").append(softwareSerialNo).toString();
		content += new StringBuffer("&hdserial=").append(softwarePass).toString();
		content += new StringBuffer("&commandid=").append(commandid).toString();
		content += new StringBuffer("&sequenceid=").append(sequenceid).toString();
		PostMethod pm = new PostMethod(serverAddres);
		int errorCode = sendMessage(pm, content, "/0XC003");
		if (errorCode != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("getBalance error,code is ").append(errorCode).toString());
			return balance;
		}
		try {
			balance = getBalanceResult(pm.getResponseBodyAsString());
		} catch (java.io.IOException ex1) {
			if (debug)
				ex1.printStackTrace();
		}
		return balance;
	}
 
}
