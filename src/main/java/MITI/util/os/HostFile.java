/*
 * Builds and parses an XML 1.1 host description: a License root with optional HostId and
 * MacAddress, a Version, an ApplicationServer block of system details and, when a DbInfo is
 * present, a DatabaseServer block. getText serializes the three info objects held in the fields,
 * write saves that text as UTF-8, and read replaces the same fields from parsed XML. main runs the
 * class as a command-line tool: it parses options, gathers details of the current machine and
 * writes them out without a database section.
 */
package MITI.util.os;

import MITI.util.VersionInfo;
import MITI.util.XmlUtil;
import MITI.util.XmlVersion;
import MITI.util.cmd.CommandLineOption;
import MITI.util.cmd.CommandLineParser;
import MITI.util.cmd.FlagOption;
import MITI.util.cmd.HelpOption;
import MITI.util.cmd.Option;
import MITI.util.file.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tool for creating and parsing License files.
 * 
 */
public class HostFile
{
    /**
     * Set by the constructor and overwritten by a successful read; getText needs hostInfo and
     * systemInfo to be non-null, while a null dbInfo only leaves out the database block.
     */
    private HostInfo   hostInfo;
    private String     versionInfo;
    private SystemInfo systemInfo;
    private DbInfo     dbInfo;

    /**
     * Every line of the generated text ends in CRLF whatever the platform; the names below are the
     * element tags written by getText and looked up by read.
     */
    private static final String EOL                     = "\r\n";
    private static final String HOST                    = "License";
    private static final String HOST_ID                 = "HostId";
    private static final String MAC_ADRESS              = "MacAdress";
    private static final String VERSION_INFO            = "Version";
    private static final String SYSTEM                  = "ApplicationServer";
    private static final String SYSTEM_HARDWARE         = "SystemHardware";
    private static final String SYSTEM_SOFTWARE         = "SystemSoftware";
    private static final String SYSTEM_ENCODING         = "SystemEncoding";
    private static final String SYSTEM_JAVA             = "SystemJava";
    private static final String DB                      = "DatabaseServer";
    private static final String DB_TYPE                 = "Type";
    private static final String DB_URL                  = "ConnectionString";
    private static final String DB_USER                 = "UserName";
    private static final String DB_MIR_VERSION          = "MIRDatabaseVersion";
    private static final String DB_SIZE                 = "DatabaseInformation";
    private static final String DB_VERSION              = "Version";
    private static final String DB_DRIVER               = "JDBCDriver";
    private static final String DB_DRIVER_VERSION       = "JDBCDriverVersion";
    private static final String DB_ISOLATION_LEVEL      = "TransactionIsolationLevel";

    /**
     * Creates a file entry while initializing certain input values.
     * 
     * @param hostInfo
     * @param versionInfo
     * @param systemInfo
     * @param dbInfo
     */
    public HostFile(final HostInfo hostInfo, final String versionInfo,
                    final SystemInfo systemInfo, final DbInfo dbInfo)
    {
        this.hostInfo = hostInfo;
        this.versionInfo = versionInfo;
        this.systemInfo = systemInfo;
        this.dbInfo = dbInfo;
    }

