package cn.net.alrinix.metone.api;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import cn.net.alrinix.metone.stub.GatewayStub;

/**
 * Test harness: one gateway stand-in per test JVM, the settings that point the clients at it,
 * fresh serials and unused cards, and the real proxies (Debian's microsocks, tinyproxy, squid) on free
 * ports.
 */
public class Harness {
	private static GatewayStub gateway;
	private static int serials = 0;
	private static int cards = 0;

	public static synchronized GatewayStub gateway() throws Exception {
		if (gateway == null) {
			gateway = new GatewayStub().start(0, 0);
			System.setProperty("metone.server", "http://127.0.0.1:" + gateway.getHttpPort());
			System.setProperty("metone.host", "127.0.0.1");
			System.setProperty("metone.port", String.valueOf(gateway.getTcpPort()));
		}
		return gateway;
	}

	public static synchronized String newSerial() {
		return "TEST-" + (++serials) + "-" + (System.nanoTime() % 100000);
	}

	/** 下一张未用过的充值卡（面值 10）：卡号、密码 */
	public static synchronized String[] card() {
		cards++;
		String n = (cards < 10 ? "0" : "") + cards;
		return new String[] { "88000000" + n, "1000" + n };
	}

	/**
	 * The clients space out repeated commands by the time since the last one (up to a minute in
	 * 003_api and 004_api). Each call in the job tests starts with the throttle history of a freshly
	 * started program.
	 */
	public static void freshThrottle(Class<?> client) throws Exception {
		for (Field f : client.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == long[][].class) {
				f.setAccessible(true);
				for (long[] row : (long[][]) f.get(null))
					row[1] = 0;
			}
		}
	}

	public static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** microsocks on 127.0.0.1:port, with a user name and password unless user is null */
	public static Process microsocks(int port, String user, String password) throws Exception {
		return user == null ? started(port, "microsocks", "-i", "127.0.0.1", "-p", String.valueOf(port))
				: started(port, "microsocks", "-i", "127.0.0.1", "-p", String.valueOf(port), "-u", user, "-P", password);
	}

	/** tinyproxy on 127.0.0.1:port, asking for Basic credentials unless user is null */
	public static Process tinyproxy(int port, String user, String password) throws Exception {
		File conf = File.createTempFile("tinyproxy", ".conf");
		conf.deleteOnExit();
		FileWriter w = new FileWriter(conf);
		w.write("Port " + port + "\nListen 127.0.0.1\nTimeout 60\nMaxClients 20\nAllow 127.0.0.1\nLogLevel Critical\n"
				+ (user == null ? "" : "BasicAuth " + user + " " + password + "\n"));
		w.close();
		return started(port, "tinyproxy", "-d", "-c", conf.getPath());
	}

	/** squid on 127.0.0.1:port, asking for NTLM (its ntlm_fake_auth helper takes any password) */
	public static Process squidNtlm(int port) throws Exception {
		File dir = Files.createTempDirectory("squid").toFile();
		dir.setWritable(true, false); // squid started as root works as its own user
		dir.setExecutable(true, false);
		File conf = new File(dir, "squid.conf");
		FileWriter w = new FileWriter(conf);
		w.write("http_port 127.0.0.1:" + port + "\nauth_param ntlm program /usr/lib/squid/ntlm_fake_auth\n"
				+ "acl authed proxy_auth REQUIRED\nhttp_access allow authed\nhttp_access deny all\ncache deny all\n"
				+ "shutdown_lifetime 0 seconds\npid_filename " + dir + "/squid.pid\ncache_log " + dir + "/cache.log\n"
				+ "access_log none\ncoredump_dir " + dir + "\n");
		w.close();
		return started(port, "squid", "-N", "-f", conf.getPath());
	}

	private static Process started(int port, String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return p;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		p.destroy();
		throw new IllegalStateException(command[0] + " did not start on port " + port);
	}
}
