// Stand-in for ActiveAndroid's Select (no registry serves ActiveAndroid): starts a SELECT of every column.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
	public From from(Class<? extends Model> table) {
		return new From(table, false);
	}
}
