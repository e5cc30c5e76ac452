package MITI.util.os;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provide utility functions to get various hardware/software details about the
 * system we are currently running on.
 */
public class MachineInfo
{
    /**
     * <p>
     * Return first active mac address or {@code null} if none available.
     * </p>
     * <p>
     * Use heuristic for common systems to pick active mac address
     * </p>
     *
     * @return First active mac address or {@code null} if none available
     */
    public static String getMacAddress()
    {
        return MacAddress.getMacAddress();
    }

    /**
     * <p>
     * Return list of MAC address as unique identifier for the current host
     * machine.
     * </p>
     *
     * @param enclosedInBrackets If {@code true} you should enclose return strings
     *                           in brackets, to get them recognized by some Java
     *                           methods when used in URLs
     * @return List of MAC address as unique identifier for the current host
     */
    public static List<String> getMacAddresses(final boolean enclosedInBrackets)
    {
        return MacAddress.getMacAddresses(enclosedInBrackets);
    }

    private static String hostId = null;

    private static final String PROCESSOR_IDENTIFIER = "PROCESSOR_IDENTIFIER";
    private static final String USER_LANGUAGE = "user.language";
    private static final String FILE_ENCODING = "file.encoding";
    private static final String JAVA_VENDOR = "java.vendor";
    private static final String JAVA_VERSION = "java.version";
    private static final String JAVA_RUNTIME_VERSION = "java.runtime.version";
    private static final String JAVA_HOME = "java.home";

    /**
     * Returns a unique host ID for this machine.
     * @return the host ID.
     */
    public static String getHostId()
    {
        // A found id is cached. A failed lookup leaves hostId null, so the next call runs the
        // command again.
        if (hostId == null)
        {
            try
            {
                final MITI.util.ProcessBuilder processBuilder = new MITI.util.ProcessBuilder();
                final Pattern pattern;
                if (isWindows())
                {
                    processBuilder.setArguments("cmd", "/c", "vol", "%SystemDrive%");
                    // The volume serial has the form "1A2B-3C4D". Lowercasing and removing the
                    // hyphen below turns it into "1a2b3c4d".
                    pattern = Pattern.compile("[0-9A-F]+-[0-9A-F]+", Pattern.CASE_INSENSITIVE);
                }
                else
                {
                    processBuilder.setArguments("hostid");
                    pattern = Pattern.compile("[0-9a-f]+", Pattern.CASE_INSENSITIVE);
                }
                // An IOException from here on is swallowed, so the method returns null.
                processBuilder.exec();
                final ArrayList<String> matches = new ArrayList<>();

                final String stdOut = processBuilder.getStdOut();
                if (stdOut != null)
                {
                    // This splits on LF with an optional preceding CR, so both line-ending styles
                    // work. Only the first match in each line is kept.
                    final String[] f = stdOut.split("(\\\r)?\\\n");
                    for (final String line : f)
                    {
                        final Matcher matcher = pattern.matcher(line);
                        if (matcher.find())
                        {
                            matches.add(matcher.group().toLowerCase().replace("-", ""));
                        }
                    }
                }
                // Exactly one matching line is taken as the id. On Windows, two matching lines
                // take the second. Any other count leaves hostId null, and so does an id of eight
                // zeros below.
                if (matches.size() == 1)
                {
                    hostId = matches.get(0);
                }
                else if (matches.size() == 2 && isWindows())
                {
                    hostId = matches.get(1);
                }
                // an all-zero id is not usable
                if ("00000000".equals(hostId)) {
                    hostId = null;
                }
            }
            catch (final IOException e)
            {
            }
        }
        return hostId;
    }

    /**
     * Returns the hostname of this machine.
     *
     * @return the machine's hostname
     */
    public static String getHostName()
    {
        String hostname = null;
        try {
          final InetAddress addr = InetAddress.getLocalHost();
          // The name is lowercased. It stays null if the local host name cannot be resolved.
          hostname = addr.getHostName().toLowerCase();
        } catch (final UnknownHostException e) {
        }
        return hostname;
    }

    /**
     * Returns a description of the hardware on this machine.
     * @return the machine's hardware description.
     */
    public static String getHardware()
    {
        return getHardwareProcessorId() + ", " + getAvailableProcessors() + " CPU(s)/Core(s), "
                + getHardwareMemory() + " MB RAM accessible";
    }

    /**
     * Get the number of processors.
     *
     * @return the available processor(s)
     */
    public static int getAvailableProcessors()
    {
        return ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
    }

    /**
     * Get the physical memory size.
     *
     * @return the total physical memory in MB, or "unknown"
     */
    public static String getHardwareMemory()
    {
        final OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        String memory="unknown";
        try {
          // The com.sun.management interface is not present on every JVM. A NoClassDefFoundError
          // or ClassCastException leaves "unknown". Bytes are converted to MB: 17179869184 / 1024
          // / 1024 = 16384.
          final long size = ((com.sun.management.OperatingSystemMXBean) bean).getTotalPhysicalMemorySize();
          if (size != Long.MAX_VALUE)
            memory = String.valueOf(size / 1024l / 1024l);
        }
        catch (NoClassDefFoundError | ClassCastException e)
        {    }
        return memory;
    }

