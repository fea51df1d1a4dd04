/*
 * Wraps an SMS gateway's binary request protocol. Each public operation gets a socket from
 * connect, either direct or through a SOCKS5 proxy configured by the second constructor, and packs
 * fixed-width fields into a byte buffer. It then hands the buffer and socket to a DataCommit
 * method and closes the socket in finally. The serial number and a security code fetched once at
 * construction head almost every request. The sending methods validate input, query the balance
 * over a separate connection, and filter and join the phone numbers before they connect for the
 * send itself. All operations share the single socket field, so calls on one instance must not
 * overlap.
 */
package cn.net.alrinix.metone.api;

import cn.net.alrinix.metone.api.socksproxy.Proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * <P>
 * 短信API，支持使用代理服务和直接连接服务两种方式,使用时自带初步的验证功能
 * </P>
 */

public class Client {
	/**
	 * Trimmed copy of the constructor argument; written into the leading 30-byte field of every
	 * request.
	 */
	private String serialNumber = "";

	/**
	 * Fetched once per instance; keeps its initial value when the fetch throws, and is then sent
	 * as is.
	 */
	private String securityCode = "";

	/**
	 * Written into the 2-byte service field of the layouts that reserve one.
	 */
	private String serviceCode = "01";
	/**
	 * Overwritten by each operation's connect call and closed in its finally block; getBalance,
	 * called first by the senders, opens and closes it before the send connects again.
	 */
	private Socket socket = null;

	// socket 地址
	private String serverHost = System.getProperty("metone.host", "sdk.smsgateway.example");
	/**
	 * Both defaults can be overridden by system properties; the first constructor resolves the
	 * host to a numeric address, the proxy constructor does not.
	 */
	private int serverPort = Integer.getInteger("metone.port", 80);

	/**
	 * Set only by the proxy constructor; connect checks it to choose between setSock5Proxy and a
	 * direct Socket.
	 */
	private boolean useProxy = false; // if true,only use socket5

	// socket5 地址
	private String proxyIp = null;
	private int proxyPort = -1;
	private String proxyUserName = null;
	private String proxyPassword = null;
	/**
	 * Never interpreted here; passed unchanged to setSock5Proxy.
	 */
	private byte proxyType;
	/**
	 * Checked against the count of valid numbers after filtering, not against the raw input
	 * length.
	 */
	private final int maxSendCount = 1000;
	/**
	 * Compared with the character length before conversion, not with the encoded byte length.
	 */
	private final int maxContentLength = 70;
	private final int maxForwardCount = 10;
	private final String telSeparator = ",";
	private final String charset = "GBK";

	/**
	 * @param serialNumber
	 *            短信平台设置的注册序列号，由短信平台提供，应为准确
	 */
	public Client(String serialNumber) {
		// A null serialNumber throws NullPointerException out of the constructor.
		this.serialNumber = serialNumber.trim();
		try {
			// On failure the constructor returns before host resolution, so serverHost keeps the
			// property value and connect uses it unchanged unless it equals the default name.
			securityCode = SecurityCode.getSecurityCode();
		} catch (IOException ex) {
			System.out.println("init...error!!");
			return;
		}
		try {
			// Resolves the host once to a numeric address; if resolution fails, null is stored and
			// connect later replaces it with the fixed fallback address.
			serverHost = InetAddress.getByName(serverHost).getHostAddress();
		} catch (Exception e) {
			serverHost = null;
		}
	}

