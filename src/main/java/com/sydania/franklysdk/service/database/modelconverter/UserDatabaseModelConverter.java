/*
 * Copies a user between the app model User and the database row UserDatabaseObject. Each overload
 * reads id, version, avatar image URL, creation date, display name and modification date from one
 * type. It hands them to the other type's constructor in that order, with no translation or
 * checks. The class holds no state and cannot be instantiated.
 */
package com.sydania.franklysdk.service.database.modelconverter;

import com.sydania.franklysdk.model.User;
import com.sydania.franklysdk.service.database.model.UserDatabaseObject;

import java.util.Date;

public class UserDatabaseModelConverter {

    private UserDatabaseModelConverter() {}

    public static User convert(final UserDatabaseObject userDatabaseObject) {
        final Long id = userDatabaseObject.getId();
        final Long version = userDatabaseObject.getVersion();
        final String avatarImageUrlString = userDatabaseObject.getAvatarImageUrlString();
        final Date createdOn = userDatabaseObject.getCreatedOn();
        final String displayName = userDatabaseObject.getDisplayName();
        final Date modifiedOn = userDatabaseObject.getModifiedOn();

        return new User(id, version, avatarImageUrlString, createdOn, displayName, modifiedOn);
    }

    /**
     * The locals are boxed, so any null returned by a getter reaches the new row unchanged. No
     * field is given a default value here.
     */
    public static UserDatabaseObject convert(final User user) {
        final Long id = user.getId();
        final Long version = user.getVersion();
        final String avatarImageUrlString = user.getAvatarImageUrlString();
        final Date createdOn = user.getCreatedOn();
        final String displayName = user.getDisplayName();
        final Date modifiedOn = user.getModifiedOn();

        return new UserDatabaseObject(id, version, avatarImageUrlString, createdOn, displayName, modifiedOn);
    }
}
