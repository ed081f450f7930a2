// Stand-in for the host platform: a transaction scope (see TX); the in-memory store neither commits nor rolls back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    public void commit() {
    }

    @Override
    public void close() {
    }
}
