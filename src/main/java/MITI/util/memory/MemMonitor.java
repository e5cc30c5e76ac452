package MITI.util.memory;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Map;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

///
/// Utility class for fetching memory used by the JVM from the GC info.
///
public class MemMonitor implements NotificationListener {
    // Defaults, replaced by the current JVM's heap free ratios when they can be read.
    private static double minFreeRatio = 40;
    private static double maxFreeRatio = 70;

    static {
        // Some JVMs lack the com.sun.management classes. This catch keeps the 40/70 defaults in
        // that case.
        try {
            HotSpotDiagnosticMXBean hsDiag = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
            try {
                // Each ratio is parsed on its own, so a null or non-numeric value keeps only that
                // one default.
                minFreeRatio = Double.parseDouble(hsDiag.getVMOption("MinHeapFreeRatio").getValue());
            } catch (NullPointerException | NumberFormatException e) {
                // Ignore these
            }

            try {
                maxFreeRatio = Double.parseDouble(hsDiag.getVMOption("MaxHeapFreeRatio").getValue());
            } catch (NullPointerException | NumberFormatException e) {
                // Ignore these
            }
        } catch (NoClassDefFoundError error) {
            // Ignore this, we've got defaults
        }
    }

    ///
    /// Starts a new monitor for memory usage. Works by recording GC:s and
    /// reading the size before and afterwards. This isn't super accurate, but it's
    /// a decent indicator for what to set for e.g. -Xmx values.
    ///
    public static MemMonitor start() {
        MemMonitor ret = new MemMonitor();
        // Only collectors that emit notifications are listened to. If there are none, hasData
        // stays false.
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (gc instanceof NotificationEmitter) {
                ret.add((NotificationEmitter) gc);
            }
        }
        return ret;
    }

    private MemMonitor() {

    }

    /**
     * Running maxima, each summed over all memory pools. They only grow, and stay 0 until the
     * first GC notification arrives.
     */
    private long maxCommittedBefore;
    private long maxCommittedAfter;
    private long maxUsedBefore;
    private long maxUsedAfter;

    public long getMaxUsedMemory() {
        return Math.max(maxUsedBefore, maxUsedAfter);
    }

    public long getMaxCommittedMemory() {
        return Math.max(maxCommittedBefore, maxCommittedAfter);
    }

    ///
    /// Try our best to recommend a memory value for this, making it possible
    /// to add the JVM arg before large imports etc.
    ///
    /// Takes the average of the max committed memory scaled by MaxHeapFreeRatio
    /// and the max used memory enlarged by MinHeapFreeRatio, the ratios the JVM
    /// uses when the heap is enlarged / shrunk.
    ///
    public long getRecommendedMemory() {
        // Example: 1,000 MB committed at MaxHeapFreeRatio 70 gives 700 MB. 800 MB used at
        // MinHeapFreeRatio 40 gives 1,120 MB. The average is 910 MB, and 1 byte is added after the
        // cast truncates.
        return 1 + (long) (((getMaxCommittedMemory() * (maxFreeRatio / 100.0)) +
                            (getMaxUsedMemory() * ((100 + minFreeRatio) / 100.0))) / 2);
    }

    public boolean hasData() {
        // True only once a GC has reported more than 1024 bytes in every figure. Before that,
        // getRecommendedMemory rests on zeros and returns 1.
        return maxCommittedBefore > 1024 && maxCommittedAfter > 1024 &&
                maxUsedBefore > 1024 && maxUsedAfter > 1024;
    }

    private ArrayList<NotificationEmitter> emitters = new ArrayList<>();

    private void add(NotificationEmitter emitter) {
        emitters.add(emitter);
        // No filter is set, so every notification from the emitter arrives and handleNotification
        // picks out the GC ones by type.
        emitter.addNotificationListener(this, null, null);
    }

    public void stop() {
        // ListenerNotFoundException is ignored and the list is cleared, so a second stop() does
        // nothing.
        for (NotificationEmitter emitter : emitters)
            try {
                emitter.removeNotificationListener(this);
            } catch (ListenerNotFoundException ignored) {
                // Ignore
            }
        emitters.clear();
    }

    @Override
    public void handleNotification(Notification n, Object hb) {
        try {
            if (n.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {
                GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo
                        .from((CompositeData) n.getUserData());
                // The four maxima are updated together under this object's lock, so concurrent
                // notifications cannot interleave their updates.
                synchronized (this) {
                    maxCommittedBefore = Math.max(maxCommittedBefore,
                            getCommittedMem(info.getGcInfo().getMemoryUsageBeforeGc()));
                    maxCommittedAfter = Math.max(maxCommittedAfter,
                            getCommittedMem(info.getGcInfo().getMemoryUsageAfterGc()));
                    maxUsedBefore = Math.max(maxUsedBefore, getUsedMem(info.getGcInfo().getMemoryUsageBeforeGc()));
                    maxUsedAfter = Math.max(maxUsedAfter, getUsedMem(info.getGcInfo().getMemoryUsageAfterGc()));
                }
            }
        } catch (NoClassDefFoundError ignored) {
            // The GC notification classes aren't available on this JVM
        }
    }

    /**
     * Sums every pool in the map. An empty map gives 0.
     */
    private long getCommittedMem(Map<String, MemoryUsage> memMap) {
        long sum = 0;
        for (MemoryUsage memoryUsage : memMap.values()) {
            sum += memoryUsage.getCommitted();
        }
        return sum;
    }

    private long getUsedMem(Map<String, MemoryUsage> memMap) {
        long sum = 0;
        for (MemoryUsage memoryUsage : memMap.values()) {
            sum += memoryUsage.getUsed();
        }
        return sum;
    }

}
