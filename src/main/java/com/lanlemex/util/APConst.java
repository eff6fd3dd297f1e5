/*
 * Shared string constants for charset names and SQLite statement building.
 */
package com.lanlemex.util;

public class APConst {
	//UTF-8
	public static final String UTF_8 = "UTF-8";
	//GBK
	public static final String GBK = "gbk";
	
	/**
	 * Leading spaces let these follow a column name, e.g. "_id" + SQLITE_IPKA gives "_id integer
	 * primary key autoincrement".
	 */
	public static final String SQLITE_IPKA = " integer primary key autoincrement";
    public static final String SQLITE_TEXT = " text";
    public static final String SQLITE_INTEGER = " integer";
    public static final String SQLITE_CREATE_TABLE = "CREATE TABLE ";
    public static final String SQLITE_ASC = " ASC";
    public static final String SQLITE_DESC = " DESC";
}
