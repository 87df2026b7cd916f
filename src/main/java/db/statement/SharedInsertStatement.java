package db.statement;

import sqlite.SqlStatement;

import androidx.room.h_2;

public abstract class SharedInsertStatement extends SharedStatement {

    public SharedInsertStatement(h_2 database) {
        super(database);
    }

    /**
     * Binds and runs one insert on an acquired statement; the statement is released even when
     * binding or execution throws.
     */
    public final void insert(Object entity) {
        SqlStatement stmt = acquire();

        try {
            bind(stmt, entity);
            stmt.executeInsert();
        } finally {
            release(stmt);
        }
    }

    protected abstract void bind(SqlStatement stmt, Object entity);
}
