package com.syrivel.domain.entity.userdata;

/**
 * An entry of the user's own data. Its id is the entry's key, given when it is first stored; the
 * fields marked with DataField are the stored values.
 */
public interface IUserDataEntity {

    String getId();

    void setId(String id);

    String getClassType();

    String getGroupType();
}
