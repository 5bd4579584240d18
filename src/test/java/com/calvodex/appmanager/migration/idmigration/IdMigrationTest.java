package com.calvodex.appmanager.migration.idmigration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IdMigration ends in System.exit, so each test runs it as bin/migrateId.sh does, in a child java
 * process whose home (conf/, working/conf/ copied from the repository, logs/) is a temporary
 * directory, against a database of its own loaded from conf/schema.sql.
 */
class IdMigrationTest {

    private static final Path REPO = Path.of("").toAbsolutePath();

    // A server of block 2: two custom monitors of type MyType_2 (20000001, 20000009) and a host (20000005)
    private static final String SERVER_ROWS = "INSERT INTO AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE) VALUES (5, 'group', 'HAI'),"
            + " (20000001, 'c1', 'MyType_2'), (20000005, 'host5', 'Linux'), (20000009, 'c2', 'MyType_2');"
            + "INSERT INTO AM_PARENTCHILDMAPPER VALUES (20000005, 20000001), (5, 20000005);"
            + "INSERT INTO AM_MONITOR_TYPES VALUES (20000010, 'MyType_2', 'NO');"
            + "INSERT INTO AM_ATTRIBUTES VALUES (20000100, 'MyType_2'), (700, 'Linux');"
            + "INSERT INTO AM_ATTRIBUTES_EXT VALUES (20000100, 'AM_20000001_MinMaxAvgData'), (20000101, 'AM_20000009_MinMaxAvgData'), (700, 'AM_MinMaxAvgData');"
            + "INSERT INTO AM_MinMaxAvgData VALUES (20000005, 700);"
            + "CREATE TABLE AM_20000001_MinMaxAvgData (RESID BIGINT, ATTRIBUTEID BIGINT); INSERT INTO AM_20000001_MinMaxAvgData VALUES (20000001, 20000100);"
            + "CREATE TABLE AM_20000009_MinMaxAvgData (RESID BIGINT, ATTRIBUTEID BIGINT);"
            + "INSERT INTO AM_Custom_Archival_Mapping VALUES ('MyType_2', 'AM_20000001_MinMaxAvgData'), ('MyType_2', 'AM_20000009_MinMaxAvgData');"
            + "INSERT INTO AM_ATTRIBUTES_ARCHIVAL VALUES ('AM_RAWDATA_'); CREATE TABLE AM_RAWDATA_1 (RESOURCEID BIGINT); INSERT INTO AM_RAWDATA_1 VALUES (20000005);"
            + "CREATE TABLE AM_ARGS_20000001 (RESOURCEID BIGINT); INSERT INTO AM_ARGS_20000001 VALUES (20000001);"
            + "CREATE TABLE AM_ARGS_20000009 (RESOURCEID BIGINT);"
            + "CREATE TABLE AM_AUDIT_CHANGES_2024 (AUDITID BIGINT); INSERT INTO AM_AUDIT_CHANGES_2024 VALUES (20000070);"
            + "INSERT INTO Alert VALUES (20000050, 20000001, 'down'), (20000051, 20000005, 'down');"
            + "INSERT INTO DISCOVERYINFO VALUES (20000042, 'AD', '{\"id\":20000042}');"
            + "INSERT INTO AM_HD_SETTINGS VALUES (2);";

    @TempDir
    Path home;

    private record Run(int exit, String out) {
    }

    private static Properties dbParams() throws Exception {
        Properties params = new Properties();
        try (InputStream in = new FileInputStream(REPO.resolve("conf/database_params.conf").toFile())) {
            params.load(in);
        }
        return params;
    }

    private static Connection connect(String db) throws Exception {
        Properties params = dbParams();
        String url = params.getProperty("url");
        return DriverManager.getConnection(db == null ? url : url.replaceAll("/[^/]*$", "/" + db), params.getProperty("username"), params.getProperty("password"));
    }

    private void writeServerProps(String serverType, int block) throws Exception {
        Files.writeString(home.resolve("conf/AMServer.properties"), "am.dbserver.type=pgsql\nam.server.type=" + serverType + "\nam.server.startresidrange=" + block * 10000000 + "\n");
    }

