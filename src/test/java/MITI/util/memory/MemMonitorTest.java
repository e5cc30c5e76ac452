/*
 * Checks MemMonitor's memory recommendation after garbage collections, and MemoryUnit's rounding
 * of byte counts up to JVM size strings.
 */
package MITI.util.memory;

import static org.junit.Assert.*;

import org.junit.Test;

public class MemMonitorTest {

    @Test
    public void monitorRecommendsMemoryFromCollections() throws Exception {
        MemMonitor monitor = MemMonitor.start();
        // 64 arrays of 1 MiB give the collector something to reclaim. The loop then calls gc up to
        // 50 times, 100 ms apart, until the monitor has data.
        byte[][] garbage = new byte[64][];
        for (int i = 0; i < garbage.length; i++) {
            garbage[i] = new byte[1024 * 1024];
        }
        garbage = null;
        for (int i = 0; i < 50 && !monitor.hasData(); i++) {
            System.gc();
            Thread.sleep(100);
        }
        monitor.stop();
        assertTrue(monitor.hasData());
        long recommended = monitor.getRecommendedMemory();
        // The recommendation must lie above peak used memory and below twice peak committed
        // memory.
        assertTrue(recommended > monitor.getMaxUsedMemory());
        assertTrue(recommended < 2 * monitor.getMaxCommittedMemory());
    }

    @Test
    public void unitsRoundUp() {
        // Decimal byte counts round up to one decimal in G, so 1000000000 gives 1.1G and
        // 2950000000 gives 3.0G; below a gigabyte they round up to whole m, so 512000000 gives
        // 513m.
        assertEquals("1.1G", MemoryUnit.getJvmString(1000000000L));
        assertEquals("1.6G", MemoryUnit.getJvmString(1500000000L));
        assertEquals("2.6G", MemoryUnit.getJvmString(2500000000L));
        assertEquals("3.0G", MemoryUnit.getJvmString(2950000000L));
        assertEquals("513m", MemoryUnit.getJvmString(512000000L));
        // getBinaryValue rounds up to whole binary units, and an exact power still goes up one: 1
        // GiB gives 2G and 1500 bytes give 2k.
        assertEquals("2G", MemoryUnit.GIGA.getBinaryValue(1500000000L));
        assertEquals("2G", MemoryUnit.GIGA.getBinaryValue(1024L * 1024 * 1024));
        assertEquals("513m", MemoryUnit.MEGA.getBinaryValue(512L * 1024 * 1024 + 1));
        assertEquals("2k", MemoryUnit.KILO.getBinaryValue(1500));
    }
}
