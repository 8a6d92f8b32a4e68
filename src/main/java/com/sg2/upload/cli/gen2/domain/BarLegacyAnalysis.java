/*
 * Describes one legacy analysis as a JSON object that mixes snake_case and camelCase keys and
 * carries patient, experiment, kit and pipeline details plus its file lanes. Null fields are
 * dropped when written. The two boolean flags are primitives, so they are always written and read
 * as false when absent. The full constructor fills the core fields and the local path list, and
 * leaves the lanes and the remaining identifiers null.
 */
package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.validation.Valid;

/**
 * No ignoreUnknown is set, so with default mapper settings an unrecognised key makes
 * deserialization fail.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BarLegacyAnalysis {

	@JsonProperty("analysis_type")
	public String analysis_type;
	
	@JsonProperty("analysis_type_id")
	public Long analysisTypeId;

	@JsonProperty("sgapip_id")
	public Long sgaPipId;

	@JsonProperty("user_ref")
	public String user_ref;
	
	@JsonProperty("patient_ref")
	public String patient_ref;
	
	@JsonProperty("patient_first_name")
	public String patient_first_name;
	
	@JsonProperty("patient_last_name")
	public String patient_last_name;

    @JsonProperty("mid")
	public String mid;
	
	@JsonProperty("experiment_type")
	public String experimentType;
	
	@JsonProperty("experiment_type_id")
	public Long experimentTypeId;

	@JsonProperty("kit")
	public String kit;

	@JsonProperty("kit_id")
	public Long kitId;

	@JsonProperty("pairend")
	public boolean pairend;

	/**
	 * The local paths, not a JSON property: the JSON "files" are the lanes of
	 * barLegacyAnalysisFiles, from which these paths are flattened when read.
	 */
	@JsonIgnore
	public List<String> files = null;

	/**
	 * Valid makes bean validation check each lane object as well as the list.
	 */
	@Valid
	@JsonProperty("files")
	public List<BarLegacyAnalysisFiles> barLegacyAnalysisFiles = null;

	@JsonProperty("bdsNumber")
	public String bdsNumber;

	@JsonProperty("sisNumber")
	public String sisNumber;

	/**
	 * The enum is declared in SgacltPipeline, so the names it accepts are set there.
	 */
	@JsonProperty("solutionType")
	public SgacltPipeline.SgacltPipelineSolutionTypeEnum solutionType;

	@JsonProperty("orderId")
	public String orderId;

	@JsonProperty("hpoIds")
	public List<String> hpoIds;

	@JsonProperty("virtualPanelId")
	public String virtualPanelId;

	@JsonProperty("geneFilterId")
	public String geneFilterId;

	@JsonProperty("patientLock")
	public boolean patientLock;

	@JsonProperty("diseaseIds")
	public List<String> diseaseIds;

	@JsonProperty("patientDOB")
	public String patientDOB;

	@JsonProperty("patientGender")
	public String patientGender;

	/**
	 * These three fields have no annotation but are public, so Jackson still reads and writes them
	 * under their own names.
	 */
	public String testDate;

	public String dateCollected;

	public String sampleSource;

	public BarLegacyAnalysis() {
	}

	/**
	 * Takes local paths rather than lanes; since files is never serialized, callers building JSON
	 * output must set barLegacyAnalysisFiles separately.
	 */
	public BarLegacyAnalysis(String analysis_type, Long analysisTypeId, String user_ref, String patient_ref, String patient_first_name, String patient_last_name, String mid, String experimentType, Long experimentTypeId, String kit, Long kitId, boolean pairend, List<String> files, SgacltPipeline.SgacltPipelineSolutionTypeEnum solutionType, Long sgaPipId) {
		this.analysis_type = analysis_type;
		this.analysisTypeId = analysisTypeId;
		this.user_ref = user_ref;
		this.patient_ref = patient_ref;
		this.patient_first_name = patient_first_name;
		this.patient_last_name = patient_last_name;
		this.mid = mid;
		this.experimentType = experimentType;
		this.experimentTypeId = experimentTypeId;
		this.kit = kit;
		this.kitId = kitId;
		this.pairend = pairend;
		this.files = files;
		this.solutionType = solutionType;
		this.sgaPipId = sgaPipId;
	}

	@Override
	public String toString() {
		// Lists only some of the fields, prints sgaPipId under the label pipelineId, and shows
		// both the local paths and the lanes.
		return "BarLegacyAnalysis{" +
				"analysis_type='" + analysis_type + '\'' +
				", analysisTypeId=" + analysisTypeId +
				", pipelineId='" + sgaPipId + '\'' +
				", user_ref='" + user_ref + '\'' +
				", patient_ref='" + patient_ref + '\'' +
				", patient_first_name='" + patient_first_name + '\'' +
				", patient_last_name='" + patient_last_name + '\'' +
				", mid='" + mid + '\'' +
				", experimentType='" + experimentType + '\'' +
				", experimentTypeId=" + experimentTypeId +
				", kit='" + kit + '\'' +
				", kitId=" + kitId +
				", pairend=" + pairend +
				", files=" + files +
				", barLegacyAnalysisFiles=" + barLegacyAnalysisFiles +
				", bdsNumber='" + bdsNumber + '\'' +
				", sisNumber='" + sisNumber + '\'' +
				", solutionType=" + solutionType +
				'}';
	}
}
