package com.sg2.upload.cli.gen2.createrun;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.upload.cli.ade.protocol.AdeRequest;
import com.sg2.upload.cli.createbar.BarJsonFormat;
import com.sg2.upload.cli.gen2.domain.GroupType;
import com.sg2.upload.cli.gen2.domain.Pipeline;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to check BAR services types
 */
public class Gen2CreateRunValidator {

  private static final Logger logger = LoggerFactory.getLogger(Gen2CreateRunValidator.class);

  private static final ObjectMapper mapper = new ObjectMapper();

  private Gen2CreateRunValidator() {
    throw new IllegalStateException("Utility class");
  }

  /** Try to extract a version field (`v`) from the request
   *  @param json - request as json
   */
  public static BarJsonFormat getFormat(String json) {
    try {
      // A JSON top level that is not an object fails here and is logged, and the method returns
      // Unknown.
      Map<?, ?> bar = mapper.readValue(json, Map.class);
      // A "v" that is not an Integer (a string, a large number, a decimal) or a protocolName that
      // is not a string fails the cast and gives Unknown below.
      Integer v = (Integer) bar.get("v");
      String protocol = (String) bar.get("protocolName");
      // Legacy requires v == 1 and no protocolName. ADE requires no v and protocolName "ade" in
      // any case. For example {"v":1,"protocolName":"ade"} gives Unknown.
      return Integer.valueOf(1).equals(v) && protocol == null
        ? BarJsonFormat.Legacy
        : v == null && "ade".equalsIgnoreCase(protocol)
          ? BarJsonFormat.ADE
          : BarJsonFormat.Unknown;
    } catch (JsonProcessingException | ClassCastException e) {
      logger.error("Error parsing JSON format", e);
    }
    return BarJsonFormat.Unknown;
  }

  /**
   * Check if the analysis is an MSK analysis.
   *
   * @param pipeline service pipeline object
   * @return boolean indicating if this is an MSK analysis or not.
   */
  public static boolean checkIsMSKAnalysis(Pipeline pipeline) {
    // This dereferences analysisTypeId directly, so the pipeline and its analysisTypeId must be
    // non-null here, unlike in checkIsCPSAnalysis.
    return pipeline.analysisTypeId.equals(AnalysisTypes.MSK_ACCESS)
      || pipeline.analysisTypeId.equals(AnalysisTypes.MSK_IMPACT);
  }

  /**
   * Check if the analysis is a multi-library analysis.
   *
   * @return boolean indicating if this is a multi-library analysis or not.
   */
  public static boolean checkIsMultilibraryAnalysis(AdeRequest adeRequest) {
    // Matches when any topology group's definition type equals MULTILIBRARY, ignoring case. Every
    // group must have a non-null definition and type.
    return adeRequest.getRequest().getTopology().stream()
      .anyMatch(t -> t.getDefinition().getType().equalsIgnoreCase(GroupType.MULTILIBRARY.toString()));
  }

  /**
   * Helper function to quickly tell whether the input supplied in the CLI
   * is in the ADE format.
   *
   * @param jsonContent - Input json tree obtained on
   * invocation
   * @return - boolean indicating whether it's ADE (true) or not.
   */
  public static boolean hasAdeFormat(String jsonContent) {
    return Gen2CreateRunValidator.getFormat(jsonContent) == BarJsonFormat.ADE;
  }

  /**
   * Check if the analysis is a CPS analysis.
   *
   * @param pipeline service pipeline object
   * @return boolean indicating if this is a CPS analysis or not.
   */
  public static boolean checkIsCPSAnalysis(Pipeline pipeline) {
    // A null pipeline or null analysisTypeId yields false rather than an exception.
    return (
        pipeline != null && pipeline.analysisTypeId != null &&
        (pipeline.analysisTypeId.equals(AnalysisTypes.CPS)
        || pipeline.analysisTypeId.equals(AnalysisTypes.SG_MSKIMPACTFLEX_v1))
    );
  }
}