	/**
	 * 如果采用代理发送则调用这个构造函数
	 * @param serialNumber
	 *            短信平台设置的注册序列号，由短信平台提供，应为准确
	 * @param proxyType
	 *            代理服务的类型
	 * @param proxyIp
	 *            代理IP
	 * @param proxyPort
	 *            代理端口
	 * @param userName
	 *            代理服务用户名
	 * @param userPwd
	 *            代理服务密码
	 */
	public Client(String serialNumber, byte proxyType, String proxyIp, int proxyPort, String userName, String userPwd) {
		// This constructor never resolves serverHost, so the proxy receives the host name, or the
		// fallback address if it is the default name.
		useProxy = true;

		this.serialNumber = serialNumber.trim();
		try {
			// The proxy fields are assigned after this call, so an exception here leaves them at
			// null and -1 while useProxy stays true.
			securityCode = SecurityCode.getSecurityCode();
			this.proxyType = proxyType;
			this.proxyIp = proxyIp;
			this.proxyPort = proxyPort;
			this.proxyUserName = userName;
			this.proxyPassword = userPwd;
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 短信转换，按 GBK 编码输出
	 * 
	 * @param smscontent
	 * @param srcCharset
	 */
	private byte[] convertContent(String smscontent, String srcCharset) {
		// Null or empty content yields null, which every sender treats as failure.
		if (smscontent == null || smscontent.length() == 0)
			return null;
		byte[] reval = null;
		String converted;
		try {
			converted = null;
			if (srcCharset == null) {
				// With no source charset the text only makes a GBK round trip, so characters GBK
				// cannot encode are replaced before sending.
				converted = new String(smscontent.getBytes(charset), charset);
			} else {
				reval = smscontent.getBytes(srcCharset);
				// Encoding and decoding with srcCharset, then again with GBK, drops any characters
				// that do not survive either charset.
				converted = new String(reval, srcCharset);
				converted = new String(converted.getBytes(charset), charset);
			}
			if (converted == null) {
				return reval;
			} else {
				// Each single quote is doubled before the final GBK encoding; for example "it's"
				// becomes "it''s", 5 bytes.
				converted = converted.replaceAll("'", "''");
				reval = converted.getBytes(charset);
				return reval;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reval;
	}

	/**
	 * 取消移动上行转发服务
	 * 
	 * @return 业务是否取消成功
	 */
	public boolean cancelMOForward() {
		boolean result = false;
		int length = 0;
		try {
			socket = connect();
			if (socket == null) {
				return false;
			}
			// 64 bytes = 30 serial + 2 service + 32 security code; logout and getEachFee use the
			// same layout.
			byte[] buffer = new byte[64];
			ApiUtil.fillByte(buffer);
			byte[] serial = serialNumber.getBytes();
			ApiUtil.copyByte(buffer, length, serial.length, serial);
			// The offset advances by the fixed field width whatever the copied value's actual
			// length, so later fields keep fixed positions.
			length += 30;

			byte[] service = serviceCode.getBytes();
			ApiUtil.copyByte(buffer, length, service.length, service);
			length += 2;

			byte[] encodeHDSerial = securityCode.getBytes();
			ApiUtil.copyByte(buffer, length, encodeHDSerial.length, encodeHDSerial);
			length += 32;

			// A DataCommit return of 0 is taken as success; any other code becomes false.
			result = (DataCommit.sendMOForwardCancel(buffer, socket) == 0);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		} finally {
			// Runs on every path; when connect returned null the field is null and nothing is
			// closed.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex1) {
				}
			}

		}
		return result;

	}

	/**
	 * 充值
	 * 
	 * @param cardNo
	 *            充值卡号
	 * @param cardPass
	 *            充值卡密码
	 * @return 充值是否成功
	 */
	public boolean chargUp(String cardNo, String cardPass) {
		// Null card data fails before any connection is opened.
		if (cardNo == null || cardPass == null) {
			return false;
		}
		boolean result = false;
		int length = 0;
		try {
			socket = connect();
			if (socket == null) {
				return false;
			}
			// 114 bytes = 30 serial + 32 security code + 40 card number + 12 card password; this
			// layout has no service field.
			byte[] buffer = new byte[114];
			ApiUtil.fillByte(buffer);
			byte[] serial = serialNumber.getBytes();
			ApiUtil.copyByte(buffer, length, serial.length, serial);
			length += 30;

			byte[] encodeHDSerial = securityCode.getBytes();
			ApiUtil.copyByte(buffer, length, encodeHDSerial.length, encodeHDSerial);
			length += 32;

			byte[] tcardNo = cardNo.getBytes();
			ApiUtil.copyByte(buffer, length, tcardNo.length, tcardNo);
			length += 40;

			byte[] tcardPass = cardPass.getBytes();
			ApiUtil.copyByte(buffer, length, tcardPass.length, tcardPass);
			length += 12;

			result = (DataCommit.sendChargeUp(buffer, socket) == 0);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex1) {
				}
			}
		}
		return result;
	}

	/**
	 * 连接服务
	 * 
	 * @return Socket
	 */
	private Socket connect() {
		// A host that failed to resolve, or was never resolved, is replaced with the fixed
		// address, and the replacement is stored in the field for later calls.
		if (serverHost == null || (serverHost.equals("sdk.smsgateway.example"))) {
			serverHost = "203.0.113.10";
		}
		if (useProxy) {
			Proxy p = new Proxy();
			// Whatever setSock5Proxy returns is passed through; callers treat null as a connection
			// failure.
			return p.setSock5Proxy(serverHost, serverPort, proxyIp, proxyPort, proxyUserName, proxyPassword, proxyType);
		} else {
			// Direct connection errors are swallowed and reported only as a null socket.
			try {
				return new Socket(serverHost, serverPort);
			} catch (UnknownHostException ex) {
			} catch (IOException ex) {
			}
			return null;
		}
	}

