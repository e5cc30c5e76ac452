package MITI.util.os;

/**
 * Holds information about the database specific of this application instance.
 */

public class DbInfo {
    
    /**
     * Every text field stays null until set. HostFile escapes each one when writing. On reading,
     * it sets a field to null when its tag is absent or appears more than once.
     */
    private String dbType                        = null; 
    private String dbVersion                     = null;
    private String jdbcDriver                    = null;
    private String jdbcDriverVersion             = null;
    /**
     * Defaults to 0. HostFile writes it as a decimal string.
     */
    private int    transactionIsolationLevel     = 0; 
    /**
     * The connect string and user name go, XML-escaped, into the file HostFile writes.
     */
    private String dbConnectString               = null;
    private String dbUserName                    = null;
    /**
     * Both are free-form strings. Nothing here checks their format.
     */
    private String mirDatabaseVersion            = null;
    private String databaseSizeInfo              = null;
    
    /**
     * HostFile.read creates an empty instance and fills it through the setters.
     */
    public DbInfo()
    {
        
    }

    /**
     * Gets the type of database server e.g. "Oracle".
     * @return String
     */
    public String getDbType() {
        return dbType;
    }

    /**
     * Sets the type of database server e.g. "Oracle".
     * @param dbType
     */
    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    /**
     * Gets the connection string for the database server.
     * @return String
     */
    public String getDbConnectString() {
        return dbConnectString;
    }

    /**
     * Sets the connection string for the database server.
     * @param dbConnectString
     */
    public void setDbConnectString(String dbConnectString) {
        this.dbConnectString = dbConnectString;
    }

    /**
     * Gets the user name for the database server.
     * @return String
     */
    public String getDbUserName() {
        return dbUserName;
    }

    /**
     * Sets the user name for the database server.
     * @param dbUserName
     */
    public void setDbUserName(String dbUserName) {
        this.dbUserName = dbUserName;
    }

    /**
     * Gets the version of the database server.
     * @return String
     */
    public String getDbVersion() {
        return dbVersion;
    }

    /**
     * Sets the version of the database server.
     * @param dbVersion
     */
    public void setDbVersion(String dbVersion) {
        this.dbVersion = dbVersion;
    }

    /**
     * Gets the JDBC driver for the database server.
     * @return String
     */
    public String getJdbcDriver() {
        return jdbcDriver;
    }

    /**
     * Sets the JDBC driver for the database server.
     * @param jdbcDriver
     */
    public void setJdbcDriver(String jdbcDriver) {
        this.jdbcDriver = jdbcDriver;
    }
    
    /**
     * Gets the JDBC driver version for the database server.
     * @return String
     */
    public String getJdbcDriverVersion() {
        return jdbcDriverVersion;
    }

    /**
     * Sets the JDBC driver version for the database server.
     * @param jdbcDriverVersion
     */
    public void setJdbcDriverVersion(String jdbcDriverVersion) {
        this.jdbcDriverVersion = jdbcDriverVersion;
    }
    
    public int getTransactionIsolationLevel() {
        return this.transactionIsolationLevel;
    }

    public void setTransactionIsolationLevel(int transactionIsolationLevel) {
        this.transactionIsolationLevel = transactionIsolationLevel;
    }

    public void setMirDatabaseVersion(String mirDatabaseVersion) {
        this.mirDatabaseVersion = mirDatabaseVersion;
    }

    public String getMirDatabaseVersion() {
        return mirDatabaseVersion;
    }

    public void setDatabaseSizeInfo(String databaseSizeInfo) {
        this.databaseSizeInfo = databaseSizeInfo;
    }

    public String getDatabaseSizeInfo() {
        return databaseSizeInfo;
    }

}
