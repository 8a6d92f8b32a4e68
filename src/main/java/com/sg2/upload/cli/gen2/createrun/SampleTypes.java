/*
 * Holds fixed lookup tables that a static initializer fills once, when the class loads: sample
 * type IDs to names, library type names to short codes, and pairs of codes that belong together.
 * The four library tables share the same eight entries. LIBRARY_TYPE_MAP turns any name in
 * LIBRARY_TYPE_SET into a code in LIBRARY_TYPE_SET_VALUE, and LIBRARY_GROUP then links that code
 * to its partner.
 */
package com.sg2.upload.cli.gen2.createrun;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SampleTypes {

  /**
   * Instantiate map of key value pair representing SampleType ID and its
   * Description
   */
  public static final Map<Long, String> SAMPLE_TYPE_MAP =
    new HashMap<>();

  /**
   * String representation of the possible Library Types in the Services API
   */
  public static final Set<String> LIBRARY_TYPE_SET = new HashSet<>();
  /**
   * String representation of the possible Library Types in the Services API to be matched in SDE
   * files
   */
  public static final Set<String> LIBRARY_TYPE_SET_VALUE = new HashSet<>();

  /**
   * Library Type to Value Map.
   */
  public static final Map<String, String> LIBRARY_TYPE_MAP =
    new HashMap<>();

  /**
   * Library Group Map.
   */
  public static final Map<String, String> LIBRARY_GROUP =
    new HashMap<>();

  static {
    // The map is a HashMap, so iterating over it does not give the entries back in the order they
    // are put here.
    SAMPLE_TYPE_MAP.put(108000L, "PERIPHERAL_BLOOD");
    SAMPLE_TYPE_MAP.put(208000L, "FRESH_TUMOR");
    SAMPLE_TYPE_MAP.put(308000L, "FFPE");
    SAMPLE_TYPE_MAP.put(408000L, "BIOPSY");
    SAMPLE_TYPE_MAP.put(508000L, "CELL_LINE");
    SAMPLE_TYPE_MAP.put(1308000L, "CFDNA");
    SAMPLE_TYPE_MAP.put(608000L, "CTDNA");
    SAMPLE_TYPE_MAP.put(708000L, "BUCCAL_SWAB");
    SAMPLE_TYPE_MAP.put(808000L,
      "NASOPHARYNGEAL_SWAB");
    SAMPLE_TYPE_MAP.put(908000L, "SPUTUM");
    SAMPLE_TYPE_MAP.put(1008000L,
      "BRONCHOALVEOLAR_LAVAGE");
    SAMPLE_TYPE_MAP.put(1108000L, "SALIVA");
    SAMPLE_TYPE_MAP.put(1208000L, "BONE_MARROW");
    SAMPLE_TYPE_MAP.put(8000L, "OTHER");

    LIBRARY_TYPE_SET.add("DNA");
    LIBRARY_TYPE_SET.add("DNA_WGS");
    LIBRARY_TYPE_SET.add("WGS");
    LIBRARY_TYPE_SET.add("RNA");
    LIBRARY_TYPE_SET.add("LIB1");
    LIBRARY_TYPE_SET.add("LIB2");
    LIBRARY_TYPE_SET.add("NORMAL");
    LIBRARY_TYPE_SET.add("TUMOR");

    LIBRARY_TYPE_SET_VALUE.add("D");
    LIBRARY_TYPE_SET_VALUE.add("DW");
    LIBRARY_TYPE_SET_VALUE.add("W");
    LIBRARY_TYPE_SET_VALUE.add("R");
    LIBRARY_TYPE_SET_VALUE.add("lib1");
    LIBRARY_TYPE_SET_VALUE.add("lib2");
    LIBRARY_TYPE_SET_VALUE.add("N");
    LIBRARY_TYPE_SET_VALUE.add("T");

    // Each key here is also in LIBRARY_TYPE_SET and each value is in LIBRARY_TYPE_SET_VALUE, so a
    // name added to one table needs matching entries in the other two; the lowercase lib1 and lib2
    // codes match only by exact case.
    LIBRARY_TYPE_MAP.put("DNA", "D");
    LIBRARY_TYPE_MAP.put("DNA_WGS", "DW");
    LIBRARY_TYPE_MAP.put("WGS", "W");
    LIBRARY_TYPE_MAP.put("RNA", "R");
    LIBRARY_TYPE_MAP.put("LIB1", "lib1");
    LIBRARY_TYPE_MAP.put("LIB2", "lib2");
    LIBRARY_TYPE_MAP.put("NORMAL", "N");
    LIBRARY_TYPE_MAP.put("TUMOR", "T");

    // Only one side of each pair is a key. From "TUMOR", LIBRARY_TYPE_MAP gives "T" and this map
    // gives "N", which is the code for "NORMAL", while a lookup by "N", "R", "W" or "lib2" returns
    // null.
    LIBRARY_GROUP.put("D", "R");
    LIBRARY_GROUP.put("DW", "W");
    LIBRARY_GROUP.put("T", "N");
    LIBRARY_GROUP.put("lib1", "lib2");
  }
}
