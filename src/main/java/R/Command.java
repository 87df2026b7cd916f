/*
 * Base for database commands that carry a fixed id and flags; subclasses define execute against a
 * database.
 */
package R;

import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class Command {
	public final int id;
	public final int flags;

	public Command(int id, int flags) {
		this.id = id;
		this.flags = flags;
	}

	public abstract void execute(SupportSQLiteDatabase database);
}
