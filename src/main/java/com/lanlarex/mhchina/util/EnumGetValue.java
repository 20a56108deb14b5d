/*
 * Lets an enum expose an integer code, which ReverseEnumMap uses to look up constants.
 */
package com.lanlarex.mhchina.util;

public interface EnumGetValue {
	public int getValue();
}
