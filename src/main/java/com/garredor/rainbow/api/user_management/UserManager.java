package com.garredor.rainbow.api.user_management;

import com.garredor.rainbow.api.retriever.DataObjectManager;
import com.garredor.rainbow.api.retriever.DataObjectObserver;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.settings_management.UserSettings;
import com.garredor.rainbow.api.system_interfaces.SettingsProtocol;
import com.garredor.rainbow.api.types.DataObject;
import com.garredor.rainbow.api.types.User;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The UserManager manages the current application user.
 */
public class UserManager implements DataObjectObserver {

    private static UserManager s_instance = null;

    private UserManagerProtocol _delegate;
    private User _user;

    /**
     * Returns the UserManager singleton instance
     *
     * @param settingsDelegate the setting protocol delegate to hold the preferences
     * @return the singleton instance
     */
    @ObjectiveCName("Get:")
    public static UserManager Get(SettingsProtocol settingsDelegate) {
        if (s_instance == null) {
            s_instance = new UserManager(settingsDelegate);
        }
        // Every call replaces the settings delegate, so the latest caller's delegate wins; the
        // constructor only sees the one passed on the first call.
        s_instance._settingsDelegate = settingsDelegate;
        return s_instance;
    }

    /**
     * Creates the UserManager instance
     *
     * Should only be called internally
     *
     * @param settingsDelegate the setting protocol delegate to hold the preferences
     */
    private UserManager(SettingsProtocol settingsDelegate) {
        _settingsDelegate = settingsDelegate;
        _userSettings = SettingsManager.GetInstance().getUserSettings();

        // Runs after _userSettings is set, because reloadCurrentUser reads the stored id from it.
        reloadCurrentUser();
    }

    // ----------------------------------------
    // Getting the current user

    /**
     * Returns the current user id
     *
     * @return the stored user id
     */
    public int getCurrentUserId() {
        return _userSettings.getUserId();
    }

    /**
     * Returns the current user object
     *
     * @param settingsDelegate the setting protocol delegate to hold the preferences
     * @return the current user or null if there is none
     */
    @ObjectiveCName("getCurrentUser:")
    @Nullable
    public static User getCurrentUser(SettingsProtocol settingsDelegate) {
        return Get(settingsDelegate).getUser();
    }

    /**
     * Reloads the current user if a user id is stored
     */
    private void reloadCurrentUser() {
        int userId;
        // An id of 0 or below counts as no stored user, so nothing is loaded and _user stays null.
        if ((userId = this.getCurrentUserId()) > 0) {
            // Passing this as the observer makes the load report back through
            // dataObjectWasUpdated, which sets the user again and calls processUser.
            setCurrentUser(DataObjectManager.GetInstance().findDataOfType(User.class, userId, this));
        }
    }

    // ----------------------------------------
    // Current user id persistence

    /**
     * Permanently saves the current userId to a central store
     *
     * @param userId the user id as a string
     */
    private void saveCurrentUserId(String userId) {
        try {
            // A non-numeric id is ignored and leaves the previously stored id in place; "42"
            // stores 42.
            final int userIdAsInt = Integer.parseInt(userId);
            _userSettings.setUserId(userIdAsInt);
        } catch (NumberFormatException ignored) {
            // Invalid User ID
        }
    }

    // ----------------------------------------
    // Public Methods

    /**
     * This function returns the current user
     *
     * @return the current user or null if no user has been created yet
     */
    @Nullable
    public User getUser() {
        return _user;
    }

    /**
     * Creates a new user instance for the currently logged user.
     *
     * @param observer the data object observer to handle the future user
     * @return the newly created user instance
     */
    public User tryToCreateUserFor(DataObjectObserver observer) {
        // This manager is passed to createDataOfType as in reloadCurrentUser; the caller's
        // observer is added alongside it.
        User user = DataObjectManager.GetInstance().createDataOfType(User.class, this);
        user.addObserver(observer);
        setCurrentUser(user);
        return user;
    }

    /**
     * This method is called by any external Activity which has managed to login a user successful.
     *
     * @param user the user that has just logged in
     */
    public void userLoggedInSuccessfully(User user) {
        // Setting the user first stores its id. The hash is saved next so that processUser's
        // Accepted branch can match it against the user's own hash.
        setCurrentUser(user);
        _userSettings.setUserMd5Password(user.getMD5Password());
    }

    /**
     * This method sets the current logged in user
     *
     * @param user the new current user
     */
    private void setCurrentUser(User user) {
        // The old user stops notifying this manager only when it is replaced; setting the same
        // instance again keeps its observer.
        if (_user != user) {
            if (_user != null) {
                _user.removeObserver(this);
            }
            _user = user;
        }
        // A user that exists only locally is not persisted. Its id is stored on a later call, such
        // as from dataObjectWasUpdated, once that is no longer the case.
        if (_user != null && !_user.existsOnlyLocally()) {
            this.saveCurrentUserId("" + _user.getId());
        }
    }

