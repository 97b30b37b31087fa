/*
 * Defines two string constants, an extra key and an action name, for use across the app.
 */
package com.brilevan.ucanwell.zigbee.common;

public class ContanstIr
{
	public static final String EXTRA_IR_DATA_INFO_IR = "extra_ir_data_info_ir";
	public static final String ACTION_ALL_IR_DATA_RECEIVER = "action_all_ir_data_receiver";
}
