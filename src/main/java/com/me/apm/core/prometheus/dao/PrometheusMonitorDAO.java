/*
 * Reads and writes rows of the AM_PROMETHEUS_DISCOVERED_MONITORS table, which describe discovered
 * monitors identified by Prometheus id, job and instance, together with their resource id, status,
 * type and scrape URL. Each reader binds its filters to a prepared statement from AMConnectionPool
 * and copies every row into a new PrometheusMonitor, turning the stored status number back into
 * its PrometheusMOStatus name. It then closes the result set and statement in a finally block.
 * Writes run against the local table, and deletes and updates on a managed server also pass an
 * equivalent literal SQL statement, narrowed by this server's MASID and quoted through
 * escapeQuotes, to EnterpriseUtil.addUpdateQueryToFile. Every public method except
 * isScrapeUrlAlreadyExists prints the stack trace and rethrows failures as a PrometheusException
 * carrying an error code and context values.
 */
package com.me.apm.core.prometheus.dao;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.me.apm.core.prometheus.PrometheusErrorCode;
import com.me.apm.core.prometheus.PrometheusException;
import com.me.apm.core.prometheus.PrometheusMOStatus;
import com.me.apm.core.prometheus.model.PrometheusMonitor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields, so instances share no state and all data lives in the database table.
 */
public class PrometheusMonitorDAO {

