/*
 * Drives 002's Client through its typed methods, unlike the HTTP clients, which go through
 * HttpClientJobs' reflective call. Each test registers a new serial with a fixed password. It then
 * checks the return values and, where a call changes gateway state, reads that state back from
 * GatewayStub. Balances follow from 10 per card and a fee of 0.1 per number. The two proxy tests
 * start microsocks on a free local port, so that program must be installed.
 */
package cn.net.alrinix.metone.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import cn.net.alrinix.metone.api.socksproxy.Proxy;
import cn.net.alrinix.metone.stub.GatewayStub;

/** 002_api's jobs over the binary TCP protocol, against the gateway stand-in's TCP side */
public class ClientTest {
	private static final String PASSWORD = "123456";
	private static final String M1 = "13800000001", M2 = "13800000002";

	/**
	 * Set again before every test. Harness returns the same gateway each time, but each test gets
	 * its own serial, so accounts, balances and forward lists never carry over.
	 */
	private GatewayStub gateway;
	private String serial;
	private Client client;

	@Before
	public void registerAFreshSerial() throws Exception {
		gateway = Harness.gateway();
		serial = Harness.newSerial();
		client = new Client(serial);
		assertTrue(client.registEx(PASSWORD));
	}

	private void fund() {
		// Harness gives a new card on each call, so funding twice never reuses a card.
		String[] card = Harness.card();
		assertTrue(client.chargUp(card[0], card[1]));
	}

	/**
	 * count 3 gives 13900000000, 13900000001 and 13900000002; each has 11 digits, so all pass the
	 * mobile check.
	 */
	private static String[] numbers(int count) {
		String[] m = new String[count];
		for (int i = 0; i < count; i++)
			m[i] = String.valueOf(13900000000L + i);
		return m;
	}

	@Test
	public void registExNeedsThePasswordOfAKnownSerial() {
		assertFalse(client.registEx("654321"));
		assertTrue(client.registEx(PASSWORD));
	}

	@Test
	public void serialPwdUpdChangesThePassword() {
		assertFalse(client.serialPwdUpd("000000", "654321"));
		assertTrue(client.serialPwdUpd(PASSWORD, "654321"));
		assertFalse(client.registEx(PASSWORD));
		assertTrue(client.registEx("654321"));
	}

	@Test
	public void registDetailInfoReachesTheGateway() {
		assertTrue(client.registDetailInfo("ACME Ltd", "Zhang", "010-12345678", M1, "a@example.cn", "010-87654321",
				"Beijing", "100000"));
		assertEquals("ACME Ltd", gateway.detail(serial, "cname"));
		assertEquals("100000", gateway.detail(serial, "epostcode"));
	}

	@Test
	public void chargUpAddsACardOnceAndOnlyWithItsPassword() {
		assertEquals(0.0, client.getBalance(), 0);
		String[] card = Harness.card();
		assertFalse(client.chargUp(card[0], "000000"));
		assertTrue(client.chargUp(card[0], card[1]));
		assertEquals(10.0, client.getBalance(), 1e-9);
		assertFalse(client.chargUp(card[0], card[1]));
		assertEquals(10.0, client.getBalance(), 1e-9);
	}

	@Test
	public void getEachFeeReadsTheFee() {
		assertEquals(0.1f, client.getEachFee(), 1e-6);
	}

	@Test
	public void sendSMSChargesEachNumber() {
		fund();
		assertTrue(client.sendSMS(new String[] { M1, M2 }, "hello"));
		assertTrue(client.sendSMS(new String[] { M1 }, "你好", "UTF-8"));
		// The fee is per number: 10 − 0.1 × 2 − 0.1 × 1 = 9.7. The UTF-8 overload is charged the
		// same.
		assertEquals(9.7, client.getBalance(), 1e-9);
	}

	@Test
	public void sendRefusesBadNumbersLongContentAndALowBalance() {
		assertFalse(client.sendSMS(new String[] { M1 }, "hello"));
		fund();
		assertFalse(client.sendSMS(new String[] { "12345", "1380000000a" }, "hello"));
		// new char[71] holds 71 NUL characters, which become 71 'x's; that length is refused.
		assertFalse(client.sendSMS(new String[] { M1 }, new String(new char[71]).replace('\0', 'x')));
		assertFalse(client.sendSMS(numbers(101), "hello"));
		// None of the refused sends above is charged, so the card's 10 is intact.
		assertEquals(10.0, client.getBalance(), 1e-9);
	}

