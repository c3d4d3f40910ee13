/*
 * Holds a date and, in writeToData, sends the target token, the TIMESTAMP native type and the
 * date's milliseconds since 1970, so every value is written as a timestamp.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;

import java.util.Date;

/** A timestamp result. */
public class FMTimestamp extends FMType {
	private final Date date;

	public FMTimestamp(Date date) {
		this.date = date;
	}

	@Override
	public void writeToData(PluginContext context, FMData data) {
		FMData.callback(context, CodeToParent.setDateTime, out -> {
			out.writeLong(data.getCToken());
			out.writeInt(FMData.TIMESTAMP);
			out.writeLong(date.getTime());
		}, null);
	}

	@Override
	public String toString() {
		return String.valueOf(date);
	}
}
