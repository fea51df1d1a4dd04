/*
 * Runs 001's apizx Client through the shared HTTP jobs, plus the content-length check that both
 * 001 clients share.
 */
package cn.net.alrinix.metone.apizx;

import org.junit.Test;

import cn.net.alrinix.metone.api.HttpClientJobs;

public class ClientTest extends HttpClientJobs {
	@Override
	protected Object newClient(String serial) {
		return new Client(serial);
	}

	@Test
	public void chineseContentIsHeldTo70AndOtherContentTo140() throws Exception {
		assertChineseContentIsHeldTo70AndOtherContentTo140();
	}
}