    /**
     * Get the processor id string.
     *
     * @return the processor id
     */
    public static String getHardwareProcessorId()
    {
        // This is a Windows environment variable, so on other systems it is usually unset and the
        // result is "Unknown".
        String processorId = System.getenv(PROCESSOR_IDENTIFIER);

        if (processorId == null)
        {
          processorId = "Unknown";
        }

        return processorId;
    }

    /**
     * Returns a summary of the software information for this machine.
     * @return Software information summary string for this machine.
     */
    public static String getSoftware()
    {
        final Locale locale = new Locale (System.getProperty(USER_LANGUAGE));
        return getOsInfo().toString() + ", " + locale.getDisplayLanguage();
    }

    /**
     * Get encoding to be used.
     *
     * @return current encoding
     */
    public static String getEncoding()
    {
        final String encodingVar = System.getProperty(FILE_ENCODING);
        final Charset encoding = Charset.forName(encodingVar);

        if (encoding != null)
        {
          return encoding.displayName();
        }

        return encodingVar;
    }

    /**
     * Get the java version information.
     *
     * @return Java vendor and version description
     */
    public static String getJavaVersion()
    {
        // java.runtime.version is preferred. java.version is used when it is missing or empty.
        String version = System.getProperty(JAVA_RUNTIME_VERSION);
        if ((version == null) || version.isEmpty()) {
          version = System.getProperty(JAVA_VERSION);
        }
        return "Java " + System.getProperty(JAVA_VENDOR) + " version " + version;
    }

    /**
     * Get the memory available to the Java virtual machine.
     *
     * @return current max memory
     */
    public static String getJavaMemory()
    {
        String memory="unlimited";
        final long size = Runtime.getRuntime().maxMemory();
        // maxMemory returns Long.MAX_VALUE when there is no limit. Otherwise 4294967296 bytes
        // gives "4096 MB RAM".
        if (size != Long.MAX_VALUE)
          memory = String.valueOf(size / 1024l / 1024l);
        return memory + " MB RAM";
    }

    /**
     * Get the java home information.
     *
     * @return java.home system property
     */
    public static String getJavaHome() {
      return System.getProperty(JAVA_HOME);
    }

    /**
     * Get the java options used.
     *
     * @return the java options.
     */
    public static String getJavaOptions() {
        final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        String options = "";
        for (final String option : runtime.getInputArguments()) {
            // Only -X and -D options are reported. Matching names are left out of the result
            // below.
            if (!option.startsWith("-X") && !option.startsWith("-D")) {
                continue;
            }
            // The property name is the text before the first '=', without its two-character
            // prefix, in lower case. For example, "-Dmimb.user=x" becomes "mimb.user" and is
            // skipped, and "-Xmx2g" becomes "mx2g" and is kept.
            final String prop = option.split("=")[0].substring(2).toLowerCase();
            if (prop.startsWith("mimb") || prop.contains("user") || prop.contains("password")) {
                continue;
            }
            if (!options.isEmpty()) {
                options += ", ";
            }
            options += option;
        }
        return options;
    }

    /**
     * Returns a summary information of the java virtual machine.
     *
     * @return Java version
     */
    public static String getJavaInfo() {
        return "" + getJavaVersion() + " using " + getJavaMemory();
    }

    /**
     * Returns the process id for the running java process.
     *
     * @return 0 if an error happens, else the process id.
     */
    public static long getJavaProcessId() {
      // The runtime name commonly has the form "pid@host". If there is no '@', or the text before
      // it is not a number, this returns 0.
      final String jvmName = ManagementFactory.getRuntimeMXBean().getName();
      final int index = jvmName.indexOf('@');
      if (index == -1) {
        return 0l;
      }
      final String pidStr = jvmName.substring(0, index);
      try {
        return Long.decode(pidStr);
      } catch (final NumberFormatException e) {
        return 0l;
      }
    }

    private static OsInfo osInfo = null;

    /**
     * Returns a summary information of the running operating system.
     *
     * @return OS information
     */
    public static OsInfo getOsInfo() {
        // The OS details are read once and then cached for the life of the JVM.
        if (osInfo == null)
        {
           final OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
           osInfo = new OsInfo(bean.getName(), bean.getVersion(), bean.getArch());
        }
        return osInfo;
    }

    /**
     * Returns true if the operating system is a Windows type.
     *
     * @return true if OS is Windows
     */
    public static boolean isWindows() {
        return (getOsInfo().getType() == OsInfo.OSType.Windows);
    }

    /**
     * Returns true if the JVM is 64 bits.
     *
     * @return true if 64 bit JVM
     */
    public static boolean is64Bits() {
        // The reported arch is that of the JVM, for example "amd64" or "aarch64".
        return getOsInfo().getArch().contains("64");
    }

    /**
     * Returns the current user name.
     *
     * @return user name
     */
    public static String getUsername() {
      if (isWindows()) {
        return System.getenv().get("USERDOMAIN") + "\\" + System.getenv().get("USERNAME");
      }
      return System.getProperty("user.name");
    }
}
