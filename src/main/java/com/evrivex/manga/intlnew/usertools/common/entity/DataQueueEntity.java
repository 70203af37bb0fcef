/*
 * Maps one row of the TBL_DATA_QUEUE table through the framework's @Table and @Column annotations.
 * The row holds a data type, data id, creation time, queue type and action type as strings, plus
 * an integer id. The class has no logic; each field has one getter and one setter.
 */
package com.evrivex.manga.intlnew.usertools.common.entity;

import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Column;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Transient;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Table;

import java.io.Serializable;

@Table(name = "TBL_DATA_QUEUE")
public class DataQueueEntity implements Serializable {
    private static final long serialVersionUID = 6848689193853249385L;

    /**
     * Every string column here passes the text varchar(50) as defaultValue; what the mapper does
     * with it is up to the mapping framework.
     */
    @Column(name = "DATA_TYPE", defaultValue = "varchar(50)")
    private String dataType;

    @Transient
    @Column(name = "ID")
    private Integer id;

    @Column(name = "DATA_ID", defaultValue = "varchar(50)")
    private String dataId;

    /**
     * The creation time is kept as a plain String, so no date format is checked here.
     */
    @Column(name = "CREATE_DT", defaultValue = "varchar(50)")
    private String createDt;

    @Column(name = "QUEUE_TYPE", defaultValue = "varchar(50)")
    private String queueType;

    @Column(name = "ACTION_TYPE", defaultValue = "varchar(50)")
    private String actionType;

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getCreateDt() {
        return createDt;
    }

    public void setCreateDt(String createDt) {
        this.createDt = createDt;
    }

    public String getQueueType() {
        return queueType;
    }

    public void setQueueType(String queueType) {
        this.queueType = queueType;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }
}
