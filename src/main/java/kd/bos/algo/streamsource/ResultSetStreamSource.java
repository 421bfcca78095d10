/*
 * Streams rows from a JDBC ResultSet, taking the row layout either from the ResultSet itself or
 * from the caller. The row iterator is created once and shared, and it reads rows straight from
 * the ResultSet cursor. close shuts both the ResultSet and its Statement.
 */
package kd.bos.algo.streamsource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;

public class ResultSetStreamSource extends StreamSource {

    private RowMeta rowMeta;

    private ResultSet rs;

    private InnerRowIterator innerRowIterator;


    public ResultSetStreamSource(ResultSet rs){
        this.rs = rs;
        this.type= "ResultSet";
        rowMeta = initRowMeta(rs);
    }

    /**
     * The type is not set here, so getType reports "StreamSource".
     */
    public ResultSetStreamSource(ResultSet rs, RowMeta rowMeta){
        this.rs = rs;
        this.rowMeta = rowMeta;
    }

    private RowMeta initRowMeta(ResultSet rs){
        return RowMeta.fromResultSet(rs);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public InnerRowIterator rowIterator() {
        if(this.innerRowIterator == null) {
            this.innerRowIterator = convertIterator();
        }
        return this.innerRowIterator;
    }

    public InnerRowIterator convertIterator(){
        return new InnerRowIterator() {
            // nexted records that rs.next() has already been called for the pending row, and
            // hasNext holds that call's result.
            boolean nexted = false;
            boolean hasNext = false;

            @Override
            public boolean _hasNext() {
                // Only the first of several _hasNext calls moves the cursor. Calling hasNext,
                // hasNext, then next calls rs.next() once and returns the first row.
                if(!nexted) {
                    doNext();
                }
                return hasNext;

            }

            private void doNext(){
                nexted = true;
                try {
                    hasNext = rs.next();
                } catch (SQLException e) {
                    throw new AlgoException(e);
                }
            }

            // Advances the cursor itself when hasNext was not asked first. The finally block
            // clears nexted, even on EOF, so the following call advances again.
            @Override
            public Row _next() {
                try {
                    if(!nexted){
                        doNext();
                    }
                    if(!hasNext){
                        throw new AlgoException("EOF");
                    }
                    // Built from the cursor's current position, so the row must be created before
                    // the cursor moves.
                    return RowFactory.createRow(rowMeta, rs);
                } finally {
                    nexted = false;
                }
            }

            @Override
            public void remove() {
            }
        };
    }

    @Override
    public void close() {
        if(rs != null) {
            try {
                // The statement is fetched before rs is closed. Every error is swallowed, and rs
                // is set to null only if its close succeeded.
                Statement stmt = rs.getStatement();
                try {
                    rs.close();
                    rs = null;
                } catch (Throwable t){
                }
                try {
                    stmt.close();
                }catch (Throwable t){}
            } catch (Throwable t){

            }
        }

    }
}
