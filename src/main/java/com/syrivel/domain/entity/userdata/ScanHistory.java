/*
 * User data entity for one scan, grouped under "scan", whose annotated fields name the user data
 * table columns that keep them. The no-argument constructor lets a UserDataFactory make the empty
 * entity a query fills; the full constructor builds a scan to store.
 */
package com.syrivel.domain.entity.userdata;

import com.syrivel.domain.entity.userdata.annotation.DataField;
import com.syrivel.domain.entity.userdata.annotation.DataField.ColumnType;

import java.util.Date;

/**
 * A code the user scanned: what it stands for and when it was last scanned.
 */
public class ScanHistory implements IUserDataEntity {

    private static final String GROUP_TYPE = "scan";

    /**
     * Null until the entry is first stored, which gives it its key.
     */
    private String id;

    @DataField(ColumnType.DATE)
    private Date date;

    @DataField(ColumnType.PARAM_INT)
    private int type;

    @DataField(ColumnType.PARAM_STRING_1)
    private String info;

    @DataField(ColumnType.PARAM_STRING_2)
    private String otherInfo;

    @DataField(ColumnType.PARAM_STRING_3)
    private String rawScan;

    @DataField(ColumnType.TARGET_TYPE)
    private TargetType targetType;

    /**
     * A nullable Integer, unlike type, which defaults to 0.
     */
    @DataField(ColumnType.TARGET_ID)
    private Integer targetId;

    public ScanHistory() {
    }

    public ScanHistory(Date date, int type, String info, String otherInfo, String rawScan, TargetType targetType, Integer targetId) {
        this.date = date;
        this.type = type;
        this.info = info;
        this.otherInfo = otherInfo;
        this.rawScan = rawScan;
        this.targetType = targetType;
        this.targetId = targetId;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getClassType() {
        // Uses the runtime class, so a QrScanHistory reports QrScanHistory while sharing this
        // group type.
        return getClass().getSimpleName();
    }

    @Override
    public String getGroupType() {
        return GROUP_TYPE;
    }

    /**
     * The only setter besides setId, so a stored scan's time can change while its content stays.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public String getInfo() {
        return info;
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    public String getRawScan() {
        return rawScan;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public Integer getTargetId() {
        return targetId;
    }
}
