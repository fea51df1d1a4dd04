/*
 * A raw ArrayList page, so callers cast each item, plus a flag saying whether to fetch again.
 */
package cn.net.alrinix.metone.api;

import java.util.ArrayList;

/**
 * 一页结果，haveNext 表示服务端还有下一页
 */
public class UtilList extends ArrayList {
	private boolean haveNext;

	public boolean isHaveNext() {
		return haveNext;
	}

	public void setHaveNext(boolean haveNext) {
		this.haveNext = haveNext;
	}
}
