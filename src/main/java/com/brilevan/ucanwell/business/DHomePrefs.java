/*
 * AndroidAnnotations shared-preference definition declaring each stored key with its default:
 * three message-notification booleans that default to false, and user, gateway and lock strings
 * that default to empty. DHomePrefs_ exposes these same keys and defaults for reading and writing.
 */
package com.brilevan.ucanwell.business;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * UNIQUE scope stores the values in a preference file named after this interface, which is the
 * "DHomePrefs" file opened by DHomePrefs_.
 */
@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface DHomePrefs {

	@DefaultBoolean(value = false)
	boolean recieveMsg();
	@DefaultBoolean(value = false)
	boolean ringMsg();
	@DefaultBoolean(value = false)
	boolean vibrationMsg();
	@DefaultString("")
	String userName();
	@DefaultString("")
	String password();
	@DefaultString("")
	String gatewayUser();
	@DefaultString("")
	String gatewayPassword();
	@DefaultString("")
	String gatewaySnid();
	@DefaultString("")
	String gwellLoginId();
	@DefaultString("")
	String userLockPwd();
}
