/*
 * Holds one node of a group tree: id, description, icon and title strings, with child holding
 * nested nodes of the same type. A whole hierarchy of any depth is therefore one Serializable
 * object graph.
 */
package com.evrivex.manga.intlnew.usertools.common.to;

import java.io.Serializable;
import java.util.List;

public class CommunityGroupJsonTO implements Serializable {
    private static final long serialVersionUID = 8439584867992339056L;

    private String groupId;
    private String groupDes;
    private String groupIco;
    private String groupTitle;
    /**
     * May be null for a leaf node; the getter returns this same list, so a caller that changes it
     * changes this node.
     */
    private List<CommunityGroupJsonTO> child;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupDes() {
        return groupDes;
    }

    public void setGroupDes(String groupDes) {
        this.groupDes = groupDes;
    }

    public List<CommunityGroupJsonTO> getChild() {
        return child;
    }

    public void setChild(List<CommunityGroupJsonTO> child) {
        this.child = child;
    }

    public String getGroupIco() {
        return groupIco;
    }

    public void setGroupIco(String groupIco) {
        this.groupIco = groupIco;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

}
