// Stand-in for the neighbouring module kd.hr.hbp: the entities of the organisation trees.
package kd.hr.hbp.common.constants.org;

public enum OrgTreeDynEnum {
    ORG_TEAM_STRUCT("haos_adminorgstruct");

    private final String dynEntity;

    OrgTreeDynEnum(String dynEntity) {
        this.dynEntity = dynEntity;
    }

    public String getDynEntity() {
        return dynEntity;
    }
}
