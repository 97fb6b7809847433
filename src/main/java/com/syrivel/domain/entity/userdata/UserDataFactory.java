package com.syrivel.domain.entity.userdata;

/**
 * Makes the empty entity a query fills from a stored entry.
 */
public interface UserDataFactory<T extends IUserDataEntity> {

    T create();
}
