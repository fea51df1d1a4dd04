/*
 * Wraps an SMS gateway's form-post protocol over one commons-httpclient HttpClient per instance.
 * Each operation builds a form body from the serial, the hardware serial and a fresh sequence id,
 * posts it, and reads the reply by taking the text between the first matching open and close tags.
 * Most operations wrap the post in throttle and release on one row of the static rateLimits table,
 * so callers of the same command in any instance wait out that command's interval. Send operations
 * check arguments, a live balance, the filtered recipients and the GBK-converted content before
 * posting. Failures come back as false, 0, -1, null or negative codes rather than exceptions.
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

/**
 * Holds per-instance identity and HTTP settings; SequenceNum and rateLimits are static and so
 * shared by every instance in the JVM.
 */
public class Client {
	/**
	 * Trimmed in the constructor and sent as the serialid field, or as serial for the send and
	 * forwarding commands.
	 */
	private String serialId = "";
	/**
	 * Filled from SecurityCode.getSecurityCode() in the constructor and stays empty if that call
	 * throws.
	 */
	private String hdSerial = "";
	/**
	 * Sent by the registration, detail, forwarding, fee and logout commands.
	 */
	private String serviceTypeId = "01";
	/**
	 * The system property metone.server is read when each instance is created, so setting it later
	 * affects only clients built afterwards.
	 */
	private String gatewayUrl = System.getProperty("metone.server", "http://sdk.sms-gateway.example");
	/**
	 * Counts numbers that remain after validation filtering, not the raw array length.
	 */
	private final int maxMobiles = 1000;
	/**
	 * Compared with String.length(), which counts UTF-16 chars, and checked before convertContent
	 * doubles single quotes, so the posted text can be longer.
	 */
	private final int maxContentLength = 70;
	/**
	 * Also fixes how many mobile slots setMOForwardEx always writes into the body.
	 */
	private final int maxForwardMobiles = 10;
	private final String separator = ",";
	private final int maxAddSerialLength = 10;
	/**
	 * Used for the HTTP parameters, for URL-encoding passwords and content, and for the content
	 * round trip in convertContent.
	 */
	private final String charset = "GBK";
	/**
	 * 180000 ms is three minutes and is passed to setTimeout in the constructor.
	 */
	private final int timeoutMillis = 180000;
	/**
	 * Shared by every request of this instance; it stays null if the constructor fails before
	 * creating it.
	 */
	private HttpClient httpClient = null;
	/**
	 * These tag names are public static and not final, so reassigning one changes parsing for
	 * every instance.
	 */
	public static String XML_RESULT = "result";
	public static String XML_EACHFEE = "eachfee";
	public static String XML_SERVICECODE = "servicecode";
	/**
	 * Gates stack traces and most diagnostic prints; several HTTP error messages print regardless.
	 */
	private boolean debug = false;
	private static final String VERSION = "3.0.7";
	/**
	 * Advanced only through nextSequenceId in the code shown, under the class lock.
	 */
	public static long SequenceNum = 0L;
	
	// Per command: { commandId, last request time, interval, pending requests, divisor }
	private static long[][] rateLimits = { 
			{ 49165L, 0L, 30000L, 0L, 1L },
			{ 49164L, 0L, 30000L, 0L, 1L }, 
			{ 49154L, 0L, 30000L, 0L, 1L }, 
			{ 49166L, 0L, 60000L, 0L, 1L }, 
			{ 49160L, 0L, 60000L, 0L, 1L },
			{ 49161L, 0L, 60000L, 0L, 1L }, 
			{ 49162L, 0L, 60000L, 0L, 1L }, 
			{ 49163L, 0L, 60000L, 0L, 1L }, 
			{ 49155L, 0L, 10000L, 0L, 1L }, 
			{ 49159L, 0L, 10000L, 0L, 1L },
			{ 49170L, 0L, 50000L, 0L, 1L }, 
			{ 49156L, 0L, 50000L, 0L, 1L }, 
			{ 49168L, 0L, 60000L, 0L, 1L } };
	
	/**
	 * The serial must be non-null because trim runs before the try; any later exception is only
	 * reported with a printed message.
	 */
	public Client(String serial) {
		this.serialId = serial.trim();
		try {
			this.hdSerial = SecurityCode.getSecurityCode();
			this.httpClient = new HttpClient();
			// GBK is set for both header elements and body content, so the string body is sent as
			// GBK bytes.
			HttpClientParams params = new HttpClientParams();
			params.setHttpElementCharset(charset);
			params.setContentCharset(charset);
			this.httpClient.setParams(params);
			// setTimeout takes the three-minute limit in milliseconds.
			this.httpClient.setTimeout(timeoutMillis);
		} catch (Exception e) {
			System.out.println("init...error!!");
		}
	}
    