	@Test
	public void sendScheduledSMSChargesAndRefusesABadSendTime() {
		fund();
		// One minute ahead, in the 14-digit yyyyMMddHHmmss form, so it is still in the future when
		// the send runs. The 2001 time must be refused.
		String at = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + 60000));
		assertFalse(client.sendScheduledSMS(new String[] { M1 }, "later", "20010101080000"));
		assertTrue(client.sendScheduledSMS(new String[] { M1 }, "later", at));
		assertTrue(client.sendScheduledSMS(new String[] { M2 }, "稍后", at, "UTF-8"));
		// Scheduled sends are charged when made, not when due: 10 − 0.1 − 0.1 = 9.8.
		assertEquals(9.8, client.getBalance(), 1e-9);
	}

	@Test
	public void getMOExPagesAndGetMOGathersEveryPage() {
		fund();
		// numbers(7)[i] is 1390000000i, so seven messages from seven numbers wait, each with add
		// serial 9.
		for (int i = 0; i < 7; i++)
			gateway.upstream(serial, numbers(7)[i], "回复" + i, "9");
		UtilList first = client.getMOEx();
		assertEquals(5, first.size());
		assertTrue(first.isHaveNext());
		MO mo = (MO) first.get(0);
		assertEquals(numbers(1)[0], mo.getMobileNumber());
		assertEquals("回复0", mo.getSmsContent());
		assertEquals("9", mo.getAddSerial());
		assertFalse(client.getMOEx().isHaveNext());
		for (int i = 0; i < 7; i++)
			gateway.upstream(serial, M1, "again" + i, "");
		// getMO takes every new message over as many pages as needed. With none left, this client
		// gives null, where the HTTP clients' jobs expect an empty list.
		ArrayList all = client.getMO();
		assertEquals(7, all.size());
		assertNull(client.getMOEx());
	}

	@Test
	public void moForwardSettingsReachTheGateway() {
		assertFalse(client.setMOForward("12345"));
		assertTrue(client.setMOForward(M1));
		assertEquals(Arrays.asList(M1), gateway.forward(serial));
		// Eleven numbers are refused outright. The next list, with "bad" in it, still leaves the
		// gateway forwarding to M1 and M2 only.
		assertFalse(client.setMOForwardEx(numbers(11)));
		assertTrue(client.setMOForwardEx(new String[] { M1, "bad", M2 }));
		assertEquals(Arrays.asList(M1, M2), gateway.forward(serial));
		assertTrue(client.cancelMOForward());
		assertEquals(0, gateway.forward(serial).size());
	}

	@Test
	public void logoutHoldsTheSerialUntilItRegistersAgain() {
		// logout returns 0. Until registEx runs again, even a valid forward setting is refused.
		assertEquals(0, client.logout());
		assertFalse(client.setMOForward(M1));
		assertTrue(client.registEx(PASSWORD));
		assertTrue(client.setMOForward(M1));
	}

	@Test
	public void aSocks5ProxyWithoutAuthCarriesTheCalls() throws Exception {
		int port = Harness.freePort();
		Process proxy = Harness.microsocks(port, null, null);
		Client viaProxy = new Client(serial, Proxy.AUTHORISE_TYPE_UNAUTH, "127.0.0.1", port, "", "");
		try {
			assertTrue(viaProxy.setMOForward(M1));
			assertEquals(Arrays.asList(M1), gateway.forward(serial));
		} finally {
			proxy.destroy();
			// waitFor makes sure the proxy has exited first. The next call then fails and changes
			// nothing, which shows the client does not fall back to a direct connection.
			proxy.waitFor();
		}
		assertFalse(viaProxy.setMOForward(M2));
		assertEquals(Arrays.asList(M1), gateway.forward(serial));
	}

	@Test
	public void aSocks5ProxyWithAUserNameAndPasswordCarriesTheCalls() throws Exception {
		int port = Harness.freePort();
		Process proxy = Harness.microsocks(port, "user", "secret");
		try {
			Client viaProxy = new Client(serial, Proxy.AUTHORISE_TYPE_AUTH, "127.0.0.1", port, "user", "secret");
			assertTrue(viaProxy.setMOForward(M1));
			assertEquals(Arrays.asList(M1), gateway.forward(serial));
		} finally {
			proxy.destroy();
		}
	}
}
