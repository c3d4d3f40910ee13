/*
 * Fills itself in the constructor from one request for a result token: a row count, then for each
 * row a column count and that many data tokens, each wrapped as FMData bound to the given thread.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;

import java.util.ArrayList;

/** The rows of a FileMaker SQL result, read from its token. */
public class FMRowVect extends ArrayList<FMDataVect> {
	public FMRowVect(PluginContext context, long cToken, Thread thread) {
		context.callback(CodeToParent.getRowVect, out -> out.writeLong(cToken), in -> {
			int rows = in.readInt();
			for (int row = 0; row < rows; row++) {
				FMDataVect eachRow = new FMDataVect();
				int columns = in.readInt();
				for (int column = 0; column < columns; column++) {
					eachRow.add(new FMData(in.readLong(), thread));
				}
				add(eachRow);
			}
			return null;
		});
	}
}
