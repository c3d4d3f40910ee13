package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;

import java.math.BigDecimal;

/** A number result; it goes to FileMaker as its decimal text, so no precision is lost. */
public class FMNumber extends FMType {
	private final Number number;

	public FMNumber(Number number) {
		this.number = number;
	}

	@Override
	public void writeToData(PluginContext context, FMData data) {
		// A Long or Double goes through its toString, so a Double 0.1 becomes exactly 0.1; NaN or
		// Infinity has no decimal form and throws NumberFormatException.
		BigDecimal decimal = number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
		// Zero gets its own case; otherwise 1.500 gives "1.5" and 1E+3 gives "1000".
		String text = decimal.signum() == 0 ? "0" : decimal.stripTrailingZeros().toPlainString();
		FMData.callback(context, CodeToParent.setNumber, out -> {
			out.writeLong(data.getCToken());
			out.writeUTF16String(text);
		}, null);
	}

	@Override
	public String toString() {
		return String.valueOf(number);
	}
}
