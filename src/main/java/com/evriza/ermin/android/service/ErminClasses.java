/*
 * Exposes the ErminCore class object as a constant; the private constructor prevents instances.
 */
package com.evriza.ermin.android.service;

public final class ErminClasses
{
	public static final Class<?>
			coreClass = com.evriza.ermin.ErminCore.class;
	
	private ErminClasses()
	{
	}
}
