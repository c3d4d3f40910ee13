package com.nortetix.fmkit;

/** A plug-in with preferences, shown when FileMaker asks to configure it. */
public interface Configurable {
	void configure();
}
