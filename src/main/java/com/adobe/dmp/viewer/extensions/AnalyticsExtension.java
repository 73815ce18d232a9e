package com.adobe.dmp.viewer.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class AnalyticsExtension implements FREExtension
{
	// Extension interface

	public void initialize()
	{
	}

	public FREContext createContext(String contextType)
	{
		// Every context type gets an analytics context.
		return new AnalyticsContext();
	}

	/**
	 * Nothing is held here; each context stops its own session on dispose.
	 */
	public void dispose()
	{
	}
}
