/*
 * Compares what MachineInfo reports about the running machine with what the JVM and the hostid
 * command report.
 */
package MITI.util.os;

import static org.junit.Assert.*;

import org.junit.Test;

public class MachineInfoTest {

    @Test
    public void describesThisMachine() throws Exception {
        MITI.util.ProcessBuilder hostid = new MITI.util.ProcessBuilder().setArguments("hostid");
        hostid.exec();
        // The host ID must equal the hostid command's output, trimmed and lower-cased, so that
        // command must be on the path.
        assertEquals(hostid.getStdOut().trim().toLowerCase(), MachineInfo.getHostId());

        String osName = System.getProperty("os.name");
        assertEquals(osName, MachineInfo.getOsInfo().getName());
        assertEquals(osName.equals("Linux"), MachineInfo.getOsInfo().getType() == OsInfo.OSType.Linux);
        assertEquals(osName.startsWith("Windows"), MachineInfo.isWindows());
        assertTrue(MachineInfo.getSoftware().startsWith(MachineInfo.getOsInfo().toString() + ", "));
        assertTrue(MachineInfo.getHardware().contains(", " + Runtime.getRuntime().availableProcessors() + " CPU(s)/Core(s), "));
        assertTrue(MachineInfo.getJavaInfo().contains(System.getProperty("java.version")));
        assertEquals(ProcessHandle.current().pid(), MachineInfo.getJavaProcessId());

        String mac = MachineInfo.getMacAddress();
        // The MAC address may be null. Otherwise it is six lowercase hex pairs joined by colons,
        // optionally followed by a parenthesised word ending in ?.
        assertTrue(mac, mac == null || mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}(\\(\\w+\\?\\))?"));
    }
}
