/*
 * Holds one compile-time boolean switch, fixed to false.
 */
package com.allatia.config;

public final class Config {
	public static final boolean enabled = false;
}
