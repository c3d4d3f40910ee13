package com.nortetix.fmkit;

/** Work that must run on FileMaker's thread, with a current context. */
public interface FileMakerOperation {
	void run(PluginContext context);
}
