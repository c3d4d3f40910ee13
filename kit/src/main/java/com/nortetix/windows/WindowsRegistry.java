package com.nortetix.windows;

import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Static helpers that read and write registry values by running the Windows reg command and
 * parsing its console output.
 */
public final class WindowsRegistry {

	private static final Logger log = Logger.getLogger(WindowsRegistry.class.getName());

	public static String readRegistry(String location, String key) throws NoSuchRegistryEntryException, IOException {
		String queryString = '"' + location + "\" /v \"" + key + "\"";
		// The array form passes each argument unsplit, so spaces inside the location or key need
		// no quoting here.
		String[] command = { "reg", "query", location, "/v", key };
		Process process = Runtime.getRuntime().exec(command);
		String rawResult = IOUtils.inputStreamAsString(process.getInputStream());
		log.info("Raw result of registry query for " + queryString + ":" + rawResult);
		// Absent either separator the output has no value line, which is taken to mean the entry
		// was not found.
		if (!rawResult.contains("\t") && !rawResult.contains("    ") /* Output may be separated by tabs or by four spaces */) {
			// No result returned
			throw new NoSuchRegistryEntryException("Could not find registry entry with location " + location + " and key " + key);
		}
		// First line is blank and second lines looks like this:
		// [QualifiedName]    [qualifier]    [dataType]    [DataValue]

		// Just use the whitespace before the data value to split out the data value
		String[] split = rawResult.contains("\t") ? rawResult.split("\t") : rawResult.split("    ");
		// The data value is the last field, so a value containing the separator is cut at its last
		// occurrence.
		String result = split[split.length - 1];

		// Cut off the trailing line breaks
		result = result.substring(0, result.length() - 4);
		// The value is returned with the four trailing characters removed, whatever they are.
		return result;
	}

	public static void writeRegistry(String location, String key, String value) throws IOException, WindowsRegistryAccessException {
		// Use the following command:
		// reg add [qualifiedRegistryKey] /v [valueName] /d [value] /f
		// reg add "HKLM\SOFTWARE\FileMaker\FileMaker Server\9.0" /v "PHPBaseDir" /d "c:\Inetpub\wwwroot\wptest\php"
		// Observe quotes

		String[] command = { "reg", "add", location, "/v", key, "/d", value, "/f" };
		Process process = Runtime.getRuntime().exec(command);
		String rawResult = IOUtils.inputStreamAsString(process.getInputStream());
		// If we don't get the result we expect then report the error
		if (!rawResult.contains("The operation completed successfully.")) {
			// Success is judged only by that English text in standard output, so a localized
			// message is reported as a failure.
			throw new WindowsRegistryAccessException("Could not write to " + location + " and key " + key + " with value: " + value + "\nError message: " + IOUtils.inputStreamAsString(process.getErrorStream()));
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException, NoSuchRegistryEntryException {
		String value = WindowsRegistry.readRegistry("HKLM\\SOFTWARE\\FileMaker\\FileMaker Server\\9.0\\Services", "InstallLocation");
		System.out.println(value);
	}

}
