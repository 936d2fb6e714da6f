package com.cyrotro.mymetmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void prettyTimeAndBroadcastModeFlags() {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.MARCH, 4, 21, 5, 3);
		assertEquals("21:05:03", Utils.prettyTime(c.getTimeInMillis()));

		// [length][type][data]: a Flags record without 0x01 and 0x02 is broadcast mode
		assertTrue(Utils.checkIfBroadcastMode(new byte[] { 2, 1, 4, 0, 0 }));
		assertFalse(Utils.checkIfBroadcastMode(new byte[] { 2, 1, 6, 0, 0 }));
		// the Flags record after another record is found
		assertTrue(Utils.checkIfBroadcastMode(new byte[] { 3, 9, 'A', 'B', 2, 1, 4, 0, 0 }));
		assertFalse(Utils.checkIfBroadcastMode(new byte[] { 3, 9, 'A', 'B', 0, 0, 0 }));
	}
}
