// Stand-in for the host platform: a transaction handle; the one that began it ends it on close.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

    private static TXHandle open;

    /** The handle that began the transaction; this handle itself when it began it. */
    private final TXHandle owner;

    private boolean rollback;

    private boolean ended;

    TXHandle(TXHandle owner) {
        this.owner = owner == null ? this : owner;
    }

    static TXHandle current() {
        return open;
    }

    static TXHandle begin() {
        try {
            DB.getConnection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
        open = new TXHandle(null);
        return open;
    }

    public void commit() {
        close();
    }

    public void markRollback() {
        owner.rollback = true;
    }

    /**
     * The handle that began the transaction commits it, or rolls it back when it was marked.
     */
    @Override
    public void close() {
        if (owner == this && !ended) {
            end(!rollback);
        }
    }

    private void end(boolean commit) {
        Connection con = DB.getConnection();
        try {
            if (commit) {
                con.commit();
            } else {
                con.rollback();
            }
            con.setAutoCommit(true);
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        } finally {
            ended = true;
            open = null;
        }
    }
}
