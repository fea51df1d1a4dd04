/*
 * Stand-in for the SMS gateway, which can't be had here. It is not the real gateway: a small
 * working replacement for the tests and for trying the clients, with its state in memory.
 * HTTP side: POST <server>/<commandid> with a GBK key=value body, replies GBK text with tags.
 * TCP side: 002_api's binary frames (12-byte header, fixed-width NUL-padded fields).
 * Upstream messages come from the phones' side: POST /mo (serial, mobile, content, addserial).
 * Start: java -cp stubs/target/classes cn.net.alrinix.metone.stub.GatewayStub HTTP_PORT TCP_PORT
 */
package cn.net.alrinix.metone.stub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GatewayStub {
	private static final Charset GBK = Charset.forName("GBK");
	private static final int PAGE = 5;

	/** 结果码：0 成功，其余为失败 */
	static final int OK = 0, NOT_BOUND = 1, WRONG_PASSWORD = 2, BAD_CARD = 3, LOW_BALANCE = 4, BAD_REQUEST = 5;

	static class Account {
		String password, hdserial, serviceCode, lastContent;
		boolean active;
		BigDecimal balance = BigDecimal.ZERO;
		Map<String, String> detail = new HashMap<String, String>();
		List<String> forward = new ArrayList<String>();
		List<String[]> reports = new ArrayList<String[]>(); // due time, then the report's tags
		List<String[]> mos = new ArrayList<String[]>();
	}

	/** 一次请求的结果：结果码、附加标签、列表项 */
	static class Reply {
		int result;
		String resultText;
		Map<String, String> tags = new LinkedHashMap<String, String>();
		List<String[]> items;
		boolean haveNext;

		Reply(int result) {
			this.result = result;
		}
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, String[]> cards = new HashMap<String, String[]>(); // number -> password, value
	private BigDecimal eachFee;
	private int codes = 0;
	private HttpServer http;
	private ServerSocket tcp;

	public GatewayStub() throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				GatewayStub.class.getResourceAsStream("/gateway-data.txt"), "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.trim().split("\\s+");
			if (f[0].startsWith("#") || f[0].length() == 0)
				continue;
			if (f[0].equals("eachfee"))
				eachFee = new BigDecimal(f[1]);
			else
				cards.put(f[0], new String[] { f[1], f[2] });
		}
		in.close();
	}

	/** 启动：端口为 0 时取空闲端口 */
	public GatewayStub start(int httpPort, int tcpPort) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", this::serveHttp);
		http.start();
		tcp = new ServerSocket(tcpPort, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::serveTcp, "gateway-tcp");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getTcpPort() {
		return tcp.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		GatewayStub g = new GatewayStub().start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("gateway stand-in: http on 127.0.0.1:" + g.getHttpPort() + ", tcp on 127.0.0.1:" + g.getTcpPort());
	}

	// ---------------------------------------------------------------- behaviour

	/** 处理一条命令，cmd 如 C00D，参数名与 HTTP 请求相同 */
	synchronized Reply handle(String cmd, Map<String, String> p) {
		String serial = p.containsKey("serialid") ? p.get("serialid") : p.get("serial");
		Account a = serial == null ? null : accounts.get(serial);
		Reply r = run(cmd, p, serial, a);
		System.out.println(cmd + " serial=" + serial + " result=" + (r.resultText != null ? r.resultText : String.valueOf(r.result)));
		return r;
	}

	private Reply run(String cmd, Map<String, String> p, String serial, Account a) {
		if (cmd.equals("C00D")) {
			if (serial == null || serial.length() == 0 || p.get("serialpwd") == null)
				return new Reply(BAD_REQUEST);
			if (a == null) {
				a = new Account();
				a.password = p.get("serialpwd");
				a.serviceCode = String.valueOf(10690000 + (++codes));
				accounts.put(serial, a);
			} else if (!a.password.equals(p.get("serialpwd"))) {
				return new Reply(WRONG_PASSWORD);
			}
			a.hdserial = p.get("hdserial");
			a.active = true;
			return new Reply(OK);
		}
		if (cmd.equals("C003")) {
			Reply r = new Reply(a == null ? NOT_BOUND : OK);
			r.resultText = a == null ? "-1" : a.balance.toPlainString();
			return r;
		}
		if (cmd.equals("C010")) {
			Reply r = new Reply(a != null && a.password.equals(p.get("serialpwd")) ? OK : WRONG_PASSWORD);
			if (r.result == OK)
				r.tags.put("servicecode", a.serviceCode);
			return r;
		}
		if (a == null || !a.active || a.hdserial == null || !a.hdserial.equals(p.get("hdserial"))) {
			return new Reply(NOT_BOUND);
		}
		if (cmd.equals("C00E")) {
			String nw = p.get("serialpwdnew");
			if (!a.password.equals(p.get("serialpwd")) || nw == null || nw.length() == 0)
				return new Reply(WRONG_PASSWORD);
			a.password = nw;
			return new Reply(OK);
		}
		if (cmd.equals("C002")) {
			a.detail.putAll(p);
			return new Reply(OK);
		}
		if (cmd.equals("C004")) {
			String[] card = cards.get(p.get("cardnum"));
			if (card == null || card[1] == null || !card[0].equals(p.get("cardcode")))
				return new Reply(BAD_CARD);
			a.balance = a.balance.add(new BigDecimal(card[1]));
			card[1] = null;
			return new Reply(OK);
		}
		if (cmd.equals("C00B")) {
			Reply r = new Reply(OK);
			r.tags.put("eachfee", eachFee.toPlainString());
			return r;
		}
		if (cmd.equals("C005") || cmd.equals("C006"))
			return send(a, p, cmd.equals("C006"));
		if (cmd.equals("C012") || cmd.equals("C007")) {
			List<String[]> from = cmd.equals("C012") ? a.reports : a.mos;
			Reply r = new Reply(OK);
			r.items = new ArrayList<String[]>();
			String now = stamp(new Date());
			for (int i = 0; i < from.size();) {
				if (from.get(i)[0].compareTo(now) > 0) {
					i++;
				} else if (r.items.size() == PAGE) {
					r.haveNext = true;
					break;
				} else {
					String[] item = from.remove(i);
					r.items.add(Arrays.copyOfRange(item, 1, item.length));
				}
			}
			return r;
		}
		if (cmd.equals("C008") || cmd.equals("C009") || cmd.equals("C00A")) {
			a.forward.clear();
			for (int i = 0; i < 10 && !cmd.equals("C00A"); i++) {
				String m = p.get("mobile" + (i == 0 ? "" : String.valueOf(i)));
				if (m != null && m.length() > 0)
					a.forward.add(m);
			}
			return new Reply(OK);
		}
		if (cmd.equals("C00C")) {
			a.active = false;
			return new Reply(OK);
		}
		return new Reply(BAD_REQUEST);
	}

	private Reply send(Account a, Map<String, String> p, boolean scheduled) {
		String content = p.get("smscontent");
		String mobiles = p.get("smsmobile");
		if (content == null || content.length() == 0 || mobiles == null || mobiles.length() == 0)
			return new Reply(BAD_REQUEST);
		String due = stamp(new Date());
		if (scheduled) {
			String t = p.get("sendtime") == null ? "" : p.get("sendtime").replaceAll("[-: ]", "");
			try {
				SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
				f.setLenient(false);
				if (t.length() != 14)
					throw new ParseException(t, 0);
				due = stamp(f.parse(t));
			} catch (ParseException e) {
				return new Reply(BAD_REQUEST);
			}
		}
		String[] numbers = mobiles.split(",");
		BigDecimal cost = eachFee.multiply(new BigDecimal(numbers.length));
		if (cost.compareTo(a.balance) > 0)
			return new Reply(LOW_BALANCE);
		a.balance = a.balance.subtract(cost);
		a.lastContent = content;
		String addserial = p.get("addserial") == null ? "" : p.get("addserial");
		String seq = p.get("sequenceid") == null ? "0" : p.get("sequenceid");
		for (int i = 0; i < numbers.length; i++)
			a.reports.add(new String[] { due, seq, numbers[i], due, due, "DELIVRD", "", addserial, "0" });
		return new Reply(OK);
	}

	/** 上行短信：从手机一侧到达 */
	public synchronized int upstream(String serial, String mobile, String content, String addserial) {
		Account a = accounts.get(serial);
		if (a == null || mobile == null || content == null) {
			System.out.println("MO serial=" + serial + " result=" + NOT_BOUND);
			return NOT_BOUND;
		}
		String add = addserial == null ? "" : addserial;
		a.mos.add(new String[] { "", mobile, add, a.serviceCode + add, content, stamp(new Date()) });
		System.out.println("MO serial=" + serial + " from " + mobile + " result=0");
		for (String f : a.forward)
			System.out.println("  forwarded to " + f + ": " + content);
		return OK;
	}

	/** 注册信息中的一项，供查看 */
	public synchronized String detail(String serial, String key) {
		return accounts.containsKey(serial) ? accounts.get(serial).detail.get(key) : null;
	}

	/** 最近一条下发短信的内容，供查看 */
	public synchronized String lastContent(String serial) {
		return accounts.containsKey(serial) ? accounts.get(serial).lastContent : null;
	}

	/** 当前的上行转发号码，供查看 */
	public synchronized List<String> forward(String serial) {
		return accounts.containsKey(serial) ? new ArrayList<String>(accounts.get(serial).forward) : null;
	}

	private static String stamp(Date d) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(d);
	}

	// ---------------------------------------------------------------- HTTP side

	private static final String[] REPORT_TAGS = { "sequenceid", "mobile", "submitdate", "recieverdate", "errorcode",
			"memo", "servicecodeadd", "reporttype" };
	private static final String[] MO_TAGS = { "smsmobile", "addiserial", "addserialrecv", "smscontent", "smstime" };

	private void serveHttp(HttpExchange ex) {
		try {
			InputStream in = ex.getRequestBody();
			Map<String, String> p = parseForm(in.readAllBytes());
			String cmd = ex.getRequestURI().getPath().substring(1).toUpperCase();
			StringBuffer out = new StringBuffer("<?xml version=\"1.0\" encoding=\"GBK\"?><response>");
			if (cmd.equals("MO")) {
				out.append("<result>").append(upstream(p.get("serial"), p.get("mobile"), p.get("content"), p.get("addserial"))).append("</result>");
			} else {
				Reply r = handle(cmd.startsWith("0X") ? cmd.substring(2) : cmd, p);
				out.append("<result>").append(r.resultText != null ? r.resultText : String.valueOf(r.result)).append("</result>");
				for (Map.Entry<String, String> e : r.tags.entrySet())
					out.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
				if ((cmd.endsWith("C012") || cmd.endsWith("C007")) && r.result == OK) { // 拒绝时只回结果码
					String[] names = cmd.endsWith("C012") ? REPORT_TAGS : MO_TAGS;
					int n = r.items == null ? 0 : r.items.size();
					out.append(cmd.endsWith("C012") ? "<reportcount>" : "<smscount>").append(n)
							.append(cmd.endsWith("C012") ? "</reportcount>" : "</smscount>");
					for (int i = 0; i < n; i++)
						for (int j = 0; j < names.length; j++)
							out.append('<').append(names[j]).append('>').append(r.items.get(i)[j]).append("</").append(names[j]).append('>');
					out.append("<havenext>").append(r.haveNext ? 1 : 0).append("</havenext>");
				}
			}
			byte[] body = out.append("</response>").toString().getBytes(GBK);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=GBK");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/** key=value&…，值可为原样 GBK，也可为 GBK 的 URL 编码（%XX、+），两者都接受 */
	static Map<String, String> parseForm(byte[] body) {
		Map<String, String> p = new HashMap<String, String>();
		int start = 0;
		for (int i = 0; i <= body.length; i++) {
			if (i < body.length && body[i] != '&')
				continue;
			String pair = decode(body, start, i);
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(pair.substring(0, eq), pair.substring(eq + 1));
			start = i + 1;
		}
		return p;
	}

	private static String decode(byte[] b, int from, int to) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = from; i < to; i++) {
			if (b[i] == '+') {
				out.write(' ');
			} else if (b[i] == '%' && i + 2 < to && Character.digit(b[i + 1], 16) >= 0 && Character.digit(b[i + 2], 16) >= 0) {
				out.write(Character.digit(b[i + 1], 16) * 16 + Character.digit(b[i + 2], 16));
				i += 2;
			} else {
				out.write(b[i]);
			}
		}
		return new String(out.toByteArray(), GBK);
	}

	// ---------------------------------------------------------------- TCP side

	/** 各命令的请求体字段：名称:宽度，#为大端无符号整数，* 为余下全部 */
	private static final Map<Integer, String> FIELDS = new HashMap<Integer, String>();
	static {
		String head = "serialid:30,servicetypeid:2,hdserial:32";
		FIELDS.put(0xC00D, "serialid:30,hdserial:32,servicetypeid:2,serialpwd:6");
		FIELDS.put(0xC00E, "serialid:30,hdserial:32,serialpwd:6,serialpwdnew:6");
		FIELDS.put(0xC002, head + ",cname:60,elinkman:20,ephone:20,emobile:15,eemail:60,efax:20,eaddress:60,epostcode:6");
		FIELDS.put(0xC003, "serialid:30");
		FIELDS.put(0xC004, "serialid:30,hdserial:32,cardnum:40,cardcode:12");
		FIELDS.put(0xC005, "serial:30,hdserial:32,addserial:15,smscontent:160,#smscount:4,smsmobile:*");
		FIELDS.put(0xC006, "serial:30,hdserial:32,addserial:15,sendtime:14,smscontent:160,#smscount:4,smsmobile:*");
		FIELDS.put(0xC007, "serialid:30,hdserial:32");
		FIELDS.put(0xC008, head + ",mobile:21");
		StringBuffer ex = new StringBuffer(head).append(",#count:1");
		for (int i = 0; i < 10; i++)
			ex.append(",mobile").append(i == 0 ? "" : String.valueOf(i)).append(":21");
		FIELDS.put(0xC009, ex.toString());
		FIELDS.put(0xC00A, head);
		FIELDS.put(0xC00B, head);
		FIELDS.put(0xC00C, head);
	}

	private void serveTcp() {
		while (!tcp.isClosed()) {
			try {
				final Socket s = tcp.accept();
				new Thread(() -> serveFrames(s)).start();
			} catch (Exception e) {
				// closed
			}
		}
	}

	private void serveFrames(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				int length = in.readInt();
				int command = in.readInt();
				int seq = in.readInt();
				byte[] body = new byte[length - 12];
				in.readFully(body);
				out.write(frame(command, seq, body));
				out.flush();
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}

	private byte[] frame(int command, int seq, byte[] body) {
		String spec = FIELDS.get(command);
		Reply r;
		if (spec == null) {
			r = new Reply(BAD_REQUEST);
		} else {
			Map<String, String> p = new HashMap<String, String>();
			int at = 0;
			for (String f : spec.split(",")) {
				String name = f.substring(0, f.indexOf(':'));
				String w = f.substring(f.indexOf(':') + 1);
				int width = w.equals("*") ? body.length - at : Integer.parseInt(w);
				if (at + width > body.length)
					break;
				if (name.startsWith("#")) {
					long v = 0;
					for (int i = 0; i < width; i++)
						v = (v << 8) | (body[at + i] & 0xff);
					p.put(name.substring(1), String.valueOf(v));
				} else {
					int end = at;
					while (end < at + width && body[end] != 0)
						end++;
					p.put(name, new String(body, at, end - at, GBK));
				}
				at += width;
			}
			if (command == 0xC009) // 只取号码数量字段所说的个数
				for (int i = Integer.parseInt(p.get("count")); i < 10; i++)
					p.remove("mobile" + (i == 0 ? "" : String.valueOf(i)));
			r = handle(Integer.toHexString(command).toUpperCase(), p);
		}
		ByteBuffer b;
		if (command == 0xC003) {
			b = header(26, command, seq);
			b.put(field(r.resultText, 10));
		} else if (command == 0xC00B) {
			b = header(25, command, seq);
			b.put(field(r.tags.get("eachfee") == null ? "" : r.tags.get("eachfee"), 5));
		} else if (command == 0xC007) {
			int n = r.items == null ? 0 : r.items.size();
			b = header(13 + 320 * n + 9, command, seq);
			b.put((byte) n);
			for (int i = 0; i < n; i++) {
				String[] m = r.items.get(i);
				b.put(field(m[0], 21)).put(field(m[1], 15)).put(field(m[2], 15)).put(field(m[3], 255)).put(field(m[4], 14));
			}
			b.put((byte) (r.haveNext ? 1 : 0));
		} else {
			b = header(21, command, seq);
			b.put((byte) r.result);
		}
		return b.array();
	}

	private static ByteBuffer header(int length, int command, int seq) {
		ByteBuffer b = ByteBuffer.allocate(length);
		b.putInt(length).putInt(command | 0x80000000).putInt(seq);
		return b;
	}

	private static byte[] field(String value, int width) {
		byte[] f = new byte[width];
		byte[] v = value.getBytes(GBK);
		System.arraycopy(v, 0, f, 0, Math.min(v.length, width));
		return f;
	}
}
