/*
 * Moves every stored identifier of one server from its current block of 10000000 ids into the
 * block chosen on the command line, on PostgreSQL or SQL Server. main checks the arguments against
 * AMServer.properties, and initProcess then connects. initiateMigration runs the steps in a fixed
 * order: safety checks, the old-to-new id mapping in NEW_SERVERID_MAPPING and its moIDs cache,
 * table discovery, queued UPDATE statements, table renames, range verification and finally
 * AM_ManagedObject itself. The steps share all state through static fields, and most errors set
 * migrationFailureStatus instead of stopping the run.
 */
package com.calvodex.appmanager.migration.idmigration;

import com.adventnet.appmanager.dbprocesses.DBException;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.CustomDBConnectionUtil;
import com.adventnet.appmanager.util.CustomDBUtil;
import com.adventnet.appmanager.util.StartUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs as a one-shot command-line tool. main creates one instance, but the working state is
 * static, so a second run in the same JVM would start with the lists and maps the first run left
 * behind.
 */
public class IdMigration {

    /**
     * Three file loggers, created by createLoggerForIdMigration. mlog takes progress through log,
     * elog takes problems through failure and logException, and strayEntry takes values and tables
     * that could not be mapped. They stay null until that method runs, so no logging helper can be
     * used before initProcess starts.
     */
    private static Logger mlog = null;
    private static Logger elog = null;
    private static Logger strayEntry = null;
    /**
     * Connection properties read through CustomDBUtil; only the HOST entry is read, to tell a
     * local PostgreSQL server from a remote one.
     */
    private Properties dbProps = null;
    /**
     * Install root, one level above the webnms.rootdir system property; the conf, working and logs
     * paths are built under it. If the property is unset, the path begins with the text null.
     */
    static String appHome = System.getProperty("webnms.rootdir") + File.separator + "..";

    /**
     * Lower-cased names of SCHEMA-type tables that hold data, filled by loadSchemaTables;
     * relation, schema, identity and constraint steps act only on tables in this list.
     */
    static ArrayList<String> schemaTables = new ArrayList<String>();
    /**
     * Size of one server's id block. Server n owns n × 10000000 up to n × 10000000 + 9999999, so
     * server 3 owns 30000000 to 39999999, and dividing an id by this value gives its server
     * number.
     */
    static int const_range = 10000000;

    /**
     * Shared connection used by most steps; many methods fetch a fresh instance from
     * CustomDBConnectionUtil.getInstance when getConnectionStatus reports this one down.
     */
    private static CustomDBConnectionUtil conn = null;
    private static CustomDBUtil dbutil = new CustomDBUtil();

    /**
     * True when the new block lies above the old one. Together with idRangeToMigrate it tells
     * every ID update whether to add or subtract; set by getIdRangetoMigrate.
     */
    private static boolean isRangeAddition = true;
    /**
     * Absolute distance between the old and new block bases: old 20000000 and new 50000000 give
     * 30000000.
     */
    private static int idRangeToMigrate = 0;
    /**
     * New server number from the command line, 1 to 100; the new block base is userInputId ×
     * const_range.
     */
    private static int userInputId = 0;
    /**
     * Value of am.dbserver.type; pgsql and mssql select the SQL dialect used throughout.
     */
    private static String dbType = "";
    /**
     * Value of am.server.type; AAM marks a run on an admin server, which changes the argument
     * layout and the table lists.
     */
    private static String serverType="";
    /**
     * Set when am.edition.type is PlugIn; it only changes the directory passed to startDB and
     * stopDB.
     */
    private static boolean isPlugin=false;
    /**
     * Failure flag. Any step that hits an error sets it, and nothing ever clears it. It decides
     * whether AM_ManagedObject is rewritten, which final status is recorded and the exit code of
     * main.
     */
    private static boolean migrationFailureStatus = false;
    /**
     * Old block base, read from am.server.startresidrange, or on an admin run the first argument ×
     * const_range, e.g. 2 gives 20000000.
     */
    private static int serverIdRange=-1;
    /**
     * Pending UPDATE statements keyed as table@column. Being a LinkedHashMap, they run in
     * insertion order, and putting the same key again replaces the earlier statement.
     * executeUpdateQuery runs and clears the queue after each phase.
     */
    private static LinkedHashMap<String,String> queries = new LinkedHashMap<String,String>();
    /**
     * Collects table=column; pairs for every changed column. writeTablesInFile writes them one per
     * line and verifyTables reads them back.
     */
    private static StringBuffer tables = new StringBuffer();
    /**
     * Cache of NEW_SERVERID_MAPPING, from old resource id to new resource id. int is wide enough
     * because the highest id, 100 × 10000000 + 9999999, is below Integer.MAX_VALUE.
     */
    private static HashMap<Integer,Integer> moIDs = new HashMap<Integer,Integer>();
    /**
     * Old table name to new table name for tables whose names embed a resource id;
     * alteringTableName renames them at the end. Being a HashMap, the rename order is unspecified.
     */
    private static HashMap<String,String> alterTables = new HashMap<String,String>();
    /**
     * Schema tables on either side of a foreign key. Their constraints are disabled during the
     * updates and re-enabled at the end.
     */
    private static ArrayList<String> tablesWithContraint = new ArrayList<String>();
    /**
     * SQL Server only: table name to its identity column, filled by migrateIdentityTables.
     * migrateSchemaTable skips these columns because their values were already shifted.
     */
    private static Map<String,String> identityTables = new HashMap<String,String>();
    /**
     * Schema tables renumbered by migrateRelationTables; verifyTables checks them against the
     * five-times block instead of the plain block.
     */
    private static ArrayList<String> relationTables = new ArrayList<String>();
    /**
     * Lower-cased tables listed with a $ prefix in idmigration.conf; schema and report migration
     * skip them.
     */
    private static ArrayList<String> tableToExclude = new ArrayList<String>();
    /**
     * Dynamic tables found in the database, with or without rows; migrateDynamicTables derives new
     * names from the resource id at the end of each name.
     */
    private static ArrayList<String> tablesFromDbToAlter = new ArrayList<String>();
    /**
     * Lower-cased dynamic tables holding at least one row; only these get column updates.
     */
    private static ArrayList<String> dynamicTableWithData = new ArrayList<String>();
    /**
     * Column name to the AM_ARGS_ tables that really have that column, so that an update is not
     * queued for an AM_ARGS_ table lacking it.
     */
    private static HashMap<String,ArrayList<String>> argsTableWithIdColumns = new HashMap<String,ArrayList<String>>();
    
    /**
     * Set once NEW_SERVERID_MAPPING holds new ids. On failure the final status is FAILED when set
     * and NOTSTARTED when not.
     */
    private static boolean migrationStarted = false;
    /**
     * Set by --config as the second argument. Raw archive data is then only listed in the stray
     * log, report data columns are skipped, and among dynamic tables only AM_ARGS_ tables are
     * updated.
     */
    private static boolean migrateConfigdata = false;
    
    /**
     * True on an admin server run. It restricts table lists to rows marked ADMINMIGRATION='YES'
     * and makes addDummyColumn check an already filled mapping instead of building one.
     */
    private static boolean isAdmin = false;
    
    /**
     * Range filter appended to ID and MO updates, built in startMigration: ' >= old base', or on
     * an admin server a between over the old block only.
     */
    private static String queryCondition = "";
    /**
     * Empty, or on an admin server the clause and ADMINMIGRATION='YES', appended to the queries on
     * ID_MIGRATION_TABLE_STATUS.
     */
    private static String admintableListCondition = "";
    
    /**
     * Set when AM_ManagedObject holds rows of type APM-Insight-Instance; otherwise tables named
     * apm_% are left out of every table list.
     */
    private static boolean isAPMInsightExist = false;
    
    /**
     * Set when AM_MONITOR_TYPES has rows with AMCREATED='NO'; only then does startMigration run
     * migrateCustomType.
     */
    private static boolean isCustomTypeExist = false;
    

