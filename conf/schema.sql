-- Tables of the server's PostgreSQL database that this repository's code reads or writes.
-- Load with: psql -h 127.0.0.1 -U amuser -d amdb -f conf/schema.sql

-- Monitors of the server
CREATE TABLE AM_ManagedObject (
    RESOURCEID BIGINT PRIMARY KEY,
    RESOURCENAME VARCHAR(255),
    DISPLAYNAME VARCHAR(255),
    TYPE VARCHAR(100),
    DESCRIPTION VARCHAR(255)
);

-- ID migration

-- Prometheus monitors

-- CMDB sync
