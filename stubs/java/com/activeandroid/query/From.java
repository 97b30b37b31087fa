// Stand-in for ActiveAndroid's From (no registry serves ActiveAndroid): the table and WHERE clause of a
// Select or Delete; the clause keeps its ? placeholders and the values go in as arguments.
package com.activeandroid.query;

import com.activeandroid.Database;
import com.activeandroid.Model;

import java.util.List;

public final class From {
	private final Class<? extends Model> table;
	private final boolean delete;
	private String where;
	private Object[] args;

	From(Class<? extends Model> table, boolean delete) {
		this.table = table;
		this.delete = delete;
	}

	public From where(String clause, Object... args) {
		this.where = clause;
		this.args = args;
		return this;
	}

	/** A Select answers its rows as models; a Delete removes the rows and answers null. */
	public <T extends Model> List<T> execute() {
		if (delete) {
			Database.delete(table, where, args);
			return null;
		}
		return Database.query(table, where, args);
	}

	public <T extends Model> T executeSingle() {
		List<T> rows = Database.query(table, where, args);
		return rows.isEmpty() ? null : rows.get(0);
	}
}
