// Stand-in for ActiveAndroid's entry point (no registry serves ActiveAndroid): opens the app's
// SQLite database over Android's own SQLiteOpenHelper; tables are made from the @Table models.
package com.activeandroid;

import android.content.Context;

public final class ActiveAndroid {
	private ActiveAndroid() {
	}

	/** Opens (or creates) "Application.db"; each model's table is created on its first use. */
	public static void initialize(Context context) {
		Database.open(context.getApplicationContext());
	}
}
