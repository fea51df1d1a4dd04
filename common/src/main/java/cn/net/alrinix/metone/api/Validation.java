/*
 * Holds a static check of mobile number format.
 */
package cn.net.alrinix.metone.api;

import java.util.regex.Pattern;

/**
 * 参数校验
 */
public class Validation {
	/**
	 * 手机号：非空，全为数字，长度 11 到 21
	 */
	public static boolean validMobileNum(String mobile) {
		// matches needs the whole string to match, so a leading + or a space fails.
		return mobile != null && Pattern.matches("[0-9]{11,21}", mobile);
	}
}
