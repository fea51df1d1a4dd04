/*
 * Shared JUnit jobs that each subclass runs against its own Client class. The subclass supplies
 * newClient, and registerAFreshSerial registers a new serial before every test. Each test reaches
 * the client only through call, which finds a public method by name and argument count and invokes
 * it by reflection. Outcomes are checked on returned values and on the state GatewayStub records
 * for the serial. Balances follow from 10 per card and 0.1 per number. The proxy tests start
 * tinyproxy or squid, so both must be installed.
 */
package cn.net.alrinix.metone.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import cn.net.alrinix.metone.stub.GatewayStub;

/**
 * The jobs of the four HTTP clients (001 api.Client, 001 apizx.Client, 003 Client, 004 Client),
 * which share one public surface; each part's test runs them through its own Client against the
 * gateway stand-in.
 */
public abstract class HttpClientJobs {
	protected static final String PASSWORD = "123456";
	protected static final String M1 = "13800000001", M2 = "13800000002";

	protected GatewayStub gateway;
	protected String serial;
	/**
	 * Typed Object and used only through call, so one test body serves every Client class.
	 * aSerialNotRegisteredFromThisMachineIsRefused swaps it for a client of an unregistered
	 * serial.
	 */
	protected Object client;

	protected abstract Object newClient(String serial);

	@Before
	public void registerAFreshSerial() throws Exception {
		gateway = Harness.gateway();
		serial = Harness.newSerial();
		client = newClient(serial);
		// call returns Object, so assertEquals(true, …) passes only for a Boolean true; false or
		// null fails.
		assertEquals(true, call("registEx", PASSWORD));
	}

