/*
 * SQL Server form of Sequence, where each sequence is a table with a bigint IDENTITY column
 * starting at the given value. The constructor fills the templates: existence checks read
 * SysObjects and the key lookup reads INFORMATION_SCHEMA.KEY_COLUMN_USAGE. The sequence query
 * inserts count rows, returns their identity values and then rolls the inserts back; SQL Server
 * does not reuse identity values after a rollback, so each call still advances the sequence.
 * repairMaxValue moves the seed above the table's maximum with DBCC CHECKIDENT.
 */
package kd.bos.orm.sequence;

import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SqlServer extends Sequence {
	public SqlServer(DBRoute dbRoute) {
		super(dbRoute);
		this.sqlSequenceObjectQuery = "/*dialect*/ Select Count(*) From SysObjects Where xtype='U' And Name=?";
		this.sqlTableQuery = "/*dialect*/ Select Count(*) From SysObjects Where xtype='U' And Name=?";
		
		// %1$s is the sequence name and %2$s the IDENTITY seed, so a start of 100001 makes the
		// first Id 100001; the IF NOT Exists guard makes a repeat call do nothing.
		this.createSql = "/*dialect*/  IF NOT Exists(SELECT 1 FROM SYSOBJECTS WHERE name = '%1$s')"
				+ " BEGIN"
				+ " CREATE TABLE %1$s("
				+ "            \t[Id] [bigint] IDENTITY(%2$s,1) NOT NULL,"
				+ "                [Column1] [int] NOT NULL"
				+ " CONSTRAINT [%3$s] PRIMARY KEY CLUSTERED "
				+ " (\t[Id] ASC"
				+ " )"
				+ ")"
				+ " END";
		// Up to 100 ids are inserted one at a time, each SCOPE_IDENTITY kept in a table variable;
		// larger counts use one set-based insert from a cross join. A savepoint is used when a
		// transaction is already open, so only this work is rolled back.
		this.sqlSequenceQuery = "/*dialect*/ DECLARE @icount INT"
				+ " SET NOCOUNT ON"
				+ " SET @icount=0"
				+ " DECLARE @OutIdTable TABLE (Id BIGINT)"
				+ " DECLARE @lastValue INT"
				+ " DECLARE @trancount int"
				+ " set @trancount=@@TRANCOUNT"
				+ " if @trancount>0"
				+ "    save transaction sp"
				+ " else"
				+ "    begin transaction"
				+ " begin try"
				+ " if ?<=100"
				+ "\tbegin"
				+ "\tWHILE @icount<?"
				+ "\t\tBEGIN"
				+ "    INSERT INTO %1$s"
				+ "            ( Column1 )"
				+ "    VALUES  ( 0  -- Column1 - int"
				+ "            );"
				+ "    INSERT INTO @OutIdTable"
				+ "            ( Id )"
				+ "\t\t\tVALUES  (SCOPE_IDENTITY());"
				+ "    SET @icount=@icount + 1"
				+ "\t\tEND"
				+ "\t\tSELECT id FROM @OutIdTable;"
				+ "\tend"
				+ " else"
				+ "\tbegin"
				+ "\t\tupdate %1$s with(tablock) set Column1=Column1;"
				+ "\t\texec sp_executesql N'insert into %1$s(column1)"
				+ "\t\t\tselect top(?) 1 from master..spt_values x cross join master..spt_values y',N'? int',?=?;"
				+ "\t\tselect id from {0} with(tablock);"
				+ "\tend"
				+ " if @trancount>0"
				+ "    rollback transaction sp"
				+ " else"
				+ "    rollback transaction"
				+ " end try"
				+ " begin catch"
				+ "    if @trancount>0"
				+ "        rollback transaction sp"
				+ "    else"
				+ "        rollback transaction"
				+ "    declare @errmessage nvarchar(4000)"
				+ "    declare @errserverity int"
				+ "    declare @errstate int"
				+ "    select @errmessage=ERROR_MESSAGE(),@errserverity=ERROR_SEVERITY(),@errstate=ERROR_STATE()"
				+ "    raiserror(@errmessage,@errserverity,@errstate)"
				+ " end catch";
		this.sqlPkQuery = "/*dialect*/ SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE  WHERE TABLE_NAME=?";
	}

	@Override
	public void repairMaxValue(String seqName, String tableName, long seqValue) throws SQLException {
		long tableValue = getTableMaxSeq(tableName);
		// Only moves the seed forward: seqValue 120 with table maximum 250 reseeds to 251, while
		// seqValue 300 leaves it unchanged.
		if (seqValue <= tableValue){
			long newValue = tableValue + 1L;

			String sql = String.format("/*dialect*/ DBCC CHECKIDENT (%1$s, RESEED, %2$s)", new Object[] { seqName, Long.valueOf(newValue) });

			DB.execute(this.dbRoute, sql, null);
		}
	}
}
