package com.nortetix.fm;

/**
 * FileMaker's clipboard formats, in order of preference. Each FileMaker format is a four-letter
 * code, named "Mac-XXXX" on Windows and "CorePasteboardFlavorType 0x..." on Mac.
 */
public enum ClipboardType {
	scripts("XMSC"),
	scriptSteps("XMSS"),
	tables("XMTB"),
	fields("XMFD"),
	customFunctions("XMFN"),
	/** Layout objects changed to a new format in FileMaker 12. */
	layoutObjects("XMLO") {
		@Override
		String code(int majorVersion) {
			// Only this type's code depends on the version: 11 gives XMLO, 12 and later give XML2.
			return majorVersion >= 12 ? "XML2" : "XMLO";
		}
	},
	valueLists("XMVL"),
	themes("XMTH"),
	/**
	 * There is no four-letter code; getFormatCode is overridden, so code() is never used here.
	 */
	plainText(null) {
		@Override
		public String getFormatCode(int majorVersion, boolean isMac) {
			return isMac ? "public.utf8-plain-text" : "CF_UNICODETEXT";
		}
	};

	private final String code;

	ClipboardType(String code) {
		this.code = code;
	}

	String code(int majorVersion) {
		return code;
	}

	/** Returns the clipboard format name of this type for a FileMaker major version and platform. */
	public String getFormatCode(int majorVersion, boolean isMac) {
		String fourLetters = code(majorVersion);
		if (!isMac) {
			return "Mac-" + fourLetters;
		}
		StringBuilder hex = new StringBuilder();
		for (char c : fourLetters.toCharArray()) {
			// Each letter becomes two hex digits: "XMSC" gives 58 4D 53 43, so the result is
			// "CorePasteboardFlavorType 0x584D5343".
			hex.append(Integer.toHexString(c));
		}
		return "CorePasteboardFlavorType 0x" + hex.toString().toUpperCase();
	}

	/** Returns the type whose format code, in any FileMaker version and on either platform, is the one given.
	 * @throws IllegalArgumentException if no type has that code */
	public static ClipboardType forCode(String formatCode) {
		for (ClipboardType each : values()) {
			// Versions 11 and 12 cover both layout object codes. Types are tried in declaration
			// order, and the first match wins.
			for (int version : new int[] {11, 12}) {
				if (each.getFormatCode(version, false).equals(formatCode) || each.getFormatCode(version, true).equals(formatCode)) {
					return each;
				}
			}
		}
		throw new IllegalArgumentException("Not a FileMaker clipboard format: " + formatCode);
	}
}
