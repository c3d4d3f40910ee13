package com.nortetix.fmkit;

/** Called while FileMaker is idle, with one of PluginBridge's IDLESTATE values. */
public interface IdleHandler {
	void doIdle(short idleState);
}
