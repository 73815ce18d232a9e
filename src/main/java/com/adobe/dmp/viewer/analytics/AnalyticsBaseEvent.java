package com.adobe.dmp.viewer.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * One event handed to OmnitureAnalyticsTracker: a page view when isContent is true, else a link
 * hit named by pageName. eVars maps a slot number to its value, which goes to both the eVar and
 * the prop of that slot.
 */
public class AnalyticsBaseEvent {
	public boolean isContent;
	public String pageName;
	public String products;
	public String events;
	/**
	 * This map is never null and starts empty; keys are slot numbers such as 12.
	 */
	public Map<Integer, String> eVars = new HashMap<Integer, String>();
}
