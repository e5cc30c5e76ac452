package MITI.util.os;

import java.util.Locale;

/**
 * Provide information about the running operating system.
 */
public class OsInfo {
  /**
   * Enumerate the possible operating system.
   */
  public enum OSType {
    /** Microsoft Windows. */
    Windows,
    /** Apple Mac OS. */
    MacOS,
    /** Linux. */
    Linux,
    /** Sun Solaris. */
    Solaris,
    /** Unknown. */
    Other;

    /**
     * Order matters: "darwin" contains "win", so the Mac test must run before the Windows test.
     * Lowercasing with Locale.ENGLISH keeps the result the same under any default locale. "nux"
     * matches "linux", and any other name maps to Other.
     */
    private static OSType get(String name) {
        name = name.toLowerCase(Locale.ENGLISH);
        if ((name.indexOf("mac") >= 0) || (name.indexOf("darwin") >= 0)) {
            return MacOS;
        } else if (name.indexOf("win") >= 0) {
            return Windows;
        } else if (name.indexOf("nux") >= 0) {
            return Linux;
        } else if ((name.indexOf("solaris") >= 0) || (name.indexOf("sunos") >= 0)) {
            return Solaris;
        } else {
            return Other;
        }
    }
  }

  private String name;
  private String version;
  private String arch;
  private OSType type;

  /**
   * The type is derived once from the name here, so the name must not be null.
   */
  protected OsInfo(final String name, final String version, final String arch) {
    this.name = name;
    this.version = version;
    this.arch = arch;
    this.type = OSType.get(name);
  }

  /**
   * @return the operating system name
   */
  public String getName() {
    return name;
  }

  /**
   * @return the operating system version
   */
  public String getVersion() {
    return version;
  }

  /**
   * @return the architecture
   */
  public String getArch() {
    return arch;
  }

  /**
   * @return the operating system type
   */
  public OSType getType() {
    return type;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // Fields are joined with single spaces, for example "Linux 5.15 amd64".
    return name+" "+version+" "+arch;
  }
}
