package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.QuadChar;

import java.io.InputStream;
import java.util.List;

/** Container data: named streams, such as the file itself, its name and an image's size. */
public interface FMBinaryInterface {
	/**
	 * The types of the streams present; FMBinary lists them in the order they were added.
	 */
	List<QuadChar> getStreamTypes(PluginContext context);

	/** The stream that holds the data itself, or null when there is none. */
	InputStream getBestInputStream(PluginContext context);

	/** The stream of a type, or null when there is none. */
	InputStream getStreamForType(QuadChar type, PluginContext context);
}
