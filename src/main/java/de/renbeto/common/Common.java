/*
 * Holds mutable static fields that are shared process-wide by any code that touches them;
 * currentCarryOutDate starts at the moment the class first loads.
 */
package de.renbeto.common;

import java.util.Calendar;

public class Common {
	public static boolean changeCurrTimeRecord = false;
	
	public static boolean changeCurrTimeRecordStartTime = false;
	public static boolean changeCurrTimeRecordEndTime = false;
	public static long currentMillis = 99;
	
	public static boolean jobTicketContainsCoreData = false;
	
	public static String currentImages = "";

	public static Calendar currentCarryOutDate = Calendar.getInstance();
}
