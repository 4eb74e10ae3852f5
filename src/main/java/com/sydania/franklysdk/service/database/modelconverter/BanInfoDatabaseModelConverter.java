/*
 * Copies a ban record between the app model BanInfo and the database row BanInfoDatabaseObject, in
 * both directions. Each overload reads the same six values (id, version, banned flag, creation
 * date, modification date and user id) from one type and passes them to the other type's
 * constructor in that order. There is no translation or checking along the way. The class holds no
 * state and cannot be instantiated.
 */
package com.sydania.franklysdk.service.database.modelconverter;

import com.sydania.franklysdk.model.BanInfo;
import com.sydania.franklysdk.service.database.model.BanInfoDatabaseObject;

import java.util.Date;

public class BanInfoDatabaseModelConverter {

    private BanInfoDatabaseModelConverter() {}

    /**
     * The locals are boxed types, so no unboxing happens between a getter and the constructor in
     * this method. The reverse overload below reads the same fields in the same order.
     */
    public static BanInfoDatabaseObject convert(final BanInfo banInfo) throws IllegalArgumentException {
        final Long id = banInfo.getId();
        final Long version = banInfo.getVersion();
        final Boolean isBanned = banInfo.isBanned();
        final Date createdOn = banInfo.getCreatedOn();
        final Date modifiedOn = banInfo.getModifiedOn();
        final Long userId = banInfo.getUserId();

        return new BanInfoDatabaseObject(id, version, isBanned, createdOn, modifiedOn, userId);
    }

    public static BanInfo convert(final BanInfoDatabaseObject banInfoDatabaseObject) throws IllegalArgumentException {
        final Long id = banInfoDatabaseObject.getId();
        final Long version = banInfoDatabaseObject.getVersion();
        final Boolean isBanned = banInfoDatabaseObject.isBanned();
        final Date createdOn = banInfoDatabaseObject.getCreatedOn();
        final Date modifiedOn = banInfoDatabaseObject.getModifiedOn();
        final Long userId = banInfoDatabaseObject.getUserId();

        return new BanInfo(id, version, isBanned, createdOn, modifiedOn, userId);
    }
}
