package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.JackInputStream;
import com.nortetix.fmkit.Pipe;
import com.nortetix.fmkit.PipeMessageReader;
import com.nortetix.fmkit.PipeMessageSource;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.QuadChar;

/**
 * A data value that FileMaker owns, known by its token. Every read and write crosses the pipe to FileMaker;
 * calls with a context go with its parent thread, the others with none.
 */
public class FMData {
	/** FileMaker's native data types, as {@link #getNativeType(PluginContext)} returns them. */
	public static final int NUMBER = 2, TIMESTAMP = 5, BOOLEAN = 7;

	private final long cToken;
	/**
	 * The thread that created this value; here it only appears in toString.
	 */
	private final Thread thread;

	public FMData(long cToken) {
		this(cToken, Thread.currentThread());
	}

	public FMData(long cToken, Thread thread) {
		this.cToken = cToken;
		this.thread = thread;
	}

	/** Makes a new, empty value in FileMaker. */
	public FMData(PluginContext context) {
		// The context cannot be null here; the token FileMaker returns becomes this value's token.
		this(context.callback(CodeToParent.newData, null, JackInputStream::readLong), Thread.currentThread());
	}

	public long getCToken() {
		return cToken;
	}

	private <E> E call(PluginContext context, CodeToParent code, PipeMessageReader<E> reader) {
		return callback(context, code, out -> out.writeLong(cToken), reader);
	}

	/** Sends a request with the context's parent thread, or with none when the context is null. */
	static <E> E callback(PluginContext context, CodeToParent code, PipeMessageSource source, PipeMessageReader<E> reader) {
		if (context != null) {
			return context.callback(code, source, reader);
		}
		return Pipe.getInstance().callback(code, 0, source, reader);
	}

	/** The text of this value, with FileMaker's return line breaks turned into "\n". */
	public String getStringData(PluginContext context) {
		return getStringData(context, true);
	}

	public String getStringData(PluginContext context, boolean convertLineBreaks) {
		String result = call(context, CodeToParent.getFmDataAsString, JackInputStream::readUTF16String);
		// "\r\n" is replaced first so each pair becomes one "\n", not two. Example: "a\r\nb\rc"
		// becomes "a\nb\nc". A null result stays null.
		return convertLineBreaks && result != null ? result.replace("\r\n", "\n").replace('\r', '\n') : result;
	}

	public int getNativeType(PluginContext context) {
		return call(context, CodeToParent.getNativeType, JackInputStream::readInt);
	}

	public double getDoubleData(PluginContext context) {
		// The double arrives as its raw bits in a long, so the value is restored exactly.
		return Double.longBitsToDouble(call(context, CodeToParent.getDoubleData, JackInputStream::readLong));
	}

	public long getLongData() {
		// Sent without a context. The cast truncates toward zero: 2.9 gives 2, -2.9 gives -2, NaN
		// gives 0, and values out of range give Long.MIN_VALUE or Long.MAX_VALUE.
		return (long) getDoubleData(null);
	}

	/** Milliseconds since 1970 of a date, time or timestamp value; 0 when it is empty. */
	public long getDateTimeValue(PluginContext context) {
		return call(context, CodeToParent.getDateTimeValue, JackInputStream::readLong);
	}

	/** The container data of this value; it has no streams when the value is not a container. */
	public FMBinaryInterface getFMBinary(PluginContext context) {
		FMBinary result = new FMBinary();
		// One round trip for the type list, then one per stream, so N streams take N + 1 calls.
		String[] types = call(context, CodeToParent.getStreamTypes, in -> {
			String[] codes = new String[in.readInt()];
			for (int n = 0; n < codes.length; n++) {
				codes[n] = in.readUTF16String();
			}
			return codes;
		});
		for (String type : types) {
			byte[] data = callback(context, CodeToParent.getStream, out -> {
				out.writeLong(cToken);
				out.writeUTF16String(type);
			}, JackInputStream::readByteArray);
			// Streams are added in the order FileMaker listed them, which decides the stream
			// getBestInputStream returns.
			result.addStream(new QuadChar(type), data);
		}
		return result;
	}

	@Override
	public String toString() {
		return "FMData{token=" + cToken + ", thread=" + thread.getName() + '}';
	}
}
