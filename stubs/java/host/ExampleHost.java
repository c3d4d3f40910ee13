package host;

import com.nortetix.fmkit.PluginBridge;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The example: does FileMaker's part and no more. It loads a plug-in jar through the stand-in native
 * library, lists the functions the plug-in registered, calls the functions it is given, prints each result
 * (a container result is written to a file, whose path it prints) and the plug-in's last error where there
 * is one, and shuts the plug-in down.
 * <pre>
 * java -Dfmhost.library=kit/target/fmhost.fmx -cp ... host.ExampleHost plugin.jar 'name(param ; param)' ...
 * </pre>
 * A parameter in double quotes is text; a bare number is a number; anything else bare is text. The call
 * {@code preferences} opens the plug-in's configure dialog instead.
 */
public class ExampleHost {
	public static void main(String[] args) throws IOException {
		String library = new File(System.getProperty("fmhost.library", "kit/target/fmhost.fmx")).getAbsolutePath();
		PluginBridge bridge = PluginBridge.sharedInstance(library + ";" + args[0], "1.0", PluginBridge.FM_PRO, null);
		bridge.fmxInit((short) 57, "Pro 19.0", 1, false, 1, 1);
		System.out.println("Registered functions:");
		for (FileMaker.Function each : FileMaker.functions()) {
			System.out.println("  " + each.prototype.replaceFirst("^$", each.name));
		}
		bridge.fmxIdle(PluginBridge.IDLESTATE_IDLE, false, 1, 1);
		for (int n = 1; n < args.length; n++) {
			if (args[n].equals("preferences")) {
				bridge.fmxDoAppPreferences(false, 1, 1);
				continue;
			}
			String name = args[n].replaceFirst("\\(.*", "").trim();
			FileMaker.Result result = FileMaker.call(bridge, name, parameters(args[n]));
			if (result.value.type == FileMaker.Data.BINARY) {
				File file = new File(result.value.toString().isEmpty() ? name + ".bin" : result.value.toString());
				for (Map.Entry<String, byte[]> stream : result.value.streams.entrySet()) {
					if (!stream.getKey().equals("FNAM") && !stream.getKey().equals("SIZE")) {
						Files.write(file.toPath(), stream.getValue());
						break;
					}
				}
				System.out.println(name + " = container data, written to " + file.getAbsolutePath());
			} else {
				System.out.println(name + " = " + result.value.toString().replace('\r', '\n'));
			}
			for (FileMaker.Function each : FileMaker.functions()) {
				if (each.name.endsWith("LastError") && !each.name.equals(name)) {
					String lastError = FileMaker.call(bridge, each.name).toString();
					if (!lastError.isEmpty()) {
						System.out.println("  last error: " + lastError);
					}
				}
			}
		}
		bridge.fmxShutdown(false, 1, 1);
		System.exit(0);
	}

	/** The parameters between the parentheses of a call, separated by semicolons outside double quotes. */
	static Object[] parameters(String call) {
		int open = call.indexOf('(');
		if (open < 0) {
			return new Object[0];
		}
		String inside = call.substring(open + 1, call.lastIndexOf(')'));
		List<Object> result = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false, wasQuoted = false;
		for (char c : (inside + ";").toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				wasQuoted = true;
			} else if (c == ';' && !quoted) {
				String text = wasQuoted ? current.toString() : current.toString().trim();
				result.add(!wasQuoted && text.matches("-?\\d+(\\.\\d+)?") ? (Object) new BigDecimal(text) : text.replace("\\r", "\r"));
				current.setLength(0);
				wasQuoted = false;
			} else if (quoted || !Character.isWhitespace(c) || current.length() > 0) {
				current.append(c);
			}
		}
		if (inside.trim().isEmpty()) {
			result.clear();
		}
		return result.toArray();
	}
}
