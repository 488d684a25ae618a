// Stand-in for the host platform's transaction scopes: required joins the current transaction, requiresNew begins one.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.Database;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> HANDLES = ThreadLocal.withInitial(ArrayDeque::new);

    private static final ThreadLocal<Connection> AUTO_COMMIT = new ThreadLocal<>();

    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle required(String name) {
        Deque<TXHandle> handles = HANDLES.get();
        if (handles.isEmpty()) {
            return requiresNew(name);
        }
        TXHandle current = handles.peek();
        TXHandle handle = new TXHandle(current.getConnection(), current.root());
        handles.push(handle);
        return handle;
    }

    public static TXHandle requiresNew(String name) {
        try {
            Connection c = Database.open();
            c.setAutoCommit(false);
            TXHandle handle = new TXHandle(c, null);
            HANDLES.get().push(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The connection of the current transaction, or this thread's auto-commit connection. */
    public static Connection getConnection() {
        Deque<TXHandle> handles = HANDLES.get();
        if (!handles.isEmpty()) {
            return handles.peek().getConnection();
        }
        Connection c = AUTO_COMMIT.get();
        try {
            if (c == null || c.isClosed()) {
                c = Database.open();
                AUTO_COMMIT.set(c);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return c;
    }

    static void pop(TXHandle handle) {
        HANDLES.get().remove(handle);
    }
}