	// 预约发送时间校验：格式须正确，日期不早于今天，年份最多比今年晚一年
	private boolean checkSendTime(String dateString) {
		// Strips spaces, colons and hyphens, so "yyyy-MM-dd HH:mm:ss" becomes the 14 digits
		// "yyyyMMddHHmmss"; a null argument throws NullPointerException.
		String dateStringTemp = dateString.trim().replaceAll(" ", "").replaceAll(":", "").replaceAll("-", "");
		// The whole string must match exactly 14 digits: "20", two year digits, a month starting 0
		// or 1, a day starting 0–3, then seven digits; the six time digits are only
		// format-checked.
		if (Pattern.matches("20[0-9]{2}[0-1][0-9]{1}[0-3]{1}[0-9]{7}",
				dateStringTemp.subSequence(0, dateStringTemp.length()))) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date nowDate = null;
			// Today's year, month and day are read back from a "yyyy-MM-dd" string, which leaves
			// the time of day out of the comparison.
			String temp = sdf.format(new Date());

			String yearNow = temp.substring(0, 4);
			String monthNow = temp.substring(5, 7);
			String dayNow = temp.substring(8, 10);
			// Both dates go through the same lenient deprecated constructor with 1-based month
			// text, so the offsets cancel; a month such as 19 or a day such as 39 rolls forward
			// instead of being rejected.
			nowDate = new Date(Integer.parseInt(yearNow), Integer.parseInt(monthNow), Integer.parseInt(dayNow));

			String year = dateStringTemp.substring(0, 4);
			String month = dateStringTemp.substring(4, 6);
			String day = dateStringTemp.substring(6, 8);
			Date compDate = new Date(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
			// Only earlier days are rejected; a time on today's date passes.
			if (compDate.before(nowDate)) {
				return false;
			} else {
				// Only the year numbers are compared: a date in next year passes whatever its
				// month, and a date two years ahead fails.
				if (compDate.getYear() - nowDate.getYear() > 1) {
					return false;
				} else {
					return true;
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * 序列号注销
	 * 
	 * @return 服务端返回的结果码，连接失败或出错时为 -1
	 */
	public int logout() {
		// Returns the server's code, or -1 when the connection or request fails.
		int length = 0;
		try {
			socket = connect();
			if (socket == null) {
				return -1;
			}
			byte[] buffer = new byte[64];
			ApiUtil.fillByte(buffer);
			byte[] serial = serialNumber.getBytes();
			ApiUtil.copyByte(buffer, length, serial.length, serial);
			length += 30;

			byte[] service = serviceCode.getBytes();
			ApiUtil.copyByte(buffer, length, service.length, service);
			length += 2;

			byte[] encodeHDSerial = securityCode.getBytes();
			ApiUtil.copyByte(buffer, length, encodeHDSerial.length, encodeHDSerial);
			length += 32;

			return DataCommit.sendLogout(buffer, socket);
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex1) {
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
	}

	/**
	 * 获取MO
	 *
	 * @return MOArrayList 获取的上行短信
	 */
	public ArrayList getMO() {
		// Pages through getMOEx until isHaveNext is false. Null on the first call gives null, and
		// null on a later call returns the messages gathered so far.
		ArrayList moAList = null;
		UtilList ul = null;
		do {
			ul = getMOEx();
			if (ul == null) {
				return moAList;
			}

			if (moAList == null) {
				moAList = new ArrayList();
			}

			// Copies each element of the page into one raw ArrayList.
			for (int i = 0; i < ul.size(); i++) {
				moAList.add(ul.get(i));
			}
		} while (ul.isHaveNext());

		return moAList;
	}

	/**
	 * 获取MO
	 *
	 * @return UtilList 获取的上行短信
	 */
	public UtilList getMOEx() {
		UtilList moAList = null;
		// The balance query opens and closes its own connection first; a result of 0.0, which is
		// also what a failed query returns, stops here with null.
		if (getBalance() <= 0)
			return null;
		int length = 0;
		try {
			socket = connect();
			if (socket == null) {
				return null;
			}
			// 62 bytes = 30 serial + 32 security code, with no service field; the offset is not
			// advanced after the last field.
			byte[] buffer = new byte[62];
			ApiUtil.fillByte(buffer);

			byte[] serial = serialNumber.getBytes();
			ApiUtil.copyByte(buffer, length, serial.length, serial);
			length += 30;

			byte[] encodeHDSerial = securityCode.getBytes();
			ApiUtil.copyByte(buffer, length, encodeHDSerial.length, encodeHDSerial);

			return DataCommit.getMo(buffer, socket);
		} catch (Exception ex) {
			ex.printStackTrace();
			return moAList;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex1) {
				}
			}
		}
	}

	/**
	 * Returns null when no number is valid or when more than maxSendCount are valid; 1200 inputs
	 * with 900 valid ones pass.
	 */
	private Tels buildTels(String[] mobiles, int maxSendCount) {
		// 手机号列表验证
		String[] tels = filterValidMobiles(mobiles);
		if (tels == null) {
			return null;
		}

		int len = tels.length;

		if (len > maxSendCount) {
			return null;
		}

		Tels tl = new Tels();
		tl.setCount(len);
		tl.setTels(joinTels(tels));
		return tl;

	}

	/**
	 * Keeps valid numbers in input order and returns null instead of an empty array; mobiles
	 * itself must not be null.
	 */
	private String[] filterValidMobiles(String[] mobiles) {
		String[] tels = new String[mobiles.length];
		int len = 0;
		for (int i = 0; i < mobiles.length; i++) {
			if (Validation.validMobileNum(mobiles[i])) {
				tels[len] = mobiles[i];
				len++;
			}
		}
		if (len == 0) {
			return null;
		}
		String[] finalTels = new String[len];
		// Copies the first len kept entries into an array of exact size.
		while (--len >= 0) {
			finalTels[len] = tels[len];
		}
		return finalTels;
	}

	/**
	 * Expects a non-empty array, as filterValidMobiles supplies, because the tail step reads
	 * tels[0].
	 */
	private String joinTels(String[] tels) {
		if (tels == null) {
			return null;
		}
		int len = tels.length;
		String filteredTels = "";
		// 号码按倒序拼接，最后一个追加的是 tels[0]
		while (--len > 0) {
			filteredTels = new StringBuffer().append(filteredTels).append(tels[len]).append(telSeparator).toString();
		}
		// The loop leaves len at 0, so tels[0] is appended last without a separator, completing
		// "c,b,a".
		filteredTels = new StringBuffer().append(filteredTels).append(tels[len]).toString();
		return filteredTels;
	}

	/**
	 * 查询序列号的余额及字节剩余<br>
	 * <br>
	 * 
	 * @return 序列号的余额
	 */
	public double getBalance() {
		// Returns 0.0 on connection failure or any exception, so callers that stop on a balance <=
		// 0 also stop when the query itself fails.
		double balance = 0.0;
		int length = 0;
		try {
			socket = connect();
			if (socket == null) {
				return balance;
			}
			// The balance request is only the 30-byte serial field, with no security code.
			byte[] buffer = new byte[30];
			ApiUtil.fillByte(buffer);
			byte[] serial = serialNumber.getBytes();
			ApiUtil.copyByte(buffer, length, serial.length, serial);
			length += 30;

			return DataCommit.sendBalanceQuery(buffer, socket);
		} catch (NumberFormatException numFormatEx) {
			numFormatEx.printStackTrace();
			return balance;
		} catch (Exception ex) {
			ex.printStackTrace();
			return balance;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex1) {
				}

			}
		}
	}

	// 查询每条短信的费用；连接失败返回 0，查询失败或出错返回 -1
	public float getEachFee() {
		// Connection failure returns 0, while a null reply or a non-numeric fee returns -1.
		int length = 0;
		String eachFee = null;
		try {
			socket = connect();
			if (socket == null) {
				return 0;
			}

			byte[] buffer = new byte[64];
			ApiUtil.fillByte(buffer);

			byte[] serial = serialNumber.getBytes();
			ApiUtil.copyByte(buffer, length, serial.length, serial);
			length += 30;

			byte[] service = serviceCode.getBytes();
			ApiUtil.copyByte(buffer, length, service.length, service);
			length += 2;

			byte[] encodeHDSerial = securityCode.getBytes();
			ApiUtil.copyByte(buffer, length, encodeHDSerial.length, encodeHDSerial);
			length += 32;

			eachFee = DataCommit.sendGetEachFee(buffer, socket);
			if (eachFee != null)
				return Float.parseFloat(eachFee);
			else
				return -1;
		} catch (NumberFormatException numFormatEx) {
			numFormatEx.printStackTrace();
			return -1;
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex1) {
				}
			}
		}
	}

	// 注册企业信息函数
	public boolean registDetailInfo(String eName, String linkMan, String phoneNum, String mobile, String email,
			String fax, String address, String postcode) {
		boolean result = false;
		int length = 0;
		try {
			socket = connect();
			if (socket == null) {
				return false;
			}
			// 325 bytes: serial 30, service 2, security 32, then name 60, contact 20, phone 20,
			// mobile 15, email 60, fax 20, address 60, postcode 6.
			byte[] entinfo = new byte[30 + 2 + 32 + 60 + 20 + 20 + 15 + 60 + 20 + 60 + 6];
			ApiUtil.fillByte(entinfo);
			byte[] serial = serialNumber.getBytes();
			ApiUtil.copyByte(entinfo, length, serial.length, serial);
			length += 30;

			byte[] service = serviceCode.getBytes();
			ApiUtil.copyByte(entinfo, length, service.length, service);
			length += 2;

			byte[] hdserial = securityCode.getBytes();
			ApiUtil.copyByte(entinfo, length, hdserial.length, hdserial);
			length += 32;

			// A null argument throws here; the catch turns it into false after the socket is open.
			byte[] teName = eName.getBytes();
			ApiUtil.copyByte(entinfo, length, teName.length, teName);
			length += 60;

			byte[] tlinkMan = linkMan.getBytes();
			ApiUtil.copyByte(entinfo, length, tlinkMan.length, tlinkMan);
			length += 20;

			byte[] tphoneNum = phoneNum.getBytes();
			ApiUtil.copyByte(entinfo, length, tphoneNum.length, tphoneNum);
			length += 20;

			byte[] tmobile = mobile.getBytes();
			ApiUtil.copyByte(entinfo, length, tmobile.length, tmobile);
			length += 15;

			byte[] temail = email.getBytes();
			ApiUtil.copyByte(entinfo, length, temail.length, temail);
			length += 60;

			byte[] tfax = fax.getBytes();
			ApiUtil.copyByte(entinfo, length, tfax.length, tfax);
			length += 20;

			byte[] taddress = address.getBytes();
			ApiUtil.copyByte(entinfo, length, taddress.length, taddress);
			length += 60;

			byte[] tpostcode = postcode.getBytes();
			ApiUtil.copyByte(entinfo, length, tpostcode.length, tpostcode);
			length += 6;

			result = (DataCommit.sendRegEntityMsg(entinfo, socket) == 0);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex1) {
				}
			}
		}
		return result;
	}

	// 从新注册序列号函数
	public boolean registEx(String serialPassword) {
		boolean result = false;
		try {
			socket = connect();
			if (socket == null) {
				return false;
			}
			// 70 bytes; the security code comes before the service code here, unlike the 64-byte
			// layout, and the 6-byte password comes last.
			byte[] reg = new byte[30 + 32 + 2 + 6];
			int length = 0;
			ApiUtil.fillByte(reg);
			byte[] serial = serialNumber.getBytes();
			ApiUtil.copyByte(reg, length, serial.length, serial);
			length += 30;

			byte[] encodeHDSerial = securityCode.getBytes();
			ApiUtil.copyByte(reg, length, encodeHDSerial.length, encodeHDSerial);
			length += 32;

			byte[] service = serviceCode.getBytes();
			ApiUtil.copyByte(reg, length, service.length, service);
			length += 2;

			byte[] serialPwd = serialPassword.getBytes();
			ApiUtil.copyByte(reg, length, serialPwd.length, serialPwd);

			// The offset is not advanced after the password because no field follows.
			result = (DataCommit.sendRegExMsg(reg, socket) == 0);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex1) {
				}
			}
		}
		return result;
	}

	/**
	 * 发送短信
	 * 
	 * @param mobiles
	 *            发送的手机号,支持一个或多个号码
	 * @param smsContent
	 *            要发送的短信内容
	 * @param srcCharset
	 *            短信内容的编码，如GBK、UTF-8,默认为 "GBK"
	 * @return 短信是否发送成功
	 */
	public boolean sendSMS(String[] mobiles, String smsContent, String srcCharset) {
		// Content length is checked in characters before conversion. Empty content passes this
		// check, and only after a balance query and connect does convertContent's null turn it
		// into false.
		if (mobiles == null || smsContent == null || smsContent.length() > maxContentLength) {
			return false;
		}

		// 获取余额，余额不足不调用发送方法
		if (getBalance() <= 0) {
			return false;
		}

		Tels tels = buildTels(mobiles, maxSendCount);
		if (tels == null) {
			return false;
		}

		boolean result = false;
		int length = 0;
		try {
			socket = connect();
			if (socket == null) {
				return false;
			}

			// 241 fixed bytes plus the joined number string: two 11-character numbers join to 23
			// characters, for 264 bytes.
			byte[] buffer = new byte[30 + 32 + 15 + 160 + 4 + tels.getTels().length()];
			ApiUtil.fillByte(buffer);
			byte[] serial = serialNumber.getBytes();
			ApiUtil.copyByte(buffer, length, serial.length, serial);
			length += 30;

			byte[] encodeHDSerial = securityCode.getBytes();
			ApiUtil.copyByte(buffer, length, encodeHDSerial.length, encodeHDSerial);
			length += 32;

			byte[] tcardNo = "".getBytes();
			// Copying empty bytes writes nothing, so this 15-byte field keeps whatever fillByte
			// put there.
			ApiUtil.copyByte(buffer, length, tcardNo.length, tcardNo);
			length += 15;

			byte[] tempsms = convertContent(smsContent, srcCharset);
			if (tempsms == null) {
				return false;
			}

			ApiUtil.copyByte(buffer, length, tempsms.length, tempsms);
			// The content field is always 160 bytes; 70 two-byte GBK characters take 140.
			length += 160;

			// 发送电话数量
			byte[] temp = new byte[4];
			// The count is the number of valid numbers after filtering, written as a 4-byte
			// unsigned value.
			ApiUtil.getByteFromUnsignedInt4(temp, tels.getCount());
			ApiUtil.copyByte(buffer, length, 4, temp);
			length += 4;

			// 发送电话列表
			byte[] ttels = tels.getTels().getBytes();
			ApiUtil.copyByte(buffer, length, ttels.length, ttels);
			// After this step the offset equals the buffer length, so every byte has been placed.
			length += tels.getTels().length();

			result = (DataCommit.sendSMS(buffer, socket) == 0);

		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex1) {
				}
			}
		}
		return result;
	}

	/**
	 * 发送短信
	 * 
	 * @param mobiles
	 *            发送的手机号,支持一个或多个号码
	 * @param smsContent
	 *            要发送的短信内容，默认编码方式为GBK
	 * @return 短信是否发送成功
	 */
	public boolean sendSMS(String[] mobiles, String smsContent) {
		if (mobiles == null || smsContent == null || smsContent.length() > maxContentLength) {
			return false;
		}

		// 获取余额，余额不足不调用发送方法
		if (getBalance() <= 0) {
			return false;
		}

		Tels tels = buildTels(mobiles, maxSendCount);
		if (tels == null) {
			return false;
		}

		boolean result = false;
		int length = 0;
		try {
			socket = connect();
			if (socket == null) {
				return false;
			}

			byte[] buffer = new byte[30 + 32 + 15 + 160 + 4 + tels.getTels().length()];
			ApiUtil.fillByte(buffer);
			byte[] serial = serialNumber.getBytes();
			ApiUtil.copyByte(buffer, length, serial.length, serial);
			length += 30;

			byte[] encodeHDSerial = securityCode.getBytes();
			ApiUtil.copyByte(buffer, length, encodeHDSerial.length, encodeHDSerial);
			length += 32;

			byte[] tcardNo = "".getBytes();
			ApiUtil.copyByte(buffer, length, tcardNo.length, tcardNo);
			length += 15;

			// The null charset makes convertContent do only the GBK round trip.
			byte[] tempsms = convertContent(smsContent, null);
			if (tempsms == null) {
				return false;
			}

			ApiUtil.copyByte(buffer, length, tempsms.length, tempsms);
			length += 160;

			byte[] temp = new byte[4];
			ApiUtil.getByteFromUnsignedInt4(temp, tels.getCount());
			ApiUtil.copyByte(buffer, length, 4, temp);
			length += 4;

			// 发送电话列表
			byte[] ttels = tels.getTels().getBytes();
			ApiUtil.copyByte(buffer, length, ttels.length, ttels);
			length += tels.getTels().length();

			result = (DataCommit.sendSMS(buffer, socket) == 0);

		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex1) {
				}
			}
		}
		return result;
	}

	/**
	 * 定时短信发送
	 * 
	 * @param mobiles
	 *            发送的手机号码,支持一个或多个号码
	 * @param smsContent
	 *            要发送的短信内容
	 * @param sendTime
	 *            预约的发送时间，格式为"yyyyMMddHHmmss"
	 * @param srcCharset
	 *            短信内容的编码，如GBK、UTF-8,默认为 "GBK"
	 * @return 定时短信发送是否成功
	 */
	public boolean sendScheduledSMS(String[] mobiles, String smsContent, String sendTime, String srcCharset) {
		if (mobiles == null || smsContent == null || smsContent.length() > maxContentLength) {
			return false;
		}

		// 检查预约时间
		if (!checkSendTime(sendTime)) {
			return false;
		}

		// 获取余额，余额不足不调用发送方法
		if (getBalance() <= 0) {
			return false;
		}

		Tels tels = buildTels(mobiles, maxSendCount);
		if (tels == null) {
			return false;
		}

		boolean result = false;
		int length = 0;
		try {
			socket = connect();
			if (socket == null) {
				return false;
			}

			// 255 fixed bytes (the 241 of a normal send plus 14 for the time) plus the joined
			// number string.
			byte[] buffer = new byte[30 + 32 + 15 + 14 + 160 + 4 + tels.getTels().length()];
			ApiUtil.fillByte(buffer);
			byte[] serial = serialNumber.getBytes();
			ApiUtil.copyByte(buffer, length, serial.length, serial);
			length += 30;

			byte[] encodeHDSerial = securityCode.getBytes();
			ApiUtil.copyByte(buffer, length, encodeHDSerial.length, encodeHDSerial);
			length += 32;

			byte[] tcardNo = "".getBytes();
			ApiUtil.copyByte(buffer, length, tcardNo.length, tcardNo);
			length += 15;

			// Uses the same normalisation as checkSendTime, so the validated 14 digits fill the
			// 14-byte time field exactly.
			byte[] time = sendTime.trim().replaceAll(" ", "").replaceAll(":", "").replaceAll("-", "").getBytes();
			ApiUtil.copyByte(buffer, length, time.length, time);
			length += 14;

			byte[] tempsms = convertContent(smsContent, srcCharset);
			if (tempsms == null) {
				return false;
			}

			ApiUtil.copyByte(buffer, length, tempsms.length, tempsms);
			length += 160;

			byte[] temp = new byte[4];
			ApiUtil.getByteFromUnsignedInt4(temp, tels.getCount());
			ApiUtil.copyByte(buffer, length, 4, temp);
			length += 4;

			// 发送电话列表
			byte[] ttels = tels.getTels().getBytes();
			ApiUtil.copyByte(buffer, length, ttels.length, ttels);
			length += tels.getTels().length();

			// Same success rule as sendSMS, but through the scheduled-send call.
			result = (DataCommit.sendSCHSMS(buffer, socket) == 0);

		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex1) {
				}
			}
		}
		return result;
	}

	/**
	 * 定时短信发送
	 * 
	 * @param mobiles
	 *            发送的手机号,支持一个或多个号码
	 * @param smsContent
	 *            要发送的短信内容，默认编码方式为GBK
	 * @param sendTime
	 *            预约的发送时间，格式为"yyyyMMddHHmmss"
	 * @return 定时短信发送是否成功
	 */
	public boolean sendScheduledSMS(String[] mobiles, String smsContent, String sendTime) {
		if (mobiles == null || smsContent == null || smsContent.length() > maxContentLength) {
			return false;
		}

		// 检查预约时间
		if (!checkSendTime(sendTime)) {
			return false;
		}

		// 获取余额，余额不足不调用发送方法
		if (getBalance() <= 0) {
			return false;
		}

		Tels tels = buildTels(mobiles, maxSendCount);
		if (tels == null) {
			return false;
		}

		boolean result = false;
		int length = 0;
		try {
			socket = connect();
			if (socket == null) {
				return false;
			}

			byte[] buffer = new byte[30 + 32 + 15 + 14 + 160 + 4 + tels.getTels().length()];
			ApiUtil.fillByte(buffer);
			byte[] serial = serialNumber.getBytes();
			ApiUtil.copyByte(buffer, length, serial.length, serial);
			length += 30;

			byte[] encodeHDSerial = securityCode.getBytes();
			ApiUtil.copyByte(buffer, length, encodeHDSerial.length, encodeHDSerial);
			length += 32;

			byte[] tcardNo = "".getBytes();
			ApiUtil.copyByte(buffer, length, tcardNo.length, tcardNo);
			length += 15;

			byte[] time = sendTime.trim().replaceAll(" ", "").replaceAll(":", "").replaceAll("-", "").getBytes();
			ApiUtil.copyByte(buffer, length, time.length, time);
			length += 14;

			// The null charset makes convertContent do only the GBK round trip.
			byte[] tempsms = convertContent(smsContent, null);
			if (tempsms == null) {
				return false;
			}

			ApiUtil.copyByte(buffer, length, tempsms.length, tempsms);
			length += 160;

			byte[] temp = new byte[4];
			ApiUtil.getByteFromUnsignedInt4(temp, tels.getCount());
			ApiUtil.copyByte(buffer, length, 4, temp);
			length += 4;

			// 发送电话列表
			byte[] ttels = tels.getTels().getBytes();
			ApiUtil.copyByte(buffer, length, ttels.length, ttels);
			length += tels.getTels().length();

			result = (DataCommit.sendSCHSMS(buffer, socket) == 0);

		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex1) {
				}
			}
		}
		return result;
	}

	// 修改序列号密码函数
	public boolean serialPwdUpd(String serialPwd, String serialPwdNew) {
		boolean result = false;
		try {
			socket = connect();
			if (socket == null) {
				return false;
			}
			// 74 bytes = 30 serial + 32 security code + 6 old password + 6 new password, with no
			// service field.
			byte[] upd = new byte[30 + 32 + 6 + 6];
			int length = 0;
			ApiUtil.fillByte(upd);
			byte[] serial = serialNumber.getBytes();
			ApiUtil.copyByte(upd, length, serial.length, serial);
			length += 30;

			byte[] encodeHDSerial = securityCode.getBytes();
			ApiUtil.copyByte(upd, length, encodeHDSerial.length, encodeHDSerial);
			length += 32;

			byte[] serialPassword = serialPwd.getBytes();
			ApiUtil.copyByte(upd, length, serialPassword.length, serialPassword);
			length += 6;

			byte[] serialPwd1 = serialPwdNew.getBytes();
			ApiUtil.copyByte(upd, length, serialPwd1.length, serialPwd1);

			result = (DataCommit.sendSrlPwdUpdMsg(upd, socket) == 0);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex1) {
				}
			}
		}
		return result;
	}

	/**
	 * 单转发号码设置
	 * 
	 * @param forwardMobile
	 *            转发号码
	 * @return 转发号码是否设置成功
	 */
	public boolean setMOForward(String forwardMobile) {
		// 验证forwardMobile
		if (!Validation.validMobileNum(forwardMobile)) {
			// Numbers rejected by Validation fail before any connection is opened.
			return false;
		}

		boolean result = false;
		int length = 0;
		try {
			socket = connect();
			if (socket == null) {
				return false;
			}

			// 85 bytes = 30 serial + 2 service + 32 security code + 21 for the forwarding number.
			final int size = 30 + 2 + 32 + 21;
			byte[] buffer = new byte[size];
			ApiUtil.fillByte(buffer);

			byte[] serial = serialNumber.getBytes();
			ApiUtil.copyByte(buffer, length, serial.length, serial);
			length += 30;

			byte[] service = serviceCode.getBytes();
			ApiUtil.copyByte(buffer, length, service.length, service);
			length += 2;

			byte[] encodeHDSerial = securityCode.getBytes();
			ApiUtil.copyByte(buffer, length, encodeHDSerial.length, encodeHDSerial);
			length += 32;

			byte[] forwardMobileByte = forwardMobile.getBytes();
			ApiUtil.copyByte(buffer, length, forwardMobileByte.length, forwardMobileByte);
			length += 21;

			result = (DataCommit.sendMOForward(buffer, socket) == 0);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex1) {
				}
			}
		}
		return result;
	}

	/**
	 * 多转发手机号码设置
	 * 
	 * @param forwardMobile
	 *            转发号码
	 * @return 转发号码是否设置成功
	 */
	public boolean setMOForwardEx(String[] forwardMobile) {
		// 验证forwardMobile
		if (forwardMobile == null) {
			return false;
		}

		// Invalid numbers are dropped silently, and only valid ones count against maxForwardCount,
		// so 12 inputs with 10 valid pass.
		String[] tels = filterValidMobiles(forwardMobile);
		if (tels == null) {
			return false;
		}

		if (tels.length > maxForwardCount) {
			return false;
		}

		boolean result = false;
		int length = 0;
		try {
			socket = connect();
			if (socket == null) {
				return false;
			}

			// Always 275 bytes, enough for all 10 slots, whatever the actual count.
			byte[] buffer = new byte[30 + 2 + 32 + 1 + maxForwardCount * 21];

			ApiUtil.fillByte(buffer);

			byte[] serial = serialNumber.getBytes();
			ApiUtil.copyByte(buffer, length, serial.length, serial);
			length += 30;
			byte[] service = serviceCode.getBytes();
			ApiUtil.copyByte(buffer, length, service.length, service);
			length += 2;
			byte[] encodeHDSerial = securityCode.getBytes();
			ApiUtil.copyByte(buffer, length, encodeHDSerial.length, encodeHDSerial);
			length += 32;
			// 号码数量字段

			buffer[length++] = (byte) tels.length;

			// The count byte sits at offset 64 and the slots start at 65, 21 bytes apart; 3
			// numbers land at 65, 86 and 107, and the other slots keep the fill.
			for (int i = 0; i < tels.length; i++) {
				if (tels[i] != null) {
					byte[] forwardMobileByte = tels[i].getBytes();
					ApiUtil.copyByte(buffer, length, forwardMobileByte.length, forwardMobileByte);
				}

				// The offset advances even for a skipped entry, keeping every slot at its fixed
				// position.
				length += 21;
			}

			result = (DataCommit.sendMOForwardEx(buffer, socket) == 0);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex1) {
				}
			}
		}
		return result;
	}
}