	/**
	 * Returns true only when the reply's result tag parses to 0; a null password is sent as the
	 * text "null" because String.valueOf turns null into that text.
	 */
	public boolean registEx(String password) {
		String commandId = "/0XC00D";
		String sequenceId = nextSequenceId();
		String body = new StringBuffer("serialid=").append(this.serialId).toString();
		body = new StringBuffer(body).append("&hdserial=").append(this.hdSerial).toString();
		body = new StringBuffer(body).append("&servicetypeid=").append(this.serviceTypeId).toString();
		body = new StringBuffer(body).append("&serialpwd=").append(URLEncoder.encode(String.valueOf(password), Charset.forName(charset))).toString();
		body = new StringBuffer(body).append("&commandid=").append(commandId).toString();
		body = new StringBuffer(body).append("&sequenceid=").append(sequenceId).toString();
		PostMethod method = new PostMethod(this.gatewayUrl);
		// Command 49165 waits on a 30 s interval row; the matching release must use the same id.
		throttle(49165L);
		int status = post(method, body, "/0XC00D");
    	// This path releases and returns before the try, so the finally block never also runs and
    	// each throttle gets exactly one release.
    	if (status != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("registEx error ,code is").append(status).toString());
			release(49165L);
			return false;
		}
		try {
			// parseResultCode yields -1 for a missing or non-numeric tag, which makes the result
			// false.
			return parseResultCode(method.getResponseBodyAsString()) == 0;
		} catch (IOException e) {
			if (this.debug)
				e.printStackTrace();
		} finally {
			release(49165L);
		}
		return false;	
	}
    
	/**
	 * A null or empty new password is rejected before any request is made; the old password is not
	 * checked locally.
	 */
	public boolean serialPwdUpd(String password, String newPassword) {
		if ((newPassword == null) || (newPassword.equals(""))) {
			System.out.println("serialPwdUpd  null is not permit(password)");
			return false;
		}
		String commandId = "/0XC00E";
		String sequenceId = nextSequenceId();
		String body = new StringBuffer("serialid=").append(this.serialId).toString();
		body = new StringBuffer(body).append("&hdserial=").append(this.hdSerial).toString();
		body = new StringBuffer(body).append("&serialpwd=").append(URLEncoder.encode(String.valueOf(password), Charset.forName(charset))).toString();
		body = new StringBuffer(body).append("&serialpwdnew=").append(URLEncoder.encode(String.valueOf(newPassword), Charset.forName(charset))).toString();
		body = new StringBuffer(body).append("&commandid=").append(commandId).toString();
		body = new StringBuffer(body).append("&sequenceid=").append(sequenceId).toString();
		PostMethod method = new PostMethod(this.gatewayUrl);
		// Command 49166 uses a 60 s interval row.
		throttle(49166L);
		int status = post(method, body, "/0XC00E");
		if (status != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("serialPwdUpd error ,code is").append(status).toString());
			release(49166L);
			return false;
		}
		try {
			return parseResultCode(method.getResponseBodyAsString()) == 0;
		} catch (IOException e) {
			if (this.debug)
				e.printStackTrace();
		} finally {
			release(49166L);
		}
		return false;	
	}
    
	/**
	 * Null arguments become empty fields; the values are appended as given, without URL-encoding.
	 */
	public boolean registDetailInfo(String companyName, String linkMan,
			String phone, String mobile, String email,
			String fax, String address, String postcode) {
		String commandId = "/0XC002";
		String sequenceId = nextSequenceId();
		String body = new StringBuffer("serialid=").append(this.serialId).toString();
		body = new StringBuffer(body).append("&servicetypeid=").append(this.serviceTypeId).toString();
		body = new StringBuffer(body).append("&hdserial=").append(this.hdSerial).toString();
		body = new StringBuffer(body).append("&cname=").append(companyName == null ? "" : companyName).toString();
		body = new StringBuffer(body).append("&elinkman=").append(linkMan == null ? "" : linkMan).toString();
		body = new StringBuffer(body).append("&ephone=").append(phone == null ? "" : phone).toString();
		body = new StringBuffer(body).append("&emobile=").append(mobile == null ? "" : mobile).toString();
		body = new StringBuffer(body).append("&eemail=").append(email == null ? "" : email).toString();
		body = new StringBuffer(body).append("&efax=").append(fax == null ? "" : fax).toString();
		body = new StringBuffer(body).append("&eaddress=").append(address == null ? "" : address).toString();
		body = new StringBuffer(body).append("&epostcode=").append(postcode == null ? "" : postcode).toString();
		body = new StringBuffer(body).append("&commandid=").append(commandId).toString();
		body = new StringBuffer(body).append("&sequenceid=").append(sequenceId).toString();
		PostMethod method = new PostMethod(this.gatewayUrl);
		// Command 49154 uses a 30 s interval row.
		throttle(49154L);
		int status = post(method, body, "/0XC002");
		if (status != HttpStatus.SC_OK) {
			System.out.print(new StringBuffer("registDetailInfo error code is:").append(status).toString());
			release(49154L);
			return false;
		}
		try {
			return parseResultCode(method.getResponseBodyAsString()) == 0;
		} catch (IOException e) {
			if (this.debug)
				e.printStackTrace();
		} finally {
			release(49154L);
		}
		return false;	
	}
    
	/**
	 * Returns 0.0 on HTTP failure, I/O error or a missing or non-numeric result tag, so a zero
	 * balance and an error look the same.
	 */
	public double getBalance() {
		String commandId = "/0XC003";
		String sequenceId = nextSequenceId();
		String body = new StringBuffer("serialid=").append(this.serialId).toString();
		body = new StringBuffer(body).append("&hdserial=").append(this.hdSerial).toString();
		body = new StringBuffer(body).append("&commandid=").append(commandId).toString();
		body = new StringBuffer(body).append("&sequenceid=").append(sequenceId).toString();
		PostMethod method = new PostMethod(this.gatewayUrl);
		// Command 49155 uses a 10 s interval row.
		throttle(49155L);
		int status = post(method, body, "/0XC003");
    	if (status != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("getBalance error,code is ").append(status).toString());
			release(49155L);
			return 0.0D;
		}
		try {
			return parseBalance(method.getResponseBodyAsString());
		} catch (IOException e) {
			if (this.debug)
				e.printStackTrace();
		} finally {
			release(49155L);
		}
		return 0.0D;	
	}
    
	/**
	 * Rejects a null card number or password before any request; the result is true only for a
	 * result code of 0.
	 */
	public boolean chargUp(String cardNo, String cardPass) {
		if ((cardNo == null) || (cardPass == null)) {
			if (this.debug)
				System.out.println("chargUp cardNo is null or cardPass is null! please check ");
			return false;
		}
		String commandId = "/0XC004";
		String sequenceId = nextSequenceId();
		String body = new StringBuffer("serialid=").append(this.serialId).toString();
		body = new StringBuffer(body).append("&hdserial=").append(this.hdSerial).toString();
		body = new StringBuffer(body).append("&cardnum=").append(cardNo).toString();
		body = new StringBuffer(body).append("&cardcode=").append(cardPass).toString();
		body = new StringBuffer(body).append("&commandid=").append(commandId).toString();
		body = new StringBuffer(body).append("&sequenceid=").append(sequenceId).toString();
		PostMethod method = new PostMethod(this.gatewayUrl);
		// Command 49156 uses a 50 s interval row.
		throttle(49156L);
		int status = post(method, body, "/0XC004");
		if (status != HttpStatus.SC_OK) {
			release(49156L);
			return false;
		}
		try {
			return parseResultCode(method.getResponseBodyAsString()) == 0;
		} catch (IOException e) {
			if (this.debug)
				e.printStackTrace();
		} finally {
			release(49156L);
		}
		return false;	
	}
    
	/**
	 * Passing a null srcCharset makes convertContent round-trip the text through GBK only.
	 */
	public boolean sendSMS(String[] mobiles, String smsContent, String addSerial) {
		return sendSMSEx(mobiles, smsContent, addSerial, null);
	}
    
	/**
	 * Checks run in order: nulls and lengths, then a live balance, then recipients, then content
	 * conversion; the first failure returns false and nothing is posted.
	 */
	public boolean sendSMSEx(String[] mobiles, String smsContent, String addSerial, String srcCharset) {
		if ((mobiles == null) || (smsContent == null)
				|| (addSerial == null)
				|| (smsContent.length() > maxContentLength) || (addSerial.length() > maxAddSerialLength)) {
			if (this.debug) {
				System.out.println(new StringBuffer("mobiles:").append(mobiles).append("\n").toString());
				System.out.println(new StringBuffer("smsContent:").append(smsContent).append("\n").toString());
				System.out.println(new StringBuffer("addSerial:").append(addSerial).append("\n").toString());
				System.out.println(new StringBuffer("smsContentLength:").append((smsContent == null ? 0 : smsContent.length())).append(" permit is :").append(maxContentLength).append("\n").toString());
				System.out.println(new StringBuffer("addSerialLenth:").append((addSerial == null ? 0 : addSerial.length())).append(" permit is :").append(maxAddSerialLength).append("\n").toString());
			}
			return false;
		}
		double balance = 0.0D;
		// queryBalance is a full unthrottled request; any value of zero or below, including its
		// 0.0 error value, stops the send.
		if ((balance = queryBalance()) <= 0.0D) {
			if (this.debug)
				System.out.println(new StringBuffer("balance is ").append(balance).toString());
			return false;
		}
		// Invalid numbers are silently dropped; null comes back when none are valid or more than
		// 1000 are valid.
		Tels batch = parseMobiles(mobiles, maxMobiles);
		if (batch == null) {
			System.out.println(new StringBuffer("parseMobiles error:").append(mobiles).append("\n").append("permit MaxNum is ").append(maxMobiles).toString());
			return false;
		}
		// Null here means the content was empty or its conversion threw.
		String content = convertContent(smsContent, srcCharset);
		if (content == null) {
			if (this.debug)
				System.out.println(new StringBuffer("smsContent conver error ,srcContent:").append(smsContent).append("\n srcCharset:").append(srcCharset).toString());
			return false;
		}
		String commandId = "/0XC005";
		String sequenceId = nextSequenceId();
		// This command names the field serial rather than serialid.
		String body = new StringBuffer("serial=").append(this.serialId).toString();
		body = new StringBuffer(body).append("&hdserial=").append(this.hdSerial).toString();
		body = new StringBuffer(body).append("&addserial=").append(addSerial == null ? "" : addSerial).toString();
		// The content is URL-encoded in GBK after quote doubling, so "it's" is posted as the
		// encoding of "it''s".
		body = new StringBuffer(body).append("&smscontent=").append(URLEncoder.encode(content, Charset.forName(charset))).toString();
		// smscount is the number of valid numbers and matches the entries joined into smsmobile.
		body = new StringBuffer(body).append("&smscount=").append(batch.getCount()).toString();
		body = new StringBuffer(body).append("&smsmobile=").append(batch.getTels()).toString();
		body = new StringBuffer(body).append("&commandid=").append(commandId).toString();
		body = new StringBuffer(body).append("&sequenceid=").append(sequenceId).toString();
		PostMethod method = new PostMethod(this.gatewayUrl);
		// 49157 has no row in rateLimits, so throttle and release return at once without waiting
		// or counting.
		throttle(49157L);
		int status = post(method, body, "/0XC005");
		if (status != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("sendSms error ,code is").append(status).toString());
			release(49157L);
			return false;
		}
		try {
			return parseResultCode(method.getResponseBodyAsString()) == 0;
		} catch (IOException e) {
			if (this.debug)
				e.printStackTrace();
		} finally {
			release(49157L);
		}
		return false;	
	}
    
	/**
	 * Delegates with an empty addSerial, which passes the length check.
	 */
	public boolean sendSMS(String[] mobiles, String smsContent) {
		return sendSMS(mobiles, smsContent, "");
	}
    
	public boolean sendSMSEx(String[] mobiles, String smsContent, String srcCharset) {
		return sendSMSEx(mobiles, smsContent, "", srcCharset);
	}
    
	/**
	 * Delegates with a null srcCharset, so only the GBK round trip is applied.
	 */
	public boolean sendScheduledSMS(String[] mobiles, String smsContent, String sendTime, String addSerial) {
		return sendScheduledSMSEx(mobiles, smsContent, sendTime, addSerial, null);
	}
    
	/**
	 * sendTime must be non-null because isValidTime calls trim on it; the time check runs before
	 * the balance query, so a bad time costs no request.
	 */
	public boolean sendScheduledSMSEx(String[] mobiles, String smsContent, String sendTime, String addSerial, String srcCharset) {
		if ((mobiles == null) || (smsContent == null) || (addSerial == null) || (smsContent.length() > maxContentLength) || (addSerial.length() > maxAddSerialLength)) {
			if (this.debug) {
				System.out.println(new StringBuffer("mobiles:").append(mobiles).append("\n").toString());
				System.out.println(new StringBuffer("smsContent:").append(smsContent).append("\n").toString());
				System.out.println(new StringBuffer("addSerial:").append(addSerial).append("\n").toString());
				System.out.println(new StringBuffer("smsContentLength:").append((smsContent == null ? 0 : smsContent.length())).append(" permit is :").append(maxContentLength).append("\n").toString());
				System.out.println(new StringBuffer("addSerialLenth:").append((addSerial == null ? 0 : addSerial.length())).append(" permit is :").append(maxAddSerialLength).append("\n").toString());
			}
			return false;
		}
		double balance = 0.0D;
		if (!isValidTime(sendTime)) {
			if (this.debug)
				System.out.println(new StringBuffer("time is inValid ,please Check Time:").append(sendTime).append("\n").append("1.time must above system time\n").append("2.time must within 2 years ,not above").toString());
			return false;
		}
		// The balance check is the same unthrottled request used by sendSMSEx.
		if ((balance = queryBalance()) <= 0.0D) {
			if (this.debug)
				System.out.println(new StringBuffer("balance is ").append(balance).toString());
			return false;
		}
		Tels batch = parseMobiles(mobiles, maxMobiles);
		if (batch == null) {
			if (this.debug)
				System.out.println(new StringBuffer("parseMobiles error:").append(mobiles).append("\n").append("permit MaxNum is ").append(maxMobiles).toString());
			return false;
		}
		String content = convertContent(smsContent, srcCharset);
		if (content == null) {
			if (this.debug)
				System.out.println(new StringBuffer("smsContent conver error ,srcContent:").append(smsContent).append("\n srcCharset:").append(srcCharset).toString());
			return false;
		}
		String commandId = "/0XC006";
		String sequenceId = nextSequenceId();
		String body = new StringBuffer("serial=").append(this.serialId).toString();
		body = new StringBuffer(body).append("&hdserial=").append(this.hdSerial).toString();
		body = new StringBuffer(body).append("&addserial=").append(addSerial == null ? "" : addSerial).toString();
		// The time is sent as passed, separators included, not in the stripped form that
		// isValidTime checked.
		body = new StringBuffer(body).append("&sendtime=").append(sendTime).toString();
		body = new StringBuffer(body).append("&smscontent=").append(URLEncoder.encode(content, Charset.forName(charset))).toString();
		body = new StringBuffer(body).append("&smscount=").append(batch.getCount()).toString();
		body = new StringBuffer(body).append("&smsmobile=").append(batch.getTels()).toString();
		body = new StringBuffer(body).append("&commandid=").append(commandId).toString();
		body = new StringBuffer(body).append("&sequenceid=").append(sequenceId).toString();
		PostMethod method = new PostMethod(this.gatewayUrl);
		// 49158 also has no row in rateLimits, so this send is not delayed.
		throttle(49158L);
		int status = post(method, body, "/0XC006");
		if (status != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("sendSchSms error ,code is").append(status).toString());
			release(49158L);
			return false;
		}
		try {
			return parseResultCode(method.getResponseBodyAsString()) == 0;
		} catch (IOException e) {
			if (this.debug)
				e.printStackTrace();
		} finally {
			release(49158L);
		}
		return false;	
	}
    
	/**
	 * Delegates with an empty addSerial and a null srcCharset.
	 */
	public boolean sendScheduledSMS(String[] mobiles, String smsContent, String sendTime) {
		return sendScheduledSMS(mobiles, smsContent, sendTime, "");
	}
    
	public boolean sendScheduledSMSEx(String[] mobiles, String smsContent, String sendTime, String srcCharset) {
		return sendScheduledSMSEx(mobiles, smsContent, sendTime, "", srcCharset);
	}
    
	/**
	 * Collects pages until getMOEx returns null or a page reports no next page; null is returned
	 * when the first page fails, and a later failure keeps the earlier pages. Each page goes
	 * through the 10 s row of 49159, so three pages fetched back to back wait about 20 s in total
	 * after the first.
	 */
	public ArrayList getMO() {
		ArrayList list = null;
		UtilList page = null;
		while ((page = getMOEx()) != null) {
			if (list == null)
				list = new ArrayList();
			for (int i = 0; i < page.size(); i++)
				list.add(page.get(i));
			if (!page.isHaveNext())
				break;
		}
		return list;
	}
    
	/**
	 * A NumberFormatException from an unparsable count or havenext tag is caught here and turns
	 * into null.
	 */
	public UtilList getMOEx() {
		String commandId = "/0XC007";
		String sequenceId = nextSequenceId();
		String body = new StringBuffer("serialid=").append(this.serialId).toString();
		body = new StringBuffer(body).append("&hdserial=").append(this.hdSerial).toString();
		body = new StringBuffer(body).append("&commandid=").append(commandId).toString();
		body = new StringBuffer(body).append("&sequenceid=").append(sequenceId).toString();
		PostMethod method = new PostMethod(this.gatewayUrl);
		throttle(49159L);
		int status = post(method, body, "/0XC007");
		if (status != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("getMOEx error ,code is").append(status).toString());
			release(49159L);
			return null;
		}
		try {
			return parseMoList(method.getResponseBodyAsString());
		} catch (IOException | NumberFormatException e) {
			if (this.debug)
				e.printStackTrace();
		} finally {
			release(49159L);
		}
		return null;	
	}
    
	/**
	 * The single number must pass Validation.validMobileNum before any request is made.
	 */
	public boolean setMOForward(String mobile) {
		if (!Validation.validMobileNum(mobile)) {
			if (this.debug)
				System.out.println(new StringBuffer("setMOForward :").append(mobile).append(" is invalid mobile").toString());
			return false;
		}
		String commandId = "/0XC008";
		String sequenceId = nextSequenceId();
		String body = new StringBuffer("serial=").append(this.serialId).toString();
		body = new StringBuffer(body).append("&servicetypeid=").append(this.serviceTypeId).toString();
		body = new StringBuffer(body).append("&hdserial=").append(this.hdSerial).toString();
		body = new StringBuffer(body).append("&mobile=").append(mobile).toString();
		body = new StringBuffer(body).append("&commandid=").append(commandId).toString();
		body = new StringBuffer(body).append("&sequenceid=").append(sequenceId).toString();
		PostMethod method = new PostMethod(this.gatewayUrl);
		// Command 49160 uses a 60 s interval row.
		throttle(49160L);
		int status = post(method, body, "/0XC008");
		if (status != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("setMOForward error ,code is").append(status).toString());
			release(49160L);
			return false;
		}
		try {
			return parseResultCode(method.getResponseBodyAsString()) == 0;
		} catch (IOException e) {
			if (this.debug)
				e.printStackTrace();
		} finally {
			release(49160L);
		}
		return false;	
	}
    
	/**
	 * The ten-number limit applies after filtering, so 12 entries of which 3 are invalid leave 9
	 * and pass.
	 */
	public boolean setMOForwardEx(String[] forwardMobiles) {
		if (forwardMobiles == null) {
			if (this.debug)
				System.out.println("setMOForwardEx forwardMobile is null");
			return false;
		}
		String[] validForwardMobiles = validMobiles(forwardMobiles);
		if (validForwardMobiles == null) {
			if (this.debug)
				System.out.println(new StringBuffer("setMOForwardEx parseTels error! null\nforwardMobile:").append(forwardMobiles).toString());
			return false;
		}
		if (validForwardMobiles.length > maxForwardMobiles) {
			if (this.debug)
				System.out.println(new StringBuffer("setMOForwardEx forwardMobile is exceed permitNumber\npermit is :").append(maxForwardMobiles).append(" and now is :").append(validForwardMobiles.length).toString());
			return false;
		}
		String commandId = "/0XC009";
		String sequenceId = nextSequenceId();
		String body = new StringBuffer("serial=").append(this.serialId).toString();
		body = new StringBuffer(body).append("&servicetypeid=").append(this.serviceTypeId).toString();
		body = new StringBuffer(body).append("&hdserial=").append(this.hdSerial).toString();
		// isentitytrans is always sent as 1.
		body = new StringBuffer(body).append("&isentitytrans=1").toString();
		// Always sends all ten slots: mobile, mobile1 ... mobile9, unused ones empty
		for (int i = 0; i < maxForwardMobiles; i++) {
			body = new StringBuffer(body).append("&mobile").append(i == 0 ? "" : String.valueOf(i)).append("=").append(i < validForwardMobiles.length ? validForwardMobiles[i] : "").toString();
		}
		body = new StringBuffer(body).append("&commandid=").append(commandId).toString();
		body = new StringBuffer(body).append("&sequenceid=").append(sequenceId).toString();
		PostMethod method = new PostMethod(this.gatewayUrl);
		throttle(49161L);
		int status = post(method, body, "/0XC009");
		if (status != HttpStatus.SC_OK) {
			System.out.println(new StringBuffer("setMOForward error ,code is").append(status).toString());
			release(49161L);
			return false;
		}
		try {
			return parseResultCode(method.getResponseBodyAsString()) == 0;
		} catch (IOException e) {
			if (this.debug)
				e.printStackTrace();
		} finally {
			release(49161L);
		}
		return false;	
	}
	
	/**
	 * Sends only identity fields; true only for a result code of 0.
	 */
	public boolean cancelMOForward() {
			String commandId = "/0XC00A";
			String sequenceId = nextSequenceId();
			String body = new StringBuffer("serial=").append(this.serialId).toString();
			body = new StringBuffer(body).append("&servicetypeid=").append(this.serviceTypeId).toString();
			body = new StringBuffer(body).append("&hdserial=").append(this.hdSerial).toString();
			body = new StringBuffer(body).append("&commandid=").append(commandId).toString();
			body = new StringBuffer(body).append("&sequenceid=").append(sequenceId).toString();
			PostMethod method = new PostMethod(this.gatewayUrl);
			throttle(49162L);
			int status = post(method, body, "/0XC00A");
			if (status != HttpStatus.SC_OK) {
				System.out.println(new StringBuffer("cancelMOForward error code is :").append(status).toString());
				release(49162L);
				return false;
			}
			try {
				return parseResultCode(method.getResponseBodyAsString()) == 0;
			} catch (IOException e) {
				if (this.debug)
					e.printStackTrace();
			} finally {
				release(49162L);
			}
			return false;
	}
    
	/**
	 * Reads the eachfee tag instead of result; 0.0F stands for every failure, including a missing
	 * tag.
	 */
	public float getEachFee() {
			String commandId = "/0XC00B";
			String sequenceId = nextSequenceId();
			String body = new StringBuffer("serialid=").append(this.serialId).toString();
			body = new StringBuffer(body).append("&servicetypeid=").append(this.serviceTypeId).toString();
			body = new StringBuffer(body).append("&hdserial=").append(this.hdSerial).toString();
			body = new StringBuffer(body).append("&commandid=").append(commandId).toString();
			body = new StringBuffer(body).append("&sequenceid=").append(sequenceId).toString();
			PostMethod method = new PostMethod(this.gatewayUrl);
			throttle(49163L);
			int status = post(method, body, "/0XC00B");
			if (status != HttpStatus.SC_OK) {
				System.out.println(new StringBuffer("getEachFee error,code is").append(status).toString());
				release(49163L);
				return 0.0F;
			}
			try {
				return parseEachFee(method.getResponseBodyAsString());
			} catch (IOException e) {
				if (this.debug)
					e.printStackTrace();
			} finally {
				release(49163L);
			}
			return 0.0F;
	}
	
	/**
	 * Returns the raw result code so callers can see non-zero codes; -1 covers HTTP, I/O and
	 * tag-parse failures alike.
	 */
	public int logout() {
			String commandId = "/0XC00C";
			String sequenceId = nextSequenceId();
			String body = new StringBuffer("serialid=").append(this.serialId).toString();
			body = new StringBuffer(body).append("&servicetypeid=").append(this.serviceTypeId).toString();
			body = new StringBuffer(body).append("&hdserial=").append(this.hdSerial).toString();
			body = new StringBuffer(body).append("&commandid=").append(commandId).toString();
			body = new StringBuffer(body).append("&sequenceid=").append(sequenceId).toString();
			PostMethod method = new PostMethod(this.gatewayUrl);
			throttle(49164L);
			int status = post(method, body, "/0XC00C");
			if (status != HttpStatus.SC_OK) {
				System.out.println(new StringBuffer("logout error ,code is").append(status).toString());
				release(49164L);
				return -1;
			}
			try {
				return parseResultCode(method.getResponseBodyAsString());
			} catch (IOException e) {
				if (this.debug)
					e.printStackTrace();
			} finally {
				release(49164L);
			}
			return -1;
	}
    
	/**
	 * Parse errors in counts or numeric fields come back as null, the same as an HTTP failure.
	 */
	public UtilList getReportEx() {
			String commandId = "/0XC012";
			String sequenceId = nextSequenceId();
			String body = new StringBuffer("serialid=").append(this.serialId).toString();
			body = new StringBuffer(body).append("&hdserial=").append(this.hdSerial).toString();
			body = new StringBuffer(body).append("&commandid=").append(commandId).toString();
			body = new StringBuffer(body).append("&sequenceid=").append(sequenceId).toString();
			PostMethod method = new PostMethod(this.gatewayUrl);
			// Command 49170 uses a 50 s interval row.
			throttle(49170L);
			int status = post(method, body, "/0XC012");
			if (status != HttpStatus.SC_OK) {
				System.out.println(new StringBuffer("getReportEx error ,code is").append(status).toString());
				release(49170L);
				return null;
			}
			try {
				return parseReports(method.getResponseBodyAsString());
			} catch (IOException | NumberFormatException e) {
				if (this.debug)
					e.printStackTrace();
			} finally {
				release(49170L);
			}
			return null;
	}

	/**
	 * Sends only the serial id and the encoded password, without hdserial; returns the servicecode
	 * tag text, or null when the request fails or the tag is missing.
	 */
	public String getServiceCode(String password) {
			String commandId = "/0xC010";
			String sequenceId = nextSequenceId();
			String body = new StringBuffer("serialid=").append(this.serialId).toString();
			body = new StringBuffer(body).append("&serialpwd=").append(URLEncoder.encode(String.valueOf(password), Charset.forName(charset))).toString();
			body = new StringBuffer(body).append("&commandid=").append(commandId).toString();
			body = new StringBuffer(body).append("&sequenceid=").append(sequenceId).toString();
			PostMethod method = new PostMethod(this.gatewayUrl);
			throttle(49168L);
			int status = post(method, body, "/0xC010");
			if (status != HttpStatus.SC_OK) {
				System.out.println(new StringBuffer("getServiceCode error ,code is").append(status).toString());
				release(49168L);
				return null;
			}
			try {
				return parseServiceCode(method.getResponseBodyAsString());
			} catch (IOException e) {
				if (this.debug)
					e.printStackTrace();
			} finally {
				release(49168L);
			}
			return null;
	}

	/**
	 * With 1200 entries of which 1100 are valid, this returns null because the valid count exceeds
	 * maxCount.
	 */
	private Tels parseMobiles(String[] mobiles, int maxCount) {
			String[] valid = validMobiles(mobiles);
			if (valid == null)
				return null;
			int count = valid.length;
			if (count > maxCount)
				return null;
			Tels batch = new Tels();
			batch.setCount(count);
			batch.setTels(joinMobiles(valid));
			return batch;
	}

	/**
	 * Keeps the valid entries in their input order and returns null rather than an empty array
	 * when none pass; the array itself must be non-null.
	 */
	private String[] validMobiles(String[] mobiles) {
			String[] buffer = new String[mobiles.length];
			int count = 0;
			for (int k = 0; k < mobiles.length; k++) {
				if (Validation.validMobileNum(mobiles[k])) {
					buffer[count] = mobiles[k];
					count++;
				}
			}
			if (count == 0)
				return null;
			String[] result = new String[count];
			// Copies the first count kept entries; the backward loop has no effect on the order.
			for (int k = count; --k >= 0;)
				result[k] = buffer[k];
			return result;
	}

	// Joins in reverse order, separated by commas
	private String joinMobiles(String[] mobiles) {
			// Because validMobiles never returns an empty array, the final index-zero read here is
			// never reached with an empty input.
			if (mobiles == null)
				return null;
			String joined = "";
			int index = mobiles.length;
			// For {A,B,C} the loop appends "C," then "B," and stops at index 0, and the last step
			// appends "A", giving "C,B,A"; a single entry comes back alone.
			while (--index > 0)
				joined = new StringBuffer(joined).append(mobiles[index]).append(separator).toString();
			return new StringBuffer(joined).append(mobiles[index]).toString();
	}

	/**
	 * sendTime must be non-null; spaces, colons and hyphens are stripped first, so "2030-01-15
	 * 10:00:00" becomes "20300115100000".
	 */
	private boolean isValidTime(String time) {
			time = time.trim().replaceAll(" ", "").replaceAll(":", "").replaceAll("-", "");
			// The pattern checks only the shape of 14 digits starting with 20, with the month's
			// first digit 0 or 1 and the day's first digit 0 to 3; the time digits are not
			// range-checked.
			if (Pattern.matches("20[0-9]{2}[0-1][0-9]{1}[0-3]{1}[0-9]{7}", time.subSequence(0, time.length()))) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String today = format.format(new Date());
				String year = today.substring(0, 4);
				String month = today.substring(5, 7);
				String day = today.substring(8, 10);
				// Today's parts and the send date's parts go through the same deprecated
				// Date(int,int,int) constructor, so only calendar days are compared and a time
				// earlier today still passes.
				Date now = new Date(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
				year = time.substring(0, 4);
				month = time.substring(4, 6);
				day = time.substring(6, 8);
				Date sendDate = new Date(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
				if (sendDate.before(now))
					return false;
				// A send date is rejected when its getYear value exceeds today's by more than one.
				if (sendDate.getYear() - now.getYear() > 1)
					return false;
				return true;
			}
			return false;
	}

	/**
	 * Returns null for null or empty content, and also when a charset name is unsupported, because
	 * the throw happens before converted is assigned.
	 */
	private String convertContent(String content, String srcCharset) {
			String converted = null;
			byte[] bytes = null;
			if ((content == null) || (content.length() == 0)) {
				return null;
			}
			try {
				if (srcCharset == null) {
					// String.getBytes replaces characters that GBK cannot encode, so those come
					// back altered after the round trip.
					converted = new String(content.getBytes(charset), charset);
				} else {
					// The text is first encoded and decoded in the caller's charset and then given
					// the same GBK round trip.
					bytes = content.getBytes(srcCharset);
					converted = new String(bytes, srcCharset);
					converted = new String(converted.getBytes(charset), charset);
				}
				if (converted == null)
					return null;
				// Each single quote is doubled, so "it's" becomes "it''s".
				converted = converted.replaceAll("'", "''");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return converted;
	}

	/**
	 * "<result>0</result>" gives 0; a missing tag gives null, parseInt throws and -1 is returned.
	 */
	private int parseResultCode(String response) {
			try {
				return Integer.parseInt(extractTag(XML_RESULT, response));
			} catch (Exception e) {
			}
			return -1;
	}

	/**
	 * "<result>12.5</result>" gives 12.5; any failure gives 0.0, which send methods treat as no
	 * balance.
	 */
	private double parseBalance(String response) {
			try {
				return Double.parseDouble(extractTag(XML_RESULT, response));
			} catch (Exception e) {
			}
			return 0.0D;
	}

	private float parseEachFee(String response) {
			try {
				return Float.parseFloat(extractTag(XML_EACHFEE, response));
			} catch (Exception e) {
			}
			return 0.0F;
	}

	/**
	 * Each loop pass reads the five tags of one record and then cuts them out, so the next pass's
	 * first-occurrence lookups land on the next record.
	 */
	private UtilList parseMoList(String response) {
			UtilList list = new UtilList();
			if (response == null)
				return list;
			// A missing smscount tag makes parseInt throw NumberFormatException, which getMOEx
			// catches.
			int count = Integer.parseInt(getTagValue("smscount", response));
			// With a count of zero the list is returned before havenext is read, so its next-page
			// flag is never set here.
			if (count == 0)
				return list;
			for (int index = 0; index < count; index++) {
				MO mo = new MO();
				mo.setMobileNumber(extractTag("smsmobile", response));
				response = removeTag("smsmobile", response);
				mo.setAddSerial(extractTag("addiserial", response));
				response = removeTag("addiserial", response);
				mo.setAddSerialRev(extractTag("addserialrecv", response));
				response = removeTag("addserialrecv", response);
				mo.setSmsContent(extractTag("smscontent", response));
				response = removeTag("smscontent", response);
				mo.setSentTime(extractTag("smstime", response));
				response = removeTag("smstime", response);
				list.add(mo);
			}
			// havenext is read from what is left once every record has been cut out; only 1 means
			// more pages.
			int haveNext = Integer.parseInt(getTagValue("havenext", response));
			list.setHaveNext(haveNext == 1);
			return list;
	}

	/**
	 * Works like parseMoList, cutting eight tags per record out of the text in turn.
	 */
	private UtilList parseReports(String response) {
			UtilList list = new UtilList();
			int count = Integer.parseInt(getTagValue("reportcount", response));
			for (int index = 0; index < count; index++) {
				StatusReport report = new StatusReport();
				// Parsed with Long.parseLong, the same way submitSms turns its sequence id into a
				// long, so "0514030907" becomes 514030907.
				report.setSeqID(Long.parseLong(extractTag("sequenceid", response)));
				response = removeTag("sequenceid", response);
				report.setMobile(extractTag("mobile", response));
				response = removeTag("mobile", response);
				report.setSubmitDate(extractTag("submitdate", response));
				response = removeTag("submitdate", response);
				report.setReceiveDate(extractTag("recieverdate", response));
				response = removeTag("recieverdate", response);
				report.setErrorCode(extractTag("errorcode", response));
				response = removeTag("errorcode", response);
				report.setMemo(extractTag("memo", response));
				response = removeTag("memo", response);
				report.setServiceCodeAdd(extractTag("servicecodeadd", response));
				response = removeTag("servicecodeadd", response);
				// A non-numeric reporttype throws NumberFormatException, which getReportEx
				// catches.
				report.setReportStatus(Integer.parseInt(extractTag("reporttype", response)));
				response = removeTag("reporttype", response);
				list.add(report);
			}
			int haveNext = Integer.parseInt(getTagValue("havenext", response));
			list.setHaveNext(haveNext == 1);
			return list;
	}

	/**
	 * clear() empties the client state, including cookies and any credentials, so this call
	 * replaces whatever setProxyNTML stored; the proxy host itself comes from setProxy.
	 */
	public void setProxyBasicAndDegist(String host, int port, String userName, String password) {
			this.httpClient.getState().clear();
			this.httpClient.getState().setProxyCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(userName, password));
	}

	/**
	 * Also clears the state first, so it replaces credentials stored by setProxyBasicAndDegist.
	 */
	public void setProxyNTML(String host, int port, String userName, String password, String workstation, String domain) {
			this.httpClient.getState().clear();
			this.httpClient.getState().setProxyCredentials(new AuthScope(host, port), new NTCredentials(userName, password, workstation, domain));
	}

	/**
	 * Only sets the proxy host and port; credentials come from the two setters above.
	 */
	public void setProxy(String host, int port) {
			this.httpClient.getHostConfiguration().setProxy(host, port);
	}
	private String getTagValue(String tag, String xml) {
			return extractTag(tag, xml);
	}

	private String openTag(String tag) {
			return new StringBuffer("<").append(tag).append(">").toString();
	}

	private String closeTag(String tag) {
			return new StringBuffer("</").append(tag).append(">").toString();
	}

	/**
	 * Searches the whole text for the first open tag and the first close tag, so
	 * "<a><result>3</result></a>" gives "3"; returns null when either tag is absent, and xml must
	 * be non-null.
	 */
	private String extractTag(String tag, String xml) {
			int start = xml.indexOf(openTag(tag));
			int end = xml.indexOf(closeTag(tag));
			if ((start == -1) || (end == -1))
				return null;
			return xml.substring(start + openTag(tag).length(), end);
	}

	// Returns the text with the first occurrence of the element cut out
	private String removeTag(String tag, String xml) {
			int start = xml.indexOf(openTag(tag));
			int end = xml.indexOf(closeTag(tag)) + closeTag(tag).length();
			if ((start == -1) || (end == -1))
				return null;
			return new StringBuffer(xml.substring(0, start)).append(xml.substring(end)).toString();
	}

	/**
	 * Sets the request URI to the command path and the body to the form string, then returns the
	 * HTTP status, or -1 on IOException; callers treat any status other than 200 as failure.
	 */
	private int post(PostMethod method, String body, String uri) {
			try {
				method.setURI(new URI(uri));
				method.setRequestBody(body);
				return this.httpClient.executeMethod(method);
			} catch (IOException e) {
				if (this.debug)
					e.printStackTrace();
			}
			return -1;
	}

	/**
	 * Only builds a client and turns on debug output; no request is sent.
	 */
	public static void main(String[] args) {
			Client client = new Client("YOUR-SERIAL-ID");
			client.setDebug(true);
	}

	public void setDebug(boolean debug) {
			this.debug = debug;
	}

	public String getVersion() {
			return VERSION;
	}

	/**
	 * Returns a negative code for the first check that fails: -100 null mobiles, -101 null
	 * content, -102 content over 70, -103 invalid time, -108 addSerial over 10, -107 conversion
	 * failed, -104 no balance, -105 no valid or too many numbers. Otherwise it returns submitSms's
	 * result.
	 */
	public long sendSMSEx2(String[] mobiles, String smsContent, String sendTime, String srcCharset, String addSerial) {
			long result;
			if (mobiles == null)
				return -100L;
			if (smsContent == null)
				return -101L;
			if (smsContent.length() > maxContentLength)
				return -102L;
			// A null sendTime skips the time check and makes the message an immediate send.
			if ((sendTime != null) && (!isValidTime(sendTime)))
				return -103L;
			if (addSerial != null) {
				if (addSerial.length() > maxAddSerialLength)
					return -108L;
			} else {
				addSerial = "";
			}
			// Here conversion runs before the balance request, so bad content costs no request.
			smsContent = convertContent(smsContent, srcCharset);
			if (smsContent == null)
				return -107L;
			if (queryBalance() <= 0.0D)
				return -104L;
			Tels batch = parseMobiles(mobiles, maxMobiles);
			if (batch == null)
				return -105L;
			// 49158 is used for both immediate and scheduled sends and has no row in rateLimits,
			// so no wait occurs.
			throttle(49158L);
			try {
				result = submitSms(batch, addSerial, sendTime, smsContent, srcCharset);
			} catch (Exception e) {
				System.out.println(e.getMessage());
				return -1L;
			} finally {
				release(49158L);
			}
			return result;
	}

	// Returns the sequence id on success, -1 otherwise
	private long submitSms(Tels batch, String addSerial, String sendTime, String content, String srcCharset) {
			boolean scheduled = false;
			String body;
			String sequenceId = nextSequenceId();
			String commandId;
			// A non-null sendTime selects the scheduled command and adds the sendtime field;
			// otherwise the immediate command is used.
			if (sendTime != null) {
				scheduled = true;
				commandId = "/0XC006";
			} else {
				commandId = "/0XC005";
			}
			body = new StringBuffer("serial=").append(this.serialId).toString();
			body = new StringBuffer(body).append("&hdserial=").append(this.hdSerial).toString();
			body = new StringBuffer(body).append("&addserial=").append(addSerial).toString();
			if (scheduled)
				body = new StringBuffer(body).append("&sendtime=").append(sendTime).toString();
			body = new StringBuffer(body).append("&smscontent=").append(URLEncoder.encode(content, Charset.forName(charset))).toString();
			body = new StringBuffer(body).append("&smscount=").append(batch.getCount()).toString();
			body = new StringBuffer(body).append("&smsmobile=").append(batch.getTels()).toString();
			body = new StringBuffer(body).append("&commandid=").append(commandId).toString();
			body = new StringBuffer(body).append("&sequenceid=").append(sequenceId).toString();
			PostMethod method = new PostMethod(this.gatewayUrl);
			// No throttle here, because sendSMSEx2 brackets this call.
			int status = post(method, body, commandId);
			if (status != HttpStatus.SC_OK) {
				System.out.println(new StringBuffer("sendSchSms error ,code is").append(status).toString());
				return -1L;
			}
			try {
				int result = parseResultCode(method.getResponseBodyAsString());
				if (result == 0)
					return Long.parseLong(sequenceId);
				return -1L;
			} catch (IOException e) {
				if (this.debug)
					e.printStackTrace();
			}
			return -1L;
	}

	// Day, hour, minute and second followed by a two-digit counter
	private static synchronized String nextSequenceId() {
			// The counter is incremented before use and wraps from 99 to 0, so after 99 the next
			// id ends in "00".
			SequenceNum += 1L;
			if (SequenceNum > 99L)
				SequenceNum = 0L;
			// kk prints hours from 1 to 24, so the midnight hour shows as 24; on day 05 at
			// 14:03:09 with the counter at 7 the id is "0514030907". More than 100 ids within one
			// second repeat earlier ones.
			String sequenceId = new SimpleDateFormat("ddkkmmss").format(new Date());
			if (SequenceNum < 10L)
				sequenceId = new StringBuffer(sequenceId).append("0").append(SequenceNum).toString();
			else
				sequenceId = new StringBuffer(sequenceId).append(SequenceNum).toString();
			return sequenceId;
	}

	private String parseServiceCode(String response) {
			return extractTag(XML_SERVICECODE, response);
	}

	/**
	 * Linear scan over the rows; ids without a row, such as 49157 and 49158, give -1, which turns
	 * throttle and release into no-ops.
	 */
	private int findRateIndex(long commandId) {
			for (int index = 0; index < rateLimits.length; index++) {
				if (commandId == rateLimits[index][0])
					return index;
			}
			return -1;
	}

	// Delays the caller according to the command's interval and the number of pending requests
	private void throttle(long commandId) {
			try {
				int index = findRateIndex(commandId);
				if (index == -1)
					return;
				long pending;
				synchronized (rateLimits) {
					// The post-increment under the table lock hands each concurrent caller a
					// distinct count of requests already in flight.
					pending = rateLimits[index][3]++;
				}
				// With no request in flight, the wait is the rest of the interval: with a 30 s
				// interval and a last request 10 s ago, the caller sleeps 20 s. The timestamp
				// stored is the one taken before sleeping, and every row's divisor is 1.
				if (pending == 0L) {
					long now = System.currentTimeMillis();
					long elapsed = now - rateLimits[index][1];
					if (elapsed >= rateLimits[index][2]) {
						rateLimits[index][1] = now;
						return;
					}
					Thread.sleep((rateLimits[index][2] - elapsed) / rateLimits[index][4]);
					rateLimits[index][1] = now;
				} else {
					// With requests in flight, the wait is a full interval per pending request
					// regardless of the last time: 2 pending on a 10 s row sleeps 20 s.
					Thread.sleep(pending * rateLimits[index][2] / rateLimits[index][4]);
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the request proceeds with a shortened wait;
				// the pending count was already raised, so release is still needed.
				Thread.currentThread().interrupt();
			}
	}

	/**
	 * Must run exactly once per throttle with the same id; a missed release leaves the count high,
	 * and each extra pending request adds a full interval to later waits.
	 */
	private void release(long commandId) {
			int index = findRateIndex(commandId);
			if (index == -1)
				return;
			synchronized (rateLimits) {
				rateLimits[index][3] -= 1L;
			}
	}

	/**
	 * Same request as getBalance but without throttle or release, so send methods neither wait on
	 * nor count against the 49155 row; every failure gives 0.0, which stops the send.
	 */
	private double queryBalance() {
			double balance = 0.0D;
			String commandId = "/0XC003";
			String sequenceId = nextSequenceId();
			String body = new StringBuffer("serialid=").append(this.serialId).toString();
			body = new StringBuffer(body).append("&hdserial=").append(this.hdSerial).toString();
			body = new StringBuffer(body).append("&commandid=").append(commandId).toString();
			body = new StringBuffer(body).append("&sequenceid=").append(sequenceId).toString();
			PostMethod method = new PostMethod(this.gatewayUrl);
			int status = post(method, body, "/0XC003");
			if (status != HttpStatus.SC_OK) {
				System.out.println(new StringBuffer("getBalance error,code is ").append(status).toString());
				return balance;
			}
			try {
				return parseBalance(method.getResponseBodyAsString());
			} catch (IOException e) {
				if (this.debug)
					e.printStackTrace();
			}
			return balance;
	}
}
