package com.sg2.upload.cli.gen2.domain;

import java.util.List;

/**
 * A group of analyses of one patient (tumor/normal, DNA/RNA, libraries...), created through the
 * analysis-management service.
 */
public class Group {

    /**
     * Fields selected from the createGroup result.
     */
    public static final String QUERY_PARAMETERS = "id userRef description type relations { role analysisId affected }";

    private String userRef;
    private String description;
    /**
     * A GroupType value, e.g. "TUMOR_NORMAL".
     */
    private String type;
    /**
     * Null until set, and getRelations then returns null. Set a list before adding relations
     * through it.
     */
    private List<GroupRelation> relations;

    public String getUserRef() { return userRef; }
    public void setUserRef(String userRef) { this.userRef = userRef; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    /**
     * The list as set, so callers add relations through it.
     */
    public List<GroupRelation> getRelations() { return relations; }
    public void setRelations(List<GroupRelation> relations) { this.relations = relations; }

    @Override
    public String toString() {
        return "Group{" +
                "userRef='" + userRef + '\'' +
                ", description='" + description + '\'' +
                ", type='" + type + '\'' +
                ", relations=" + relations +
                '}';
    }
}