    /**
     * Entry point. An admin server (am.server.type AAM) takes old server number and new server
     * number; other servers take the new server number and an optional --config. Every rejection
     * ends the JVM through System.exit; usage errors exit with 0, and failures exit with 1.
     */
    public static void main(String[] args) {
        FileInputStream amServer = null;
        try {
            File serverFile = new File(appHome + File.separator + "conf" + File.separator + "AMServer.properties");
            amServer = new FileInputStream(serverFile);
            Properties serverProps = new Properties();
            serverProps.load(amServer);

            dbType = serverProps.getProperty("am.dbserver.type");
            serverType = serverProps.getProperty("am.server.type");
            // Parsed before any argument check, so a missing or non-numeric
            // am.server.startresidrange lands in the outer catch and exits with 1.
            serverIdRange = Integer.parseInt(serverProps.getProperty("am.server.startresidrange"));
            
            isPlugin=serverProps.getProperty("am.edition.type")!=null && "PlugIn".equalsIgnoreCase(serverProps.getProperty("am.edition.type"));
            // MySQL is refused before any change is made.
            if ("MYSQL".equalsIgnoreCase(dbType)) {
                StartUtil.printStr("Server id migration is not supported in MYSQL database");
                System.exit(0);
            }

            // More than two arguments prints the usage. No arguments passes this check, and then
            // args[0] below throws, which leads to the invalid-input message.
            if ("AAM".equalsIgnoreCase(serverType) && (args.length > 2)) {
                StartUtil.printStr("Usage : migrateId.sh/bat <Managed server old server id> <Managed server new server id>");
                System.exit(0);
            } else if (!"AAM".equalsIgnoreCase(serverType) && args.length > 2) {
                StartUtil.printStr("Usage : migrateId.sh/bat <Any Number between 1 to 50>");
                StartUtil.printStr("<Any Number between 1 to 50>  ----> Option to migrate the Server ID to New Range which should not be same as existing Range");
                StartUtil.printStr("--config - Used to migrate only configuration data");
                System.exit(0);
            }
            
            try {
                if ("AAM".equalsIgnoreCase(serverType)) {
                    // On an admin run the old block comes from the first argument: 4 gives
                    // 40000000, replacing the value read from the properties.
                    serverIdRange = Integer.parseInt(args[0]) * const_range;
                    userInputId = Integer.parseInt(args[1]);
                } else {
                    userInputId = Integer.parseInt(args[0]);
                }
            } catch (Exception e) {
                StartUtil.printStr("Give the valid input id to migrate server.");
                System.exit(0);
            }
            
            // Only 1 to 100 is accepted, so the new base is at most 1000000000.
            if (userInputId > 100 || userInputId <= 0) {
                StartUtil.printStr("The input value should be any value between 1 to 100");
                System.exit(0);
            }
            // The second argument switches to configuration-only migration only when it is exactly
            // --config.
            if (args.length == 2 && !"".equals(args[1].trim())) {
                if ("--config".equals(args[1])) {
                    migrateConfigdata = true;
                }
            }
            // An admin run also limits every table list to rows marked for admin migration.
            if ("AAM".equalsIgnoreCase(serverType)) {
                StartUtil.printStr("Admin Server id migration is running..");
                isAdmin = true;
                admintableListCondition = "and ADMINMIGRATION='YES'";
            }
            
            // Rejects a target equal to the current block: input 2 with old base 20000000 gives
            // 20000000 on both sides.
            if((serverIdRange!= -1) && (userInputId * const_range == serverIdRange)) {
                StartUtil.printStr("Given ID to migrate is same as existing ID. Re-enter new ID to migrate");
                System.exit(0);
            }
            
            // initProcess ends the JVM itself on hard errors, so returning here means the run
            // reached its end; the failure flag then picks the exit code.
            IdMigration id = new IdMigration();
            id.initProcess(serverProps);
            if (migrationFailureStatus) {
                StartUtil.printStr("Migration not completed. Need to verify logs");
                System.exit(1);
            }
           
            StartUtil.printStr("Id Migration completed successfully");
            System.exit(0);
        } catch (Exception e) {
            StartUtil.printStr("Error occur in initiating migration process " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        } finally {
            try {
                if (amServer != null) {
                    amServer.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Initiates the migration process
     *
     */
    public void initProcess(Properties serverProps) {
        // The order matters. Loggers must exist before log is used, and the running check must
        // pass before anything is changed. The id distance is checked before the configuration and
        // connection are loaded, so bad input stops early.
        try {
            createLoggerForIdMigration();
            
            log("AppHome : " + appHome);
            log("Server installed hostName  : " + serverProps.getProperty("am.appmanager.hostname"));
            log("Id range of the server is : " + serverProps.getProperty("am.server.startresidrange"));
            log("Type of the Server in which Migration going to start : " + serverType);
            log("Database Type : " + dbType);
            log("Database Port : " + serverProps.getProperty("am.db.port"));
            
            // checkAppManagerRunningStatus closes the shared connection in its finally block, so a
            // fresh instance is fetched below.
            if (checkAppManagerRunningStatus()) {
                StartUtil.printStr("Database is currently in use. Unable to perform id migration.");
                StartUtil.printStr("Shutdown the Applications Manager running using this database and then try to migrate database.");
                failure("Kindly shut down \"Applications Manager\" and then migrate or \"Applications Manager\" may have shut down abruptly.");
                failure("Kindly start once and then shut down.");
                System.exit(1);
            } else {
                // A distance smaller than one block divides to 0 and stops the run; for example, a
                // distance of 5000000 gives 0.
                getIdRangetoMigrate();
                if((idRangeToMigrate/const_range)<=0)
                {
                    StartUtil.printStr("Invalid id given to migrate. Hence terminating migration process");
                    System.exit(1);
                }
                else
                {
                    loadMigrationConfigFile();
                    
                    log("Trying to get database connection..");
                    conn = CustomDBConnectionUtil.getInstance();
                    dbProps = dbutil.getDBProps(conn);

                    // Only PostgreSQL is started by this tool; if SQL Server is not reachable, the
                    // status check below ends the run.
                    if ("pgsql".equalsIgnoreCase(dbType)) {
                        if (!conn.getConnectionStatus()) {
                            startDatabase();
                            conn = CustomDBConnectionUtil.getInstance();
                        }
                    }

                    if (conn.getConnectionStatus()) {
                        log("Database connected successfully.");
                        // On an admin server the managed server's old and new blocks are validated
                        // against AM_MAS_SERVER before any change.
                        if (isAdmin) {
                            validateManageServer();
                            initiateMigration();
                        } else {
                            initiateMigration();
                        }
                    } else {
                        log("Unable to make connection with the database. Hence terminating migration process.");
                        StartUtil.printStr("Unable to make connection with the database. Hence terminating migration process.");
                        System.exit(1);
                    }
                }
            }
        } catch (DBException e) {
            // A DBException from any step ends here. Its exit message is printed, and if the
            // connection is still up the open ID_MIGRATION_STATUS row is closed with a status
            // chosen from migrationFailureStatus and migrationStarted.
            StartUtil.printStr(e.getExitMessage());
            if (conn.getConnectionStatus()) {
                updateMigrationTaskStatus(false, e.getExitMessage());
            }
            e.printStackTrace();
            StartUtil.printStr("Migration not completed. Need to verify logs");
            System.exit(1);
        } catch (IOException ex) {
            StartUtil.printStr(ex.getMessage());
            ex.printStackTrace();
            StartUtil.printStr("Migration not completed. Need to verify logs");
            System.exit(1);
        } catch (Exception ex) {
            logException(ex);
            ex.printStackTrace();
            StartUtil.printStr("Migration not completed. Need to verify logs");
            System.exit(1);
        } finally {
            // Reached on normal return and on the caught exceptions; a System.exit inside the try
            // ends the JVM without running it. SQL Server is never stopped, and PostgreSQL is
            // stopped from the directory that matches the edition.
            if (conn != null) {
                if (!"mssql".equals(dbType)) {
                    boolean dbStops = false;
                    if(isPlugin)
                    {
                        dbStops = conn.stopDB(appHome+File.separator+"..",true); 
                    }else
                    {
                        dbStops = conn.stopDB(appHome+File.separator+"working",false); 
                    }
                    if (dbStops) {
                        StartUtil.printStr("Database Stopped");
                    }
                }
                conn.closeConnection();
            }
        }
    }

    /**
     * validating the given new serverid is already existted in Admin
     * Given manage server id should be available in the Admin
     */
    public void validateManageServer() {
        // Both checks read AM_MAS_SERVER on the admin database: the old block must be registered
        // and the new block must be free. For example, old 2 and new 5 need a row with
        // ALLOTED_GLOBAL_RANGE 20000000 and none with 50000000. Any exception leaves isValid
        // false, which ends the JVM.
        ResultSet rs = null;
        ResultSet rs1 = null;
        boolean isValid = false;
        try {
            rs = conn.executeQueryStmt("Select * from AM_MAS_SERVER where ALLOTED_GLOBAL_RANGE=" + serverIdRange);
            if (rs.next()) {
                rs1 = conn.executeQueryStmt("Select * from AM_MAS_SERVER where ALLOTED_GLOBAL_RANGE=" + (userInputId * const_range));
                if (rs1.next()) {
                    log("Given new server id is already exist in Admin server. Hence terminating migration process. Kindly check the input.");
                    StartUtil.printStr("Given new server id is already exist in Admin server. Hence terminating migration process. Kindly check the input.");
                } else {
                    isValid = true;
                }
            } else {
                log("Given Managed server id is not exist in Admin server. Hence terminating migration process. Kindly check the input.");
                StartUtil.printStr("Given Managed server id is not exist in Admin server. Hence terminating migration process. Kindly check the input.");
            }
        } catch (Exception e) {

        } finally {
            CustomDBConnectionUtil.closeResultSet(rs);
            CustomDBConnectionUtil.closeResultSet(rs1);
        }
        if (!isValid) {
            System.exit(1);
        }
    }

    /**
     * checks for AM is running or not
     */
    public boolean checkAppManagerRunningStatus() {
        // Detects another user of the database in two ways. For SQL Server, or for PostgreSQL on
        // another host, only the lock file working/am.lock counts. For local PostgreSQL, a
        // reachable server with more than one session in pg_stat_activity counts as in use,
        // because this tool's own query is one session. An unreachable server falls back to the
        // lock file.
        boolean isAppManagerRunning = false;
        ResultSet rs = null;
        try {
            File lockFilePath = new File(appHome + File.separator + "working" + File.separator + "am.lock");
            conn = CustomDBConnectionUtil.getInstance();
            dbProps = dbutil.getDBProps(conn);
            String dbHost = dbProps.getProperty("HOST");

            if ("mssql".equalsIgnoreCase(dbType) || ("pgsql".equalsIgnoreCase(dbType) && !"localhost".equals(dbHost))) {
                if (lockFilePath.exists()) {
                    isAppManagerRunning = true;
                }
            } else {
                if (conn.getConnectionStatus()) {
                    log("Database Server is Running");
                    rs = conn.executeQueryStmt("select count(pid) from pg_stat_activity");
                    if (rs.next()) {
                        int numberOfActiveSession = rs.getInt(1);
                        if (numberOfActiveSession > 1) {
                            isAppManagerRunning = true;
                        }
                    }
                } else if (lockFilePath.exists()) {
                    isAppManagerRunning = true;
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();	 
        } finally {
            // The shared connection is closed here on every path, so callers must fetch a new
            // instance before querying again.
            if (conn != null) {
            	CustomDBConnectionUtil.closeResultSet(rs);
                conn.closeConnection();
            }
        }
        return isAppManagerRunning;
    }

    /**
     * get Id details for migration process
     */
    public void getIdRangetoMigrate() {
        // Turns the target into a distance and a direction. Old 20000000 with input 5 gives
        // 30000000 with isRangeAddition true; old 50000000 with input 2 gives 30000000 with
        // isRangeAddition false.
        String appendStr = "increase of";
        int givenIdRange = userInputId * const_range;
        if (givenIdRange > serverIdRange) {
            idRangeToMigrate = givenIdRange - serverIdRange;
        } else if (givenIdRange < serverIdRange) {
            idRangeToMigrate = serverIdRange - givenIdRange;
            isRangeAddition = false;
            appendStr = "decrease of";
        } else {
            StartUtil.printStr("Given ID to migrate is same as existing ID. Re-enter new ID to migrate");
            System.exit(1);
        }
        log("Id range going to be migrated : " + (userInputId * const_range) + " with the " + appendStr + " " + idRangeToMigrate);
    }

    /**
     * load migration configuration file
     */
    public void loadMigrationConfigFile() {
        // Only keys starting with $ are used here. '$AM_FOO = x' adds am_foo to tableToExclude,
        // unless the value is exactly TableName; other keys are not read by this method. A missing
        // or unreadable file ends the JVM.
        StartUtil.printStr("Loading configurations...");
        FileInputStream fis = null;
        try {
            File file = new File(appHome + File.separator + "working" + File.separator + "conf" + File.separator + "idmigration.conf");
            fis = new FileInputStream(file);
            Properties props = new Properties();
            props.load(fis);
            Enumeration e = props.keys();
            while (e.hasMoreElements()) {
                String tbl = ((String) e.nextElement()).trim();
                String colmn = props.getProperty(tbl).trim();
                if (tbl.startsWith("$")) {
                    if(!"TableName".equals(colmn)) {
                        tableToExclude.add(tbl.substring(1).toLowerCase());
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            failure("File migration.conf does not exist. So terminating the Id Migration");
            System.exit(1);
        } catch (Exception ex) {
            failure("Exception on reading the idmigration.conf");
            System.exit(1);
        } finally {
            try {
                fis.close();
            } catch (IOException ex) {
                failure(ex.getMessage());
            }
        }
    }

    /**
     * starts the database for the migration
     *
     * @throws Exception
     */
    public void startDatabase() throws Exception, DBException {
        // PlugIn editions start the database from two levels above the webnms root, and the others
        // from working. On failure the DBException reaches initProcess, which exits with 1.
        log("Database is not running. Going to start the database...");
        StartUtil.printStr("Database is not running. Going to start the database...");
        boolean isDBStarted = false;
        if(isPlugin)
        {
            isDBStarted = conn.startDB(System.getProperty("webnms.rootdir")+File.separator+".."+File.separator+"..", true);
        }else
        {
            isDBStarted = conn.startDB(appHome+File.separator+"working",false);
        }
        if (isDBStarted) {
            log("Database Started Successfully");
            StartUtil.printStr("Database Started Successfully");
        } else {
            throw new DBException("Database is not running. Unable to Start/make connection with the database. Hence terminating migration process");
        }
    }

    /**
     * starting migration process
     */
    public void initiateMigration() throws DBException {
        // Database checks come first, then ID_MIGRATION_TABLE_STATUS is refreshed, because every
        // later table list is read from it. The STARTED row is written before any data change, so
        // an interrupted run leaves a row with ENDTIME 0. The mapping and the moIDs cache must
        // exist before tables are loaded and migrated, and the table list file must be written
        // before verification.
        long startTime = 0L;
        checkServerIdRange();
        checkFailoverRunningStatus();
        insertTableStatusDetails();
        StartUtil.printStr("Server Id Migration started ....");
        log("Server Id Migration started ....");
        updateMigrationTaskStatus(true, "Migration initiated");
        log("\n\n\n ---Loading tables with data from database-- \n");
        startTime = System.currentTimeMillis();
        addDummyColumn();//adding new column for cache ids.
        loadResourceid();// loading values of moid cache.
        // Must run before the table loaders, because isAPMInsightExist decides whether apm_ tables
        // enter the lists.
        checkforTypes();
        loadDynamicTables();
        loadSchemaTables();
        log("\n\n---Loading tables ends--- " + (System.currentTimeMillis() - startTime) + "ms \n");
        log("\n\n\n ---Table Migration started-- \n");
        startTime = System.currentTimeMillis();
        startMigration();
        log("\n ---Table Migration completed-- " + (System.currentTimeMillis() - startTime) + "ms \n");
        writeTablesInFile();//listing the modified tables in textfile.
        verifyTables(userInputId * const_range);
        // Only a run with no recorded failure rewrites AM_ManagedObject; otherwise it keeps its
        // old ids and the status row is closed as FAILED.
        if (!migrationFailureStatus) {
            updateMOTable();
            log("Successfully Migrated...");
            updateMigrationTaskStatus(false, "Migration completed successfully");
        } else {
            updateMigrationTaskStatus(false, "Migration failed. Check failure log.");
        }
        log("\n\n ---Enabling constraint for Tables ---\n");
        // Constraints disabled during startMigration are re-enabled whether or not the migration
        // succeeded.
        enableConstraint();
    }

    /**
     * insert tables details that required to be modified
     */
    public void insertTableStatusDetails() {
        // Keeps ID_MIGRATION_TABLE_STATUS in step with AM_ID_Migration_TableQueries.conf, which
        // holds one SQL statement per line. Blank lines and lines starting with # are skipped.
        String query = null;
        Statement stmt = null;
        BufferedReader br = null;
        boolean terminate = false;
        ArrayList<String> queryList = new ArrayList<String>();
        try {
            File filename = new File(appHome + File.separator +"working"+ File.separator + "conf" + File.separator + "AM_ID_Migration_TableQueries.conf");
            br = new BufferedReader(new FileReader(filename));
            while ((query = br.readLine()) != null) {
                query = query.trim();
                if (!"".equals(query) && !query.startsWith("#")) {
                    queryList.add(query);
                }
            }
            // Only counts are compared: when the row count equals the number of statements, the
            // table is kept as it is; otherwise it is emptied and refilled.
            long rowCount = conn.getCountValue("select count(*) from ID_MIGRATION_TABLE_STATUS");
            if (rowCount != queryList.size()) {
                conn.executeUpdateStmt("delete from ID_MIGRATION_TABLE_STATUS");
                int count = 0;
                stmt = conn.createStatement();
                // Statements run in batches of 50. For example, 120 statements run as 50, 50 and
                // then the last 20 in the block below. A failing batch stops the loop, and the JVM
                // exits after the statement and reader are closed.
                for (int i = 0; i < queryList.size(); i++) {
                    stmt.addBatch(queryList.get(i));
                    if (++count == 50) {
                        try {
                            stmt.executeBatch();
                        } catch (Exception e) {
                            e.printStackTrace();
                            StartUtil.printStr("Table list failed to be inserted in database with exception :: "+e.getMessage()+". Hence terminating migration");
                            terminate = true;
                            break;
                        } finally {
                            stmt.clearBatch();
                        }
                        count = 0;
                    }
                }
                // executing the remaining queries of the last partial batch
                if (!terminate && count > 0) {
                    try {
                        stmt.executeBatch();
                    } catch (Exception e) {
                        e.printStackTrace();
                        StartUtil.printStr("Table list failed to be inserted in database with exception :: "+e.getMessage()+". Hence terminating migration");
                        terminate = true;
                    } finally {
                        stmt.clearBatch();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            terminate = true;
        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
            terminate = true;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
            try {
                br.close();
            } catch (Exception e) {
            }
        }
        if (terminate) {
            System.exit(1);
        }
    }

    /**
     ** check the HA is running or not
     */
    public void checkFailoverRunningStatus() {
        // Counts the distinct hosts in BEFailOver and how many of them show STANDBY or PRIMARY in
        // the first row seen for that host. Two or more hosts with at least one such role means
        // failover is configured, and the run stops. Query errors are only printed, so the check
        // then passes.
        StartUtil.printStr("Checking for any failover Server Status....");
        int count = 0;
        int rowcount = 0;
        ResultSet rs = null;
        Set<String> hostList = new HashSet<String>();
        try {
            rs = conn.executeQueryStmt("select DISTINCT(HOSTADDRESS) as host,SERVERROLE from BEFailOver");
            while (rs.next()) {
                String status = rs.getString("SERVERROLE");
                if (!hostList.contains(rs.getString("host"))) {
                    rowcount++;
                    if ("STANDBY".equals(status) || "PRIMARY".equals(status)) {
                        count++;
                    }
                }
                hostList.add(rs.getString("host"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs);
        }
        if (rowcount > 1 && count >= 1) {
            StartUtil.printStr("Applications Manager server failover is configured. One of the server is not yet shutdown. Both the servers should be shutdown and proceed with migration.");
            System.exit(1);
        }
    }

    /**
     * Check Server range with the starting resource id
     */
    public void checkServerIdRange() {
        // The smallest RESOURCEID above one block must lie in the configured old block: a minimum
        // of 20000017 gives 2, which matches 20000000 / 10000000 = 2. With no such rows MIN is
        // NULL, getLong returns 0, and the run stops as a mismatch.
        StartUtil.printStr("Checking for server id range in AMServer.properties and in database....");
        long serveridInDB = 0L;
        ResultSet rs = null;
        boolean terminate = false;
        try {
            rs = conn.executeQueryStmt("Select min(RESOURCEID) as min,max(RESOURCEID) as max from AM_ManagedObject where RESOURCEID>" + const_range);
            if (rs.next()) {
                serveridInDB = rs.getLong("min") / const_range;
                if (serveridInDB != serverIdRange / const_range) {
                    StartUtil.printStr("ID range mismatch in database and AMServer.properties file. Check with the server id value and then redo migratioon");
                    terminate = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs);
            if (terminate) {
                conn.closeConnection();
            }
        }
        if (terminate) {
            System.exit(1);
        }
    }

    /**
     * updating ID_MIGRATION_STATUS table when the migration is strated or
     * completed
     *
     * @param isInsert
     * @param message
     */
    public void updateMigrationTaskStatus(boolean isInsert, String message) {
        // One row per attempt. The start inserts STARTED with ENDTIME 0; the end updates the row
        // whose TO_SERVERID is the new base and whose ENDTIME is still 0. The closing status is
        // COMPLETED without a failure, FAILED once migrationStarted is set, and NOTSTARTED
        // otherwise. Errors are only printed.
        try {
            if (isInsert) {
                conn.executeUpdateStmt("INSERT INTO ID_MIGRATION_STATUS(STARTTIME,ENDTIME,FROM_SERVERID,TO_SERVERID,STATUS,MESSAGE) values (" + System.currentTimeMillis() + ",0," + serverIdRange + "," + (userInputId * const_range) + ",'STARTED','" + message + "')");
            } else {
                if (migrationFailureStatus) {
                    if (migrationStarted) {
                        conn.executeUpdateStmt("update ID_MIGRATION_STATUS set ENDTIME=" + System.currentTimeMillis() + ",STATUS='FAILED', MESSAGE='" + message + "' where TO_SERVERID=" + userInputId * const_range + " and ENDTIME=0");
                    } else {
                        conn.executeUpdateStmt("update ID_MIGRATION_STATUS set ENDTIME=" + System.currentTimeMillis() + ",STATUS='NOTSTARTED', MESSAGE='" + message + "' where TO_SERVERID=" + userInputId * const_range + " and ENDTIME=0");
                    }
                } else {
                    conn.executeUpdateStmt("update ID_MIGRATION_STATUS set ENDTIME=" + System.currentTimeMillis() + ",STATUS='COMPLETED',MESSAGE='" + message + "' where TO_SERVERID=" + userInputId * const_range + " and ENDTIME=0");
                }
            }
        } catch (Exception e) {
            StartUtil.printStr("Fail to update the migration status in database : "+e.getMessage());
        }
    }

    /**
     * Checks whether APM Insight instances and custom monitor types exist
     */
    public void checkforTypes() {
        // Sets the two flags read later. The instance check is skipped on an admin server, so apm_
        // tables stay out of the lists there. If a query fails, the error is logged and the flags
        // keep whatever was set before.
        ResultSet rs = null;
        try {
            if (!conn.getConnectionStatus()) {
                conn = CustomDBConnectionUtil.getInstance();
            }
            if(!isAdmin)
            {
                rs = conn.executeQueryStmt("Select count(TYPE) as count from AM_ManagedObject where type='APM-Insight-Instance'");
                if (rs.next()) {
                    if (rs.getInt("count") > 0) {
                        isAPMInsightExist = true;
                    }
                }
                CustomDBConnectionUtil.closeResultSet(rs);
            }
            
            rs = conn.executeQueryStmt("Select count(TYPENAME) as customcount from AM_MONITOR_TYPES where AMCREATED='NO'");
            if (rs.next()) {
                if (rs.getInt("customcount") > 0) {
                    isCustomTypeExist = true;
                }
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs);
        }
    }

    /**
     * Some of the table has new column added for migration. So the relation
     * table's column has to get updated after all the cache data loaded
     */
    public void migrateRelationTables() {
        // Renumbers RELATION columns with new sequential values instead of the mapping, in a block
        // five times the new base: new base 30000000 gives values counted up from 150000000. A
        // DYNAMIC entry applies to every table with data whose name starts with the listed prefix.
        // On a non-admin server, Alert.ID and Event.ID are renumbered from the plain new base.
        int serverId = userInputId * const_range;
        StringBuilder output = new StringBuilder();
        ResultSet rs = null;
        try {
            if (!conn.getConnectionStatus()) {
                conn = CustomDBConnectionUtil.getInstance();
            }
            rs = conn.executeQueryStmt("SELECT TABLENAME,COLUMNNAME,TABLETYPE from ID_MIGRATION_TABLE_STATUS where COLUMNTYPE='RELATION' "+admintableListCondition);
            output.append("TableName\t|\tColumnName\t|\tRows Affected\n");
            int rowaffected = 0;
            while (rs.next()) {
                String tableName = AMSecurityUtil.matchTableNamePatternUsedinScripts(rs.getString("TABLENAME"));
                String columnName = AMSecurityUtil.matchTableNamePatternUsedinScripts(rs.getString("COLUMNNAME"));
                if ("DYNAMIC".equals(rs.getString("TABLETYPE"))) {
                    for (int i = 0; i < dynamicTableWithData.size(); i++) {
                        if (dynamicTableWithData.get(i).startsWith(tableName.toLowerCase())) {
                            // 5L keeps the product in long: 5 × 1000000000 for server 100 is
                            // beyond the int range.
                            rowaffected = migrateUniqueColumns(dynamicTableWithData.get(i), columnName, 5L * serverId);
                            output.append(dynamicTableWithData.get(i) + "\t|\t" + columnName + "\t|\t" + rowaffected + "\n");
                        }
                    }
                } else {
                    if (schemaTables.contains(tableName.toLowerCase())) {
                        rowaffected = migrateUniqueColumns(tableName, columnName, 5L * serverId);
                        relationTables.add(tableName);
                        output.append(tableName + "\t|\t" + columnName + "\t|\t" + rowaffected + "\n");
                    }
                }
            }
            if (!isAdmin) {
                rowaffected = migrateUniqueColumns("Alert", "ID", serverId);
                output.append("Alert\t|\tID\t|\t" + rowaffected + "\n");
                rowaffected = migrateUniqueColumns("Event", "ID", serverId);
                output.append("Event\t|\tID\t|\t" + rowaffected + "\n");
            }
            if (output.length() > 0) {
                log(output.toString());
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs);
        }
    }
    
    /**
     * Gives each row a new sequential value by adding a temporary MigrationID column, copying it
     * into the column and dropping it. On PostgreSQL, BigSerial numbers rows from 1, and rows
     * whose column is at least const_range get serverId added, so 150000000 yields 150000001,
     * 150000002 and so on. On SQL Server, an identity seeded at serverId yields 150000000,
     * 150000001 and so on. On success the pair is added to tables for verification.
     */
    private int migrateUniqueColumns(String tableName, String columnName,long serverId)
    {
        Statement stmt = null;
        int rowaffected = 0;
        try
        {
            stmt = conn.createStatement();
            if ("pgsql".equalsIgnoreCase(dbType)) {
                stmt.execute("ALTER TABLE " + tableName + " ADD COLUMN MigrationID BigSerial");
                stmt.executeUpdate("update " + tableName + " set MigrationID = MigrationID + " + serverId + " where " + columnName + " >= "+const_range);
            } else if ("mssql".equalsIgnoreCase(dbType)) {
                stmt.execute("ALTER TABLE " + tableName + " ADD MigrationID BIGINT Identity(" + serverId + ",1)");
            }
            rowaffected = stmt.executeUpdate("update " + tableName + " set " + columnName + "=MigrationID");
            stmt.execute("Alter table " + tableName + " drop column MigrationID");
            tables.append(tableName +"="+ columnName + ";");
        }catch (Exception e) {
            failure("Exception occur in updating table : " + tableName + " column is : " + columnName +" error is :" +e.getMessage());
            migrationFailureStatus = true;
            if(!conn.getConnectionStatus())
            {
                conn = CustomDBConnectionUtil.getInstance();
            }
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                log("Exception occur in closing statement");
                logException(e);
            }
        }
        return rowaffected;
    }
    
    /**
     * Get Dynamic table from database and master data in AM_ARGS_* tables 
     * 
     * @throws DBException 
     */
    public void loadDynamicTables() throws DBException {
        // Works in three steps. It maps AM_ARGS_ column names to the tables that have them, builds
        // an OR of LIKE patterns from the DYNAMIC prefixes in ID_MIGRATION_TABLE_STATUS, and lists
        // every database table that matches a prefix. Tables with rows go to dynamicTableWithData.
        // Matches outside the apm_jvm_, AM_AUDIT_CHANGES_ and AM_AUDIT_MG_ families go to
        // tablesFromDbToAlter for renaming.
        ResultSet rs = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        StringBuilder tableList = new StringBuilder();
        String table = "";
        try {
            // The join keeps only columns that are registered under the pseudo table name AM_ARGS_
            // and that exist in a real am_args_ table; one column can map to several tables.
            rs2 = conn.executeQueryStmt("Select TABLE_NAME,COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS JOIN ID_MIGRATION_TABLE_STATUS ON COLUMN_NAME=COLUMNNAME and TABLENAME='AM_ARGS_' and lower(TABLE_NAME) like 'am_args_%' ");
            while(rs2.next())
            {
               if(argsTableWithIdColumns.containsKey(rs2.getString("COLUMN_NAME")))
               {
                   argsTableWithIdColumns.get(rs2.getString("COLUMN_NAME")).add(rs2.getString("TABLE_NAME"));
               }else
               {
                   ArrayList<String> tablesOfColumn = new ArrayList<String>();
                   tablesOfColumn.add(rs2.getString("TABLE_NAME"));
                   argsTableWithIdColumns.put(rs2.getString("COLUMN_NAME"), tablesOfColumn);
               }
            }
            // Without the APM-Insight-Instance type, prefixes starting with apm_ are not searched.
            if(isAPMInsightExist)
            {
                rs = conn.executeQueryStmt("Select distinct(TABLENAME) FROM ID_MIGRATION_TABLE_STATUS where TABLETYPE='DYNAMIC' "+admintableListCondition);
            }else
            {
                rs = conn.executeQueryStmt("Select distinct(TABLENAME) FROM ID_MIGRATION_TABLE_STATUS where TABLETYPE='DYNAMIC' and TABLENAME not like 'apm_%' "+admintableListCondition);
            }
            
            while (rs.next()) {
                table = rs.getString("TABLENAME");
                table = AMSecurityUtil.matchTableNamePatternUsedinScripts(table);
                tableList.append("lower(table_name) like '" + table.toLowerCase() + "%' or ");
            }
            // Drops the trailing 'or ' left by the loop, so "like 'am_x_%' or " becomes "like
            // 'am_x_%' ". With no DYNAMIC rows the builder is empty, substring throws, and the
            // outer catch turns this into a DBException. This local variable hides the static
            // queryCondition.
            String queryCondition = tableList.substring(0, tableList.length() - 3);
            log("Dynamic Tables list with data");
            try {
                String query = "Select table_name FROM information_schema.tables where " + queryCondition;
                log("Query to get dynamic tables list : " + query);
                rs1 = conn.executeQueryStmt(query);
                while (rs1.next()) {
                    table = rs1.getString("TABLE_NAME");
                    table = AMSecurityUtil.matchTableNamePatternUsedinScripts(table);
                    if (!isTableEmpty(table)) {
                        dynamicTableWithData.add(table.toLowerCase());
                        log(table);
                    }
                    // These families keep their names; everything else matched is a candidate for
                    // renaming by its trailing resource id.
                    if (!table.startsWith("apm_jvm_") && !table.toUpperCase().startsWith("AM_AUDIT_CHANGES_") && !table.toUpperCase().startsWith("AM_AUDIT_MG_")) {
                    	if (isAdmin && !table.toLowerCase().startsWith("am_args_")) {
                            tablesFromDbToAlter.add(table);
                        } else {
                            tablesFromDbToAlter.add(table);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new DBException("Exception in getting dynamic tables list. Hence terminating migration");
            } finally {
                CustomDBConnectionUtil.closeResultSet(rs1);
            }
            if (dynamicTableWithData != null) {
                log("\nDynamic Table to migrate with data " + dynamicTableWithData.toString());
            }
        } catch (Exception s) {
            migrationFailureStatus = true;
            s.printStackTrace();
            throw new DBException("Exception occur in loading tables in the database with error : "+s.getMessage()+". Migration terminated");
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs);
            CustomDBConnectionUtil.closeResultSet(rs2);
        }
    }

    /**
     * Load Schema tables that has ID or MO attribute exist
     * 
     * @throws DBException
     */
    public void loadSchemaTables() throws DBException {
        // A SCHEMA row counts only if the named column exists in INFORMATION_SCHEMA.COLUMNS,
        // matched without regard to case. Empty tables are left out because they have nothing to
        // move, and apm_ tables are skipped unless the instance flag is set.
        ResultSet rs = null;
        StringBuilder tableList = new StringBuilder();
        String table = "";
        try {
            if(isAPMInsightExist)
            {
                rs = conn.executeQueryStmt("Select distinct(TABLE_NAME) FROM INFORMATION_SCHEMA.COLUMNS JOIN ID_MIGRATION_TABLE_STATUS on lower(TABLE_NAME)=lower(TABLENAME) and lower(COLUMN_NAME)=lower(COLUMNNAME) and TABLETYPE='SCHEMA' "+admintableListCondition);
            }else
            {
                rs = conn.executeQueryStmt("Select distinct(TABLE_NAME) FROM INFORMATION_SCHEMA.COLUMNS JOIN ID_MIGRATION_TABLE_STATUS on lower(TABLE_NAME)=lower(TABLENAME) and lower(COLUMN_NAME)=lower(COLUMNNAME) and TABLETYPE='SCHEMA' and TABLENAME not like 'apm_%' "+admintableListCondition);
            }
            log("Schema Tables list with data");
            while (rs.next()) {
                table = rs.getString("TABLE_NAME");
                table = AMSecurityUtil.matchTableNamePatternUsedinScripts(table);
                if (!isTableEmpty(table)) {
                    schemaTables.add(table.toLowerCase());
                    log(table);
                }
            }
        } catch (Exception s) {
            migrationFailureStatus = true;
            throw new DBException("Exception occur in loading tables in the database with error : "+s.getMessage()+". Migration terminated");
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs);
        }
    }

    /**
     * Checks for table is empty or not for the migration purpose
     *
     * @param tableName
     * @return
     */
    public boolean isTableEmpty(String tableName) {
        // Reads at most one row, using the LIMIT or TOP form of the dialect. Errors are logged and
        // reported as empty, so a table that cannot be read is left out of the migration. For a
        // dbType other than pgsql or mssql, the query text stays empty.
        String query = "";
        ResultSet rs = null;
        if ("pgsql".equalsIgnoreCase(dbType)) {
            query = "select * from " + tableName + " LIMIT 1";
        } else if ("mssql".equalsIgnoreCase(dbType)) {
            query = "Select TOP 1 * from " + tableName;
        }
        try {
            rs = conn.executeQueryStmt(query);
            return !rs.next();
        } catch (Exception ex) {
            failure("Exception occur in finding table : " + tableName + " is empty or not. Message : "+ex.getMessage());
            return true;
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs);
        }
    }

    /**
     * adding dummy column to the NEW_SERVERID_MAPPING table for caching the ids
     *
     * @throws DBException
     */
    public void addDummyColumn() throws DBException {
        // Builds the old-to-new mapping in NEW_SERVERID_MAPPING. On a non-admin server, a
        // MigrationID column left by an earlier run is dropped together with its rows, all
        // resource ids from the old base up are copied in, and a sequential MigrationID is added.
        // On an admin server the mapping must already be filled, and its smallest entries must
        // match both blocks. If the shared connection is down, a new one is fetched and the method
        // runs again.
        String alterQuery = "";
        String updateQuery = "";
        ResultSet rs = null;
        try {
            if (conn != null && conn.getConnectionStatus()) {
                    if (!isAdmin) {
                        int newId = userInputId * const_range;
                        log("\n\n ---Altering NEW_SERVERID_MAPPING to create a migration column to map for server id migration---\n");
                        // Finding a MigrationID column means a previous run stopped part-way, so
                        // the table is reset before it is refilled.
                        rs = conn.executeQueryStmt("Select column_name from information_schema.columns where upper(table_name)='NEW_SERVERID_MAPPING' and lower(column_name)='migrationid'");
                        if (rs.next()) {
                            cleanupMigrationTable();
                        }
                        // Ids are packed, not shifted: old ids such as 20000000, 20000004 and
                        // 20000009 receive consecutive new ids in ascending order.
                        conn.executeUpdateStmt("INSERT INTO NEW_SERVERID_MAPPING SELECT RESOURCEID FROM AM_ManagedObject where RESOURCEID>=" + serverIdRange + " order by 1 asc");
                        // PostgreSQL Serial numbers the rows from 1, and adding newId gives
                        // 30000001, 30000002 and so on for input 3. The last update then gives the
                        // row holding the old base id itself exactly 30000000.
                        if (dbType.equalsIgnoreCase("pgsql")) {
                            alterQuery = "ALTER TABLE NEW_SERVERID_MAPPING ADD COLUMN MigrationID Serial";
                            updateQuery = "update NEW_SERVERID_MAPPING set MigrationID = MigrationID + " + newId;
                            log(alterQuery);
                            conn.executeUpdateStmt(alterQuery);
                            log(updateQuery);
                            conn.executeUpdateStmt(updateQuery);
                            conn.executeUpdateStmt("Update NEW_SERVERID_MAPPING Set MigrationID=" + newId + " where RESOURCEID=" + serverIdRange);
                        } else if (dbType.equalsIgnoreCase("mssql")) {
                            // The SQL Server identity is seeded at newId, so the first row gets
                            // 30000000 for input 3 and each further row one more.
                            alterQuery = "ALTER TABLE NEW_SERVERID_MAPPING ADD MigrationID INT Identity(" + newId + ",1)";
                            log(alterQuery);
                            conn.executeUpdateStmt(alterQuery);
                        }
                        migrationStarted = true;
                    } else {
                        try {
                            rs = conn.executeQueryStmt("Select min(RESOURCEID),min(MigrationID) from NEW_SERVERID_MAPPING");
                            if (rs.next()) {
                                long resid = rs.getLong(1);
                                long newid = rs.getLong(2);
                                // Example: old base 20000000 and input 3 pass when the smallest
                                // RESOURCEID lies in 20000000 to 29999999 and the smallest
                                // MigrationID lies in 30000000 to 39999999.
                                if ((resid / const_range) == (serverIdRange / const_range) && (newid / const_range) == (userInputId)) {
                                    migrationStarted = true;
                                } else {
                                    migrationFailureStatus = true;
                                    throw new DBException("User migration id input data is not matched with data loaded in NEW_SERVERID_MAPPING. Hence terminating migration");
                                }
                            }
                        } catch (DBException e) {
                            throw e;
                        } catch (Exception e) {
                            // A missing table or column, in the message texts of PostgreSQL or SQL
                            // Server, means the admin database was not prepared and the run stops.
                            // Other errors here leave migrationStarted false and the run
                            // continues.
                            if (e.getMessage().contains("does not exist") || e.getMessage().contains("Invalid object") || e.getMessage().contains("doesn't exist")) {
                                migrationFailureStatus = true;
                                e.printStackTrace();
                                throw new DBException("Unable to start managed server migration since NEW_SERVERID_MAPPING data is not updated in Admin database. Hence migration terminated");
                            }
                        }
                    }
            } else {
                // Retried once a new connection instance is fetched; the recursion repeats for as
                // long as the status stays down.
                conn = CustomDBConnectionUtil.getInstance();
                addDummyColumn();
            }
        } catch (Exception e) {
            migrationFailureStatus = true;
            e.printStackTrace();
            throw new DBException("Unable to add migration column in MO table with exception "+e.getMessage()+" Migration terminated");
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs);
        }
    }

    /**
     * caching old resourceid and updated corresponding ids
     *
     * @throws DBException
     */
    public void loadResourceid() throws DBException {
        // Fills moIDs from the mapping. On failure the mapping column and rows are dropped so that
        // a rerun starts fresh, and the run stops with a DBException.
        ResultSet rs = null;
        try {
            if (conn != null) {
                rs = conn.executeQueryStmt("select RESOURCEID,MigrationID from NEW_SERVERID_MAPPING");
                while (rs.next()) {
                    moIDs.put(rs.getInt("RESOURCEID"), rs.getInt("MigrationID"));
                }
            }
        } catch (Exception ex) {
            migrationFailureStatus = true;
            cleanupMigrationTable();
            throw new DBException("Fail to load id cache : "+ex.getMessage()+". Migration terminated");
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs);
        }
    }

    /**
     * Runs the migration phases in order. Relation columns are renumbered while constraints are
     * still on. Constraints are then disabled, and SQL Server identity columns are shifted before
     * the schema tables, which skip them. Queued statements run after each phase, and renaming
     * comes last because every queued statement names tables by their old names.
     */
    public void startMigration() throws DBException {
        String line = null;
        long startTime = 0L;
        try {
            // On a non-admin server every id from the old base upward moves. On an admin server
            // only the managed server's own block moves. Example: old base 20000000 gives 'between
            // 20000000 and 29999999'.
            queryCondition = " >= " + serverIdRange;
        	if (isAdmin) {
        	    queryCondition=" between "+serverIdRange+" and "+(serverIdRange+const_range-1);
            }
            
            log("\n\n ---Migrating tables with relational columns ---\n");
            StartUtil.printStr("Migrating relation tables");
            startTime = System.currentTimeMillis();
            migrateRelationTables();//Relation tables column updation
            log("\n\n---Migrating relation table columns ended ... " + (System.currentTimeMillis() - startTime) + "ms\n");
            
            log("\n\n ---Disabling constraint for Tables ---\n");
            disableConstraint();
            if ("mssql".equalsIgnoreCase(dbType)) {
                migrateIdentityTables();
            }
            log("\n\n---Migrating Database Schema Tables Started ...\n");
            StartUtil.printStr("Migrating Database Schema Tables Started ...");
            startTime = System.currentTimeMillis();
            migrateSchemaTable();
            log("\n\n---Migrating Database Schema Tables completed..." + (System.currentTimeMillis() - startTime) + "ms \n");
            StartUtil.printStr("Migrating Database Schema Tables completed...");
            log("\n\n ---Migrating columns of dynamic tables starts ...\n");
            StartUtil.printStr("Migrating columns of dynamic tables starts...");
            startTime = System.currentTimeMillis();
            migrateDynamicTables();
            executeUpdateQuery();//Executing the collected queries
            StartUtil.printStr("Migrating columns of dynamic tables ends.");
            log("\n\n ---Migrating columns of dynamic tables ends ..." + (System.currentTimeMillis() - startTime) + "ms \n");
            
            log("\n\n ---Migrating Raw Data Table starts...\n");
            StartUtil.printStr("Migrating Raw Data Table starts...");
            startTime = System.currentTimeMillis();
            migrateRawData();
            executeUpdateQuery();//Executing the collected queries
            StartUtil.printStr("Migrated Raw Data Tables ends.");
            log("\n\n---Migrating Raw Data Tables ends..." + (System.currentTimeMillis() - startTime) + "ms \n");

            log("\n\n ---Migrating Reports Table starts....\n");
            StartUtil.printStr("Migrating Reports Table starts...");
            startTime = System.currentTimeMillis();
            migrateReportsTable();//Report tables updating
            executeUpdateQuery();//Executing the collected queries
            StartUtil.printStr("Migrating Reports Table ends.");
            log("\n\n---Migrating Reports Table ends..." + (System.currentTimeMillis() - startTime) + "ms \n");
            
            if(isCustomTypeExist)
            {
                log("\n\n ---Migrating Custom Monitor TypeName starts....\n");
                StartUtil.printStr("Migrating Custom Monitor TypeName starts...");
                startTime = System.currentTimeMillis();
                migrateCustomType();
                executeUpdateQuery();//Executing the collected queries
                StartUtil.printStr("Migrating Custom Monitor TypeName ends.");
                log("\n\n---Migrating Custom Monitor TypeName ends..." + (System.currentTimeMillis() - startTime) + "ms \n");
            }
            log("\n\n ---ALTERING NAME OF THE TABLES STARTS--- \n");
            StartUtil.printStr("ALTERING NAME OF THE TABLES STARTS...");
            startTime = System.currentTimeMillis();
            alteringTableName();
            StartUtil.printStr("ALTERING NAME OF THE TABLES ENDS.");
            log("\n\n ---ALTERING NAME OF THE TABLES ENDS--- " + (System.currentTimeMillis() - startTime) + "ms \n");
        } catch (Exception e) {
            migrationFailureStatus = true;
            logException(e);
            failure("Some problem occured while migration ......." + line);
        }
    }
    
    /**
     * Renames custom monitor types from name_old to name_new, taking everything before the last
     * '_': with input 3, 'MyType_2' becomes 'MyType_3'. The same text replacement is applied to
     * each table that stores the type name, and AM_MONITOR_TYPES itself is updated last. A type
     * name without '_' makes substring throw, and the outer catch stops processing the remaining
     * types.
     */
    public void migrateCustomType()
    {
        ResultSet rs = null;
        try
        {
            if(!conn.getConnectionStatus())
            {
                conn = CustomDBConnectionUtil.getInstance();
            }
            rs = conn.executeQueryStmt("SELECT TYPEID,TYPENAME FROM AM_MONITOR_TYPES WHERE AMCREATED='NO'");
            while(rs.next())
            {
                String monitorType = AMSecurityUtil.matchTableNamePatternUsedinScripts(rs.getString("TYPENAME"));
                long typeid = rs.getLong("TYPEID");
                String typeName=monitorType.substring(0, monitorType.lastIndexOf("_"));
                String newTypeName=typeName+"_"+userInputId;
                log("Migrationg custom monitor type "+monitorType+" to new type name : "+newTypeName);
                if(monitorType!=null)
                {
                   // Script attribute rows are named after the type with a _ROW ending, so only
                   // the type part of RESOURCETYPE is replaced, and only for attributes of this
                   // script's tables.
                   conn.executeUpdateStmt("update AM_ATTRIBUTES set RESOURCETYPE = replace(RESOURCETYPE,'"+monitorType+"','"+newTypeName+"') where RESOURCETYPE like '"+monitorType+"%_ROW' and ATTRIBUTEID in (select c.ATTRIBUTEID from AM_CAM_DC_ATTRIBUTES c join AM_SCRIPT_TABLES s on c.GROUPID=s.TABLEID and s.SCRIPTID="+typeid+")");
                   // Limited to attribute rows whose ATTRIBUTEID is above 10000000.
                   conn.executeUpdateStmt("update AM_ATTRIBUTES set RESOURCETYPE ='"+newTypeName+"' where RESOURCETYPE='"+monitorType+"' and ATTRIBUTEID>10000000");
                   conn.executeUpdateStmt("update Alert set MMESSAGE = replace(MMESSAGE,'"+monitorType+"','"+newTypeName+"') where SOURCE in (select RESOURCEID from AM_ManagedObject where TYPE='"+monitorType+"')");
                   conn.executeUpdateStmt("update Event set TEXT = replace(TEXT,'"+monitorType+"','"+newTypeName+"') where SOURCE in (select RESOURCEID from AM_ManagedObject where TYPE='"+monitorType+"')");
                   // Alerts and events are also raised on the parents of resources of this type,
                   // found through AM_PARENTCHILDMAPPER.
                   conn.executeUpdateStmt("update Alert set MMESSAGE = replace(MMESSAGE,'"+monitorType+"','"+newTypeName+"') where SOURCE in (select p.PARENTID from AM_ManagedObject m join AM_PARENTCHILDMAPPER p on m.RESOURCEID=p.CHILDID AND TYPE='"+monitorType+"')");
                   conn.executeUpdateStmt("update Event set TEXT = replace(TEXT,'"+monitorType+"','"+newTypeName+"') where SOURCE in (select p.PARENTID from AM_ManagedObject m join AM_PARENTCHILDMAPPER p on m.RESOURCEID=p.CHILDID AND TYPE='"+monitorType+"')");
                   conn.executeUpdateStmt("update AM_EventHistoryData set TEXT = replace(TEXT,'"+monitorType+"','"+newTypeName+"') where RESID in (select RESOURCEID from AM_ManagedObject where TYPE='"+monitorType+"')");
                   conn.executeUpdateStmt("update AM_PredefinedAction set RESOURCETYPE='"+newTypeName+"' where RESOURCETYPE='"+monitorType+"'");
                   conn.executeUpdateStmt("update AM_PredefinedThreshold set RESOURCETYPE='"+newTypeName+"' where RESOURCETYPE='"+monitorType+"'");
                   conn.executeUpdateStmt("update AM_Custom_Archival_Mapping set NAME='"+newTypeName+"' where NAME='"+monitorType+"'");
                   conn.executeUpdateStmt("update AM_Custom_Archival_Mapping set NAME = replace(NAME,'"+monitorType+"','"+newTypeName+"') where NAME like '"+monitorType+"#%'");
                   conn.executeUpdateStmt("update AM_HEALTH_ALERTDATA set MESSAGE = replace(MESSAGE,'"+monitorType+"','"+newTypeName+"') where RESID in (select RESOURCEID from AM_ManagedObject where TYPE='"+monitorType+"')");
                   conn.executeUpdateStmt("update AM_HEALTH_ALERTDATA set MESSAGE = replace(MESSAGE,'"+monitorType+"','"+newTypeName+"') where RESID in (select p.PARENTID from AM_ManagedObject m join AM_PARENTCHILDMAPPER p on m.RESOURCEID=p.CHILDID AND TYPE='"+monitorType+"')");
                   conn.executeUpdateStmt("update AM_MANAGEDSERVER_DEPENDENTDEVICE set RESOURCETYPE='"+newTypeName+"' where RESOURCETYPE='"+monitorType+"'");
                   conn.executeUpdateStmt("update AM_MYPAGE_WIDGETS set RESOURCETYPE='"+newTypeName+"' where RESOURCETYPE='"+monitorType+"'");
                   conn.executeUpdateStmt("update AM_WIDGETS_ASSOCIATEDTYPES set ASSOCIATEDTYPES=replace(ASSOCIATEDTYPES,'"+monitorType+"','"+newTypeName+"') where ASSOCIATEDTYPES like '"+monitorType+"%'");
                   conn.executeUpdateStmt("update AM_SCHEDULER_RESOURCETYPE set RESOURCETYPE='"+newTypeName+"' where RESOURCETYPE='"+monitorType+"'");
                   conn.executeUpdateStmt("update AM_ManagedResourceType set RESOURCETYPE = replace(RESOURCETYPE,'"+monitorType+"','"+newTypeName+"'),SUBGROUP = replace(SUBGROUP,'"+monitorType+"','"+newTypeName+"'),DESCRIPTION = replace(DESCRIPTION,'"+monitorType+"','"+newTypeName+"') where RESOURCETYPE='"+monitorType+"'");
                   // AM_ManagedObject is changed only after every statement above, because their
                   // subqueries find resources by the old TYPE value.
                   conn.executeUpdateStmt("update AM_ManagedObject set TYPE = replace(TYPE,'"+monitorType+"','"+newTypeName+"'),RESOURCENAME = replace(RESOURCENAME,'"+monitorType+"','"+newTypeName+"'),DISPLAYNAME = replace(DISPLAYNAME,'"+monitorType+"','"+newTypeName+"'),DESCRIPTION = replace(DESCRIPTION,'"+monitorType+"','"+newTypeName+"') where TYPE='"+monitorType+"'");
                   conn.executeUpdateStmt("update AM_ManagedObject set TYPE= replace(TYPE,'"+monitorType+"','"+newTypeName+"') where TYPE like '"+monitorType+"%'");
                   conn.executeUpdateStmt("update AM_MONITOR_TYPES set TYPENAME='"+newTypeName+"' where TYPENAME='"+monitorType+"' and AMCREATED='NO' and TYPEID="+typeid);
                }
            }
        }
        catch(Exception e)
        {
            migrationFailureStatus = true;
            logException(e);
            failure("Exception occur in migration custom monitor type name "+e.getMessage());
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs);
        }
    }
    
    /**
     * Makes two passes over the SCHEMA rows of ID_MIGRATION_TABLE_STATUS that match existing
     * columns. The first pass handles MO columns, mapped through NEW_SERVERID_MAPPING; the second
     * handles ID columns, shifted by idRangeToMigrate. Each pass queues one statement per
     * table@column and runs the queue at its end, so all MO updates finish before any ID update.
     * Only tables with data that are not excluded are touched.
     */
    public void migrateSchemaTable() {
        String columnName = null;
        String tableName = null;
        String columnType = null;
        String conditionToCheck=null;
        ResultSet rs1 = null;
        String updateQuery = "";
        try {
            if(isAPMInsightExist)
            {
                rs1 = conn.executeQueryStmt("select TABLENAME,COLUMNTYPE,COLUMNNAME,CONDITION,DATA_TYPE from ID_MIGRATION_TABLE_STATUS join INFORMATION_SCHEMA.COLUMNS on lower(TABLE_NAME)=lower(TABLENAME) and lower(COLUMN_NAME)=lower(COLUMNNAME) and TABLETYPE='SCHEMA' and COLUMNTYPE like 'MO%' "+admintableListCondition);
            }else
            {
                rs1 = conn.executeQueryStmt("select TABLENAME,COLUMNTYPE,COLUMNNAME,CONDITION,DATA_TYPE from ID_MIGRATION_TABLE_STATUS join INFORMATION_SCHEMA.COLUMNS on lower(TABLE_NAME)=lower(TABLENAME) and lower(COLUMN_NAME)=lower(COLUMNNAME) and TABLETYPE='SCHEMA' and COLUMNTYPE like 'MO%' and TABLENAME not like 'apm_%' "+admintableListCondition);
            }
            while (rs1.next()) {
                updateQuery = "";
                boolean typeCast = false;
                tableName = rs1.getString("TABLENAME");
                tableName = AMSecurityUtil.matchTableNamePatternUsedinScripts(tableName);
                if (schemaTables.contains(tableName.toLowerCase()) && !tableToExclude.contains(tableName.toLowerCase())) {
                    columnName = AMSecurityUtil.matchTableNamePatternUsedinScripts(rs1.getString("COLUMNNAME"));
                    columnType = rs1.getString("DATA_TYPE").toLowerCase();
                    conditionToCheck=rs1.getString("CONDITION");
                    // Ids stored in text columns are cast to integer both for the comparison and
                    // for the range filter.
                    if ("varchar".equals(columnType) || "character varying".equals(columnType) || "text".equals(columnType)) {
                        typeCast = true;
                    }
                    // Split columns hold several values in one text, so they are rewritten value
                    // by value rather than queued.
                    if ("MO_LSPLIT".equals(rs1.getString("COLUMNTYPE")) || "MO_SPLIT".equals(rs1.getString("COLUMNTYPE"))) {
                        log("Table value getting splitted : " + tableName + "-->" + columnName);
                        migrateSplitColumns(tableName, columnName, rs1.getString("COLUMNTYPE"),conditionToCheck);
                    } else if ("MO".equalsIgnoreCase(rs1.getString("COLUMNTYPE"))) {
                        String tempColumn = columnName;
                        // For old base 20000000 this reads 'update T set C =
                        // NEW_SERVERID_MAPPING.MigrationID from NEW_SERVERID_MAPPING where
                        // T.C=NEW_SERVERID_MAPPING.RESOURCEID and T.C >= 20000000'; both dialects
                        // accept UPDATE with FROM.
                        updateQuery = "update " + tableName + " set " + columnName + " = NEW_SERVERID_MAPPING.MigrationID  from NEW_SERVERID_MAPPING where " + tableName + "." + columnName + "=NEW_SERVERID_MAPPING.RESOURCEID and " + tableName + "." + columnName + " " + queryCondition;
                        if (typeCast) {
                            updateQuery = "update " + tableName + " set " + columnName + " = NEW_SERVERID_MAPPING.MigrationID  from NEW_SERVERID_MAPPING where cast(" + tableName + "." + columnName + " as Integer)=NEW_SERVERID_MAPPING.RESOURCEID and cast(" + tableName + "." + columnName + " as integer) " + queryCondition;
                            tempColumn = "cast(" + columnName + " as integer)";
                        }
                        // AM_GLOBALCONFIG stores ids as text, and its CONDITION selects the rows,
                        // so that condition replaces the range filter.
                        if ("am_globalconfig".equals(tableName.toLowerCase())) {
                            updateQuery = "update " + tableName + " set " + columnName + " = NEW_SERVERID_MAPPING.MigrationID  from NEW_SERVERID_MAPPING where cast(" + tableName + "." + columnName + " as integer)=NEW_SERVERID_MAPPING.RESOURCEID and " + rs1.getString("CONDITION");
                        } else if (conditionToCheck != null && !"".equals(conditionToCheck.trim())) {
                            updateQuery = updateQuery + " and " + conditionToCheck;
                        }
                        tables.append(tableName + "=" + tempColumn + ";");
                        queries.put(tableName + "@" + columnName, updateQuery);
                    }
                }
            }
            executeUpdateQuery();//Executing the collected queries
        } catch (Exception e) {
            migrationFailureStatus = true;
            failure("Schema Table failed to migrate with exception trace :" + e.getMessage());
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs1);
        }
        try {
            if(isAPMInsightExist)
            {
                rs1 = conn.executeQueryStmt("select TABLENAME,COLUMNTYPE,COLUMNNAME,CONDITION,DATA_TYPE from ID_MIGRATION_TABLE_STATUS join INFORMATION_SCHEMA.COLUMNS on lower(TABLE_NAME)=lower(TABLENAME) and lower(COLUMN_NAME)=lower(COLUMNNAME) and TABLETYPE='SCHEMA' and COLUMNTYPE like 'ID%' "+admintableListCondition);
            }else
            {
                rs1 = conn.executeQueryStmt("select TABLENAME,COLUMNTYPE,COLUMNNAME,CONDITION,DATA_TYPE from ID_MIGRATION_TABLE_STATUS join INFORMATION_SCHEMA.COLUMNS on lower(TABLE_NAME)=lower(TABLENAME) and lower(COLUMN_NAME)=lower(COLUMNNAME) and TABLETYPE='SCHEMA' and COLUMNTYPE like 'ID%' and TABLENAME not like 'apm_%' "+admintableListCondition);
            }
            while (rs1.next()) {
                boolean typeCast = false;
                updateQuery = "";
                tableName = rs1.getString("TABLENAME");
                tableName = AMSecurityUtil.matchTableNamePatternUsedinScripts(tableName);
                if (schemaTables.contains(tableName.toLowerCase()) && !tableToExclude.contains(tableName.toLowerCase())) {
                    columnName = rs1.getString("COLUMNNAME");
                    columnName = AMSecurityUtil.matchTableNamePatternUsedinScripts(columnName);
                    // migrateIdentityTables runs earlier in startMigration, so identityTables is
                    // already filled here.
                    if("mssql".equals(dbType))
                    {
                        // Skipped when the column is the table's identity column in identityTables.
                        if(columnName.equals(identityTables.get(tableName)))
                        {
                            continue;
                        }
                    }
                    columnType = rs1.getString("DATA_TYPE").toLowerCase();
                    conditionToCheck=rs1.getString("CONDITION");
                    if ("varchar".equals(columnType) || "character varying".equals(columnType) || "text".equals(columnType)) {
                        typeCast = true;
                    }
                    // These columns hold the server number, not an id. Moving from 20000000 to
                    // 50000000, a stored 2 becomes 2 + 30000000 / 10000000 = 5. AM_HD_SETTINGS.ID
                    // is treated the same way.
                    if("MASID".equals(columnName) || ("AM_HD_SETTINGS".equals(tableName) && "ID".equals(columnName)) || "MAS_ID".equals(columnName) || "PROD_ID".equals(columnName))
                    {
                        if (isRangeAddition) {
                            updateQuery = "update " + tableName + " set " + columnName + "=(" + columnName + "+" + (idRangeToMigrate / const_range) + ") where " + columnName + "=" + serverIdRange / const_range;
                        } else {
                            updateQuery = "update " + tableName + " set " + columnName + "=(" + columnName + "-" + (idRangeToMigrate / const_range) + ")" + "where " + columnName + "=" + serverIdRange / const_range;
                        }
                        queries.put(tableName + "@" + columnName, updateQuery);
                    } else if ("ID_SPLIT".equals(rs1.getString("COLUMNTYPE"))) {
                        // ID_SPLIT values are rewritten by migrateSplitColumns, which handles the
                        // layouts it knows and otherwise treats the value as a comma list.
                        log("Table value getting splitted : " + tableName + "-->" + columnName);
                        migrateSplitColumns(tableName, columnName, rs1.getString("COLUMNTYPE"),conditionToCheck);
                    } else {
                        String tempColumn = columnName;
                        if (isRangeAddition) {
                            // With a shift of +30000000 and old base 20000000, 'set C=(C+30000000)
                            // where C >= 20000000' turns 20000123 into 50000123.
                            updateQuery = "update " + tableName + " set " + columnName + "=(" + columnName + "+" + idRangeToMigrate + ") where " + columnName + " " + queryCondition;
                        } else {
                            updateQuery = "update " + tableName + " set " + columnName + "=(" + columnName + "-" + idRangeToMigrate + ") where " + columnName + " " + queryCondition;
                        }
                        if (typeCast) {
                            if (isRangeAddition) {
                                updateQuery = "update " + tableName + " set " + columnName + "=(cast(" + columnName + " as integer)+" + idRangeToMigrate + ") where cast(" + columnName + " as integer) " + queryCondition;
                            } else {
                                updateQuery = "update " + tableName + " set " + columnName + "=(cast(" + columnName + " as integer)-" + idRangeToMigrate + ") where cast(" + columnName + " as integer) " + queryCondition;
                            }
                            tempColumn = "cast(" + columnName + " as integer)";
                        }
                        // As in the MO pass, AM_GLOBALCONFIG rows are chosen by their CONDITION,
                        // and no range filter is added.
                        if ("am_globalconfig".equals(tableName.toLowerCase())) {
                            if (isRangeAddition) {
                                updateQuery = "update " + tableName + " set " + columnName + "=(cast(" + columnName + " as integer)+" + idRangeToMigrate + ") where " + conditionToCheck;
                            } else {
                                updateQuery = "update " + tableName + " set " + columnName + "=(cast(" + columnName + " as integer)-" + idRangeToMigrate + ") where " + conditionToCheck;
                            }
                        } else {
                            if (conditionToCheck != null && !"".equals(conditionToCheck.trim())) {
                                updateQuery = updateQuery + " and " + conditionToCheck;
                            }
                        }
                        tables.append(tableName + "=" + tempColumn + ";");
                        queries.put(tableName + "@" + columnName, updateQuery);
                    }
                }
            }
            executeUpdateQuery();//Executing the collected queries
        } catch (Exception e) {
            migrationFailureStatus = true;
            failure("Schema Table failed to migrate with exception trace :" + e.getMessage());
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs1);
        }
    }

    /**
     * migrate schema tables. Some table have values separated with underscore
     * and comma
     *
     * @param tableName
     * @param columnName
     * @param columnType
     * @param condition
     */
    public void migrateSplitColumns(String tableName, String columnName, String columnType, String condition) {
        // Rewrites ids packed inside text values. The layouts are DISCOVERYINFO.DISCOVERYDETAILS
        // with ':' before ids, MO_LSPLIT prefix_resourceid, MO_SPLIT ENTITY
        // resourceid_attributeid, and otherwise comma lists. apm_partitioninfo is skipped here,
        // because alteringTableName and updateLookupColumn update its names.
        if("apm_partitioninfo".equalsIgnoreCase(tableName))
        {
            return;
        }
        if("DISCOVERYINFO".equals(tableName) && "DISCOVERYDETAILS".equals(columnName))
        {
            ResultSet rs=null;
            try
            {
                // For each discovery at or above the old base, ':id' is replaced in every row's
                // DISCOVERYDETAILS by the shifted id, and a numeric TRIGGEREDFROM, quoted after
                // the colon, is treated the same way; 'Admin Server' and 'AD' are not ids. With a
                // shift of +10000000, ':20000050' becomes ':30000050'.
                rs=conn.executeQueryStmt("Select DISCOVERYID,TRIGGEREDFROM from DISCOVERYINFO where DISCOVERYID >="+serverIdRange);
                while(rs.next())
                {
                    int discoveryId = rs.getInt("DISCOVERYID");
                    int triggerId = -1;
                    if(!"Admin Server".equalsIgnoreCase(rs.getString("TRIGGEREDFROM")) && !"AD".equalsIgnoreCase(rs.getString("TRIGGEREDFROM")))
                        triggerId = Integer.parseInt(rs.getString("TRIGGEREDFROM"));
                    if(isRangeAddition)
                    {
                        conn.executeUpdateStmt("update DISCOVERYINFO set DISCOVERYDETAILS=replace(DISCOVERYDETAILS,':"+discoveryId+"',':"+(discoveryId+idRangeToMigrate)+"')");
                        if (triggerId != -1) {
                            conn.executeUpdateStmt("update DISCOVERYINFO set DISCOVERYDETAILS=replace(DISCOVERYDETAILS,':\"" + triggerId + "\"',':\"" + (triggerId + idRangeToMigrate) + "\"')");
                        }
                    }
                    else
                    {
                        conn.executeUpdateStmt("update DISCOVERYINFO set DISCOVERYDETAILS=replace(DISCOVERYDETAILS,':"+discoveryId+"',':"+(discoveryId-idRangeToMigrate)+"')");
                        if (triggerId != -1) {
                            conn.executeUpdateStmt("update DISCOVERYINFO set DISCOVERYDETAILS=replace(DISCOVERYDETAILS,':\"" + triggerId + "\"',':\"" + (triggerId - idRangeToMigrate) + "\"')");
                        }
                    }

                }
            }catch(Exception e)
            {
                e.printStackTrace();
                failure("Exception in query for updating DISCOVERYINFO - DISCOVERYDETAILS - "+e.getMessage());
            } finally {
                CustomDBConnectionUtil.closeResultSet(rs);
            }
        }
        else
        {
            HashMap<String, String> valuesToUpdate = new HashMap<String, String>();
            ArrayList<String> failedValues = new ArrayList<String>();
            ResultSet rs = null;
            int counter = 0;
            // Each distinct value is read once, so identical values in many rows need only one
            // pair in the update batch.
            String selectQuery = "select DISTINCT(" + columnName + ") as Value from " + tableName;
            if (condition != null && !"".equals(condition.trim())) {
                selectQuery = "select DISTINCT(" + columnName + ") as Value from " + tableName + " where " + condition;
            }
            String prefix = null;
            String suffix = null;
            try {
                rs = conn.executeQueryStmt(selectQuery);
                while (rs.next()) {
                    String columnValue = rs.getString("Value");
                    // Values without '_' are left as they are in the two '_' layouts.
                    if (columnValue.indexOf("_") == -1 && ("MO_LSPLIT".equals(columnType) || ("MO_SPLIT".equals(columnType) && "ENTITY".equalsIgnoreCase(columnName)))) {
                        continue;
                    }
                    try {
                        // If moIDs maps 20000005 to 30000002, 'cpu_20000005' becomes
                        // 'cpu_30000002'. Suffixes not in moIDs or below the old base go to
                        // failedValues and then to the stray log.
                        if ("MO_LSPLIT".equals(columnType)) {
                            prefix = columnValue.substring(0, columnValue.lastIndexOf("_"));
                            suffix = columnValue.substring(columnValue.lastIndexOf("_") + 1, columnValue.length());
                            int appendId = Integer.parseInt(suffix);
                            if (moIDs.containsKey(appendId) && appendId >= serverIdRange) {
                                appendId = moIDs.get(appendId);
                                String newValue = prefix + "_" + appendId;
                                valuesToUpdate.put(columnValue, newValue);
                                counter++;
                                // Every 5000 mapped values are sent as one batch and the map is
                                // cleared; the remainder is sent after the loop.
                                if (counter == 5000) {
                                    executePreparedStatements(valuesToUpdate, tableName, columnName);
                                    counter = 0;
                                    valuesToUpdate.clear();
                                }
                            } else {
                                failedValues.add(columnValue);
                            }
                        } else if ("MO_SPLIT".equals(columnType) && "ENTITY".equalsIgnoreCase(columnName)) {
                            // With 20000005 mapped to 30000002 and a shift of +10000000,
                            // '20000005_20000100' becomes '30000002_30000100'. The resource part
                            // goes through moIDs, and the attribute part is shifted only when it
                            // is at least the old base.
                            prefix = columnValue.substring(0, columnValue.lastIndexOf("_"));
                            suffix = columnValue.substring(columnValue.lastIndexOf("_") + 1, columnValue.length());
                            int appendId = Integer.parseInt(prefix);
                            if (moIDs.containsKey(appendId) && appendId >= serverIdRange) {
                                int idToUpdate = moIDs.get(appendId);
                                int attrId = Integer.parseInt(suffix);
                                if (attrId >= serverIdRange) {
                                    if (isRangeAddition) {
                                        attrId = attrId + idRangeToMigrate;
                                    } else {
                                        attrId = attrId - idRangeToMigrate;
                                    }
                                }
                                String newValue = "" + idToUpdate + "_" + attrId;
                                valuesToUpdate.put(columnValue, newValue);
                                counter++;
                                if (counter == 5000) {
                                    executePreparedStatements(valuesToUpdate, tableName, columnName);
                                    counter = 0;
                                    valuesToUpdate.clear();
                                }
                            } else {
                                failedValues.add(columnValue);
                            }
                        } else {
                            // Other split columns are comma lists. Ids found in moIDs and in or
                            // above the old block are mapped, and the rest are kept as they are.
                            String[] values = columnValue.split(",");
                            StringBuilder newValue = new StringBuilder();
                            for (int i = 0; i < values.length; i++) {
                                int value = Integer.parseInt(values[i]);
                                if (moIDs.containsKey(value) && value >= serverIdRange) {
                                    newValue.append(moIDs.get(value)).append(",");
                                } else {
                                    newValue.append(value).append(",");
                                }
                            }
                            // The trailing comma is removed, so '20000005,42' becomes
                            // '30000002,42'. Every comma value is queued, changed or not, and all
                            // of them are sent after the loop.
                            valuesToUpdate.put(columnValue, newValue.substring(0, newValue.length() - 1));
                            counter++;
                        }
                    } catch (Exception e) {
                        // A part that is not a number throws NumberFormatException; only that
                        // value is logged and skipped, and the loop goes on.
                        e.printStackTrace();
                        if (e instanceof NumberFormatException) {
                            failure("Exception occur in converting column " + columnName + " value : " + columnValue);
                        }
                        logException(e);
                    }
                }
                // Sends whatever is left after the last full batch of 5000.
                if (counter > 0) {
                    executePreparedStatements(valuesToUpdate, tableName, columnName);
                    valuesToUpdate.clear();
                }
                if (failedValues != null && failedValues.size() > 0) {
                    strayLog(tableName + " ---> " + columnName + " ---> " + failedValues.toString());
                }
            } catch (Exception e) {
                failure("Table Failed during IdMigration : " + tableName + " with column :" + columnName);
                logException(e);
            } finally {
                CustomDBConnectionUtil.closeResultSet(rs);
            }
        }
    }

    /**
     * updating archive tables
     */
    public void migrateRawData() {
        // Finds archive tables. For each ARCHIVETABLE_PREFIX in AM_ATTRIBUTES_ARCHIVAL, it takes
        // every table whose name starts with it, except minmax tables, am_rum_server_details,
        // am_rum_monitor_details, am_rbmagentdata and empty tables. With --config, these tables
        // are only written to the stray log as tables to truncate; otherwise a RESOURCEID mapping
        // update is queued for each.
        String query = "";
        if(!conn.getConnectionStatus())
        {
            conn = CustomDBConnectionUtil.getInstance();
        }
        ResultSet rs = null;
        ResultSet rs1 = null;
        try {
            rs = conn.executeQueryStmt("select distinct(ARCHIVETABLE_PREFIX) from AM_ATTRIBUTES_ARCHIVAL");
            ArrayList<String> toMigrateTable = new ArrayList<String>();
            while (rs.next()) {
                String table = rs.getString("ARCHIVETABLE_PREFIX");
                // The inner result from the previous prefix is closed before rs1 is reused.
                CustomDBConnectionUtil.closeResultSet(rs1);
                rs1 = conn.executeQueryStmt("Select TABLE_NAME from INFORMATION_SCHEMA.TABLES where lower(TABLE_NAME) like '" + table.toLowerCase() + "%'");
                while (rs1.next()) {
                    String tableName = rs1.getString("TABLE_NAME");
                    if (tableName.toLowerCase().contains(table.toLowerCase()) && !tableName.toLowerCase().contains("minmax") && !tableName.toLowerCase().contains("am_rum_server_details") && !tableName.toLowerCase().contains("am_rbmagentdata") && !tableName.toLowerCase().contains("am_rum_monitor_details") && !isTableEmpty(tableName)) {
                        toMigrateTable.add(tableName);
                    }
                }
            }
            for (int j = 0; j < toMigrateTable.size(); j++) {
                String table = toMigrateTable.get(j);
                if (migrateConfigdata) {
                    strayLog("Truncate table " + table);
                } else {
                    // No range filter is applied: every RESOURCEID present in NEW_SERVERID_MAPPING
                    // is mapped.
                    queries.put(table + "@RESOURCEID", "update " + table + " set RESOURCEID = NEW_SERVERID_MAPPING.MigrationID  from NEW_SERVERID_MAPPING where " + table + ".RESOURCEID=NEW_SERVERID_MAPPING.RESOURCEID");
                    tables.append(table + "=RESOURCEID;");
                }
            }
        } catch (Exception ex) {
            migrationFailureStatus = true;
            logException(ex);
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs);
            CustomDBConnectionUtil.closeResultSet(rs1);
        }
    }

    /**
     * updating dynamic tables. Tables to migrate are listed in
     * ID_MIGRATION_TABLE_STATUS
     */
    public void migrateDynamicTables() {
        // Does two jobs. It computes new names for dynamic tables whose names end in a resource
        // id, then queues column updates for every dynamic table with data whose name starts with
        // a DYNAMIC prefix from ID_MIGRATION_TABLE_STATUS. ID columns are shifted and MO columns
        // mapped; AM_ARGS_ columns are treated as text, and their values are cast to integer.
        ResultSet rs = null;
        HashMap<String, String> tableMaptoVerify = new HashMap<String, String>();
        try {
            if(isAPMInsightExist)
            {
                rs = conn.executeQueryStmt("Select TABLENAME,COLUMNNAME,COLUMNTYPE,CONDITION from ID_MIGRATION_TABLE_STATUS where TABLETYPE='DYNAMIC' and COLUMNTYPE!='RELATION' "+admintableListCondition);
            }else
            {
                rs = conn.executeQueryStmt("Select TABLENAME,COLUMNNAME,COLUMNTYPE,CONDITION from ID_MIGRATION_TABLE_STATUS where TABLETYPE='DYNAMIC' and COLUMNTYPE!='RELATION' and TABLENAME not like 'apm_%' "+admintableListCondition);
            }
            
            for (int i = 0; i < tablesFromDbToAlter.size(); i++) {
                String tableName = tablesFromDbToAlter.get(i);
                // If moIDs maps 20000005 to 30000002, 'am_script_data_20000005' gets the new name
                // 'am_script_data_30000002'. A suffix not in moIDs is logged as a stray table; a
                // non-numeric suffix throws into the outer catch, which sets the failure flag.
                String tablePrefix = tableName.substring(0, tableName.lastIndexOf("_"));
                String olderId = tableName.substring((tableName.lastIndexOf("_") + 1), tableName.length());
                if (olderId != null && moIDs.containsKey(Integer.parseInt(olderId))) {
                    int newId = moIDs.get(Integer.parseInt(olderId));
                    String newTableName = tablePrefix + "_" + newId;
                    alterTables.put(tableName, newTableName);
                    tableMaptoVerify.put(tableName.toLowerCase(), newTableName);
                } else {
                    strayLog("Stray table to drop : "+tableName);
                }
            }
            while (rs.next()) {
                String tablePrefix = rs.getString("TABLENAME").toLowerCase();
                String columnName = rs.getString("COLUMNNAME");
                String columnType = rs.getString("COLUMNTYPE");
                String condition = rs.getString("CONDITION").trim();
                // With --config, only the AM_ARGS_ prefix is processed.
                if (migrateConfigdata && !"am_args_".equalsIgnoreCase(tablePrefix)) {
                    continue;
                } else {
                    for (int i = 0; i < dynamicTableWithData.size(); i++) {
                        if (dynamicTableWithData.get(i).startsWith(tablePrefix)) {
                            String tempColumn = columnName;
                            // AM_ARGS_ columns other than RESOURCEID are treated as text: empty
                            // strings are excluded before the cast to integer.
                            if ("am_args_".equals(tablePrefix) && !"resourceid".equalsIgnoreCase(columnName) ) {
                                try
                                {
                                    // Where listed tables have the column, only those tables are updated.
                                    if(argsTableWithIdColumns.size() > 0)
                                    {
                                        ArrayList<String> argsTableList = argsTableWithIdColumns.get(rs.getString("COLUMNNAME"));
                                        if(!argsTableList.contains(dynamicTableWithData.get(i)))
                                        {
                                            continue;
                                        }
                                    }
                                        // PostgreSQL folds unquoted names to lower case, so the
                                        // column name is quoted to keep the spelling stored in
                                        // ID_MIGRATION_TABLE_STATUS.
                                        if ("pgsql".equalsIgnoreCase(dbType)) {
                                            columnName = "\"" + rs.getString("COLUMNNAME") + "\"";
                                            tempColumn = columnName;
                                        }
                                        if ("ID".equals(columnType)) {
                                            if (isRangeAddition) {
                                                // For a shift of +10000000 and old base 20000000, a
                                                // stored '20000300' becomes 30000300 and '' is left
                                                // alone.
                                                queries.put(dynamicTableWithData.get(i) + "@" + columnName, "update " + dynamicTableWithData.get(i) + " set " + columnName + "=(cast(" + columnName + " as integer)+" + idRangeToMigrate + ") where " + columnName + "!=''" + " and cast(" + columnName + " as integer) " + queryCondition);
                                            } else {
                                                queries.put(dynamicTableWithData.get(i) + "@" + columnName, "update " + dynamicTableWithData.get(i) + " set " + columnName + "=(cast(" + columnName + " as integer)-" + idRangeToMigrate + ") where " + columnName + "!=''" + " and cast(" + columnName + " as integer) " + queryCondition);
                                            }
                                            tempColumn = "cast(" + tempColumn + " as integer)";
                                        } else {
                                            queries.put(dynamicTableWithData.get(i) + "@" + columnName, "update " + dynamicTableWithData.get(i) + " set " + columnName + " = NEW_SERVERID_MAPPING.MigrationID  from NEW_SERVERID_MAPPING where " + dynamicTableWithData.get(i) + "." + columnName + "!=''  and cast(" + dynamicTableWithData.get(i) + "." + columnName + " as integer)=NEW_SERVERID_MAPPING.RESOURCEID and cast(" + dynamicTableWithData.get(i) + "." + columnName + " as integer) " + queryCondition);
                                        }
                                }catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            } else if ("ID".equals(columnType)) {
                                if (isRangeAddition) {
                                    queries.put(dynamicTableWithData.get(i) + "@" + columnName, "update " + dynamicTableWithData.get(i) + " set " + columnName + "=(" + columnName + "+" + idRangeToMigrate + ") where " + columnName + " " + queryCondition);
                                } else {
                                    queries.put(dynamicTableWithData.get(i) + "@" + columnName, "update " + dynamicTableWithData.get(i) + " set " + columnName + "=(" + columnName + "-" + idRangeToMigrate + ") where " + columnName + " " + queryCondition);
                                }
                            } else if ("MO".equals(columnType)) {
                                queries.put(dynamicTableWithData.get(i) + "@" + columnName, "update " + dynamicTableWithData.get(i) + " set " + columnName + " = NEW_SERVERID_MAPPING.MigrationID  from NEW_SERVERID_MAPPING where " + dynamicTableWithData.get(i) + "." + columnName + "=NEW_SERVERID_MAPPING.RESOURCEID and " + dynamicTableWithData.get(i) + "." + columnName + " " + queryCondition);
                            }
                            // Renaming happens before verifyTables reads the list, so a renamed
                            // table is recorded under its new name.
                            if (tableMaptoVerify.get(dynamicTableWithData.get(i)) != null) {
                                tables.append(tableMaptoVerify.get(dynamicTableWithData.get(i)) + "=" + tempColumn + ";");
                            } else {
                                tables.append(dynamicTableWithData.get(i) + "=" + tempColumn + ";");
                            }
                            if ((tablePrefix.startsWith("am_script_") || tablePrefix.startsWith("am_cam_")) && tableMaptoVerify.get(dynamicTableWithData.get(i)) != null) {
                                // AM_ATTRIBUTES_EXT refers to the data table by name, and the new
                                // name of a renamed table is taken from tableMaptoVerify.
                                queries.put(dynamicTableWithData.get(i) + "@DATATABLE", "update AM_ATTRIBUTES_EXT set DATATABLE = '" + tableMaptoVerify.get(dynamicTableWithData.get(i)) + "' where DATATABLE='" + dynamicTableWithData.get(i) + "'");
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            migrationFailureStatus = true;
            logException(e);
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs);
        }
    }

    /**
     * updating reports table
     */
    public void migrateReportsTable() {
        // Has two parts. Unless --config is set, every existing archive table named in
        // AM_ATTRIBUTES_EXT that is not excluded and not empty gets ATTRIBUTEID shifted, for ids
        // of at least const_range, and RESID mapped. Then archive tables of attributes above the
        // first block, except the two shared MinMaxAvg tables, are queued for renaming by the
        // resource id in their names.
        ResultSet rs = null;
        String attIdUpdateQuery = "";
        String tableName = "";
        String selectQuery = "select DISTINCT(ARCHIVEDDATA_TABLENAME) from AM_ATTRIBUTES_EXT join INFORMATION_SCHEMA.TABLES on lower(TABLE_NAME)=lower(ARCHIVEDDATA_TABLENAME)";
        try {
            if(!conn.getConnectionStatus())
            {
                conn = CustomDBConnectionUtil.getInstance();
            }
            if (!migrateConfigdata) {
                rs = conn.executeQueryStmt(selectQuery);
                while (rs.next()) {
                    tableName = rs.getString("ARCHIVEDDATA_TABLENAME").trim();
                    tableName = AMSecurityUtil.matchTableNamePatternUsedinScripts(tableName);
                    if (!tableToExclude.contains(tableName.toLowerCase())) {
                        if (tableName != null && !"".equals(tableName) && !isTableEmpty(tableName)) {
                            if (isRangeAddition) {
                                attIdUpdateQuery = "update " + tableName + " set ATTRIBUTEID=(ATTRIBUTEID+" + idRangeToMigrate + ") where ATTRIBUTEID >= " + const_range;
                            } else {
                                attIdUpdateQuery = "update " + tableName + " set ATTRIBUTEID=(ATTRIBUTEID-" + idRangeToMigrate + ") where ATTRIBUTEID >= " + const_range;
                            }
                            queries.put(tableName + "@ATTRIBUTEID", attIdUpdateQuery);
                            tables.append(tableName + "=ATTRIBUTEID;");
                            queries.put(tableName + "@RESID", "update " + tableName + " set RESID = NEW_SERVERID_MAPPING.MigrationID  from NEW_SERVERID_MAPPING where " + tableName + ".RESID=NEW_SERVERID_MAPPING.RESOURCEID");
                            tables.append(tableName + "=RESID;");
                        }
                    }
                }
            }
            selectQuery = "select DISTINCT(ARCHIVEDDATA_TABLENAME) from AM_ATTRIBUTES_EXT where ATTRIBUTEID > " + const_range + " and ARCHIVEDDATA_TABLENAME not in ('AM_RESPONSETIME_MinMaxAvgData','AM_MinMaxAvgData')";
            CustomDBConnectionUtil.closeResultSet(rs);
            rs = conn.executeQueryStmt(selectQuery);
            while (rs.next()) {
                String newTableName = "";
                tableName = rs.getString("ARCHIVEDDATA_TABLENAME");
                tableName = AMSecurityUtil.matchTableNamePatternUsedinScripts(tableName);
                log("custom archive table : " + tableName);
                try {
                    if (tableName != null) {
                        // 'AM_20000005_CPU_MinMaxAvgData' splits into AM, 20000005, CPU and so on.
                        // With 20000005 mapped to 30000002 it becomes
                        // 'AM_30000002_CPU_MinMaxAvgData', and 'AM_20000005_MinMaxAvgData' becomes
                        // 'AM_30000002_MinMaxAvgData'. AM_ATTRIBUTES_EXT and
                        // AM_Custom_Archival_Mapping are queued to point at the new name.
                        String[] table = tableName.split("_");
                        if (moIDs.containsKey(Integer.parseInt(table[1].trim()))) {
                            if (!table[2].equals("MinMaxAvgData")) {
                                newTableName = "AM_" + moIDs.get(Integer.parseInt(table[1])) + "_" + table[2] + "_MinMaxAvgData";
                            } else {
                                newTableName = "AM_" + moIDs.get(Integer.parseInt(table[1])) + "_MinMaxAvgData";
                            }
                            queries.put("AM_ATTRIBUTES_EXT@" + tableName, "update AM_ATTRIBUTES_EXT set ARCHIVEDDATA_TABLENAME='" + newTableName + "' where ARCHIVEDDATA_TABLENAME='" + tableName + "'");
                            queries.put("AM_Custom_Archival_Mapping@" + tableName, "update AM_Custom_Archival_Mapping set TABLENAME = '" + newTableName + "' where TABLENAME='" + tableName + "'");
                            alterTables.put(tableName, newTableName);
                        } else {
                            strayLog("Table to be drop : "+tableName);
                        }
                    }
                } catch (Exception e) {
                    // A name that does not split into at least three parts with a number second is
                    // logged here and skipped, without setting the failure flag.
                    failure("Exception occur in updating Archive table with new table name : " + tableName);
                }
            }
        } catch (Exception e) {
            migrationFailureStatus = true;
            failure("Error occur in finding Archive table for Custom Monitor : " + tableName);
            logException(e);
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs);
        }
    }

    /**
     * executing queries which are collected using the migration methods
     *
     */
    public void executeUpdateQuery() {
        // Runs the queued statements one by one, in insertion order, and logs the rows affected.
        // An error for a missing table or column, in the PostgreSQL or SQL Server message texts,
        // is logged but does not set the failure flag; any other error does. The queue is cleared
        // in all cases, so the next phase starts empty.
        int rowsAffected = -1;
        int count = 0;
        StringBuilder output = new StringBuilder();
        try {
            if (!conn.getConnectionStatus()) {
                conn = CustomDBConnectionUtil.getInstance();
            }
            String tableName = "";
            String columnName = "";
            output.append("TableName\t|\tColumnName\t|\tRows Affected\t|\tQuery\n");
            for (String key : queries.keySet()) {
                String query = queries.get(key);
                // The key splits at the first '@': 'am_foo@RESOURCEID' gives table am_foo and
                // column RESOURCEID.
                if (key.indexOf("@") != -1) {
                    tableName = key.substring(0, key.indexOf("@"));
                    columnName = key.substring(key.indexOf("@") + 1, key.length());
                }
                if (query != null) {
                    try {
                        rowsAffected = conn.executeUpdateStmt(query);
                        output.append(tableName + "\t\t|\t" + columnName + "\t|\t" + rowsAffected + "\t|\t" + query + "\n");
                    } catch (Exception e) {
                        failure("Exception occur in updating table : " + tableName + " Query failed to execute : " + query);
                        e.printStackTrace();
                        if (!e.getMessage().contains("does not exist") && !e.getMessage().contains("Invalid object") && !e.getMessage().contains("doesn't exist")) {
                            migrationFailureStatus = true;
                        }
                        if (!conn.getConnectionStatus()) {
                            conn = CustomDBConnectionUtil.getInstance();
                        }
                    }
                }
            }
            if (output.length() > 0) {
                log(output.toString());
            }
        } catch (Exception e) {
            logException(e);
            failure("Batch queries failed to execute : " + queries.toString());
        }
        queries.clear();
    }

    /**
     * executing queries by preparedstatement
     *
     * @param toUpdate
     * @param tableName
     * @param columnName
     */
    public void executePreparedStatements(HashMap<String, String> toUpdate, String tableName, String columnName) {
        // Applies a map from old value to new value as one batch of 'set C=new where C=old'.
        // Values are bound as strings. A failed batch sets the failure flag and logs every pair;
        // an error while binding one pair skips that pair without a message.
        PreparedStatement ps = null;
        try {
            if (!conn.getConnectionStatus()) {
                conn = CustomDBConnectionUtil.getInstance();
            }
            String query = "update " + tableName + " set " + columnName + "=? where " + columnName + "=?";
            log("\n\nMigrating split up table " + tableName + " --> " + columnName + "\n");
            ps = conn.getprepareStatement(query);
            for (String key : toUpdate.keySet()) {
                try {
                    ps.setString(1, toUpdate.get(key));
                    ps.setString(2, key);
                    ps.addBatch();
                    log("Migrating " + key + " to : " + toUpdate.get(key));
                } catch (Exception e) {
                }
            }
            try {
                ps.executeBatch();
            } catch (Exception e) {
                failure("Exception occur in updating table : " + tableName + " Query failed to execute : " + query);
                failure("Batch failed value are : " + toUpdate.toString());
                migrationFailureStatus = true;
                logException(e);
            }
        } catch (Exception e) {
            logException(e);
        } 
        finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                log("Exception occur in closing statement");
                logException(e);
            }
        }
    }

    /**
     * Altering the table name which has old resourceid
     *
     */
    public void alteringTableName() {
        // Renames each table in alterTables, with sp_rename on SQL Server and ALTER TABLE RENAME
        // on PostgreSQL. AM_DataCleanupInfo is pointed at the new name except for am_args tables.
        // For apm_ tables, the partition rows are also updated when the instance flag is set. A
        // failed rename sets the failure flag, and the loop moves on.
        String alterQuery = "";
        String cleanupQuery = "";
        try {
            if (!conn.getConnectionStatus()) {
                conn = CustomDBConnectionUtil.getInstance();
            }
            log("Old TableName\t|\tNew TableName\t|\tQuery\t|\tCleanup Query\n");
            for (Map.Entry<String, String> entry : alterTables.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if ("mssql".equalsIgnoreCase(dbType)) {
                    alterQuery = "EXEC sp_rename " + key + ", " + value;
                } else if ("pgsql".equalsIgnoreCase(dbType)) {
                    alterQuery = "alter table " + key + " rename to " + value;
                }
                try {
                    // An empty target name is skipped, with nothing renamed.
                    if (value != null && !"".equals(value)) {
                        conn.executeUpdateStmt(alterQuery);
                        if (!key.toLowerCase().startsWith("am_args")) {
                            cleanupQuery = "update AM_DataCleanupInfo set TABLENAME='" + value + "' where TABLENAME='" + key + "'";
                            conn.executeUpdateStmt(cleanupQuery);
                        }
                        log(key + "\t|\t" + value + "\t|\t" + alterQuery + "\t|\t" + cleanupQuery);
                        if (isAPMInsightExist) {
                            if (key.startsWith("apm_")) {
                                conn.executeUpdateStmt("update apm_partitioninfo set LOOKUPINFO='" + value + "' where LOOKUPINFO='" + key + "'");
                                conn.executeUpdateStmt("update apm_partitioninfo set PARTITIONEDTABLE='" + value + "' where PARTITIONEDTABLE='" + key + "'");
                            }
                        }
                    }
                } catch (Exception e) {
                    migrationFailureStatus = true;
                    e.printStackTrace();
                    failure("Exception occur in alter table : " + key + " to " + value + " query " + alterQuery);
                    logException(e);
                }
            }
            if (isAPMInsightExist) {
                updateLookupColumn();
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Update am_partition info's lookup column for the resourceid
     *
     */
    public void updateLookupColumn() {
        // Rewrites LOOKUPINFO names ending in a resource id through moIDs, so 'apm_x_20000005'
        // becomes 'apm_x_30000002'. apm_jvm names are left out, as the apm_jvm_ tables are not
        // renamed either.
        ResultSet rs = null;
        try {
            rs = conn.executeQueryStmt("Select DISTINCT(LOOKUPINFO) as TABLENAME from apm_partitioninfo where LOOKUPINFO not like 'apm_jvm%'");
            while (rs.next()) {
                String tableName = AMSecurityUtil.matchTableNamePatternUsedinScripts(rs.getString("TABLENAME"));
                String tablePrefix = tableName.substring(0, tableName.lastIndexOf("_"));
                String olderId = tableName.substring((tableName.lastIndexOf("_") + 1), tableName.length());
                if (olderId != null && moIDs.containsKey(Integer.parseInt(olderId))) {
                    int newId = moIDs.get(Integer.parseInt(olderId));
                    String newTableName = tablePrefix + "_" + newId;
                    conn.executeUpdateStmt("update apm_partitioninfo set LOOKUPINFO='" + newTableName + "' where LOOKUPINFO='" + tableName + "'");
                } else {
                    strayLog("Stray entry in apm_partitioninfo - Lookupinfo : "+tableName);
                }
            }
        } catch (Exception e) {
            migrationFailureStatus = true;
            e.printStackTrace();
            failure("Exception occur in updating apm_partitioninfo table - Lookupinfo column - "+e.getMessage());
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs);
        }
    }

    /**
     * Disabling constraint for the tables
     */
    public void disableConstraint() {
        // Collects the schema tables on either side of a foreign key and disables their checks, so
        // columns can be rewritten one at a time without breaking references between tables.
        // PostgreSQL uses DISABLE TRIGGER ALL, which includes the triggers that enforce foreign
        // keys; SQL Server uses NOCHECK CONSTRAINT ALL. It uses its own connection and closes it
        // at the end.
        String dropConstraint = null;
        CustomDBConnectionUtil connection = null;
        ResultSet rs = null;
        try {
            if ("pgsql".equalsIgnoreCase(dbType)) {
                connection = CustomDBConnectionUtil.getInstance(true);
                // contype 'f' selects the foreign keys in the public schema, returned as parent
                // and child table names.
                rs = connection.executeQueryStmt("select confrelid::regclass as PARENT,conrelid::regclass as CHILD from pg_constraint where contype = 'f' AND connamespace = 'public'::regnamespace");

            } else {
                connection = CustomDBConnectionUtil.getInstance();
                rs = connection.executeQueryStmt("select object_name(f.referenced_object_id) as PARENT,object_name(f.parent_object_id) as CHILD from sys.foreign_keys f");
            }
            while (rs.next()) {
                String parent = rs.getString("PARENT");
                String child = rs.getString("CHILD");
                if (schemaTables.contains(parent.toLowerCase())) {
                    if (!tablesWithContraint.contains(parent)) {
                        tablesWithContraint.add(parent);
                    }
                }
                if (schemaTables.contains(child.toLowerCase())) {
                    tablesWithContraint.add(child);
                }
            }
            for (int i = 0; i < tablesWithContraint.size(); i++) {
                if ("pgsql".equalsIgnoreCase(dbType)) {
                    dropConstraint = "alter table " + tablesWithContraint.get(i) + " disable trigger all";
                } else if ("mssql".equalsIgnoreCase(dbType)) {
                    dropConstraint = "alter table " + tablesWithContraint.get(i) + " NOCHECK CONSTRAINT ALL";
                }
                try {
                    int result = connection.executeUpdateStmt(dropConstraint);
                    log(dropConstraint + " - " + result);
                } catch (Exception e) {
                    logException(e);
                    failure("Exception occur in disabling constraint for table : " + tablesWithContraint.get(i)+" with error "+e.getMessage());
                }
            }
        } catch (Exception ex) {
            logException(ex);
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs);
            if (connection != null) {
                connection.closeConnection();
            }
        }
    }

    /**
     * Get list of tables which is having Identity column and then map the list
     * against the database tables & columns.
     *
     * 1. Get tables and columns from ID_MIGRATION_TABLE_STATUS 2. Compare it
     * against the database identity columns and map it to the Identity tables
     * map 3. Reinsert the rows of each table with identity values in the new
     * range
     *
     */
    public void migrateIdentityTables() {
        String identityQuery = null;
        CustomDBConnectionUtil connection = null;
        ResultSet rs = null;
        try {
            // Runs before migrateSchemaTable, which skips the identity columns handled here. Only
            // identity columns listed in ID_MIGRATION_TABLE_STATUS, in tables from schemaTables,
            // are taken.
            connection = CustomDBConnectionUtil.getInstance();
            rs = connection.executeQueryStmt("select o.name as TableName,i.COLUMNNAME as ColumnName from sys.objects o join sys.columns c on o.object_id=c.object_id join ID_MIGRATION_TABLE_STATUS i on lower(i.COLUMNNAME)=lower(c.name) and lower(i.TABLENAME)=lower(o.name) and c.is_identity=1");
            while (rs.next()) {
                String tableName = rs.getString("TableName");
                if (schemaTables.contains(tableName.toLowerCase())) {
                    identityTables.put(tableName, rs.getString("ColumnName"));
                }
            }
            if (identityTables.size() > 0) {
                for (Map.Entry<String, String> entry : identityTables.entrySet()) {
                    ResultSet rs1=null;
                    try {
                        // mssql identity values cannot be updated in place. The rows are copied
                        // out, shifted in the copy and then inserted back.
                        connection.executeUpdateStmt("Select * into tempTable from " + entry.getKey());
                        connection.executeUpdateStmt("EXEC sp_rename 'tempTable." + entry.getValue() + "', 'MigrationID', 'COLUMN'");
                        // The copy keeps the old ids in MigrationID and gets the id column back as
                        // a plain bigint, shifted like the columns that refer to it.
                        connection.executeUpdateStmt("Alter table tempTable add " + entry.getValue() + " bigint");
                        // Only ids matching queryCondition move: with old base 20000000 and a
                        // shift of +10000000, 20000042 becomes 30000042 and 15 stays 15.
                        connection.executeUpdateStmt("update tempTable set " + entry.getValue() + "=(case when MigrationID " + queryCondition + " then MigrationID" + (isRangeAddition ? "+" : "-") + idRangeToMigrate + " else MigrationID end)");
                        
                        // The column list comes from the original table. The copy now holds the
                        // shifted bigint under the identity column's name, so the insert below
                        // writes the shifted values and leaves MigrationID behind.
                        rs1 = connection.executeQueryStmt("Select column_name from information_schema.columns where lower(table_name)=lower('"+entry.getKey()+"')");
                        String columnNames="";
                        while(rs1.next()) {
                            columnNames=columnNames.concat(rs1.getString("column_name")).concat(",");
                        }
                        // Drops the trailing comma, so 'ID,NAME,' becomes 'ID,NAME'.
                        columnNames = columnNames.substring(0, columnNames.lastIndexOf(",")); 
                        // Reseeds the identity at the new block base before the rows are put back.
                        connection.executeUpdateStmt("DBCC CHECKIDENT ("+entry.getKey()+",reseed,"+(const_range * userInputId)+")");
                        connection.executeUpdateStmt("delete from "+ entry.getKey());
                        // SQL Server accepts explicit values in an identity column only while
                        // IDENTITY_INSERT is ON, and allows that for one table at a time, so it is
                        // switched off again right after.
                        connection.executeUpdateStmt("Set IDENTITY_INSERT "+ entry.getKey()+ " ON ");
                        String query = "insert into "+entry.getKey()+"("+columnNames+") select "+ columnNames +" from tempTable";
                        connection.executeUpdateStmt(query);
                        connection.executeUpdateStmt("Set IDENTITY_INSERT "+ entry.getKey()+ " OFF ");
                        connection.executeUpdateStmt("drop table tempTable");
                    } catch (Exception e) {
                        migrationFailureStatus = true;
                        e.printStackTrace();
                        logException(e);
                        failure("Exception occur in updating identity column for table : " + entry.getKey()+" with error "+e.getMessage());
                    } finally {
                        if (rs1 != null) {
                            rs1.close();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logException(ex);
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs);
            if (connection != null) {
                connection.closeConnection();
            }
        }
    }

    /**
     * Enabling constraint after the tables have updated
     *
     */
    public void enableConstraint() {
        // Undoes disableConstraint for the same table list, using the same connection kind. An
        // error on one table is logged, and the next table is tried.
        String enableConstraint = null;
        CustomDBConnectionUtil connection = null;
        try {
            if ("pgsql".equalsIgnoreCase(dbType)) {
                connection = CustomDBConnectionUtil.getInstance(true);
            } else {
                connection = CustomDBConnectionUtil.getInstance();
            }
            for (int i = 0; i < tablesWithContraint.size(); i++) {
                if (schemaTables.contains(tablesWithContraint.get(i).toLowerCase())) {
                    if ("pgsql".equalsIgnoreCase(dbType)) {
                        enableConstraint = "alter table " + tablesWithContraint.get(i) + " enable trigger all";
                    } else if ("mssql".equalsIgnoreCase(dbType)) {
                        enableConstraint = "alter table " + tablesWithContraint.get(i) + " CHECK CONSTRAINT ALL";
                    }
                    try {
                        int result = connection.executeUpdateStmt(enableConstraint);
                        log(enableConstraint + " - " + result);
                    } catch (Exception e) {
                        logException(e);
                        failure("Exception occur in enabling constraint for table : " + tablesWithContraint.get(i));
                    }
                }
            }
        } catch (Exception ex) {
            logException(ex);
        } finally {
            if (connection != null) {
                connection.closeConnection();
            }
        }
    }

    /**
     * Verify the migrated ids are correct or not
     *
     * @param rangeID
     */
    public void verifyTables(int rangeID) {
        // Reads each table=column line written by writeTablesInFile and checks the values at or
        // above const_range. Normal columns must lie in the new block; relation columns and
        // AUDITID must lie in the five-times block. One result line per table goes to
        // verifiedResult.txt. Tables partly in the new block are logged as stray, and ranges
        // wholly outside it set the failure flag.
        String query = "";
        String tableName = "";
        FileOutputStream fo = null;
        ResultSet rs = null;
        FileInputStream fis = null;
        BufferedReader br = null;
        try {
            File tableFile = new File(appHome + File.separator + "logs" + File.separator + "Migration" + File.separator + "TablesToCheck.txt");
            fis = new FileInputStream(tableFile);
            br = new BufferedReader(new InputStreamReader(fis));
            File resultFile = new File(appHome + File.separator + "logs" + File.separator + "Migration" + File.separator + "verifiedResult.txt");
            fo = new FileOutputStream(resultFile);
            String output = "";
            if (!conn.getConnectionStatus()) {
                conn = CustomDBConnectionUtil.getInstance();
            }
            log("No migrated data exist in following tables");
            strayLog("TableName\t|\tColumnName\n");
            
            while ((tableName = br.readLine()) != null) {
                try {
                    CustomDBConnectionUtil.closeResultSet(rs);
                    if (tableName != null && !"".equals(tableName.trim())) {
                        String[] tables = tableName.split("=");
                        // For AM_GLOBALCONFIG, values other than -1 below the new base are
                        // reported, without setting the failure flag.
                        if ("am_globalconfig".equalsIgnoreCase(tables[0])) {
                            ResultSet rs1 = null;
                            try {
                                rs1 = conn.executeQueryStmt("Select CONDITION from ID_MIGRATION_TABLE_STATUS where TABLENAME='AM_GLOBALCONFIG'");
                                if (rs1.next()) {
                                    query = "Select Name,cast(" + tables[1] + " as integer) as value from " + tables[0] + " where " + rs1.getString("CONDITION");
                                    rs = conn.executeQueryStmt(query);
                                    while (rs.next()) {
                                        int value = rs.getInt("value");
                                        if (value != -1) {
                                            if (value < rangeID) {
                                                output = tables[0] + "\t|\t" + tables[1] + "\t|\t Name : " + rs.getString("Name") + " value : " + value + "\t|\tNot Migrated Properly";
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                logException(e);
                                failure("Table failed to test: " + tableName + " with error " + e.getMessage());
                            } finally {
                                CustomDBConnectionUtil.closeResultSet(rs1);
                            }
                        } else {
                            // With rangeID 30000000, a plain column passes when MIN is at least
                            // 30000000 and MAX is below 40000000. A relation column passes when
                            // MIN is at least 150000000 and MAX is below 200000000.
                            query = "SELECT MAX(" + tables[1] + ") as MaxID, MIN(" + tables[1] + ") as MinID from " + tables[0]+ " where "+tables[1]+" >= "+const_range;
                            rs = conn.executeQueryStmt(query);
                            if (rs.next()) {
                                long maxValue = rs.getLong("MaxID");
                                long minValue = rs.getLong("MinID");
                                if(relationTables.contains(tables[0]) && (maxValue < 5L*(rangeID+const_range)) && (minValue >= 5L*rangeID))
                                {
                                    output = tables[0] + "\t|\t" + tables[1] + "\t|\tMin ID : " + minValue + "  Max ID : " + maxValue + "\t|\tMigrated Properly";
                                }else if("AUDITID".equals(tables[1]) && (maxValue < 5L*(rangeID+const_range)) && (minValue >= 5L*rangeID))
                                {
                                    output = tables[0] + "\t|\t" + tables[1] + "\t|\tMin ID : " + minValue + "  Max ID : " + maxValue + "\t|\tMigrated Properly";
                                }
                                else if ((maxValue < rangeID + const_range) && (minValue >= rangeID)) {
                                    
                                    output = tables[0] + "\t|\t" + tables[1] + "\t|\tMin ID : " + minValue + "  Max ID : " + maxValue + "\t|\tMigrated Properly";
                                } else {
                                    // MAX and MIN are NULL when no value reaches const_range; the
                                    // table is then only logged, and no result line is written.
                                    if (rs.getString("MaxID") != null && rs.getString("MinID") != null) {
                                        // For new server 3, MIN 30000001 with MAX 40000005 has one
                                        // end in the new block, so it is logged as stray and not
                                        // counted as a failure.
                                        if (((maxValue/const_range) != userInputId) && ((minValue/const_range) == userInputId)) {
                                            strayLog(tables[0] + "\t|\t" + tables[1] + "\t|\tMin : " + minValue + "\t|\tMax : " + maxValue);
                                            continue;
                                        } else if (((minValue/const_range) != userInputId) && ((maxValue/const_range) == userInputId)) {
                                            strayLog(tables[0] + "\t|\t" + tables[1] + "\t|\tMin : " + minValue + "\t|\tMax : " + maxValue);
                                            continue;
                                        }
                                        else {   
                                            migrationFailureStatus = true;
                                            output = tables[0] + "\t|\t" + tables[1] + "\t|\tMin ID : " + minValue + "  Max ID : " + maxValue + "\t|\tNot Migrated Properly";
                                        }
                                    } else {
                                        log(tables[0] + "\t|\t" + tables[1] + "\t|\t" + rs.getString("MaxID") + "\t|\t" + rs.getString("MinID"));
                                        continue;
                                    }
                                }
                            }
                        }
                        // One line per table; when no branch set output, an empty line is written.
                        byte[] outLine = (output + "\n").getBytes();
                        fo.write(outLine);
                        output = "";
                        query = "";
                        rs.close();
                    }
                } catch (SQLException ex) {
                    // A closed connection is replaced, so the following tables can still be
                    // checked.
                    if (ex.getMessage().indexOf("Connection object is closed") != -1) {
                        conn = CustomDBConnectionUtil.getInstance();
                    }
                    failure("Table failed to test: " + tableName);
                    logException(ex);
                } catch (Exception e) {
                    failure("Table failed to test: " + tableName);
                    logException(e);
                }
            }
        } catch (Exception s) {
            logException(s);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (br != null) {
                    br.close();
                }
                if (fo != null) {
                    fo.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                logException(e);
            }
        }
    }

    /**
     * writing table in textfile for verification purpose
     */
    public void writeTablesInFile() {
        // Writes the tables buffer, one table=column per line, to
        // logs/Migration/TablesToCheck.txt, replacing any earlier file; verifyTables reads it
        // back. The bytes use the platform default charset.
        FileOutputStream fo = null;
        try {
            File tableFile = new File(appHome + File.separator + "logs" + File.separator + "Migration" + File.separator + "TablesToCheck.txt");
            fo = new FileOutputStream(tableFile);
            StringTokenizer st = new StringTokenizer(tables.toString(), ";");
            while (st.hasMoreTokens()) {
                String table = st.nextToken();
                if (table != null) {
                    byte[] tableName = (table + "\n").getBytes();
                    fo.write(tableName);
                }
            }
        } catch (Exception s) {
            logException(s);
        } finally {
            try {
                if (fo != null) {
                    fo.close();
                }
            } catch (Exception e) {
                logException(e);
            }
        }
    }

    /**
     * Creates the loggers for migration purpose: failure logs, migrated
     * tables and stray entries.
     *
     * Three log files are created.
     *
     */
    public void createLoggerForIdMigration() {
        // Creates logs/Migration if it is missing; mkdir creates only that last level. Each logger
        // gets a FileHandler of up to 10000000 bytes per file over 30 rotating files, which starts
        // new files instead of appending. Parent handlers are turned off, so messages go only to
        // these files.
        try {
            elog = Logger.getLogger("IdMigration_Failure");
            mlog = Logger.getLogger("IdMigration");
            strayEntry = Logger.getLogger("strayEntry");
            String logHome = appHome + File.separator + "logs";

            File logPath = new File(logHome + File.separator + "Migration");
            if (!logPath.exists()) {
                logPath.mkdir();
            }
            FileHandler fh = new FileHandler(logHome + File.separator + "Migration" + File.separator + "IdMigrationFailure.log", 10000000, 30, false);
            fh.setFormatter(new MyFormatter());
            elog.addHandler(fh);
            elog.setUseParentHandlers(false);

            FileHandler fhandler = new FileHandler(logHome + File.separator + "Migration" + File.separator + "IdMigratedTables.log", 10000000, 30, false);
            fhandler.setFormatter(new MyFormatter());
            mlog.addHandler(fhandler);
            mlog.setUseParentHandlers(false);
            
            FileHandler stray = new FileHandler(logHome + File.separator + "Migration" + File.separator + "strayEntries.log", 10000000, 30, false);
            stray.setFormatter(new MyFormatter());
            strayEntry.addHandler(stray);
            strayEntry.setUseParentHandlers(false);
            
        } catch (IOException e) {
            logException(e);
        }
    }

    /**
     * Writes the exception message with a timestamp to the failure log; when the message is null,
     * the stack trace elements are written instead.
     */
    public void logException(Exception e) {
        if (e.getMessage() != null) {
            elog.log(Level.SEVERE, "[" + new Date() + "] " + e.getMessage());
        } else {
            elog.log(Level.SEVERE, "[" + new Date() + "] " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Progress goes to IdMigratedTables.log. Every message uses SEVERE, so level filtering cannot
     * separate progress from problems.
     */
    public void log(String message) {
        mlog.log(Level.SEVERE, "[" + new Date() + "] " + message);
    }

    /**
     * Writes to IdMigrationFailure.log only; it never sets migrationFailureStatus, so callers set
     * the flag themselves.
     */
    public void failure(String message) {
        elog.log(Level.SEVERE, "[" + new Date() + "] " + message);
    }
    
    /**
     * Records values, tables and rows that could not be mapped or that lie outside the expected
     * block, without a timestamp, in strayEntries.log.
     */
    public void strayLog(String strayinfo) {
        strayEntry.log(Level.INFO, strayinfo);
    }
    /**
     * Maps AM_ManagedObject.RESOURCEID through NEW_SERVERID_MAPPING as the last data step;
     * initiateMigration calls it only when no failure was recorded. A failure throws DBException,
     * which initProcess turns into exit 1.
     */
    public void updateMOTable() throws DBException {
        try {
            String updateQuery = "update AM_ManagedObject set RESOURCEID = NEW_SERVERID_MAPPING.MigrationID from NEW_SERVERID_MAPPING where AM_ManagedObject.RESOURCEID = NEW_SERVERID_MAPPING.RESOURCEID and AM_ManagedObject.RESOURCEID >= "+const_range;
            log(updateQuery);
            conn.executeUpdateStmt(updateQuery);
        } catch (Exception e) {
            failure("Fail to update the MO table");
            e.printStackTrace();
            migrationFailureStatus = true;
            throw new DBException("AM_ManagedObject table not updated. Terminating migration");
        }
    }

  
    /**
     * Drops the MigrationID column and deletes every row of NEW_SERVERID_MAPPING, leaving the
     * empty table that addDummyColumn refills. addDummyColumn calls it for a leftover column, and
     * loadResourceid calls it after a failed load.
     */
    public void cleanupMigrationTable() throws DBException {
        try {
            conn.executeUpdateStmt("ALTER TABLE NEW_SERVERID_MAPPING DROP COLUMN MigrationID");
            conn.executeUpdateStmt("delete from NEW_SERVERID_MAPPING");
        } catch (Exception e) {
            failure("Fail to drop migration column in NEW_SERVERID_MAPPING table");
            e.printStackTrace();
            migrationFailureStatus = true;
            throw new DBException("cleanupMigrationTable ::  NEW_SERVERID_MAPPING table not updated. Terminating migration");
        }
    }
    
}
