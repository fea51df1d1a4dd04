/*
 * Checks that SecurityCode yields a code on this machine. It also checks that the private Windows
 * parser still finds the physical address when address lines carry a status suffix.
 */
package cn.net.alrinix.metone.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;

public class SecurityCodeTest {
	/** 接口扫描先列出 IPv6 地址（fe80::…%eth0），而 ifconfig 只以压缩形式列出它们 */
	@Test
	public void linuxFindsTheMacWhateverAddressesTheInterfacesListFirst() throws Exception {
		assertNotNull(SecurityCode.getSecurityCode());
	}

	/** 新版 ipconfig 在地址后加上状态，如 192.168.1.5(Preferred) */
	@Test
	public void windowsFindsTheMacBeforeAnAddressThatCarriesAStatus() throws Exception {
		StringBuffer ipconfig = new StringBuffer("Ethernet adapter Ethernet:\r\n")
				.append("   Physical Address. . . . . . . . . : 00-11-22-33-44-55\r\n");
		// One line per local address of this machine, IPv6 ones included, each followed by
		// "(Preferred)".
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress ia : Collections.list(ni.getInetAddresses()))
				ipconfig.append("   IPv4 Address. . . . . . . . . . . : ").append(ia.getHostAddress()).append("(Preferred)\r\n");
		// Private and static, so it is made accessible and invoked with a null target.
		Method parse = SecurityCode.class.getDeclaredMethod("windowsParseMacAddress", String.class);
		parse.setAccessible(true);
		assertEquals("00-11-22-33-44-55", parse.invoke(null, ipconfig.toString()));
	}
}
