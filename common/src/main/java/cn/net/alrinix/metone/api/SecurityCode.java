/*
 * Derives a host code from a network card's MAC address: getSecurityCode picks a branch by the
 * prefix of the os.name property, runs that platform's ifconfig or ipconfig command, reads all of
 * its standard output as text, parses a MAC out of it and returns what Encryption's
 * getEncryptedString makes of that MAC. Each parser first settles on a local IP, from getLocalHost
 * or, failing that, from the first usable address in the interface list. The windows and linux
 * parsers then return the last valid MAC seen before the output line that holds that IP. The
 * solaris and aix parsers return the first valid MAC line and use the IP only in their error text.
 * Every method is static and no state is shared between calls; parse failures surface as
 * ParseException and getSecurityCode turns them into IOException.
 */
package cn.net.alrinix.metone.api;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Builds a host fingerprint from the MAC address of the interface that carries this machine's IP,
 * using the output of the platform's ifconfig or ipconfig command.
 */
public final class SecurityCode {
    /**
     * Windows操作系统类型
     */
    public static final String OS_WINDOWS = "windows";
    /**
     * Linux操作系统类型
     */
    public static final String OS_LINUX = "linux";
    /**
     * Solaris操作系统类型
     */
    public static final String OS_SOLARIS = "sunos";
    /**
     * Aix操作系统类型
     */
    public static final String OS_AIX = "aix";

