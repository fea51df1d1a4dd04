/*
 * Runs 003's Client through the shared HTTP jobs. It also checks that a password containing & and
 * = is stored whole, so only that exact string logs in.
 */
package cn.net.alrinix.metone.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClientTest extends HttpClientJobs {
	@Override
	protected Object newClient(String serial) {
		return new Client(serial);
	}

	@Test
	public void passwordsAreUrlEncodedSoSeparatorsSurvive() throws Exception {
		assertEquals(true, call("serialPwdUpd", PASSWORD, "1&2=3"));
		assertEquals(false, call("registEx", "1"));
		assertEquals(true, call("registEx", "1&2=3"));
	}
}
