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
     * Takes the first unit, largest first, whose base is below left + value. Example:
     * 1,500,000,000 with value 1000 and one decimal gives (1,500,000,000*10)/1e9 = 15 tenths, shown
     * rounded up as "1.6G". With value 1024 and no decimal the same input gives "2G".
     */
    private static String getString(long left, long value, int rest) {
        for (MemoryUnit unit : MemoryUnit.values()) {
            long base = (long) Math.pow(value, unit.power);
            if (left + value > base) {
                long baseLeft = (left / base);
                if (left >= base && unit.power > 2 && rest > 0) {
                    long scale = (long) Math.pow(10, rest);
                    long baseRest = (left * scale) / base + 1;
                    return String.valueOf(baseRest / scale) + "." + String.valueOf(baseRest % scale) + unit.unit;
                } else {
                    // One is always added, so exact values round up too: 1,073,741,824 bytes gives
                    // "2G".
                    return String.valueOf(baseLeft + 1) + unit.unit;
                }
            }
        }
        // Reached only when left is 1 - value or less.
        return String.valueOf(left);
    }
}