    /**
     * 获得本机 环境识别码
     *
     * @return 加密过后的硬件特征码
     * @throws IOException
     */
    public static final String getSecurityCode() throws IOException {
        // The OS name is lower-cased and matched by prefix, so "Windows 10" matches "windows" and
        // "SunOS" matches "sunos". Any other system gets an IOException.
        String os = System.getProperty("os.name").toLowerCase();
        // A new Encryption is made on each call, and the value its getEncryptedString returns for
        // the parsed MAC is the method's result.
        Encryption enc = new Encryption();
        try {
            if (os.startsWith(OS_WINDOWS)) {
                // The command runs before parsing starts, so a failure to start it is thrown
                // before any address lookup happens.
                return enc.getEncryptedString(windowsParseMacAddress(windowsRunIpConfigCommand()));
            } else if (os.startsWith(OS_LINUX)) {
                return enc.getEncryptedString(linuxParseMacAddress(linuxRunIfConfigCommand()));
            } else if (os.startsWith(OS_SOLARIS)) {
                return enc.getEncryptedString(solarisParseMacAddress(solarisRunIfConfigCommand()));
            } else if (os.startsWith(OS_AIX)) {
                return enc.getEncryptedString(aixParseMacAddress(aixRunIfConfigCommand()));
            } else {
                // The message carries the lower-cased os.name, so a caller can see which unmatched
                // name was reported.
                throw new IOException("unknown operating system: " + os);
            }
        } catch (ParseException ex) {
            // Parse failures from any parser, and the start failures that the solaris and aix
            // runners report as ParseException, are printed and then rethrown as IOException
            // carrying only the message, so callers handle a single exception type.
            ex.printStackTrace();
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * 解析linux操作系统 网卡地址
     *
     * @throws ParseException
     */
    private static final String linuxParseMacAddress(String ipConfigResponse) throws ParseException {
        // localHost is the IP text that must appear on a line of the ifconfig output; it is
        // settled first, then the output is scanned.
        String localHost = null;
        Enumeration<NetworkInterface> em = null;
        Enumeration<InetAddress> em1 = null;
        try {
            localHost = InetAddress.getLocalHost().getHostAddress();
            // These stdout prints, like the ones in the scan below, are the trace that main relies
            // on when run by hand.
            System.out.println("get localHost:" + localHost);
            if (localHost.length() > 15) {
                localHost = getIpv6(localHost);
                System.out.println("Change ipv6:" + localHost);
            }
            // A loopback or unset address appears on the lo block, which has no usable MAC, so the
            // code falls back to scanning interfaces.
            if (localHost.startsWith("127.0.") || localHost.startsWith("0.0.")) {
                System.out.println("throw Excption because 127.0 or 0.0");
                // The bare Exception only jumps into the catch block below, the same path taken
                // when getLocalHost itself throws.
                throw new Exception();
            }
        } catch (Exception ex) {
            // Resetting to null makes the inner loop condition true again, so the interface scan
            // starts fresh.
            localHost = null;
            try {
                em = NetworkInterface.getNetworkInterfaces();
            } catch (Exception e) {
                // Failure to list interfaces is reported with error offset 0, like every
                // ParseException in this class.
                throw new ParseException("getNetworkInterfaces() error!(Emay sdk)", 0);
            }
            while (em.hasMoreElements()) {
                NetworkInterface ni = em.nextElement();
                em1 = ni.getInetAddresses();
                // The localHost == null test stops every later inner loop too, so the first
                // non-loopback IPv4 address across all interfaces is kept. ifconfig prints IPv6
                // addresses compressed and without the %scope that Java adds, so they never match.
                while (em1.hasMoreElements() && localHost == null) {
                    InetAddress ia = em1.nextElement();
                    localHost = ia.getHostAddress();
                    if (localHost != null) {
                        if (localHost.startsWith("127.0.") || localHost.startsWith("0.0.") || ia instanceof Inet6Address) {
                            localHost = null;
                        }
                    }
                }
            }
        }
        // Reached when neither getLocalHost nor any interface gave a usable address, for example
        // on a host with only loopback addresses.
        if (localHost == null) {
            throw new ParseException("getNetworkInterfaces() error!localHost is null(Emay sdk)", 0);
        }
        // StringTokenizer drops empty tokens, so blank lines between interface blocks are never
        // seen; any carriage return is removed by trim.
        StringTokenizer tokenizer = new StringTokenizer(ipConfigResponse, "\n");
        String lastMacAddress = null;

        while (tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken().trim();
            System.out.println("su:" + line + ":su");
            boolean containsLocalHost = (line.indexOf(localHost) >= 0);
            // The IP test runs before the HWaddr test, so the MAC returned is the one seen most
            // recently before the IP line, which holds when an interface's HWaddr line precedes
            // its address lines as in net-tools ifconfig. An IP line met before any MAC leaves
            // lastMacAddress null and the scan goes on.
            if (containsLocalHost && lastMacAddress != null) {
                return lastMacAddress;
            }
            // Adding 6 skips the word "HWaddr".
            int macAddressPosition = line.indexOf("HWaddr");
            if (macAddressPosition < 0) {
                continue;
            }
            // Example: "eth0 Link encap:Ethernet HWaddr 00:11:22:33:44:55" gives
            // "00:11:22:33:44:55" after the trim.
            String macAddressCandidate = line.substring(macAddressPosition + 6).trim();
            System.out.println("get mac:" + macAddressCandidate);
            // A later valid HWaddr overwrites the previous one, so only the block nearest above
            // the IP line counts.
            if (linuxIsMacAddress(macAddressCandidate)) {
                lastMacAddress = macAddressCandidate;
                System.out.println("get lastmac:" + lastMacAddress);
                continue;
            }
        }

        // Reaching here means no line containing the IP came after a valid MAC; the message
        // carries the IP and the whole command output.
        ParseException ex = new ParseException("cannot read MAC address for linux\n" + localHost + "\n"
                + " from [" + ipConfigResponse + "]", 0);
        ex.printStackTrace();
        throw ex;
    }

    /**
     * 根据 硬件地址特征校验
     */
    private static final boolean linuxIsMacAddress(String macAddressCandidate) {
        //For hex format.  
        if (macAddressCandidate.length() != 17) {
            // Six two-digit groups plus five separators make 17 characters; the characters
            // themselves are not checked, so any 17-character text passes.
            return false;
        }
        return true;
    }

    /**
     * 获得linux操作系统 硬件特征码
     *
     * @throws IOException
     */
    private static final String linuxRunIfConfigCommand() throws IOException {
        // The output is read until the process closes its stdout; neither the exit status nor the
        // error stream is read.
        Process p = null;
        try {
            // If "ifconfig" cannot be started, for example because it is not on PATH,
            // /sbin/ifconfig is tried. A second failure propagates as IOException.
            p = Runtime.getRuntime().exec("ifconfig");
        } catch (IOException ioEx) {
            p = Runtime.getRuntime().exec("/sbin/ifconfig");
        }
        // The byte loop below blocks on each read until the command writes more or ends.
        InputStream stdoutStream = new BufferedInputStream(p.getInputStream());

        StringBuffer buffer = new StringBuffer();
        for (; ; ) {
            // Each byte becomes one char, so non-ASCII output is read as single-byte characters.
            int c = stdoutStream.read();
            if (c == -1) {
                break;
            }
            buffer.append((char) c);
        }
        String outputText = buffer.toString();

        stdoutStream.close();

        return outputText;
    }

    /**
     * 获得windows操作系统 硬件特征码
     *
     * @throws ParseException
     */
    private static final String windowsParseMacAddress(String ipConfigResponse) throws ParseException {
        // The address lookup repeats the linux one, without the debug prints.
        String localHost = null;
        Enumeration<NetworkInterface> em = null;
        Enumeration<InetAddress> em1 = null;
        try {
            localHost = InetAddress.getLocalHost().getHostAddress();
            if (localHost.length() > 15) {
                localHost = getIpv6(localHost);
            }
            if (localHost.startsWith("127.0.") || localHost.startsWith("0.0.")) {
                throw new Exception();
            }
        } catch (Exception ex) {
            localHost = null;

            try {
                em = NetworkInterface.getNetworkInterfaces();
            } catch (Exception e) {
                throw new ParseException("getNetworkInterfaces() error!(Emay sdk)", 0);
            }
            while (em.hasMoreElements()) {
                NetworkInterface ni = em.nextElement();
                em1 = ni.getInetAddresses();
                // The localHost == null test keeps the first address found; as on linux, only
                // IPv4 addresses are in the form that ipconfig prints.
                while (em1.hasMoreElements() && localHost == null) {
                    InetAddress ia = em1.nextElement();
                    localHost = ia.getHostAddress();
                    if (localHost != null) {
                        if (localHost.startsWith("127.0.") || localHost.startsWith("0.0.") || ia instanceof Inet6Address) {
                            localHost = null;
                        }
                    }
                    // This break leaves only the inner loop; the outer loop still walks the
                    // remaining interfaces, but their inner loops never start because localHost is
                    // set.
                    if (localHost != null) {
                        break;
                    }
                }
            }
        }
        if (localHost == null) {
            throw new ParseException("getNetworkInterfaces() error!localHost is null(Emay sdk)", 0);
        }

        StringTokenizer tokenizer = new StringTokenizer(ipConfigResponse, "\n");
        String lastMacAddress = null;

        while (tokenizer.hasMoreTokens()) {
            // Trimming removes ipconfig's indentation and the carriage return left by splitting on
            // \n, which the endsWith test below needs.
            String line = tokenizer.nextToken().trim();

            // Newer ipconfig appends a status such as "(Preferred)" to the address.
            if (line.replaceFirst("\\(.*\\)$", "").endsWith(localHost) && lastMacAddress != null) {
                return lastMacAddress;
            }

            // Only lines carrying the English label "Physical Address" are taken as MAC lines.
            if (line.indexOf("Physical Address") >= 0) {
                // The first colon separates the dotted label from the value, as in "Physical
                // Address. . . : 00-11-22-33-44-55".
                int macAddressPosition = line.indexOf(":");
                if (macAddressPosition < 0) {
                    continue;
                }
                // Example: "00-11-22-33-44-55" is 17 characters and passes windowsIsMacAddress.
                String macAddressCandidate = line.substring(macAddressPosition + 1).trim();
                if (windowsIsMacAddress(macAddressCandidate)) {
                    lastMacAddress = macAddressCandidate;
                    continue;
                }
            }
        }

        // The whole ipconfig output goes into the message so the unmatched text can be inspected.
        ParseException ex = new ParseException("cannot read MAC address from windows [" + ipConfigResponse + "]", 0);
        ex.printStackTrace();
        throw ex;
    }

    /**
     * 根据 硬件地址特征校验
     */
    private static final boolean windowsIsMacAddress(String macAddressCandidate) {
        //For hex format.  
        if (macAddressCandidate.length() != 17) {
            // The hyphen-separated form that ipconfig prints also has 17 characters, so the same
            // length rule as linux applies.
            return false;
        }
        return true;
    }

    /**
     * 获得windows操作系统 硬件特征码
     *
     * @throws IOException
     */
    private static final String windowsRunIpConfigCommand() throws IOException {
        // The /all switch is needed because plain ipconfig does not print Physical Address lines.
        Process p = Runtime.getRuntime().exec("ipconfig /all");
        InputStream stdoutStream = new BufferedInputStream(p.getInputStream());

        StringBuffer buffer = new StringBuffer();
        for (; ; ) {
            int c = stdoutStream.read();
            if (c == -1) {
                break;
            }
            buffer.append((char) c);
        }
        String outputText = buffer.toString();

        stdoutStream.close();

        return outputText;
    }

    /**
     * 适配Solaris硬件验证码
     *
     * @throws ParseException
     */
    private static final String solarisParseMacAddress(String ipConfigResponse) throws ParseException {
        // The fallback here keeps IPv6 addresses, and the address found is used only in the error
        // message; the scan below never consults it.
        String localHost = null;
        Enumeration<NetworkInterface> em = null;
        Enumeration<InetAddress> em1 = null;
        try {
            localHost = InetAddress.getLocalHost().getHostAddress();
            if (localHost.length() > 15) {
                localHost = getIpv6(localHost);
            }
            if (localHost.startsWith("127.0.") || localHost.startsWith("0.0.")) {
                throw new Exception();
            }
        } catch (Exception ex) {
            localHost = null;

            try {
                em = NetworkInterface.getNetworkInterfaces();
            } catch (Exception e) {
                throw new ParseException("getNetworkInterfaces() error!(Emay sdk)", 0);
            }
            while (em.hasMoreElements()) {
                NetworkInterface ni = em.nextElement();
                em1 = ni.getInetAddresses();
                while (em1.hasMoreElements() && localHost == null) {
                    InetAddress ia = em1.nextElement();
                    localHost = ia.getHostAddress();
                    if (localHost != null) {
                        if (localHost.startsWith("127.0.") || localHost.startsWith("0.0.")) {
                            localHost = null;
                        }
                        // Unlike linux, the break here ends the inner loop as soon as a usable
                        // address is found.
                        if (localHost != null) {
                            break;
                        }
                    }
                }
            }
        }
        if (localHost == null) {
            throw new ParseException("getNetworkInterfaces() error!localHost is null(Emay sdk)", 0);
        }
        StringTokenizer tokenizer = new StringTokenizer(ipConfigResponse, "\n");

        // The first line containing "ether" whose candidate passes the length test wins, whichever
        // interface carries the IP.
        while (tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken().trim();
            int macAddressPosition = line.indexOf("ether");
            if (macAddressPosition < 0) {
                continue;
            }
            // Adding 6 skips "ether" and the space after it.
            String macAddressCandidate = line.substring(macAddressPosition + 6).trim();
            // Example: "ether 0:3:ba:12:34:56" gives "0:3:ba:12:34:56", 15 characters, which is
            // accepted because groups may lack leading zeros.
            if (solarisIsMacAddress(macAddressCandidate)) {
                return macAddressCandidate;
            }
        }
        // The message holds only the IP, not the ifconfig output.
        ParseException ex = new ParseException("cannot read MAC address for solaris" + localHost + " from [" + localHost + "]", 0);
        ex.printStackTrace();
        throw ex;
    }

    /**
     * 适配IBM AIX硬件验证码
     *
     * @throws ParseException
     */
    private static final String aixParseMacAddress(String ipConfigResponse) throws ParseException {
        // As on solaris, the address found is used only in the error message.
        String localHost = null;
        Enumeration<NetworkInterface> em = null;
        Enumeration<InetAddress> em1 = null;
        try {
            localHost = InetAddress.getLocalHost().getHostAddress();
            if (localHost.length() > 15) {
                localHost = getIpv6(localHost);
            }
            if (localHost.startsWith("127.0.") || localHost.startsWith("0.0.")) {
                throw new Exception();
            }
        } catch (Exception ex) {
            localHost = null;

            try {
                em = NetworkInterface.getNetworkInterfaces();
            } catch (Exception e) {
                throw new ParseException("getNetworkInterfaces() error!(Emay sdk)", 0);
            }
            while (em.hasMoreElements()) {
                NetworkInterface ni = em.nextElement();
                em1 = ni.getInetAddresses();
                while (em1.hasMoreElements() && localHost == null) {
                    InetAddress ia = em1.nextElement();
                    localHost = ia.getHostAddress();
                    if (localHost != null) {
                        if (localHost.startsWith("127.0.") || localHost.startsWith("0.0.")) {
                            localHost = null;
                        }
                    }
                    if (localHost != null) {
                        break;
                    }
                }
            }
        }
        if (localHost == null) {
            throw new ParseException("getNetworkInterfaces() error!localHost is null(Emay sdk)", 0);
        }
        StringTokenizer tokenizer = new StringTokenizer(ipConfigResponse, "\n");

        while (tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken().trim();
            // Any line containing "en0" anywhere is taken as the MAC line, and the first one whose
            // candidate passes is returned.
            int macAddressPosition = line.indexOf("en0");
            if (macAddressPosition < 0) {
                continue;
            }
            // The candidate is the 8 characters from 10 to 17 past where "en0" starts, so the line
            // must reach at least 18 characters past that point for substring to succeed.
            String macAddressCandidate = line.substring(macAddressPosition + 10, macAddressPosition + 18).trim();
            if (aixIsMacAddress(macAddressCandidate)) {
                return macAddressCandidate;
            }
        }
        ParseException ex = new ParseException("cannot read MAC address for aix" + localHost + " from [" + localHost + "]", 0);
        ex.printStackTrace();
        throw ex;
    }

    /**
     * 校验地址是否IBMAIX
     */
    private static final boolean aixIsMacAddress(String macAddressCandidate) {
        // The substring is already 8 long, so this only fails when trim removed edge whitespace.
        if (macAddressCandidate.length() == 8) {
            return true;
        }
        return false;
    }

    /**
     * 校验地址是否solaris
     */
    private static final boolean solarisIsMacAddress(String macAddressCandidate) {
        // Any length from 14 to 17 is accepted, so shorter forms within that range pass.
        if ((macAddressCandidate.length() < 14) || (macAddressCandidate.length() > 17)) // 太短、太长
        {
            return false;
        }
        // A solaris MAC written with some leading zeros dropped is shorter than 17, which is why
        // the range starts at 14.
        return true;
    }

    /**
     * 按照solaris 网卡机制
     *
     * @throws IOException
     */
    private static final String solarisRunIfConfigCommand() throws IOException, ParseException {
        Process p = null;
        try {
            // A failure to start the command is reported as ParseException rather than
            // IOException.
            p = Runtime.getRuntime().exec("ifconfig -a");
        } catch (IOException ioEx) {
            throw new ParseException("parse solaris Mac address error", 0);
        }
        // Reading works as in the linux runner, one byte per char until end of stream.
        InputStream stdoutStream = new BufferedInputStream(p.getInputStream());

        StringBuffer buffer = new StringBuffer();
        for (; ; ) {
            int c = stdoutStream.read();
            if (c == -1) {
                break;
            }
            buffer.append((char) c);
        }
        String outputText = buffer.toString();

        stdoutStream.close();

        return outputText;
    }

    /**
     * 按照IBMAIX 网卡机制
     *
     * @throws IOException
     */
    private static final String aixRunIfConfigCommand() throws IOException, ParseException {
        Process p = null;
        try {
            // This is the same command as on solaris; a start failure becomes ParseException,
            // which getSecurityCode turns into IOException.
            p = Runtime.getRuntime().exec("ifconfig -a");
        } catch (IOException ioEx) {
            throw new ParseException("parse aix Mac address error", 0);
        }
        InputStream stdoutStream = new BufferedInputStream(p.getInputStream());

        StringBuffer buffer = new StringBuffer();
        for (; ; ) {
            int c = stdoutStream.read();
            if (c == -1) {
                break;
            }
            buffer.append((char) c);
        }
        String outputText = buffer.toString();

        stdoutStream.close();

        return outputText;
    }

    // 将IPv6地址中的连续0段压缩表示
    private static final String getIpv6(String localHost) {
        // StringTokenizer skips empty tokens, so an input already holding "::" is read as if the
        // gap were not there.
        StringTokenizer groups = new StringTokenizer(localHost, ":");
        String group = "";
        String compressed = "";
        // zeros counts consecutive "0" groups not yet written; compressedRuns limits the "::" form
        // to a single run.
        int zeros = 0;
        int compressedRuns = 0;
        while (groups.hasMoreTokens()) {
            group = groups.nextToken().trim();
            // compressedRuns turns to 1 after the first run is compressed, so later zero groups are
            // copied as they are.
            if (group.equals("0") && compressedRuns == 0) {
                zeros++;
                continue;
            }
            // Example: fe80:0:0:0:1:2:3:4 builds "fe80:", then ":1:" for the three zeros, then
            // "2:3:4:", and ends as fe80::1:2:3:4.
            if (zeros > 1 && compressedRuns == 0) {
                compressed += (":" + group + ":");
                zeros = 0;
                compressedRuns = 1;
                continue;
            }
            if (zeros == 1 && compressedRuns == 0) {
                // A single zero group is written out as "0" and does not use up the one allowed
                // compressed run.
                compressed += ("0:" + group + ":");
                zeros = 0;
                continue;
            }
            compressed += (group + ":");
        }
        // Zero groups at the end have no later group to write them.
        if (zeros > 1 && compressedRuns == 0) {
            // Example: 1:2:0:0 ends the loop as "1:2:" and becomes "1:2:::", which the trim below
            // turns into "1:2::".
            compressed += "::";
        }
        if (zeros == 1 && compressedRuns == 0) {
            // Example: 1:0 becomes "1:0:" here and "1:0" after the trim.
            compressed += "0:";
        }
        // This drops the trailing colon that each appended group leaves.
        compressed = compressed.substring(0, compressed.length() - 1);

        // A leading run produces only one colon before the first kept group, so a second one is
        // added here to form "::".
        if (compressed.substring(0, 1).equals(":")) {
            // Example: 0:0:0:0:0:0:0:1 gives ":1" before this step and "::1" after it.
            compressed = ":" + compressed;
        }
        return compressed;

    }

    /**
     * 测试中使用的main函数
     */
    public static final void main(String[] args) {
        // Only the linux pipeline runs, and linuxIsMacAddress's result is discarded; the output to
        // read is the debug lines printed by linuxParseMacAddress.
        try {
            linuxIsMacAddress(linuxParseMacAddress(linuxRunIfConfigCommand()));
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
