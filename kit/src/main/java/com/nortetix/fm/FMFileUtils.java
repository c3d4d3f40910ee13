package com.nortetix.fm;

import com.nortetix.Platform;

/** FileMaker file and platform helpers. */
public class FMFileUtils {
	/** Whether FileMaker runs on Mac OS; everything else takes the Windows branch. */
	public static final boolean isMac = Platform.isMac();
}
