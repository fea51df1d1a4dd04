/*
 * Runs 004's Client through the shared HTTP jobs, plus checks on value encoding and on throttle
 * waiting.
 */
package cn.net.alrinix.metone.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class ClientTest extends HttpClientJobs {
	@Override
	protected Object newClient(String serial) {
		return new Client(serial);
	}

	@Test
	public void valuesAreUrlEncodedSoSeparatorsSurvive() throws Exception {
		assertEquals(true, call("registDetailInfo", "A&B=C 公司", "", "", "", "", "", "", ""));
		assertEquals("A&B=C 公司", gateway.detail(serial, "cname"));
	}

	@Test
	public void aRepeatedCommandWaitsOnlyWhatIsLeftOfItsInterval() throws Exception {
		Field table = Client.class.getDeclaredField("threadLimit");
		table.setAccessible(true);
		long[] balance = ((long[][]) table.get(null))[8]; // 49155 余额查询，间隔 10 秒
		// Taking row [1] as the last call's time and row [2] as the interval, this leaves 1000 ms
		// to wait. A wait of 900–5000 ms passes; a full ten seconds fails.
		balance[1] = System.currentTimeMillis() - balance[2] + 1000;
		long start = System.currentTimeMillis();
		((Client) client).getBalance();
		long waited = System.currentTimeMillis() - start;
		assertTrue(String.valueOf(waited), waited >= 900 && waited < 5000);
	}
}
