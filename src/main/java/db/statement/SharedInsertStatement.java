/*
 * Runs inserts through a shared statement. Each insert acquires it, lets the subclass bind the
 * entity, executes the insert, and releases it in a finally block, so a bind or insert that throws
 * still frees the statement.
 */
package db.statement;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.RoomDatabase;

public abstract class SharedInsertStatement extends SharedStatement {

    public SharedInsertStatement(RoomDatabase database) {
        super(database);
    }

    public final void insert(Object entity) {
        SupportSQLiteStatement stmt = acquire();

        try {
            bind(stmt, entity);
            stmt.executeInsert();
        } finally {
            release(stmt);
        }
    }

    protected abstract void bind(SupportSQLiteStatement stmt, Object entity);
}
