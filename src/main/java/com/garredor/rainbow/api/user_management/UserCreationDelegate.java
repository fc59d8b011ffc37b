package com.garredor.rainbow.api.user_management;

/**
 * Told of the result of a user account creation.
 */
public interface UserCreationDelegate {

    void successfulyCreatedUserNamed(String name, String id);

    void failedCreatingUser(String name, String error);
}
