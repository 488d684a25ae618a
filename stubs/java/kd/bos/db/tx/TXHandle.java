// Stand-in for the host platform's transaction handle: a real JDBC transaction, or a share of the enclosing one.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    private final Connection connection;

    private final TXHandle root;

    private boolean rollback;

    private boolean closed;

    TXHandle(Connection connection, TXHandle root) {
        this.connection = connection;
        this.root = root == null ? this : root;
    }

    TXHandle root() {
        return root;
    }

    Connection getConnection() {
        return connection;
    }

    public void markRollback() {
        root.rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (root != this) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
