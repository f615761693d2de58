/*
 * Callback contract through which StateManager reports each state change for a WItem.
 */
package com.sysaren.linkme.lib.biswifi.state;

import com.sysaren.linkme.lib.biswifi.entity.WItem;

/**
 * 状态观察者
 */
public interface IStateListener {
  void onStateChange(WItem item, States states);
}
