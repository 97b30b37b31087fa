// Stand-in for ActiveAndroid's Model (no registry serves ActiveAndroid): a row of the table named by
// the subclass's @Table, saved and deleted through Android's SQLite.
package com.activeandroid;

public abstract class Model {
	private Long mId;

	public Model() {
	}

	public final Long getId() {
		return mId;
	}

	final void setId(Long id) {
		mId = id;
	}

	/** Inserts the row the first time, updates it (by Id) afterwards. Returns the row id. */
	public final Long save() {
		Database.TableInfo table = Database.table(getClass());
		android.content.ContentValues values = table.values(this);
		if (mId == null) {
			mId = Database.db().insertOrThrow(table.name, null, values);
		} else {
			int rows = Database.db().update(table.name, values, Database.ID + " = ?",
					new String[] { String.valueOf(mId) });
			if (rows == 0) {
				values.put(Database.ID, mId);
				Database.db().insertOrThrow(table.name, null, values);
			}
		}
		return mId;
	}

	public final void delete() {
		if (mId != null) {
			Database.delete(getClass(), Database.ID + " = ?", new Object[] { mId });
			Database.forget(this);
		}
	}
}
