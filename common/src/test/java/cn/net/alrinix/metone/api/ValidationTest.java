/*
 * Pins the mobile rule at its edges: 11 and 21 digits pass; null, 10 digits, 22 digits, a letter
 * and a leading + fail.
 */
package cn.net.alrinix.metone.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidationTest {
	@Test
	public void aMobileNumberIs11To21DigitsOnly() {
		assertTrue(Validation.validMobileNum("13800000000"));
		assertTrue(Validation.validMobileNum("123456789012345678901"));
		assertFalse(Validation.validMobileNum(null));
		assertFalse(Validation.validMobileNum("1380000000"));
		assertFalse(Validation.validMobileNum("1234567890123456789012"));
		assertFalse(Validation.validMobileNum("1380000000a"));
		assertFalse(Validation.validMobileNum("+8613800000000"));
	}
}
