package com.nortetix.fmkit.types;

import java.util.ArrayList;

/** One row of FileMaker data values. */
public class FMDataVect extends ArrayList<FMData> {
}