    /**
     * get list of all prometheus entity
     * that has form monitor cuurent status, monitor type
     *
     * @param prometheusId
     * @param motype
     * @return
     *
     * @throws PrometheusException
     */
    public List<PrometheusMonitor> getMonitorsOfTypeAndStatus(long prometheusId, String motype, PrometheusMOStatus status) {
        // Stays null until the query has run; on success the method returns a list, which is empty
        // when no row matches.
        List<PrometheusMonitor> lstPromMonitor = null;
        // Holds the row being mapped so the exception can record the last model built; it is still
        // null if the failure comes before the first row.
        PrometheusMonitor promModel = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // All three filters are always applied, so status must be non-null: status.getValue()
            // below is called unchecked, and the NullPointerException would be wrapped as a fetch
            // error.
            ps = AMConnectionPool.getPreparedStatement("SELECT * FROM AM_PROMETHEUS_DISCOVERED_MONITORS WHERE PROM_ID = ? AND MONITOR_TYPE = ? AND MONITOR_STATUS = ?"); //NO I18N
            ps.setLong(1, prometheusId);
            ps.setString(2, motype);
            // MONITOR_STATUS stores the enum's numeric value, not its name.
            ps.setInt(3, status.getValue());
            rs = AMConnectionPool.executeQuery(ps);
            lstPromMonitor = new ArrayList<>();
            while (rs.next()) {
                promModel = new PrometheusMonitor();
                promModel.setJob(rs.getString("JOB")); //NO I18N
                promModel.setInstance(rs.getString("INSTANCE")); //NO I18N
                promModel.setResourceid(rs.getLong("RESOURCEID")); //NO I18N
                promModel.setPrometheusId(rs.getLong("PROM_ID")); //NO I18N
                // The stored integer is mapped back through PrometheusMOStatus.get and kept in its
                // string form; this reader sets neither MASID nor SCRAPEURL on the model.
                promModel.setStatus(PrometheusMOStatus.get(rs.getInt("MONITOR_STATUS")).toString()); //NO I18N
                promModel.setType(rs.getString("MONITOR_TYPE")); //NO I18N
                lstPromMonitor.add(promModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, whether from SQL or from mapping a row, is wrapped with the query
            // inputs and the last model built.
            throw new PrometheusException(
                    PrometheusErrorCode.PROMETHEUS_MONITOR_FETCH_ERROR
                            .setInfo("methodName", "getMonitorsOfStatus")
                            .setInfo("prometheusId", prometheusId)
                            .setInfo("status", status)
                            .setInfo("motype", motype)
                            .setInfo("ExceptionMonitorObject", promModel),
                    e);
        } finally {
            // Runs on both the normal and the exception path, so the pooled statement is released
            // even when the fetch error is thrown.
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return lstPromMonitor;
    }

    /**
     * get list of all prometheus entity
     * that has form current status with given ma id
     *
     * @param prometheusId
     * @param masId
     * @param status
     * @return
     *
     * @throws PrometheusException
     */
    public List<PrometheusMonitor> getMonitorsOfStatus(long prometheusId, int masId, PrometheusMOStatus status) {
        List<PrometheusMonitor> lstPromMonitor = null;
        PrometheusMonitor promModel = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        // Next placeholder to bind; it advances only for filters that were actually appended, so
        // the bind order below must mirror the append order above.
        int paramIndex = 1;
        try {
            StringBuilder query = new StringBuilder("SELECT * FROM AM_PROMETHEUS_DISCOVERED_MONITORS WHERE PROM_ID = ?"); //NO I18N
            // A null status drops the status filter and returns rows of every status for this
            // Prometheus id.
            if (status != null) {
                query.append(" AND MONITOR_STATUS = ?"); //NO I18N
            }
            // A masId of zero or below means no MASID filter. For example, status ADDED with masId
            // 0 gives PROM_ID = ? AND MONITOR_STATUS = ? with two parameters, while a null status
            // with masId 3 gives PROM_ID = ? AND MASID = ? with 3 bound at index 2.
            if (masId > 0) {
                query.append(" AND MASID = ?"); //NO I18N
            }
            ps = AMConnectionPool.getPreparedStatement(query.toString());
            ps.setLong(paramIndex++, prometheusId);
            if (status != null) {
                ps.setInt(paramIndex++, status.getValue());
            }
            if (masId > 0) {
                ps.setInt(paramIndex++, masId);
            }
            rs = AMConnectionPool.executeQuery(ps);
            lstPromMonitor = new ArrayList<>();
            while (rs.next()) {
                promModel = new PrometheusMonitor();
                promModel.setJob(rs.getString("JOB")); //NO I18N
                promModel.setInstance(rs.getString("INSTANCE")); //NO I18N
                promModel.setPrometheusId(rs.getLong("PROM_ID")); //NO I18N
                promModel.setStatus(PrometheusMOStatus.get(rs.getInt("MONITOR_STATUS")).toString()); //NO I18N
                promModel.setType(rs.getString("MONITOR_TYPE")); //NO I18N
                // This is the only reader in the class that copies MASID onto the model.
                promModel.setMasid(rs.getInt("MASID"));//NO I18N
                promModel.setScrapeUrl(rs.getString("SCRAPEURL")); //NO I18N
                long resourceid = rs.getLong("RESOURCEID"); //NO I18N
                promModel.setResourceid(resourceid);
                // The display name costs one extra DBUtil lookup per row, and it is fetched only
                // when ADDED was requested. A null status never equals ADDED, so displayName stays
                // unset in that case.
                if (PrometheusMOStatus.ADDED.equals(status)) {
                    // The resource id is passed as its decimal string, for example 1001 becomes
                    // "1001".
                    String displayname = DBUtil.getDisplaynameforResourceID(String.valueOf(resourceid));
                    promModel.setDisplayName(displayname);
                }
                lstPromMonitor.add(promModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The failure context records prometheusId, status and the last model; masId is not
            // included.
            throw new PrometheusException(
                    PrometheusErrorCode.PROMETHEUS_MONITOR_FETCH_ERROR
                            .setInfo("methodName", "getMonitorsOfStatus")
                            .setInfo("prometheusId", prometheusId)
                            .setInfo("status", status)
                            .setInfo("ExceptionMonitorObject", promModel),
                    e);
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return lstPromMonitor;
    }

    /**
     * get list of all monitor entities
     * with prometheus id and type
     * @param prometheusId
     * @param type
     * @return
     *
     * @throws PrometheusException
     */
    public List<PrometheusMonitor> getMonitorsOfType(long prometheusId, String type) {
        List<PrometheusMonitor> lstPromMonitor = null;
        PrometheusMonitor promModel = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // RESOURCEID != -1 leaves out rows whose resource id is -1; status is not filtered, so
            // rows of every status with another resource id come back.
            ps = AMConnectionPool.getPreparedStatement("SELECT * FROM AM_PROMETHEUS_DISCOVERED_MONITORS WHERE PROM_ID = ? AND MONITOR_TYPE = ? AND RESOURCEID != -1"); //NO I18N
            ps.setLong(1, prometheusId);
            ps.setString(2, type);
            rs = AMConnectionPool.executeQuery(ps);
            lstPromMonitor = new ArrayList<>();
            while (rs.next()) {
                promModel = new PrometheusMonitor();
                promModel.setJob(rs.getString("JOB")); //NO I18N
                promModel.setInstance(rs.getString("INSTANCE")); //NO I18N
                promModel.setResourceid(rs.getLong("RESOURCEID")); //NO I18N
                promModel.setPrometheusId(rs.getLong("PROM_ID")); //NO I18N
                promModel.setStatus(PrometheusMOStatus.get(rs.getInt("MONITOR_STATUS")).toString()); //NO I18N
                promModel.setType(rs.getString("MONITOR_TYPE")); //NO I18N
                // This reader copies the scrape URL but not MASID.
                promModel.setScrapeUrl(rs.getString("SCRAPEURL")); //NO I18N
                lstPromMonitor.add(promModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new PrometheusException(
                    PrometheusErrorCode.PROMETHEUS_MONITOR_FETCH_ERROR
                            .setInfo("methodName", "getMonitorsOfStatus")
                            .setInfo("PrometheusId", prometheusId)
                            .setInfo("motype", type)
                            .setInfo("ExceptionMonitorObject", promModel),
                    e);
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return lstPromMonitor;
    }

    /**
     * get all monitor entities
     *
     * @return
     *
     * @throws PrometheusException
     */
    public List<PrometheusMonitor> getAllMonitors() {
        List<PrometheusMonitor> lstPromMonitor = null;
        PrometheusMonitor promModel = null;

        ResultSet rs = null;
        try {
            // No parameters are needed, so a plain statement goes through executeQueryStmt. The
            // whole table is read across every Prometheus id and server.
            rs = AMConnectionPool.executeQueryStmt("SELECT * FROM AM_PROMETHEUS_DISCOVERED_MONITORS"); //NO I18N
            lstPromMonitor = new ArrayList<>();
            while (rs.next()) {
                promModel = new PrometheusMonitor();
                promModel.setJob(rs.getString("JOB")); //NO I18N
                promModel.setInstance(rs.getString("INSTANCE")); //NO I18N
                promModel.setResourceid(rs.getLong("RESOURCEID")); //NO I18N
                promModel.setPrometheusId(rs.getLong("PROM_ID")); //NO I18N
                promModel.setType(rs.getString("MONITOR_TYPE")); //NO I18N
                promModel.setStatus(PrometheusMOStatus.get(rs.getInt("MONITOR_STATUS")).toString()); //NO I18N
                promModel.setScrapeUrl(rs.getString("SCRAPEURL")); //NO I18N
                lstPromMonitor.add(promModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new PrometheusException(
                    PrometheusErrorCode.PROMETHEUS_MONITOR_FETCH_ERROR
                            .setInfo("methodName", "getAllMonitors")
                            .setInfo("ExceptionMonitorObject", promModel),
                    e);
        } finally {
            // Only a result set was obtained in this method, so that is all that is closed here.
            AMConnectionPool.closeResultSet(rs);
        }
        return lstPromMonitor;
    }

    /**
     * get all prometheus monitor details with given id
     *
     * @param prometheusId
     * @return
     *
     * @throws PrometheusException
     */
    public List<PrometheusMonitor> getAllMonitors(long prometheusId) {
        List<PrometheusMonitor> lstPromMonitor = null;
        PrometheusMonitor promModel = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Uses the same mapping as getAllMonitors() but limits it to one Prometheus id, with
            // no status, type or resource filter.
            ps = AMConnectionPool.getPreparedStatement("SELECT * FROM AM_PROMETHEUS_DISCOVERED_MONITORS WHERE PROM_ID = ?"); //NO I18N
            ps.setLong(1, prometheusId);
            rs = AMConnectionPool.executeQuery(ps);
            lstPromMonitor = new ArrayList<>();
            while (rs.next()) {
                promModel = new PrometheusMonitor();
                promModel.setJob(rs.getString("JOB")); //NO I18N
                promModel.setInstance(rs.getString("INSTANCE")); //NO I18N
                promModel.setResourceid(rs.getLong("RESOURCEID")); //NO I18N
                promModel.setPrometheusId(rs.getLong("PROM_ID")); //NO I18N
                promModel.setType(rs.getString("MONITOR_TYPE")); //NO I18N
                promModel.setStatus(PrometheusMOStatus.get(rs.getInt("MONITOR_STATUS")).toString()); //NO I18N
                promModel.setScrapeUrl(rs.getString("SCRAPEURL")); //NO I18N
                lstPromMonitor.add(promModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new PrometheusException(
                    PrometheusErrorCode.PROMETHEUS_MONITOR_FETCH_ERROR
                            .setInfo("methodName", "getAllMonitors(id)")
                            .setInfo("PrometheusId", prometheusId)
                            .setInfo("ExceptionMonitorObject", promModel),
                    e);
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return lstPromMonitor;
    }

    /**
     * get prometheus monitor entity based
     * on resource id list
     * @param resourceIDs
     * @return
     * @throws com.me.apm.core.prometheus.PrometheusException
     */
    public List<PrometheusMonitor> getMonitors(List<String> resourceIDs) {
        List<PrometheusMonitor> lstPromMonitor = null;
        PrometheusMonitor promModel = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        int paramIndex = 1;
        try {
            // DBQueryUtil.getQuestionMarkForIN supplies the IN placeholders for
            // resourceIDs.size(), and the loop below binds exactly one value per id, so the two
            // counts must agree. A null list fails at size() and is wrapped as a fetch error like
            // any other exception.
            ps = AMConnectionPool.getPreparedStatement("SELECT * FROM AM_PROMETHEUS_DISCOVERED_MONITORS WHERE RESOURCEID IN (" + DBQueryUtil.getQuestionMarkForIN(resourceIDs.size()) + ")"); //NO I18N
            for (String resid : resourceIDs) {
                // Ids arrive as strings and are parsed here. A non-numeric id such as "12a" throws
                // NumberFormatException, which the catch turns into a fetch error before any query
                // runs.
                ps.setLong(paramIndex++, Long.parseLong(resid));
            }
            rs = AMConnectionPool.executeQuery(ps);
            lstPromMonitor = new ArrayList<>();
            // Rows come back in database order, not in the order of resourceIDs, and an id listed
            // twice still matches its rows only once.
            while (rs.next()) {
                promModel = new PrometheusMonitor();
                promModel.setJob(rs.getString("JOB")); //NO I18N
                promModel.setInstance(rs.getString("INSTANCE")); //NO I18N
                promModel.setResourceid(rs.getLong("RESOURCEID")); //NO I18N
                promModel.setPrometheusId(rs.getLong("PROM_ID")); //NO I18N
                promModel.setType(rs.getString("MONITOR_TYPE")); //NO I18N
                promModel.setStatus(PrometheusMOStatus.get(rs.getInt("MONITOR_STATUS")).toString()); //NO I18N
                promModel.setScrapeUrl(rs.getString("SCRAPEURL")); //NO I18N
                lstPromMonitor.add(promModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new PrometheusException(
                    PrometheusErrorCode.PROMETHEUS_MONITOR_FETCH_ERROR
                            .setInfo("methodName", "getMonitor")
                            .setInfo("ResourceIDs", resourceIDs)
                            .setInfo("ExceptionMonitorObject", promModel),
                    e);
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return lstPromMonitor;
    }

    /**
     * Get prometheus monitor entity based on the
     * given resource id
     * @param resourceId
     * @return
     * @throws com.me.apm.core.prometheus.PrometheusException
     */
    public PrometheusMonitor getMonitor(long resourceId) {
        // Stays null until a row is found; the method either returns a filled model or throws.
        PrometheusMonitor promModel = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = AMConnectionPool.getPreparedStatement("SELECT * FROM AM_PROMETHEUS_DISCOVERED_MONITORS WHERE RESOURCEID = ?"); //NO I18N
            ps.setLong(1, resourceId);
            rs = AMConnectionPool.executeQuery(ps);
            // Only the first matching row is read, and any further rows with the same resource id
            // are ignored.
            if (rs.next()) {
                promModel = new PrometheusMonitor();
                // The resource id is taken from the argument rather than from the row, since the
                // WHERE clause makes them equal.
                promModel.setResourceid(resourceId);
                promModel.setPrometheusId(rs.getLong("PROM_ID")); //NO I18N
                promModel.setInstance(rs.getString("INSTANCE")); //NO I18N
                promModel.setJob(rs.getString("JOB")); //NO I18N
                promModel.setType(rs.getString("MONITOR_TYPE")); //NO I18N
                promModel.setStatus(PrometheusMOStatus.get(rs.getInt("MONITOR_STATUS")).toString()); //NO I18N
                promModel.setScrapeUrl(rs.getString("SCRAPEURL")); //NO I18N
            } else {
                // This not-found exception is thrown inside the try, so the catch below also
                // receives it: PrometheusException is unchecked, because these methods declare no
                // throws. It is rethrown as PROMETHEUS_MONITOR_FETCH_ERROR with the not-found
                // exception as its cause, so callers testing for not-found must inspect the cause.
                throw new PrometheusException(
                        PrometheusErrorCode.PROMETHEUS_MONITOR_NOT_FOUND
                                .setInfo("methodName", "getMonitor")
                                .setInfo("ResourceID", resourceId));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new PrometheusException(
                    PrometheusErrorCode.PROMETHEUS_MONITOR_FETCH_ERROR
                            .setInfo("methodName", "getMonitor")
                            .setInfo("ResourceID", resourceId),
                    e);
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return promModel;
    }

    /**
     * check the scrape url is already exists in db or not
     * @param prometheusId
     * @param scrapeurl
     * @return
     */
    public boolean isScrapeUrlAlreadyExists(long prometheusId, String scrapeurl) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Defaults to false, which is also what callers receive when the query fails.
        boolean toReturn = false;
        try {
            // The match is exact and limited to one Prometheus id, so the same URL under another
            // id does not count.
            ps = AMConnectionPool.getPreparedStatement("SELECT SCRAPEURL FROM AM_PROMETHEUS_DISCOVERED_MONITORS WHERE PROM_ID = ? AND SCRAPEURL = ?"); //NO I18N
            ps.setLong(1, prometheusId);
            ps.setString(2, scrapeurl);
            rs = AMConnectionPool.executeQuery(ps);
            // Only the existence of a row matters; the selected value is never read.
            if (rs.next()) {
                toReturn = true;
            }
        } catch (Exception e) {
            // Unlike the other methods, this one logs and swallows failures instead of rethrowing
            // them.
            AMLog.debug("PrometheusMonitorDAO :: Exception in isScrapeUrlAlreadyExists :: Message : " + e.getMessage());
            e.printStackTrace();
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return toReturn;
    }

    /**
     * Delete monitor entity based on the given resource id
     * @param resourceid
     * @throws PrometheusException
     */
    public void deleteMonitor(long resourceid) {
        PreparedStatement ps = null;

        try {
            // The local delete removes every row with this resource id, whatever its MASID or
            // Prometheus id.
            ps = AMConnectionPool.getPreparedStatement("DELETE FROM AM_PROMETHEUS_DISCOVERED_MONITORS WHERE RESOURCEID = ?"); //NO I18N
            ps.setLong(1, resourceid);
            AMConnectionPool.executeUpdateStmt(ps);
            // On a managed server the delete is also recorded as literal SQL, narrowed by this
            // server's MASID. The local delete has already run by then, so a failure while writing
            // the file still raises a delete error even though the local row is gone.
            if (EnterpriseUtil.isManagedServer()) {
                // Both values are numbers and are concatenated unquoted. For resource id 1001 on
                // server index 2 the text ends in WHERE RESOURCEID = 1001 AND MASID = 2.
                String deleteMOQuery = "DELETE FROM AM_PROMETHEUS_DISCOVERED_MONITORS WHERE RESOURCEID = " + resourceid + " AND MASID = " + EnterpriseUtil.getManagedServerIndex(); //NO I18N
                EnterpriseUtil.addUpdateQueryToFile(deleteMOQuery);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new PrometheusException(
                    PrometheusErrorCode.PROMETHEUS_MONITOR_DELETE_ERROR
                            .setInfo("methodName", "deleteMonitor(resid)")
                            .setInfo("Resourceid", resourceid),
                    e);
        } finally {
            // This method opens only a statement and never a result set, so that is all that needs
            // closing.
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /**
     * delete prometheus entity from db
     *
     * @param monitor
     * @param status
     * @throws com.me.apm.core.prometheus.PrometheusException
     */
    public void deleteMonitor(PrometheusMonitor monitor, PrometheusMOStatus status) {
        PreparedStatement ps = null;
        try {
            StringBuilder deleteQuery = new StringBuilder();
            // Rows are matched by Prometheus id, job and instance; monitor type and resource id
            // are not considered.
            deleteQuery.append("DELETE FROM AM_PROMETHEUS_DISCOVERED_MONITORS WHERE PROM_ID = ? AND JOB = ? AND INSTANCE = ?"); //NO I18N
            // A null status deletes the matching rows of every status; otherwise only rows with
            // that status value are deleted.
            if (status != null) {
                deleteQuery.append(" AND MONITOR_STATUS = ?"); //NO I18N
            }
            ps = AMConnectionPool.getPreparedStatement(deleteQuery.toString());
            ps.setLong(1, monitor.getPrometheusId());
            ps.setString(2, monitor.getJob());
            ps.setString(3, monitor.getInstance());
            if (status != null) {
                // Index 4 exists only when the status clause was appended above, so this guard
                // must stay in step with that one.
                ps.setInt(4, status.getValue());
            }
            AMConnectionPool.executeUpdateStmt(ps);
            if (EnterpriseUtil.isManagedServer()) {
                // The file copy repeats the same filters as a literal statement and adds this
                // server's MASID. Text values pass through escapeQuotes and are wrapped in single
                // quotes, so an instance host's:9100 is written as 'host''s:9100'.
                StringBuilder deleteMOQuery = new StringBuilder("DELETE FROM AM_PROMETHEUS_DISCOVERED_MONITORS WHERE ") //NO I18N
                        .append("PROM_ID = ").append(monitor.getPrometheusId()).append(" AND ") //NO I18N
                        .append("MASID = ").append(EnterpriseUtil.getManagedServerIndex()) //NO I18N
                        .append(" AND ").append("JOB = '").append(escapeQuotes(monitor.getJob())).append("' AND ") //NO I18N
                        .append("INSTANCE = '").append(escapeQuotes(monitor.getInstance())).append("'"); //NO I18N
                if (status != null) {
                    // The status value is numeric and is appended without quotes, for example
                    // MONITOR_STATUS = 2.
                    deleteMOQuery.append(" AND MONITOR_STATUS = ").append(status.getValue());
                }
                EnterpriseUtil.addUpdateQueryToFile(deleteMOQuery.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new PrometheusException(
                    PrometheusErrorCode.PROMETHEUS_MONITOR_DELETE_ERROR
                            .setInfo("methodName", "deleteMonitor(monitor)")
                            .setInfo("monitorObject", monitor),
                    e);
        } finally {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /**
     * save the prometheus monitor entity
     * @param monitor
     * @throws com.me.apm.core.prometheus.PrometheusException
     */
    public void saveMonitor(PrometheusMonitor monitor) {
        PreparedStatement ps = null;
        // Placeholders are bound in sequence, so the setter order below must follow the column
        // list of the INSERT.
        int paramIndex = 1;
        try {
            ps = AMConnectionPool.getPreparedStatement(
                    "INSERT INTO AM_PROMETHEUS_DISCOVERED_MONITORS "
                    + "(RESOURCEID, MASID, MONITOR_STATUS, PROM_ID, MONITOR_TYPE, JOB, INSTANCE, SCRAPEURL, CREATIONTIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"); //NO I18N
            ps.setLong(paramIndex++, monitor.getResourceid());
            // MASID comes from this server's index rather than from the model, so the inserted row
            // is always tagged with the server that runs the insert.
            long masId = EnterpriseUtil.getManagedServerIndex();
            ps.setLong(paramIndex++, masId);
            // The model keeps its status as a string, and PrometheusMOStatus.getValue converts it
            // to the number stored in MONITOR_STATUS.
            ps.setInt(paramIndex++, PrometheusMOStatus.getValue(monitor.getStatus()));
            ps.setLong(paramIndex++, monitor.getPrometheusId());
            ps.setString(paramIndex++, monitor.getType());
            ps.setString(paramIndex++, monitor.getJob());
            ps.setString(paramIndex++, monitor.getInstance());
            ps.setString(paramIndex++, monitor.getScrapeUrl());
            // CREATIONTIME is the insert moment in epoch milliseconds; none of the readers in this
            // class copy it back onto the model.
            ps.setLong(paramIndex++, System.currentTimeMillis()); //CREATIONTIME
            // Inserts write no managed-server file query, so only the local table receives the
            // row.
            AMConnectionPool.executeUpdateStmt(ps);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PrometheusException(
                    PrometheusErrorCode.PROMETHEUS_MONITOR_CREATE_ERROR
                            .setInfo("methodName", "saveMonitor(monitor)")
                            .setInfo("monitorObject", monitor),
                    e);
        } finally {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /**
     * update prometheus monitor status
     *
     * @param monitor
     * @throws PrometheusException
     */
    public void updateMonitor(PrometheusMonitor monitor) {
        PreparedStatement ps = null;
        int paramIndex = 1;
        try {
            // The row is located by Prometheus id, type, job and instance, and only resource id,
            // status and scrape URL change; if nothing matches, no row is created.
            ps = AMConnectionPool.getPreparedStatement("UPDATE AM_PROMETHEUS_DISCOVERED_MONITORS SET RESOURCEID = ?, MONITOR_STATUS = ?, SCRAPEURL = ? WHERE PROM_ID = ? AND MONITOR_TYPE = ? AND JOB = ? AND INSTANCE = ?"); //NO I18N
            ps.setLong(paramIndex++, monitor.getResourceid());
            ps.setInt(paramIndex++, PrometheusMOStatus.getValue(monitor.getStatus()));
            // The scrape URL is bound exactly as the model holds it, so a null here overwrites the
            // local column as well.
            ps.setString(paramIndex++, monitor.getScrapeUrl());
            ps.setLong(paramIndex++, monitor.getPrometheusId());
            ps.setString(paramIndex++, monitor.getType());
            ps.setString(paramIndex++, monitor.getJob());
            ps.setString(paramIndex++, monitor.getInstance());
            AMConnectionPool.executeUpdateStmt(ps);
            if (EnterpriseUtil.isManagedServer()) {
                StringBuilder updateMoQuery = new StringBuilder("UPDATE AM_PROMETHEUS_DISCOVERED_MONITORS SET ") //NO I18N
                        .append("RESOURCEID = ").append(monitor.getResourceid()).append(", ") //NO I18N
                        .append("MONITOR_STATUS = ").append(PrometheusMOStatus.getValue(monitor.getStatus())); //NO I18N
                // In the file copy a null scrape URL leaves SCRAPEURL out of the SET list, so that
                // statement keeps the existing URL while the local update above still writes the
                // null.
                if (monitor.getScrapeUrl() != null) {
                    updateMoQuery.append(", ").append("SCRAPEURL = '").append(escapeQuotes(monitor.getScrapeUrl())).append("'"); //NO I18N
                }
                // The file copy's WHERE clause adds this server's MASID to the four keys used
                // locally. For job node, instance a'b:9100 and MASID 2 it reads ... MASID = 2 AND
                // ... JOB = 'node' AND INSTANCE = 'a''b:9100'.
                updateMoQuery.append(" WHERE ").append("PROM_ID = ").append(monitor.getPrometheusId()).append(" AND ") //NO I18N
                        .append("MASID = ").append(EnterpriseUtil.getManagedServerIndex()).append(" AND ") //NO I18N
                        .append("MONITOR_TYPE = '").append(escapeQuotes(monitor.getType())).append("' AND ") //NO I18N
                        .append("JOB = '").append(escapeQuotes(monitor.getJob())).append("' AND ") //NO I18N
                        .append("INSTANCE = '").append(escapeQuotes(monitor.getInstance())).append("'"); //NO I18N
                EnterpriseUtil.addUpdateQueryToFile(updateMoQuery.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new PrometheusException(
                    PrometheusErrorCode.PROMETHEUS_MONITOR_UPDATE_ERROR
                            .setInfo("methodName", "updateMonitor")
                            .setInfo("monitorObject", monitor),
                    e);
        } finally {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /**
     * doubles single quotes so the value can be embedded in a quoted SQL literal
     */
    private static String escapeQuotes(String value) {
        // A value such as it's becomes it''s. Null is returned unchanged, and StringBuilder.append
        // then writes the four letters null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }
}