	/** 按名称和参数个数调用 client 的公有方法，如同距上一次调用已隔了很久 */
	protected Object call(String name, Object... args) throws Exception {
		// Without clearing the last-call times first, back-to-back calls would wait out each
		// command's interval.
		Harness.freshThrottle(client.getClass());
		for (Method m : client.getClass().getMethods()) {
			// Types are not compared. If two overloads share a count, whichever getMethods lists
			// first runs, and that order is unspecified. A wrong argument type makes invoke throw
			// IllegalArgumentException.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				try {
					return m.invoke(client, args);
				} catch (InvocationTargetException e) {
					// Rethrows the client's own exception, so a failing test shows it rather than
					// the reflection wrapper.
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	protected double balance() throws Exception {
		// The cast unboxes a Double; a null result throws NullPointerException here.
		return (Double) call("getBalance");
	}

	protected void fund() throws Exception {
		String[] card = Harness.card();
		assertEquals(true, call("chargUp", card[0], card[1]));
	}

	protected static String[] numbers(int count) {
		String[] m = new String[count];
		for (int i = 0; i < count; i++)
			m[i] = String.valueOf(13900000000L + i);
		return m;
	}

	private static String repeat(String s, int times) {
		return String.join("", Collections.nCopies(times, s));
	}

	protected List<String> reportMobiles(UtilList reports) {
		List<String> mobiles = new ArrayList<String>();
		for (Object r : reports)
			mobiles.add(((StatusReport) r).getMobile());
		// Sorted so the check does not depend on the order in which reports come back.
		Collections.sort(mobiles);
		return mobiles;
	}

	/** 001 的两个客户端：含汉字的内容至多 70 字，其余的至多 140 字 */
	protected void assertChineseContentIsHeldTo70AndOtherContentTo140() throws Exception {
		fund();
		assertEquals(true, call("sendSMS", new String[] { M1 }, repeat("x", 140)));
		assertEquals(false, call("sendSMS", new String[] { M1 }, repeat("长", 71)));
		assertEquals(true, call("sendSMS", new String[] { M1 }, repeat("长", 70)));
		// The 140 ASCII and 70 Chinese characters are charged and the 71 refused: 10 − 0.1 − 0.1 =
		// 9.8.
		assertEquals(9.8, balance(), 1e-9);
	}

	@Test
	public void registExNeedsThePasswordOfAKnownSerial() throws Exception {
		assertEquals(false, call("registEx", "654321"));
		assertEquals(true, call("registEx", PASSWORD));
	}

	@Test
	public void serialPwdUpdChangesThePassword() throws Exception {
		assertEquals(false, call("serialPwdUpd", "000000", "654321"));
		assertEquals(true, call("serialPwdUpd", PASSWORD, "654321"));
		assertEquals(false, call("registEx", PASSWORD));
		assertEquals(true, call("registEx", "654321"));
	}

	@Test
	public void registDetailInfoReachesTheGateway() throws Exception {
		assertEquals(true, call("registDetailInfo", "某某公司", "张三", "010-12345678", M1, "a@example.cn", "010-87654321",
				"北京", "100000"));
		assertEquals("某某公司", gateway.detail(serial, "cname"));
		assertEquals("100000", gateway.detail(serial, "epostcode"));
	}

	@Test
	public void chargUpAddsACardOnceAndOnlyWithItsPassword() throws Exception {
		assertEquals(0.0, balance(), 0);
		String[] card = Harness.card();
		assertEquals(false, call("chargUp", card[0], "000000"));
		assertEquals(true, call("chargUp", card[0], card[1]));
		assertEquals(10.0, balance(), 1e-9);
		assertEquals(false, call("chargUp", card[0], card[1]));
		assertEquals(10.0, balance(), 1e-9);
	}

	@Test
	public void aSerialNotRegisteredFromThisMachineIsRefused() throws Exception {
		// A serial never registered: the boolean calls give false, and both fetches give null
		// rather than an empty list.
		client = newClient(Harness.newSerial());
		String[] card = Harness.card();
		assertEquals(false, call("chargUp", card[0], card[1]));
		assertEquals(false, call("setMOForward", M1));
		assertNull(call("getMOEx"));
		assertNull(call("getReportEx"));
	}

	@Test
	public void getEachFeeReadsTheFee() throws Exception {
		// The cast unboxes a Float; the 1e-6 delta absorbs the float rounding of 0.1.
		assertEquals(0.1f, (Float) call("getEachFee"), 1e-6);
	}

	@Test
	public void sendSMSChargesEachNumberAndYieldsAReportForEach() throws Exception {
		fund();
		assertEquals(true, call("sendSMS", new String[] { M1, M2 }, "hello"));
		assertEquals(9.8, balance(), 1e-9);
		UtilList reports = (UtilList) call("getReportEx");
		assertEquals(Arrays.asList(M1, M2), reportMobiles(reports));
		// One report per number. With no add serial given, its service code add is the empty
		// string, not null.
		assertEquals("", ((StatusReport) reports.get(0)).getServiceCodeAdd());
	}

	@Test
	public void sendSMSExCarriesTheAddSerialAndTheSourceCharset() throws Exception {
		fund();
		assertEquals(true, call("sendSMSEx", new String[] { M1 }, "你好", "12", "UTF-8"));
		assertEquals(true, call("sendSMSEx", new String[] { M2 }, "你好", "GBK"));
		assertEquals(true, call("sendSMS", new String[] { M2 }, "hi", "3"));
		// Three sends to one number each: 10 − 0.3 = 9.7. The 3-argument sendSMSEx carries no add
		// serial, so the sorted adds are "", "12" and "3"; the "3" comes from sendSMS's third
		// argument.
		assertEquals(9.7, balance(), 1e-9);
		List<String> adds = new ArrayList<String>();
		for (Object r : (UtilList) call("getReportEx"))
			adds.add(((StatusReport) r).getServiceCodeAdd());
		Collections.sort(adds);
		assertEquals(Arrays.asList("", "12", "3"), adds);
	}

	@Test
	public void messageTextReachesTheGatewayAsWritten() throws Exception {
		fund();
		// &, =, %, + and space all carry meaning in a form body, so the text must be escaped on
		// the way for the gateway to record it exactly. Content that looks like a further field
		// must not alter the number list.
		assertEquals(true, call("sendSMS", new String[] { M1 }, "A&B=C 5%+1"));
		assertEquals("A&B=C 5%+1", gateway.lastContent(serial));
		String at = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + 60000));
		assertEquals(true, call("sendScheduledSMS", new String[] { M1 }, "at 9&smsmobile=1", at));
		assertEquals("at 9&smsmobile=1", gateway.lastContent(serial));
		// Null send time, fourth argument and add serial send at once; a positive return is the
		// batch id.
		assertTrue((Long) call("sendSMSEx2", new String[] { M1 }, "x=1&y=2", null, null, null) > 0);
		assertEquals("x=1&y=2", gateway.lastContent(serial));
	}

