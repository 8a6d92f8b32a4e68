package com.sg2.upload.cli.gen2.createrun;

/**
 * Holds analysisTypeId constants only. Comparisons elsewhere use equals, because these are boxed
 * Long values.
 */
public class AnalysisTypes {

  private AnalysisTypes() {
      throw new IllegalStateException("Utility class");
  }

  /**
   * MSK Access analysisTypeId
   */
  public static final Long MSK_ACCESS = 611407000L;

  /**
   * MSK IMPACT analysisTypeId
   */
  public static final Long MSK_IMPACT = 704707000L;

  /**
   * CPS analysisTypeId
   */
  public static final Long CPS = 832107000L;

  /**
   * SG_MSKIMPACTFLEX_v1 analysisTypeId
   */
  public static final Long SG_MSKIMPACTFLEX_v1 = 858007000L;

}
