/*
 * Pairs a count with one string of numbers; nothing here keeps the count in step with the string.
 */
package cn.net.alrinix.metone.api;

/**
 * 一批手机号：号码数量及逗号拼接的号码串
 */
public class Tels {
	private int count;
	private String tels;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getTels() {
		return tels;
	}

	public void setTels(String tels) {
		this.tels = tels;
	}
}
