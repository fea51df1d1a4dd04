package cn.net.alrinix.metone.api;

import static org.junit.Assert.assertEquals;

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
}
