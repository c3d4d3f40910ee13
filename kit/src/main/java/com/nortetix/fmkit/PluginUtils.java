package com.nortetix.fmkit;

import com.nortetix.Platform;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.shared.CaseInsensitiveMap;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.text.Format;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers for plug-in code. */
public class PluginUtils {
	private static final Logger log = Logger.getLogger(PluginUtils.class.getName());

	/** FileMaker's merge field form: a field name between double angle brackets. */
	private static final Pattern MERGE_FIELD = Pattern.compile("<<(.+?)>>");

	public static boolean isMac() {
		return Platform.isMac();
	}

	public static boolean isHeadless() {
		return GraphicsEnvironment.isHeadless();
	}

	/** FileMaker separates lines with a return alone. */
	public static String convertLineBreaksToFileMaker(String s) {
		// Pairs are replaced first so that a Windows break becomes one return, not two:
		// "a\r\nb\nc" becomes "a\rb\rc".
		return s.replace("\r\n", "\r").replace('\n', '\r');
	}

	/** Reads "key=value" pairs; each element may hold several pairs, one a line. */
	public static Properties convertKeyValuesToMap(String[] keyValues) {
		Properties result = new Properties();
		if (keyValues != null) {
			for (String each : keyValues) {
				// A run of line breaks splits as one, so blank lines produce nothing. An empty
				// element gives one empty line, which the length check skips.
				for (String line : each.split("[\r\n]+")) {
					int equals = line.indexOf('=');
					if (line.length() > 0) {
						// A line without '=' becomes a key with an empty value. Only the first '='
						// splits, so "a=b=c" maps a to "b=c". A repeated key keeps its last value.
						result.setProperty(equals < 0 ? line : line.substring(0, equals), equals < 0 ? "" : line.substring(equals + 1));
					}
				}
			}
		}
		return result;
	}

	/** Reads "key=value" pairs into a map whose keys match regardless of case.
	 * @param trim whether white space around keys and values is removed */
	public static CaseInsensitiveMap<String> convertKeyValuesToCaseInsensitiveMap(String[] keyValues, boolean trim) {
		CaseInsensitiveMap<String> result = new CaseInsensitiveMap<String>();
		if (keyValues != null) {
			for (String each : keyValues) {
				// Unlike convertKeyValuesToMap, each element is one pair, and any line break stays
				// inside the key or value.
				int equals = each.indexOf('=');
				String key = equals < 0 ? each : each.substring(0, equals);
				String value = equals < 0 ? "" : each.substring(equals + 1);
				result.put(trim ? key.trim() : key, trim ? value.trim() : value);
			}
		}
		return result;
	}

	/**
	 * Replaces each FileMaker field reference written as &lt;&lt;Table::Field&gt;&gt; with what the format makes of
	 * the field's value, evaluated in FileMaker.
	 * @param throwOnError whether a reference FileMaker cannot evaluate throws; otherwise it is left as it is
	 * @throws IllegalArgumentException for a reference FileMaker cannot evaluate, when throwOnError is set
	 */
	public static String mergeString(PluginContext context, String template, Format format, boolean throwOnError) {
		// The pattern is reluctant, so "<<A>> and <<B>>" yields two references rather than one
		// spanning both.
		Matcher matcher = MERGE_FIELD.matcher(template);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String replacement;
			try {
				FMData value = context.evaluateExpression(matcher.group(1));
				replacement = format.format(value);
			} catch (FmCalculationException e) {
				if (throwOnError) {
					throw new IllegalArgumentException("FileMaker could not evaluate " + matcher.group() + ": error " + e.getErrorCode(), e);
				}
				// The original reference is put back unchanged, so the output still shows <<...>>.
				replacement = matcher.group();
			}
			// quoteReplacement stops a '$' or '\' in the value from being read as a group
			// reference.
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/** Loads the kit's settings, fmkit.properties on the class path, into the system properties; a property set already is kept. */
	public static void loadFmkitProperties() throws IOException {
		try (InputStream in = PluginUtils.class.getResourceAsStream("/fmkit.properties")) {
			if (in == null) {
				log.log(Level.FINE, "No fmkit.properties on the class path");
				return;
			}
			Properties properties = new Properties();
			properties.load(in);
			for (String each : properties.stringPropertyNames()) {
				// A property that is already set, for example through -D, overrides the file.
				if (System.getProperty(each) == null) {
					System.setProperty(each, properties.getProperty(each));
				}
			}
		}
	}
}