    /**
     * Gets this file as text.
     * 
     * @return the XML content of this file
     */
    public String getText()
    {
        // Elements are appended in a fixed order, and each text value goes through
        // XmlUtil.escapeXml for XML 1.1 before it is placed between tags. HostId and MacAddress
        // are written only when non-null, while the Version element and all four ApplicationServer
        // children are always written.
        StringBuffer buf = new StringBuffer();
        buf.append(XmlVersion.XML_11.getDecl("UTF-8")).append(EOL);
        buf.append("<").append(HOST).append(">").append(EOL);
        if (hostInfo.getHostId() != null) {
            buf.append("    <").append(HOST_ID).append(">")
                    .append(XmlUtil.escapeXml(hostInfo.getHostId(), XmlVersion.XML_11))
                    .append("</").append(HOST_ID).append(">").append(EOL);
        }
        if (hostInfo.getMacAddress() != null) {
            buf.append("    <").append(MAC_ADRESS).append(">")
                    .append(XmlUtil.escapeXml(hostInfo.getMacAddress(), XmlVersion.XML_11))
                    .append("</").append(MAC_ADRESS).append(">").append(EOL);
        }

        buf.append("    <").append(VERSION_INFO).append(">")
                .append(XmlUtil.escapeXml(versionInfo, XmlVersion.XML_11)).append("</")
                .append(VERSION_INFO).append(">").append(EOL);
        buf.append("    <").append(SYSTEM).append(">").append(EOL);
        buf.append("        <").append(SYSTEM_HARDWARE).append(">")
                .append(XmlUtil.escapeXml(systemInfo.getHardware(), XmlVersion.XML_11))
                .append("</").append(SYSTEM_HARDWARE).append(">").append(EOL);
        buf.append("        <").append(SYSTEM_SOFTWARE).append(">")
                .append(XmlUtil.escapeXml(systemInfo.getSoftware(), XmlVersion.XML_11))
                .append("</").append(SYSTEM_SOFTWARE).append(">").append(EOL);
        buf.append("        <").append(SYSTEM_ENCODING).append(">")
                .append(XmlUtil.escapeXml(systemInfo.getEncoding(), XmlVersion.XML_11))
                .append("</").append(SYSTEM_ENCODING).append(">").append(EOL);
        buf.append("        <").append(SYSTEM_JAVA).append(">")
                .append(XmlUtil.escapeXml(systemInfo.getJava(), XmlVersion.XML_11))
                .append("</").append(SYSTEM_JAVA).append(">").append(EOL);
        buf.append("    </").append(SYSTEM).append(">").append(EOL);

        // A null dbInfo, as main passes, leaves out the whole DatabaseServer block; a non-null one
        // writes all nine children even when their values are null.
        if (dbInfo != null) {
            buf.append("    <").append(DB).append(">").append(EOL);
            buf.append("        <").append(DB_TYPE).append(">")
                    .append(XmlUtil.escapeXml(dbInfo.getDbType(), XmlVersion.XML_11))
                    .append("</").append(DB_TYPE).append(">").append(EOL);
            buf.append("        <").append(DB_URL).append(">")
                    .append(XmlUtil.escapeXml(dbInfo.getDbConnectString(), XmlVersion.XML_11))
                    .append("</").append(DB_URL).append(">").append(EOL);
            buf.append("        <").append(DB_USER).append(">")
                    .append(XmlUtil.escapeXml(dbInfo.getDbUserName(), XmlVersion.XML_11))
                    .append("</").append(DB_USER).append(">").append(EOL);
            buf.append("        <").append(DB_MIR_VERSION).append(">")
                    .append(XmlUtil.escapeXml(dbInfo.getMirDatabaseVersion(), XmlVersion.XML_11))
                    .append("</").append(DB_MIR_VERSION).append(">").append(EOL);
            buf.append("        <").append(DB_SIZE).append(">")
                    .append(XmlUtil.escapeXml(dbInfo.getDatabaseSizeInfo(), XmlVersion.XML_11))
                    .append("</").append(DB_SIZE).append(">").append(EOL);
            buf.append("        <").append(DB_VERSION).append(">")
                    .append(XmlUtil.escapeXml(dbInfo.getDbVersion(), XmlVersion.XML_11))
                    .append("</").append(DB_VERSION).append(">").append(EOL);
            buf.append("        <").append(DB_DRIVER).append(">")
                    .append(XmlUtil.escapeXml(dbInfo.getJdbcDriver(), XmlVersion.XML_11))
                    .append("</").append(DB_DRIVER).append(">").append(EOL);
            buf.append("        <").append(DB_DRIVER_VERSION).append(">")
                    .append(XmlUtil.escapeXml(dbInfo.getJdbcDriverVersion(), XmlVersion.XML_11))
                    .append("</").append(DB_DRIVER_VERSION).append(">").append(EOL);
            // The isolation level is an int, so it is written through String.valueOf without
            // escaping; a DbInfo whose level was never set writes 0.
            buf.append("        <").append(DB_ISOLATION_LEVEL).append(">")
                    .append(String.valueOf(dbInfo.getTransactionIsolationLevel()))
                    .append("</").append(DB_ISOLATION_LEVEL).append(">").append(EOL);
            buf.append("    </").append(DB).append(">").append(EOL);
        }
        buf.append("</").append(HOST).append(">");

        return buf.toString();
    }

    /**
     * Writes the file as the specific location.
     * 
     * @param f
     * @throws FileNotFoundException
     */
    public void write(final File f)
            throws FileNotFoundException
    {
        // writeContent reports failure by returning false instead of throwing, so that case is
        // turned into a FileNotFoundException carrying the target path.
        if (!FileUtil.writeContent(f, this.getText(), FileUtil.UTF8)) {
            throw new FileNotFoundException(f.getPath());
        }
    }

    /**
     * Reads the file from text.
     * 
     * @param input
     */
    public void read(final String input)
    {
        // When parsing yields no root element nothing is changed, and the previous field values
        // stay in place.
        Element e = XmlUtil.parseString(input);
        if (e != null) {
            // The fields get fresh objects before any lookup, so an element that is missing or
            // repeated leaves the matching property null.
            this.hostInfo = new HostInfo();
            hostInfo.setHostId(getNodeContent(e, HOST_ID));
            hostInfo.setMacAddress(getNodeContent(e, MAC_ADRESS));
            this.versionInfo = getNodeContent(e, VERSION_INFO);
            this.systemInfo = new SystemInfo();
            Element system = getNodeByName(e, SYSTEM);
            if (system != null) {
                systemInfo.setHardware(getNodeContent(system, SYSTEM_HARDWARE));
                systemInfo.setSoftware(getNodeContent(system, SYSTEM_SOFTWARE));
                systemInfo.setEncoding(getNodeContent(system, SYSTEM_ENCODING));
                systemInfo.setJava(getNodeContent(system, SYSTEM_JAVA));
            }
            // A DbInfo is created even when no DatabaseServer element exists, so after a
            // successful read dbInfo is non-null and a later getText emits a database block.
            dbInfo = new DbInfo();
            Element db = getNodeByName(e, DB);
            if (db != null) {
                dbInfo.setDbType(getNodeContent(db, DB_TYPE));
                dbInfo.setDbConnectString(getNodeContent(db, DB_URL));
                dbInfo.setDbUserName(getNodeContent(db, DB_USER));
                dbInfo.setMirDatabaseVersion(getNodeContent(db, DB_MIR_VERSION));
                dbInfo.setDatabaseSizeInfo(getNodeContent(db, DB_SIZE));
                dbInfo.setDbVersion(getNodeContent(db, DB_VERSION));
                dbInfo.setJdbcDriver(getNodeContent(db, DB_DRIVER));
                dbInfo.setJdbcDriverVersion(getNodeContent(db, DB_DRIVER_VERSION));
            }
        }
    }

