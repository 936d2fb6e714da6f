/*
 * Two static helpers. prettyTime turns epoch milliseconds into HH:mm:ss in the device's default
 * time zone, and checkIfBroadcastMode reads the flags in a BLE advertising record.
 */
package com.cyrotro.mymetmon;

import java.util.Date;

public class Utils {

    public static String prettyTime(long lastUpdated) {
    	 
        Date d = new Date(lastUpdated);
        
        String formattedDate = 
        		  String.format("%02d", d.getHours()) + ":"
        		+ String.format("%02d", d.getMinutes())+ ":"
        		+ String.format("%02d", d.getSeconds());

        return formattedDate;  
    } 
    
    public static boolean checkIfBroadcastMode(byte[] scanRecord) {
    
        // find flags
        int offset = 0;
        // Each structure is a length byte, which counts the type byte and the data, followed by a
        // type byte; this bound keeps both readable. A zero length marks the end of the data.
        while (offset < (scanRecord.length - 2)) {
            int len = scanRecord[offset++];
            if (len == 0) 
               break;

            int type = scanRecord[offset++];
            switch (type) {
                case Defs.ADV_DATA_FLAG:	// FLAGS
                	if (len >= 2) {
			            if((scanRecord[offset++] & Defs.LIMITED_AND_GENERAL_DISC_MASK) > 0)
			            {
			            	return false;
			            }
			        	else return true;
                	} else if(len == 1) break;
                	else break;
                default:
                	break;
            }
            // Skips the data after the type. For a structure of length 3 starting at 0, offset is
            // 2 here, and adding 2 gives 4, the next length byte.
            offset += (len - 1);
        }
		return false; // no flags record
    }
    
}
