// Stand-in for the host platform: begins or joins a transaction on the shared H2 connection.
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    /**
     * Joins the open transaction, or begins one when none is open.
     */
    public static TXHandle required() {
        TXHandle current = TXHandle.current();
        return current == null ? TXHandle.begin() : new TXHandle(current);
    }

    /**
     * Begins a transaction; the module never calls it while another one is open.
     */
    public static TXHandle requiresNew() {
        return TXHandle.begin();
    }
}
