package MITI.util.memory;

public enum MemoryUnit {
    TERA("T", 4), GIGA("G", 3), MEGA("m", 2), KILO("k", 1), BYTE("", 0);

    private String unit;
    private int power;
    private MemoryUnit(String unit, int power) {
        this.unit = unit;
        this.power = power;
    }

    ///
    /// Uses binary 1024^k based values, to be used with -Xmx values when
    /// starting the JVM. Recommends a higher value than the actual one.
    ///
    public String getBinaryValue(long bytes) {
        return getString(bytes, 1024, 0);
    }

    ///
    /// Uses metric 1000^k based values, to be used with the Java default
    /// reported values of e.g. Runtime.getRuntime().maxMemory()
    ///
    public static String getJvmString(long bytes) {
        return getString(bytes, 1000, 1);
    }

    /**
     * Takes the first unit, largest first, whose base is below bytes + radix. Example:
     * 1,500,000,000 with radix 1000 and one decimal gives (1,500,000,000*10)/1e9 = 15 tenths, shown
     * rounded up as "1.6G". With radix 1024 and no decimal the same input gives "2G".
     */
    private static String getString(long bytes, long radix, int decimals) {
        for (MemoryUnit unit : MemoryUnit.values()) {
            long base = (long) Math.pow(radix, unit.power);
            if (bytes + radix > base) {
                long baseLeft = (bytes / base);
                if (bytes >= base && unit.power > 2 && decimals > 0) {
                    long scale = (long) Math.pow(10, decimals);
                    long baseRest = (bytes * scale) / base + 1;
                    return String.valueOf(baseRest / scale) + "." + String.valueOf(baseRest % scale) + unit.unit;
                } else {
                    // One is always added, so exact values round up too: 1,073,741,824 bytes gives
                    // "2G".
                    return String.valueOf(baseLeft + 1) + unit.unit;
                }
            }
        }
        // Reached only when bytes is 1 - radix or less.
        return String.valueOf(bytes);
    }
}
