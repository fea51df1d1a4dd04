/*
 * Runs 001's api Client through the shared HTTP jobs. It also runs the TestSDKHTTP sample's main
 * and checks what it prints.
 */
package cn.net.alrinix.metone.api;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ClientTest extends HttpClientJobs {
	@Override
	protected Object newClient(String serial) {
		return new Client(serial);
	}

	@Test
	public void chineseContentIsHeldTo70AndOtherContentTo140() throws Exception {
		assertChineseContentIsHeldTo70AndOtherContentTo140();
	}

	@Test
	public void testSDKHTTPRegistersReadsTheBalanceAndLogsOut() throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is caught as UTF-8 so the Chinese balance line can match. System.out is restored
		// in finally even if main throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			TestSDKHTTP.main(new String[0]);
		} finally {
			System.setOut(original);
		}
		List<String> lines = Arrays.asList(out.toString("UTF-8").split("\n"));
		// The expected lines may appear anywhere in the output, in any order.
		assertTrue(lines.toString(), lines.containsAll(Arrays.asList("true", "余额:0.0", "0")));
	}
}