	@Test
	public void sendRefusesBadNumbersLongContentAndALowBalance() throws Exception {
		fund();
		assertEquals(false, call("sendSMS", new String[] { "12345", "1380000000a" }, "hello"));
		// 141 characters and 101 numbers are refused, like the invalid numbers. None is charged
		// and no report is queued.
		assertEquals(false, call("sendSMS", new String[] { M1 }, repeat("x", 141)));
		assertEquals(false, call("sendSMS", numbers(101), "hello"));
		assertEquals(10.0, balance(), 1e-9);
		assertEquals(0, ((UtilList) call("getReportEx")).size());
	}

	@Test
	public void sendScheduledSMSHoldsTheReportsUntilTheSendTime() throws Exception {
		fund();
		long due = System.currentTimeMillis() + 2000;
		// Two seconds ahead, in the yyyy-MM-dd HH:mm:ss form these clients take, where 002 uses 14
		// digits.
		String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(due));
		assertEquals(true, call("sendScheduledSMS", new String[] { M1 }, "later", at));
		assertEquals(true, call("sendScheduledSMSEx", new String[] { M2 }, "稍后", at, "5", "UTF-8"));
		assertEquals(9.8, balance(), 1e-9);
		// Both are charged at once (9.8), but their reports wait for the send time.
		assertEquals(0, ((UtilList) call("getReportEx")).size());
		// Sleeps until 1.1 s past due, so the reports are ready at the next fetch.
		Thread.sleep(due + 1100 - System.currentTimeMillis());
		assertEquals(Arrays.asList(M1, M2), reportMobiles((UtilList) call("getReportEx")));
	}

	@Test
	public void sendScheduledSMSRefusesABadSendTime() throws Exception {
		fund();
		// A past time and a string that is not a date are both refused without charge.
		assertEquals(false, call("sendScheduledSMS", new String[] { M1 }, "later", "2001-01-01 08:00:00"));
		assertEquals(false, call("sendScheduledSMS", new String[] { M1 }, "later", "tomorrow"));
		assertEquals(10.0, balance(), 1e-9);
	}

	@Test
	public void sendSMSEx2ReturnsTheBatchIdOrANegativeCode() throws Exception {
		String[] one = { M1 };
		// -104L boxes to Long, so the result must be a Long to match. With no card yet, the
		// balance is 0, so low balance is the only cause in play.
		assertEquals(-104L, call("sendSMSEx2", one, "hi", null, null, null));
		fund();
		// After funding, each call breaks one rule: null numbers -100, null content -101, 71
		// Chinese characters -102, past send time -103, a 12-character add serial -108, no valid
		// number -105.
		assertEquals(-100L, call("sendSMSEx2", null, "hi", null, null, null));
		assertEquals(-101L, call("sendSMSEx2", one, null, null, null, null));
		assertEquals(-102L, call("sendSMSEx2", one, repeat("长", 71), null, null, null));
		assertEquals(-103L, call("sendSMSEx2", one, "hi", "2001-01-01 08:00:00", null, null));
		assertEquals(-108L, call("sendSMSEx2", one, "hi", null, null, "123456789012"));
		assertEquals(-105L, call("sendSMSEx2", new String[] { "12345" }, "hi", null, null, null));
		long id = (Long) call("sendSMSEx2", one, "hi", null, null, "7");
		assertTrue(id > 0);
		StatusReport report = (StatusReport) ((UtilList) call("getReportEx")).get(0);
		// The returned id equals the report's seqID, which ties reports to their batch; the add
		// serial "7" returns as service code add.
		assertEquals(id, report.getSeqID());
		assertEquals("7", report.getServiceCodeAdd());
	}

	@Test
	public void getReportExPagesFiveAtATimeAndReturnsEachOnce() throws Exception {
		fund();
		// Seven reports come in pages of five: five with more to come, then two with none, then an
		// empty page, so each report is handed out once.
		assertEquals(true, call("sendSMS", numbers(7), "hello"));
		UtilList first = (UtilList) call("getReportEx");
		assertEquals(5, first.size());
		assertTrue(first.isHaveNext());
		UtilList second = (UtilList) call("getReportEx");
		assertEquals(2, second.size());
		assertFalse(second.isHaveNext());
		assertEquals(0, ((UtilList) call("getReportEx")).size());
	}

	@Test
	public void getMOExPagesAndGetMOGathersEveryPage() throws Exception {
		for (int i = 0; i < 7; i++)
			gateway.upstream(serial, numbers(7)[i], "回复" + i, "9");
		UtilList first = (UtilList) call("getMOEx");
		assertEquals(5, first.size());
		assertTrue(first.isHaveNext());
		MO mo = (MO) first.get(0);
		assertEquals(numbers(1)[0], mo.getMobileNumber());
		assertEquals("回复0", mo.getSmsContent());
		assertEquals("9", mo.getAddSerial());
		assertFalse(((UtilList) call("getMOEx")).isHaveNext());
		for (int i = 0; i < 7; i++)
			gateway.upstream(serial, M1, "again" + i, "");
		assertEquals(7, ((ArrayList) call("getMO")).size());
		// Unlike 002's client, an empty fetch gives an empty list here, not null.
		assertEquals(0, ((UtilList) call("getMOEx")).size());
	}

	@Test
	public void moForwardSettingsReachTheGateway() throws Exception {
		assertEquals(false, call("setMOForward", "12345"));
		assertEquals(true, call("setMOForward", M1));
		assertEquals(Arrays.asList(M1), gateway.forward(serial));
		// The (Object) cast keeps the array as one argument; without it, varargs would spread its
		// 11 numbers over call's arguments.
		assertEquals(false, call("setMOForwardEx", (Object) numbers(11)));
		assertEquals(true, call("setMOForwardEx", (Object) new String[] { M1, "bad", M2 }));
		assertEquals(Arrays.asList(M1, M2), gateway.forward(serial));
		assertEquals(true, call("cancelMOForward"));
		assertEquals(0, gateway.forward(serial).size());
	}

	@Test
	public void getServiceCodeNeedsThePassword() throws Exception {
		assertNotNull(call("getServiceCode", PASSWORD));
		assertNull(call("getServiceCode", "000000"));
	}

	@Test
	public void logoutHoldsTheSerialUntilItRegistersAgain() throws Exception {
		// 0 boxes to Integer, so logout must return an int; a long 0 would not match.
		assertEquals(0, call("logout"));
		assertEquals(false, call("setMOForward", M1));
		assertEquals(true, call("registEx", PASSWORD));
		assertEquals(true, call("setMOForward", M1));
	}

	@Test
	public void setProxySendsEveryCallThroughTheProxy() throws Exception {
		int port = Harness.freePort();
		Process proxy = Harness.tinyproxy(port, null, null);
		try {
			call("setProxy", "127.0.0.1", port);
			assertEquals(true, call("setMOForward", M1));
			assertEquals(Arrays.asList(M1), gateway.forward(serial));
		} finally {
			proxy.destroy();
			// waitFor makes sure tinyproxy has exited. The next call then fails and changes
			// nothing, which shows the client does not fall back to a direct connection.
			proxy.waitFor();
		}
		assertEquals(false, call("setMOForward", M2));
		assertEquals(Arrays.asList(M1), gateway.forward(serial));
	}

	@Test
	public void setProxyBasicAndDegistGivesTheProxyItsCredentials() throws Exception {
		int port = Harness.freePort();
		Process proxy = Harness.tinyproxy(port, "user", "secret");
		try {
			call("setProxy", "127.0.0.1", port);
			// With the wrong password, tinyproxy refuses, the call gives false, and nothing
			// reaches the gateway.
			call("setProxyBasicAndDegist", "127.0.0.1", port, "user", "wrong");
			assertEquals(false, call("setMOForward", M1));
			assertEquals(0, gateway.forward(serial).size());
			call("setProxyBasicAndDegist", "127.0.0.1", port, "user", "secret");
			assertEquals(true, call("setMOForward", M1));
			assertEquals(Arrays.asList(M1), gateway.forward(serial));
		} finally {
			proxy.destroy();
		}
	}

	@Test
	public void setProxyNTMLGetsThroughAProxyThatAsksForNtlm() throws Exception {
		int port = Harness.freePort();
		Process proxy = Harness.squidNtlm(port);
		try {
			call("setProxy", "127.0.0.1", port);
			// Without NTLM details, squid refuses the call. Its helper accepts any password, so
			// this checks the NTLM exchange, not the credentials.
			assertEquals(false, call("setMOForward", M1));
			call("setProxyNTML", "127.0.0.1", port, "user", "secret", "workstation", "DOMAIN");
			assertEquals(true, call("setMOForward", M1));
			assertEquals(Arrays.asList(M1), gateway.forward(serial));
		} finally {
			proxy.destroy();
		}
	}
}