    // Sets up the home and database idmig_test_<db> from conf/schema.sql and the rows
    private void setUp(String db, String serverType, int block, String rows) throws Exception {
        Files.createDirectories(home.resolve("logs"));
        Files.createDirectories(home.resolve("working/conf"));
        try (DirectoryStream<Path> confFiles = Files.newDirectoryStream(REPO.resolve("working/conf"))) {
            for (Path file : confFiles) {
                Files.copy(file, home.resolve("working/conf").resolve(file.getFileName()));
            }
        }
        Files.createDirectories(home.resolve("conf"));
        writeServerProps(serverType, block);
        Properties params = dbParams();
        params.setProperty("url", params.getProperty("url").replaceAll("/[^/]*$", "/idmig_test_" + db));
        try (var out = Files.newOutputStream(home.resolve("conf/database_params.conf"))) {
            params.store(out, null);
        }
        try (Connection c = connect(null); Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS idmig_test_" + db);
            st.execute("CREATE DATABASE idmig_test_" + db);
        }
        try (Connection c = connect("idmig_test_" + db); Statement st = c.createStatement()) {
            st.execute(Files.readString(REPO.resolve("conf/schema.sql")));
            st.execute(rows);
        }
    }

    private Run run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dwebnms.rootdir=working", "-cp", REPO.resolve("target/classes") + File.pathSeparator + REPO.resolve("target/lib/*"),
                IdMigration.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        return new Run(process.waitFor(), out);
    }

    private void assertRun(int exit, String message, String... args) throws Exception {
        Run run = run(args);
        assertEquals(exit, run.exit(), run.out());
        assertTrue(run.out().contains(message), run.out());
    }

    // Rows as "a,b;c,d;"
    private static String rows(String db, String query) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Connection c = connect("idmig_test_" + db); ResultSet rs = c.createStatement().executeQuery(query)) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= columns; i++) {
                    rows.append(rs.getString(i)).append(i < columns ? "," : ";");
                }
            }
        }
        return rows.toString();
    }

    private String log(String name) throws Exception {
        return Files.readString(home.resolve("logs/Migration/" + name));
    }

    private static final String RENAMED_TABLES = "select table_name from information_schema.tables where table_name ~ '^am_(args_)?[0-9]' order by 1";

    @Test
    void movesEveryIdOfTheServerToTheNewBlock() throws Exception {
        setUp("job1", "AAM_STANDALONE", 2, SERVER_ROWS);
        assertRun(0, "Id Migration completed successfully", "3");

        assertEquals("5,group,HAI;30000001,c1,MyType_3;30000002,host5,Linux;30000003,c2,MyType_3;", rows("job1", "select RESOURCEID, RESOURCENAME, TYPE from AM_ManagedObject order by 1"));
        assertEquals("5,30000002;30000002,30000001;", rows("job1", "select * from AM_PARENTCHILDMAPPER order by 1"));
        // Alert ids are renumbered from the new base, AUDITID from 5 times it
        assertEquals("30000001,30000001;30000002,30000002;", rows("job1", "select ID, SOURCE from Alert order by 1"));
        assertEquals("150000001;", rows("job1", "select * from AM_AUDIT_CHANGES_2024"));
        assertEquals("30000010,MyType_3;", rows("job1", "select TYPEID, TYPENAME from AM_MONITOR_TYPES"));
        assertEquals("700,Linux;30000100,MyType_3;", rows("job1", "select * from AM_ATTRIBUTES order by 1"));
        assertEquals("30000042,{\"id\":30000042};", rows("job1", "select DISCOVERYID, DISCOVERYDETAILS from DISCOVERYINFO"));
        assertEquals("3;", rows("job1", "select * from AM_HD_SETTINGS"));
        assertEquals("30000002,700;", rows("job1", "select * from AM_MinMaxAvgData"));
        assertEquals("30000002;", rows("job1", "select * from AM_RAWDATA_1"));

        assertEquals("am_30000001_minmaxavgdata;am_30000003_minmaxavgdata;am_args_30000001;am_args_30000003;", rows("job1", RENAMED_TABLES));
        assertEquals("30000001,30000100;", rows("job1", "select * from am_30000001_minmaxavgdata"));
        assertEquals("30000001;", rows("job1", "select * from am_args_30000001"));
        assertEquals("700,AM_MinMaxAvgData;30000100,AM_30000001_MinMaxAvgData;30000101,AM_30000003_MinMaxAvgData;", rows("job1", "select ATTRIBUTEID, ARCHIVEDDATA_TABLENAME from AM_ATTRIBUTES_EXT order by 1"));
        assertEquals("MyType_3,AM_30000001_MinMaxAvgData;MyType_3,AM_30000003_MinMaxAvgData;", rows("job1", "select * from AM_Custom_Archival_Mapping order by 2"));

        assertEquals("20000000,30000000,COMPLETED;", rows("job1", "select FROM_SERVERID, TO_SERVERID, STATUS from ID_MIGRATION_STATUS"));
        String verified = log("verifiedResult.txt");
        assertTrue(verified.contains("am_args_30000001\t|\tRESOURCEID\t|\tMin ID : 30000001  Max ID : 30000001\t|\tMigrated Properly"), verified);
        assertFalse(verified.contains("Not Migrated"), verified);
    }

    @Test
    void movesToABlockFrom43AndTheListedArgsListAndScriptColumns() throws Exception {
        setUp("high", "AAM_STANDALONE", 2, SERVER_ROWS
                + "ALTER TABLE AM_ARGS_20000001 ADD \"ChildId\" VARCHAR(20); UPDATE AM_ARGS_20000001 SET \"ChildId\"='20000005';"
                + "ALTER TABLE AM_ARGS_20000009 ADD \"ChildId\" VARCHAR(20); INSERT INTO AM_ARGS_20000009 VALUES (20000009, '20000001');"
                + "CREATE TABLE AM_GROUP_MEMBERS (MEMBERS VARCHAR(100)); INSERT INTO AM_GROUP_MEMBERS VALUES ('20000001,20000005'), ('5,20000009');"
                + "CREATE TABLE AM_SCRIPT_DATA_20000001 (RESOURCEID BIGINT); INSERT INTO AM_SCRIPT_DATA_20000001 VALUES (20000001);"
                + "CREATE TABLE AM_SCRIPT_DATA_5 (RESOURCEID BIGINT); INSERT INTO AM_SCRIPT_DATA_5 VALUES (5);"
                + "INSERT INTO AM_ATTRIBUTES_EXT (ATTRIBUTEID, DATATABLE) VALUES (701, 'am_script_data_20000001'), (702, 'am_script_data_5');");
        Files.writeString(home.resolve("working/conf/AM_ID_Migration_TableQueries.conf"), "INSERT INTO ID_MIGRATION_TABLE_STATUS VALUES ('AM_ARGS_','ChildId','DYNAMIC','MO','','YES');\n"
                + "INSERT INTO ID_MIGRATION_TABLE_STATUS VALUES ('AM_GROUP_MEMBERS','MEMBERS','SCHEMA','MO_SPLIT','','YES');\n"
                + "INSERT INTO ID_MIGRATION_TABLE_STATUS VALUES ('AM_SCRIPT_DATA_','RESOURCEID','DYNAMIC','MO','','NO');\n", StandardOpenOption.APPEND);
        assertRun(0, "Id Migration completed successfully", "43");

        // AUDITID moves to 5 times the new base, past the int range
        assertEquals("2150000001;", rows("high", "select * from AM_AUDIT_CHANGES_2024"));
        assertTrue(log("verifiedResult.txt").contains("am_audit_changes_2024\t|\tAUDITID\t|\tMin ID : 2150000001  Max ID : 2150000001\t|\tMigrated Properly"));
        assertEquals("430000001,430000002;430000003,430000001;", rows("high", "select * from am_args_430000001 union all select * from am_args_430000003 order by 1"));
        assertEquals("430000001,430000002;5,430000003;", rows("high", "select * from AM_GROUP_MEMBERS order by 1"));
        // The data table of resource 5, which keeps its id, keeps its name
        assertEquals("701,am_script_data_430000001;702,am_script_data_5;", rows("high", "select ATTRIBUTEID, DATATABLE from AM_ATTRIBUTES_EXT where ATTRIBUTEID > 700 and ATTRIBUTEID < 1000 order by 1"));
        assertEquals("COMPLETED;", rows("high", "select STATUS from ID_MIGRATION_STATUS"));
    }

    @Test
    void configOnlyKeepsRawAndReportDataButMovesConfigurationDown() throws Exception {
        setUp("config", "AAM_STANDALONE", 2, SERVER_ROWS);
        assertRun(0, "Id Migration completed successfully", "1", "--config");

        assertEquals("5;10000001;10000002;10000003;", rows("config", "select RESOURCEID from AM_ManagedObject order by 1"));
        assertEquals("700;10000100;", rows("config", "select ATTRIBUTEID from AM_ATTRIBUTES order by 1"));
        assertEquals("am_10000001_minmaxavgdata;am_10000003_minmaxavgdata;am_args_10000001;am_args_10000003;", rows("config", RENAMED_TABLES));
        assertEquals("10000001;", rows("config", "select * from am_args_10000001"));
        // Raw and report data keep their ids; raw tables are listed for truncation
        assertEquals("20000005;", rows("config", "select * from AM_RAWDATA_1"));
        assertEquals("20000005,700;", rows("config", "select * from AM_MinMaxAvgData"));
        assertEquals("20000001,20000100;", rows("config", "select * from am_10000001_minmaxavgdata"));
        assertTrue(log("strayEntries.log.0").contains("Truncate table am_rawdata_1"));
        assertEquals("COMPLETED;", rows("config", "select STATUS from ID_MIGRATION_STATUS"));
    }

    @Test
    void adminServerMovesAManagedServerThroughItsCopiedMapping() throws Exception {
        setUp("admin", "AAM", 1, "INSERT INTO AM_MAS_SERVER VALUES (20000000), (30000000), (70000000);"
                + "INSERT INTO AM_ManagedObject (RESOURCEID) VALUES (5), (20000001), (20000005), (70000001);"
                + "INSERT INTO AM_PARENTCHILDMAPPER VALUES (5, 20000005), (5, 70000001);"
                + "CREATE TABLE AM_ARGS_20000001 (RESOURCEID BIGINT); INSERT INTO AM_ARGS_20000001 VALUES (20000001);");
        assertRun(1, "Given Managed server id is not exist in Admin server", "4", "3");
        assertRun(1, "Given new server id is already exist in Admin server", "2", "7");
        assertRun(1, "NEW_SERVERID_MAPPING data is not updated in Admin database", "2", "8");
        assertEquals("NOTSTARTED;", rows("admin", "select STATUS from ID_MIGRATION_STATUS"));

        // NEW_SERVERID_MAPPING as copied from the managed server after it moved from block 2 to 8
        try (Connection c = connect("idmig_test_admin"); Statement st = c.createStatement()) {
            st.execute("ALTER TABLE NEW_SERVERID_MAPPING ADD COLUMN MigrationID BIGINT;"
                    + "INSERT INTO NEW_SERVERID_MAPPING VALUES (20000001, 80000001), (20000005, 80000002)");
        }
        assertRun(1, "User migration id input data is not matched with data loaded in NEW_SERVERID_MAPPING", "2", "4");
        assertEquals("5;20000001;20000005;70000001;", rows("admin", "select RESOURCEID from AM_ManagedObject order by 1"));

        assertRun(0, "Id Migration completed successfully", "2", "8");
        assertEquals("5;70000001;80000001;80000002;", rows("admin", "select RESOURCEID from AM_ManagedObject order by 1"));
        // The first id of the next block belongs to server 3
        assertEquals("30000000;70000000;80000000;", rows("admin", "select * from AM_MAS_SERVER order by 1"));
        assertEquals("5,70000001;5,80000002;", rows("admin", "select * from AM_PARENTCHILDMAPPER order by 2"));
        assertEquals("80000001;", rows("admin", "select * from am_args_80000001"));
        assertEquals("COMPLETED;", rows("admin", "select STATUS from ID_MIGRATION_STATUS where ENDTIME > 0 order by STARTTIME desc limit 1"));
    }

    @Test
    void refusesTheMistakesItChecks() throws Exception {
        setUp("checks", "AAM_STANDALONE", 2, "INSERT INTO AM_ManagedObject (RESOURCEID) VALUES (20000001);");
        assertRun(0, "The input value should be any value between 1 to 100", "0");
        assertRun(0, "The input value should be any value between 1 to 100", "101");
        assertRun(0, "Give the valid input id to migrate server.", "abc");
        assertRun(0, "Given ID to migrate is same as existing ID", "2");
        // A server running on this database leaves working/am.lock
        Files.createFile(home.resolve("working/am.lock"));
        assertRun(1, "Database is currently in use", "3");
        Files.delete(home.resolve("working/am.lock"));
        writeServerProps("AAM_STANDALONE", 4);
        assertRun(1, "ID range mismatch in database and AMServer.properties file", "5");
        assertEquals("20000001;", rows("checks", "select RESOURCEID from AM_ManagedObject"));
        assertEquals("", rows("checks", "select * from ID_MIGRATION_STATUS"));

        // A dynamic table whose name does not end in a resource id fails the run
        writeServerProps("AAM_STANDALONE", 2);
        try (Connection c = connect("idmig_test_checks"); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE AM_ARGS_20000001_OLD (RESOURCEID BIGINT)");
        }
        assertRun(1, "Migration not completed", "3");
        assertEquals("FAILED;", rows("checks", "select STATUS from ID_MIGRATION_STATUS"));
        assertEquals("20000001;", rows("checks", "select RESOURCEID from AM_ManagedObject"));
    }
}