    /**
     * This is the most important function of the UserManager.
     * It checks whether there is a currently logged user in the system with valid credentials.
     *
     * @param delegate the delegate to call in each of the following cases:
     *                 <p>
     *                 pendingUserWasFound: In case there is a user but it is still pending of approval
     *                 validUserWasFound: There is an approved User
     *                 validUserWasFoundButMissingPassword: There is a user but it doesn't have the MD5 password
     *                 noUserWasFound: There was no user found
     */
    @ObjectiveCName("checkCurrentUserForDelegate:")
    public void checkCurrentUser(UserManagerProtocol delegate) {
        // The delegate is kept so that later updates from the data layer reach it through
        // processUser.
        _delegate = delegate;

        if (_user != null) {
            // The delegate gets its callback here first. A pending user is then reloaded, so the
            // delegate may be called again when the reload reports back through
            // dataObjectWasUpdated.
            processUser();

            User user;

            if ((user = getUser()) != null && user.getStatus() == User.UserStatus.PendingApproval) {
                this.reloadCurrentUser();
            }
        }
        else {
            _delegate.noUserWasFound();
        }
    }

    /**
     * Disconnects the current user
     */
    public void disconnectCurrentUser() {
        if (_delegate != null) {
            // Called before the user is cleared so the delegate receives the outgoing user.
            _delegate.userWasDisconnected(_user);
        }

        _userSettings.removeUserId();
        _userSettings.removeUserMd5Password();
        // With null, setCurrentUser only detaches the old user and stores nothing.
        setCurrentUser(null);
    }

    /**
     * Internal method that, depending on the current user state,
     * calls the appropriate "found" method
     */
    private void processUser() {
        if (_delegate != null && _user != null) {
            switch (_user.getStatus()) {
                case Accepted:
                    // A user without a hash, or with one that differs from the stored hash, is
                    // reported as missing the password.
                    if (_user.getMD5Password() != null && _user.getMD5Password().equals(_userSettings.getUserMd5Password())) {
                        _delegate.validUserWasFound(_user);
                    }
                    else {
                        _delegate.validUserWasFoundButMissingPassword(_user);
                    }
                    break;
                case Denied:
                    _delegate.noUserWasFound();
                    break;
                case PendingApproval:
                    _delegate.pendingUserWasFound(_user);
                    break;
                default:
                    // The default case when the status of the user is still being retrieved
                    if (!_user.isDirty()) {
                        _delegate.noUserWasFound();
                    }
                    break;
            }
        }
    }

    /**
     * Delegate Methods
     */

    public interface UserManagerProtocol {
        /**
         * If there is no user in the system
         */
        void noUserWasFound();

        /**
         * If there was a User instance but its still awaiting approval
         *
         * @param user the partially instantiated user
         */
        void pendingUserWasFound(@Nonnull User user);

        /**
         * If there was a valid user but the user was lacking the MD5 password
         *
         * @param user the valid user
         */
        void validUserWasFoundButMissingPassword(@Nonnull User user);

        /**
         * If there was a valid user and it was accepted
         *
         * @param user the valid user
         */
        void validUserWasFound(@Nonnull User user);

        /**
         * If the user was disconnected
         * @param user the disconnected user
         */
        void userWasDisconnected(@Nonnull User user);
    }

    /********************
     * User Preferences! *
     ********************/

    private final UserSettings _userSettings;
    private SettingsProtocol _settingsDelegate;

    /**************************************
     * DataObjectManager Delegate Methods *
     **************************************/

    @Override
    public void dataObjectWasUpdated(DataObject object) {
        // The cast relies on this manager observing only User objects, as in the loads and
        // creations in this class. The user is set before processUser so the switch reads the
        // updated object.
        this.setCurrentUser((User) object);
        this.processUser();
    }

    @Override
    public void dataObjectDoesNotExist(DataObject object) {
        // this disconnects the user.
        this.disconnectCurrentUser();
    }

    @Override
    public void dataObjectDataCouldNotBeLoaded(DataObject object, int errorCode, String errorMessage) {
        Logger.getLogger("UserManager").log(Level.SEVERE, "dataObjectDataCouldNotBeLoaded : " + errorMessage + " (" + errorCode + ")");
    }

    @Override
    public void dataObjectStartedNetworkOperation(DataObject object) {

    }

    @Override
    public void dataObjectNetworkProgressChanged(DataObject object, float progress) {

    }
}