    /**
     * getElementsByTagName searches every descendant, not only direct children, and this helper
     * accepts only a single match; zero matches or two or more both return null.
     */
    private Element getNodeByName(final Element e, final String name)
    {
        NodeList result = e.getElementsByTagName(name);
        if (result.getLength() == 1) {
            return (Element) result.item(0);
        }
        return null;
    }

    /**
     * Same single-match rule as getNodeByName, returning the text of the match. Because the search
     * reaches every depth below e, a name looked up from the root also counts occurrences nested
     * inside ApplicationServer or DatabaseServer.
     */
    private String getNodeContent(final Element e, final String name)
    {
        NodeList result = e.getElementsByTagName(name);
        if (result.getLength() == 1) {
            return result.item(0).getTextContent();
        }
        return null;
    }

    /**
     * Command line options for generating a License file. The information
     * generated will be for the host this command line is being used on.
     */
    private static HelpOption helpOption = new HelpOption();
    /**
     * main reads fileOption's value as a File and interfaceOption's as a string; hostIdOption is a
     * flag carrying no value.
     */
    private static Option     fileOption = new Option(new String[] { "-f", "--file" },
                                               "The output file that will contain the host information");
    private static Option     interfaceOption = new Option(new String[] { "-i", "--interface" },
                                               "Specify which interface to use");
    private static FlagOption hostIdOption = new FlagOption(new String[] { "-h", "--host" },
                                               "Also include the hostId/diskId");

    /**
     * The same array drives both parsing in main and the usage text, so an option added here is
     * accepted and listed together.
     */
    private static CommandLineOption[]
            options = new CommandLineOption[] { helpOption, fileOption, interfaceOption, hostIdOption };

    private static void printUsage()
    {
        System.out.println("HostInfo usage:");
        CommandLineParser.printUsage(options, System.out);
    }

    public static void main(final String[] args)
    {
        try {
            // Parsing starts at index 0 of args; a rejected argument list raises
            // IllegalArgumentException, whose message is printed with the usage before exiting
            // with status 1.
            CommandLineParser.process(args, 0, options);
        } catch (IllegalArgumentException e1) {
            System.err.println(e1.getMessage());
            printUsage();
            System.exit(1);
        }
        // Help takes priority over every other option: usage is printed and the tool exits with
        // status 0 before any file is written.
        if (helpOption.isSet()) {
            printUsage();
            System.exit(0);
        }

        // Without the file option the output goes to HostInfo.xml in the working directory.
        File outFile = fileOption.isSet() ? fileOption.getFileValue() : new File("HostInfo.xml");

        // Generate values geared toward this machine
        HostInfo hostInfo = new HostInfo();
        hostInfo.setHostName(MachineInfo.getHostName());
        // The interface option selects the MAC of the interface whose name or display name equals
        // the given value; if none matches, the MAC stays null.
        if (interfaceOption.isSet()) {
            hostInfo.setMacAddress(MacAddress.getMacAddress(interfaceOption.getStringValue()));
        } else {
            hostInfo.setMacAddress(MachineInfo.getMacAddress());
        }
        // The host id is added when the flag asks for it, and also as a fallback when no MAC was
        // found.
        if (hostIdOption.isSet() || hostInfo.getMacAddress() == null) {
            hostInfo.setHostId(MachineInfo.getHostId());
        }
        VersionInfo versionInfo = VersionInfo.loadMitiJar(HostFile.class);
        SystemInfo systemInfo = new SystemInfo();
        systemInfo.setHardware(MachineInfo.getHardware());
        systemInfo.setSoftware(MachineInfo.getSoftware());
        systemInfo.setEncoding(MachineInfo.getEncoding());
        systemInfo.setJava(MachineInfo.getJavaInfo());
        // Passing null for dbInfo drops the DatabaseServer block from the output.
        HostFile lnc = new HostFile(hostInfo, versionInfo.getVersionString(),
                systemInfo, null);
        // write raises FileNotFoundException, an IOException, when the content cannot be saved;
        // the stack trace is printed and the tool exits with status 1.
        try {
            lnc.write(outFile);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
