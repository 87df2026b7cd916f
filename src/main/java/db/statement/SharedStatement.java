package db.statement;

import sqlite.SqlStatement;

import androidx.room.h_2;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One cached statement is handed to a single user at a time; a caller that finds it taken gets a
 * fresh, uncached statement.
 */
public abstract class SharedStatement {
    private final AtomicBoolean inUse = new AtomicBoolean(false);
    private final h_2 database;

    public SharedStatement(h_2 database) {
        this.database = database;
    }

    private SqlStatement createStatement() {
        String query = createQuery();
        return database.d(query);
    }

    private volatile SqlStatement statement;

    private SqlStatement getStatement(boolean canUseCached) {
        final SqlStatement statement;
        if (canUseCached) {
            if (this.statement == null)
                this.statement = createStatement();
            statement = this.statement;
        } else
            statement = createStatement();

        return statement;
    }

    protected abstract String createQuery();

    public SqlStatement acquire() {
        assertNotMainThread();

        // Only the caller that flips inUse from false to true gets the cached statement, which is
        // created lazily on first use.
        return getStatement(inUse.compareAndSet(false, true));
    }

    protected void assertNotMainThread() {
        database.a();
    }

    /**
     * Only releasing the cached statement clears inUse; releasing any other statement does nothing
     * here.
     */
    public void release(SqlStatement statement) {
        if (statement == this.statement)
            inUse.set(false);
    }
}
