/*
 * Contract for a location source that MapManager starts, stops, queries and updates.
 */
package com.sysaren.linkme.lib.biswifi.tool.map;

	public interface IMap {
		public void start();//开始定位
		public void stop();//停止定位
		public WLocation getLocation();//获取位置
		public void setLocation(WLocation location);//设置位置
	}
