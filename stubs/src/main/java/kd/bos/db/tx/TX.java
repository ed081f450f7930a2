// Stand-in for the host platform: transactions. The in-memory store has none, so a transaction scope does no work.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
