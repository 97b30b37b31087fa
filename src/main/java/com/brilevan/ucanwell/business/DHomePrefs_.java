/*
 * Typed access to the "DHomePrefs" SharedPreferences file, mirroring the keys and defaults
 * declared in DHomePrefs. Each reader method returns a field object bound to one key and its
 * default. edit() returns an editor with methods of the same names. Each editor method returns a
 * field whose put call hands back the editor, so several writes can be chained before apply or
 * commit. Key strings must be identical in the reader and the editor, or reads and writes end up
 * on different entries.
 */
package com.brilevan.ucanwell.business;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class DHomePrefs_ extends SharedPreferencesHelper {

	public DHomePrefs_(Context context) {
		// Mode 0 is Context.MODE_PRIVATE, so only this app can open the file.
		super(context.getSharedPreferences("DHomePrefs", 0));
	}

	/**
	 * Builds a fresh editor on each call over the same preferences instance.
	 */
	public DHomePrefsEditor_ edit() {
		return new DHomePrefsEditor_(getSharedPreferences());
	}

	public BooleanPrefField recieveMsg() {
		// The key text is used exactly as spelled; renaming it would leave earlier stored values
		// under the old key.
		return booleanField("recieveMsg", false);
	}

	public BooleanPrefField ringMsg() {
		return booleanField("ringMsg", false);
	}

	public BooleanPrefField vibrationMsg() {
		return booleanField("vibrationMsg", false);
	}

	public StringPrefField userName() {
		// An absent key reads back as "", matching the @DefaultString in DHomePrefs.
		return stringField("userName", "");
	}

	public StringPrefField password() {
		return stringField("password", "");
	}
	
	public StringPrefField gatewayUser() {
		return stringField("gatewayUser", "");
	}
	
	public StringPrefField gatewayPassword() {
		return stringField("gatewayPassword", "");
	}
	
	public StringPrefField gatewaySnid() {
		return stringField("gatewaySnid", "");
	}
	
	public StringPrefField gwellLoginId() {
		return stringField("gwellLoginId", "");
	}
	
	public StringPrefField userLockPwd() {
		return stringField("userLockPwd", "");
	}

	/**
	 * Holds the pending writes for the keys below; nothing is saved until the caller applies or
	 * commits.
	 */
	public static final class DHomePrefsEditor_ extends EditorHelper<DHomePrefsEditor_> {

		/**
		 * Package-private, so callers obtain an editor only through edit().
		 */
		DHomePrefsEditor_(SharedPreferences sharedPreferences) {
			super(sharedPreferences);
		}

		public BooleanPrefEditorField<DHomePrefsEditor_> recieveMsg() {
			// Editor fields take no default, because they only write values.
			return booleanField("recieveMsg");
		}

		public BooleanPrefEditorField<DHomePrefsEditor_> ringMsg() {
			return booleanField("ringMsg");
		}

		public BooleanPrefEditorField<DHomePrefsEditor_> vibrationMsg() {
			return booleanField("vibrationMsg");
		}

		public StringPrefEditorField<DHomePrefsEditor_> userName() {
			return stringField("userName");
		}

		public StringPrefEditorField<DHomePrefsEditor_> password() {
			return stringField("password");
		}
		
		public StringPrefEditorField<DHomePrefsEditor_> gatewayUser() {
			return stringField("gatewayUser");
		}
		
		public StringPrefEditorField<DHomePrefsEditor_> gatewayPassword() {
			return stringField("gatewayPassword");
		}

		public StringPrefEditorField<DHomePrefsEditor_> gatewaySnid() {
			return stringField("gatewaySnid");
		}
		
		public StringPrefEditorField<DHomePrefsEditor_> gwellLoginId() {
			return stringField("gwellLoginId");
		}
		
		public StringPrefEditorField<DHomePrefsEditor_> userLockPwd() {
			return stringField("userLockPwd");
		}
	}
}
