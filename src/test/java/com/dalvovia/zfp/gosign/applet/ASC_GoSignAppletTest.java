/*
 * Checks setFilterCriteria on an applet that was never initialised. An unknown criterion and an
 * empty subject filter each return false with error code 1006, while a known key usage value is
 * accepted.
 */
package com.dalvovia.zfp.gosign.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The filters, which need no server
 */
public class ASC_GoSignAppletTest {

	@Test
	public void testSetFilterCriteria() {
		ASC_GoSignApplet obj_applet = new ASC_GoSignApplet();
		assertFalse(obj_applet.setFilterCriteria("SERIAL_NUMBER", "1"));
		assertEquals(1006, obj_applet.getErrorCode());
		obj_applet.resetErrorCode();
		assertFalse(obj_applet.setFilterCriteria("SUBJECT_DN", ""));
		assertEquals(1006, obj_applet.getErrorCode());
		assertTrue(obj_applet.setFilterCriteria("KEY_USAGE", "NON_REPUDIATION"));
	}
}
