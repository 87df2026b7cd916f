/*
 * Robolectric tests of the database helpers RoomSqlQuery, SharedInsertStatement and Command
 * against a RoomDatabase subclass written by hand. Before each test, openInMemory builds a
 * database whose open helper creates a single table item(id, name) at version 1 and whose
 * invalidation tracker watches that table. The tests then bind query arguments, insert through a
 * shared statement, and run a schema-changing command on the writable database.
 */
package db.statement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import R.Command;

@RunWith(RobolectricTestRunner.class)
public class RoomStatementsTest {
    private RoomDatabase db;

    @Before
    public void openInMemory() {
        // The overridden methods supply the open helper, the invalidation tracker and
        // clearAllTables directly.
        db = new RoomDatabase() {
            @Override
            protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration c) {
                return c.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(c.context)
                        .callback(new SupportSQLiteOpenHelper.Callback(1) {
                            @Override
                            public void onCreate(SupportSQLiteDatabase d) {
                                // onCreate runs when the empty database is first opened, so every
                                // test starts with an empty item table.
                                d.execSQL("CREATE TABLE item (id INTEGER PRIMARY KEY, name TEXT)");
                            }

                            @Override
                            public void onUpgrade(SupportSQLiteDatabase d, int from, int to) {
                            }
                        }).build());
            }

            @Override
            protected InvalidationTracker createInvalidationTracker() {
                return new InvalidationTracker(this, "item");
            }

            @Override
            public void clearAllTables() {
            }
        };
        // Without a database name the database stays in memory, so nothing carries over between
        // tests. Runnable::run as the query executor runs work on the calling thread.
        db.init(new DatabaseConfiguration(RuntimeEnvironment.getApplication(), null,
                new FrameworkSQLiteOpenHelperFactory(), new RoomDatabase.MigrationContainer(), null, true,
                RoomDatabase.JournalMode.TRUNCATE, Runnable::run, false, null));
    }

    @Test
    public void queryBindsLongStringBlobAndNull() {
        // The argument count is given up front. Bind positions are 1-based and cover 1 to 4, while
        // the cursor's columns are 0-based.
        RoomSqlQuery query = RoomSqlQuery.acquire("SELECT ?, ?, ?, ?", 4);
        query.bindLong(1, 7L);
        query.bindString(2, "seven");
        query.bindBlob(3, new byte[]{1, 2});
        query.bindNull(4);
        Cursor c = db.query(query);
        // The query is released right after it runs, before the cursor is read.
        query.release();
        assertTrue(c.moveToFirst());
        assertEquals(7L, c.getLong(0));
        assertEquals("seven", c.getString(1));
        assertArrayEquals(new byte[]{1, 2}, c.getBlob(2));
        assertTrue(c.isNull(3));
    }

    @Test
    public void sharedInsertLandsInDatabase() {
        // createQuery supplies the SQL, and bind fills position 1 with the entity cast to String,
        // so passing anything but a String to insert would fail the cast.
        SharedInsertStatement insert = new SharedInsertStatement(db) {
            @Override
            protected String createQuery() {
                return "INSERT INTO item (name) VALUES (?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, Object entity) {
                stmt.bindString(1, (String) entity);
            }
        };
        insert.insert("one");
        insert.insert("two");
        // Rows come back ordered by id, so the second insert is the last row.
        Cursor c = db.query("SELECT name FROM item ORDER BY id", null);
        assertEquals(2, c.getCount());
        c.moveToLast();
        assertEquals("two", c.getString(0));
    }

    @Test
    public void commandRunsItsSql() {
        // Command is constructed with the versions 1 and 2, and its execute is called directly on
        // the writable database.
        new Command(1, 2) {
            @Override
            public void execute(SupportSQLiteDatabase database) {
                database.execSQL("ALTER TABLE item ADD COLUMN note TEXT");
            }
        }.execute(db.getOpenHelper().getWritableDatabase());
        // The new column comes after id at 0 and name at 1, so its index is 2.
        assertEquals(2, db.query("SELECT * FROM item", null).getColumnIndex("note"));
    }
}
