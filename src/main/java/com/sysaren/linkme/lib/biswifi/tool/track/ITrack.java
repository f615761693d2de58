/*
 * Tracking callbacks for the Wi-Fi connection flow: composite connect start, fail and success, the
 * validation check before it, single connects, and string reports about scanned lists and network
 * state. DebugTrackLogger implements every method by writing a debug log line.
 */
package com.sysaren.linkme.lib.biswifi.tool.track;

import com.sysaren.linkme.lib.biswifi.conn.WCompositeConnDetail;
import com.sysaren.linkme.lib.biswifi.conn.WConnDetail;
import com.sysaren.linkme.lib.biswifi.entity.WItem;

import java.util.List;

/**
 * 埋点事件接口
 */
public interface ITrack  {
	public void 	eventCompositeConnectStart(List<WItem> items, WCompositeConnDetail compositeConnDetail);//组合连接过程开始
	public void 	eventCompositeConnectFail(List<WItem> items, WCompositeConnDetail compositeConnDetail);//组合连接过程失败
	/**
	 * The WConnDetail parameter is named winSSID here; DebugTrackLogger calls it connDetail.
	 */
	public void 	eventCompositeConnectSuccess(List<WItem> items, WCompositeConnDetail compositeConnDetail, WItem winSrv, WConnDetail winSSID);//组合连接过程成功
	
	public void 	eventCheckBeforeCompositeConnectStart(String serial, String serialType, String serialMode);//组合连接之前有效性验证开始
	public void 	eventCheckBeforeCompositeConnectSuccess(String serial, String serialType, String serialMode);//组合连接之前有效性验证成功
	public void 	eventCheckBeforeCompositeConnectFail(String serial, String serialType, String serialMode, int code, String msg);//组合连接之前有效性验证失败
	
	public void 	eventConnect(WItem winSrv, WConnDetail winSSID);//单独连接过程
	
	/**
	 * These five each take one preformatted string. The parameter is named list even where it
	 * carries a network message.
	 */
	public void		eventListAfterScanSuccess(String list);//扫描成功后的列表
	public void		eventListUpdateAfterCheck(String list);//验证后的列表更新
	public void		eventListCountAfterCheckSuccess(String list);//验证成功后的列表数量
	public void		eventTransportCellular(String list);//蜂窝网络传输
	public void		eventTrackNet(String list);//跟踪网络状态
}
