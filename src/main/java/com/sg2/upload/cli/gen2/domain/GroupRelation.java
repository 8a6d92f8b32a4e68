/*
 * Plain bean for one group relation, matching the role, analysisId and affected fields selected in
 * Group.QUERY_PARAMETERS.
 */
package com.sg2.upload.cli.gen2.domain;

/**
 * Membership of one analysis in a group, with its role (e.g. "TUMOR", "RNA", "LIB1").
 */
public class GroupRelation {

    /**
     * Boxed, so it stays null until set.
     */
    private Long analysisId;
    /**
     * Primitive, so it is false until set and never null.
     */
    private boolean affected;
    private String role;

    public Long getAnalysisId() { return analysisId; }
    public void setAnalysisId(Long analysisId) { this.analysisId = analysisId; }

    public boolean isAffected() { return affected; }
    public void setAffected(boolean affected) { this.affected = affected; }

    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }

    @Override
    public String toString() {
        return "GroupRelation{" +
                "analysisId=" + analysisId +
                ", affected=" + affected +
                ", role='" + role + '\'' +
                '}';
    }
}
