/*
 * Shares one compiled statement among callers, compiled lazily from createQuery. An AtomicBoolean
 * marks it as taken. acquire hands out the cached statement when it is free and otherwise compiles
 * a fresh, uncached one, and release clears the flag only for the cached statement.
 */
package db.statement;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.RoomDatabase;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SharedStatement {
    private final AtomicBoolean inUse = new AtomicBoolean(false);
    private final RoomDatabase database;

    public SharedStatement(RoomDatabase database) {
        this.database = database;
    }

    private SupportSQLiteStatement createStatement() {
        String query = createQuery();
        return database.compileStatement(query);
    }

    private volatile SupportSQLiteStatement statement;

    private SupportSQLiteStatement getStatement(boolean canUseCached) {
        final SupportSQLiteStatement statement;
        if (canUseCached) {
            if (this.statement == null)
                this.statement = createStatement();
            statement = this.statement;
        } else
            statement = createStatement();

        return statement;
    }

    protected abstract String createQuery();

    public SupportSQLiteStatement acquire() {
        assertNotMainThread();

        // compareAndSet succeeds only for the caller that flips the flag from false to true; for
        // example, two overlapping calls get the cached statement and a newly compiled one.
        return getStatement(inUse.compareAndSet(false, true));
    }

    protected void assertNotMainThread() {
        database.assertNotMainThread();
    }

    public void release(SupportSQLiteStatement statement) {
        if (statement == this.statement)
            inUse.set(false);
    }
}
