package cn.net.alrinix.metone.api;

public class ClientTest extends HttpClientJobs {
	@Override
	protected Object newClient(String serial) {
		return new Client(serial);
	}
}
