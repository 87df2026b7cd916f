/*
 * A reusable SQL query whose argument slots record a type and value per index, replayed onto a
 * statement by bindTo. Instances are pooled by slot capacity. acquire takes the smallest pooled
 * instance with at least the requested capacity, or builds a new one. release puts the instance
 * back and trims the pool once it holds more than 15 entries. Slots are 1-based, like SQLite
 * parameters.
 */
package db.statement;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class RoomSqlQuery implements SupportSQLiteQuery, SupportSQLiteProgram {

    /**
     * Maps each capacity to one idle instance and is guarded by synchronizing on the map;
     * releasing two instances of equal capacity keeps only the later one.
     */
    static final TreeMap pool = new TreeMap();
    private volatile String query;
    final long[] longArgs;
    final String[] stringArgs;
    final int capacity;
    final double[] doubleArgs;
    int argCount;
    final byte[][] blobArgs;
    /**
     * Type of each slot: 0 never bound, 1 null, 2 long, 3 double, 4 string, 5 blob.
     */
    private final int[] bindingTypes;

    private RoomSqlQuery(int capacity) {
        this.capacity = capacity;
        // One extra slot so that parameter index capacity is valid; index 0 stays unused.
        int n = capacity + 1;
        this.bindingTypes = new int[n];
        this.longArgs = new long[n];
        this.doubleArgs = new double[n];
        this.stringArgs = new String[n];
        this.blobArgs = new byte[n][];
    }

    public static RoomSqlQuery acquire(String query, int capacity) {
        RoomSqlQuery roomSqlQuery;
        Map.Entry entry;
        synchronized (pool) {
            // ceilingEntry finds the smallest capacity not below the request: with pooled
            // capacities 4 and 8, a request for 5 takes the 8-slot instance and sets its argCount
            // to 5.
            entry = pool.ceilingEntry(capacity);
            if (entry != null) {
                pool.remove(entry.getKey());
                roomSqlQuery = (RoomSqlQuery) entry.getValue();
                // A reused instance keeps its previous binding types and values until each slot is
                // bound again or clearBindings runs.
                roomSqlQuery.initialize(query, capacity);
                return roomSqlQuery;
            }
        }
        roomSqlQuery = new RoomSqlQuery(capacity);
        roomSqlQuery.initialize(query, capacity);
        return roomSqlQuery;
    }

    private static void trimPool() {
        // Above 15 entries, it removes the largest capacities until 10 remain: with 16 entries,
        // the 6 biggest go.
        if (pool.size() > 15) {
            int n = pool.size() - 10;
            Iterator iterator = pool.descendingKeySet().iterator();
            while (n-- > 0) {
                iterator.next();
                iterator.remove();
            }
        }
    }

    @Override
    public void bindNull(int paramIndex) {
        this.bindingTypes[paramIndex] = 1;
    }

    /**
     * Nothing is freed here; pooling happens only through release.
     */
    @Override
    public void close() {
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement) {
        // Only the first argCount slots are sent, which may be fewer than capacity; slots of type
        // 0 match no case and are skipped.
        for (int i = 1; i <= this.argCount; ++i) {
            int n = this.bindingTypes[i];
            switch (n) {
                default: {
                    break;
                }
                case 5: {
                    statement.bindBlob(i, this.blobArgs[i]);
                    break;
                }
                case 4: {
                    statement.bindString(i, this.stringArgs[i]);
                    break;
                }
                case 3: {
                    statement.bindDouble(i, this.doubleArgs[i]);
                    break;
                }
                case 2: {
                    statement.bindLong(i, this.longArgs[i]);
                    break;
                }
                case 1: {
                    statement.bindNull(i);
                }
            }
        }
    }

    @Override
    public int getArgCount() {
        return this.argCount;
    }

    /**
     * Every slot goes back to a null binding and drops the strings and blobs it held.
     */
    @Override
    public void clearBindings() {
        Arrays.fill(this.bindingTypes, 1);
        Arrays.fill(this.stringArgs, null);
        Arrays.fill(this.blobArgs, null);
    }

    @Override
    public String getSql() {
        return this.query;
    }

    @Override
    public void bindString(int paramIndex, String value) {
        this.bindingTypes[paramIndex] = 4;
        this.stringArgs[paramIndex] = value;
    }

    @Override
    public void bindDouble(int paramIndex, double value) {
        this.bindingTypes[paramIndex] = 3;
        this.doubleArgs[paramIndex] = value;
    }

    void initialize(String query, int capacity) {
        this.query = query;
        this.argCount = capacity;
    }

    @Override
    public void bindLong(int paramIndex, long value) {
        this.bindingTypes[paramIndex] = 2;
        this.longArgs[paramIndex] = value;
    }

    public void release() {
        synchronized (pool) {
            pool.put(this.capacity, this);
            RoomSqlQuery.trimPool();
        }
    }

    @Override
    public void bindBlob(int paramIndex, byte[] value) {
        this.bindingTypes[paramIndex] = 5;
        this.blobArgs[paramIndex] = value;
    }
}
