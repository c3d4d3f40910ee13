package com.nortetix.fmkit;

/** The requests that the plug-in sends to FileMaker through the {@link Pipe}. */
public enum CodeToParent {
	triggerScript,
	evaluateExpression,
	executeSql11,
	executeSql13,
	getFmDataAsString,
	getClipboardData,
	getClipboardFormats,
	setClipboardData,
	/** Makes a new, empty data value; the reply is its token. */
	newData,
	getNativeType,
	getDoubleData,
	getDateTimeValue,
	setText,
	setNumber,
	setDateTime,
	/** The reply is the stream types of a container value, as a count of four-letter codes. */
	getStreamTypes,
	getStream,
	setBinary,
	/** The reply is the rows of a row vector: a row count, then each row's column count and data tokens. */
	getRowVect
}
