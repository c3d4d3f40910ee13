/*
 * Holds a string and, in writeToData, sends it as UTF-16 text after the target token, through the
 * context or, when the context is null, with no parent thread.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;

/** A text result. */
public class FMText extends FMType {
	private final String text;

	public FMText(PluginContext context, String text) {
		this.text = text;
	}

	public FMText(String text) {
		this.text = text;
	}

	@Override
	public void writeToData(PluginContext context, FMData data) {
		FMData.callback(context, CodeToParent.setText, out -> {
			out.writeLong(data.getCToken());
			out.writeUTF16String(text);
		}, null);
	}

	@Override
	public String toString() {
		return text;
	}
}
