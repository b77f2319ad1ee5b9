/*
 * Stand-in for the host platform's transactions over the one JDBC database of kd.bos.db.DB.
 * required() joins the thread's open transaction or opens one; requiresNew() always opens its own
 * connection, which DB uses until the handle is closed.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        TXHandle current = STACK.get().peek();
        return current == null ? requiresNew() : new TXHandle(current.connection, current);
    }

    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.openConnection();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection, null);
            STACK.get().push(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The connection of the thread's innermost open transaction, or null outside any.
     */
    public static Connection currentConnection() {
        TXHandle current = STACK.get().peek();
        return current == null ? null : current.connection;
    }
}
