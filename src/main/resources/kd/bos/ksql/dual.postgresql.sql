-- The one-row table DUAL of a PostgreSQL data centre, which PostgreSQL does not have: KSQL's connection probe
-- (SELECT 1 FROM DUAL) and the monitor's connection speed test select from it. Loaded by bin/DbLoad.java.
CREATE OR REPLACE VIEW dual AS SELECT 'X'::VARCHAR(1) AS dummy;
