/*
 * Checks WindowsRegistry by running reg from the PATH, whose values live in the file named by
 * REG_FILE. A written value reads back and is printed by main, while a missing value and a refused
 * write each raise their own exception.
 */
package com.nortetix.windows;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs against the reg stand-in, stubs/bin/reg, which the kit's pom puts on PATH with REG_FILE in target/. */
class WindowsRegistryTest {
	private static final String SERVICES = "HKLM\\SOFTWARE\\FileMaker\\FileMaker Server\\9.0\\Services";
	private static final String FOLDER = "C:\\Program Files\\FileMaker\\FileMaker Server\\";

	@BeforeEach
	void emptyRegistry() throws IOException {
		// Deleting the file gives each test an empty registry; REG_FILE must be set, or Path.of
		// fails on null.
		Files.deleteIfExists(Path.of(System.getenv("REG_FILE")));
	}

	@Test
	void mainPrintsTheValueWrittenThroughReg() throws Exception {
		WindowsRegistry.writeRegistry(SERVICES, "InstallLocation", FOLDER);
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, UTF_8));
		// Standard output is captured while main runs and restored in finally, even if main
		// throws.
		try {
			WindowsRegistry.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals(FOLDER + System.lineSeparator(), printed.toString(UTF_8));
		WindowsRegistry.writeRegistry(SERVICES, "InstallLocation", "D:\\FMS");
		// Value names are looked up regardless of case.
		assertEquals("D:\\FMS", WindowsRegistry.readRegistry(SERVICES, "installlocation"));
	}

	@Test
	void aMissingValueOrARefusedWriteIsReported() {
		assertThrows(NoSuchRegistryEntryException.class, () -> WindowsRegistry.readRegistry(SERVICES, "InstallLocation"));
		WindowsRegistryAccessException e = assertThrows(WindowsRegistryAccessException.class,
			() -> WindowsRegistry.writeRegistry("HKXX\\SOFTWARE", "Name", "value"));
		assertTrue(e.getMessage().contains("ERROR: Invalid key name."), e.getMessage());
	}
}
