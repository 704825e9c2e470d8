/*
 * App-wide constants: log tag, logging and asset-loading switches, custom scheme prefix.
 */
package com.obtavex.commerce.web;

public class AppConst {
	public static final String LOG_TAG = "tiigcommerce";
	
	public static final boolean LOG_FLAG = true;
	
	public static final boolean LOAD_FROM_ASSET = false;
	
	public static final String PREFIX = "tiigcommerce://";
}
