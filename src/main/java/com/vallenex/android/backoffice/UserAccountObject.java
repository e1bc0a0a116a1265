/*
 * Models one backoffice user account (login, stored password, PIN, account id, avatar URL, a
 * locally entered password and a save-password preference) as an ItvObject that can be persisted.
 * It is built either empty or from JSON through an ItvJSONParser, and toJSON writes the same keys
 * back, so UsersDataManager can store the object and parse it again later. The CommonInfo and
 * parental methods either delegate to two internal helper units or return fixed values suited to
 * an account rather than to playable content.
 */
package com.vallenex.android.backoffice;

import android.os.Parcel;
import android.support.annotation.Nullable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.JSONSerializable;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountObject extends ItvObject implements CommonInfo, JSONSerializable
{
    /**
     * Keys shared by the parsing constructor and toJSON; changing one changes both what is written
     * and what is read back.
     */
    private static final String URL_USER_AVATAR = "imageIdUnfocused";
    private static final String URL_USER_AVATAR_FOCUSED = "imageIdFocused";
    private static final String USERNAME_KEY = "login";
    private static final String PASSWORD_KEY = "password";
    private static final String ACCOUNT_ID_KEY = "accountId";
    private static final String PIN_KEY = "pin";
    private static final String IS_PRIMARY = "isPrimary";
    private static final String PASSWORD_SAVE_PREFERENCE = "passwordSavePreference";
    private static final String SAVED_PASSWORD_KEY = "userEnteredPassword";

    /**
     * Every string field starts as an empty string rather than null, and a null save preference
     * means no preference is stored.
     */
    public UserAccountObject()
    {
        super(null, null);

        name = "";
        accountId = "";
        password = "";
        pin = "";
        userEnteredPassword = "";
        urlUserAvatar = "";
        passwordSavePreference = null;
        isPrimaryAcc =  false;
    }

    /**
     * Fields are read by key through the parser; what a missing key yields depends on the parser's
     * getString, getInt and getBoolean.
     */
    public UserAccountObject(ItvJSONParser<?> parser, JSONObject json)
    {
        super(parser, json);

        name = parser.getString(json, USERNAME_KEY);
        accountId = parser.getString(json, ACCOUNT_ID_KEY);
        password = parser.getString(json, PASSWORD_KEY);
        pin = parser.getString(json, PIN_KEY);
        userEnteredPassword = parser.getString(json, SAVED_PASSWORD_KEY);
        // The preference is stored as an int: 1 gives true, 0 gives false, and any other value
        // gives null, including the -1 that toJSON writes for null.
        int savePrefs = parser.getInt(json, PASSWORD_SAVE_PREFERENCE);
        switch (savePrefs)
        {
            case 0:
                passwordSavePreference = false;
                break;
            case 1:
                passwordSavePreference = true;
                break;
            default:
                passwordSavePreference = null;
        }
        urlUserAvatar   = parser.getString(json, URL_USER_AVATAR);
        // This getBoolean overload takes an array of keys, and here the array holds only
        // IS_PRIMARY.
        isPrimaryAcc    = parser.getBoolean(json, new String[]{IS_PRIMARY});
    }

    /**
     * Both units are final and created once per instance; setCommonInfo and
     * setParentallyRestrictedUnit keep these same instances.
     */
    private final CommonInfoUnit mCommonInfo = new CommonInfoImpl();
    private final ParentallyRestrictedUnit mParental = new ParentallyRestrictedImpl();

    private String urlUserAvatar;
    private String userEnteredPassword;
    private String password;
    private String accountId;
    private String pin;
    private String name;
    /**
     * Boxed so that null can stand for "no preference stored", as distinct from true and false.
     */
    private Boolean passwordSavePreference;
    private boolean isPrimaryAcc;

    /**
     * Get url of user avatar image
     * @return url
     */
    public String getUrlUserAvatar()
    {
        return urlUserAvatar;
    }

    /**
     * The package-private setters let only code in this package change these fields.
     */
    void setUrlUserAvatar(String urlUserAvatar) { this.urlUserAvatar = urlUserAvatar; }

    public boolean isPrimaryAcc()
    {
        return isPrimaryAcc;
    }

    /**
     * UsersDataManager.setUnlockString sets this to true on the account whose id matches the
     * primary account id.
     */
    public void setIsPrimaryAcc(boolean isPrimary)
    {
        this.isPrimaryAcc = isPrimary;
    }

    /**
     * Get account's username
     * @return username
     */
    public String getName()
    {
        return name;
    }

    void setName(String name)
    {
        this.name = name;
    }

    /**
     * Get account ID
     * @return account ID
     */
    public String getAccountId()
    {
        return accountId;
    }


    void setAccountId(String id)
    {
        this.accountId = id;
    }

    /**
     * Get account password
     * @return account password
     */
    public String getPassword()
    {
        return password;
    }

    public String getPIN()
    {
        return pin;
    }

    /**
     * Get the account password that the user entered (if saved)
     * @return password, empty string if password was not saved or never entered
     */
    public String getUserEnteredPassword()
    {
        return userEnteredPassword;
    }

    /**
     * Set the password the user entered for this account.
     * @param password
     */
    public void setUserEnteredPassword(String password) {
        userEnteredPassword = password;
    }

    /**
     * Get the "save password" preference for this account
     * @return the preference stored for this user or null if no preference is stored
     */
    @Nullable
    public Boolean getPasswordSavePreference() {
        return passwordSavePreference;
    }

    public void setPasswordSavePreference(Boolean save) {
        this.passwordSavePreference = save;
    }

    /**
     * The account id is the identity used for this object, the same value getCurrentAccount
     * matches on.
     */
    @Override
    protected String getUniqueId()
    {
        return this.getAccountId();
    }

    /**
     * Produces the JSON that the parsing constructor reads back, so an account survives a save and
     * reload. The preference is encoded as 1 for true, 0 for false and -1 for null; on reading, -1
     * falls to the default case and becomes null again. The focused-avatar key is not written.
     */
    @Override
    public JSONObject toJSON() throws JSONException
    {
        final JSONObject user = new JSONObject();
        user.put(USERNAME_KEY, name);
        user.put(PASSWORD_KEY, password);
        user.put(ACCOUNT_ID_KEY, accountId);
        user.put(PIN_KEY, pin);
        user.put(SAVED_PASSWORD_KEY, userEnteredPassword);
        user.put(PASSWORD_SAVE_PREFERENCE, passwordSavePreference == null ? -1 :
                passwordSavePreference ? 1 : 0);
        user.put(URL_USER_AVATAR, urlUserAvatar);
        user.put(IS_PRIMARY, isPrimaryAcc);
        return user;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit unit) { }

    @Override
    public String getUri() {
        return mCommonInfo.getUri();
    }

    /**
     * The thumbnail comes from the avatar URL field, not from mCommonInfo.
     */
    @Override
    public String getThumbnail() {
        return urlUserAvatar;
    }

    @Override
    public ItvCommonObject.Image getImage(ImageUsage imageUsage) {
        return mCommonInfo.getImage(imageUsage);
    }

    @Override
    public String getTitle() {
        return mCommonInfo.getTitle();
    }

    @Override
    public String getContentId() {
        return mCommonInfo.getContentId();
    }

    /**
     * DETAILS is the usage that getImage() and hasDefaultImage() pass to mCommonInfo.
     */
    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.DETAILS;
    }

    @Override
    public String getDescription() {
        return mCommonInfo.getDescription();
    }

    @Override
    public ItvCommonObject.Image getImage() {
        return mCommonInfo.getImage(getDefaultImageUsage());
    }

    @Override
    public boolean hasImage(ImageUsage imageUsage) {
        return mCommonInfo.hasImage(imageUsage);
    }

    @Override
    public boolean hasDefaultImage() {
        return mCommonInfo.hasImage(getDefaultImageUsage());
    }

    @Override
    public String getChildren() {
        return mCommonInfo.getChildren();
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return mCommonInfo.getAnalyticsSubObjectId();
    }

    @Override
    public ExternalSourceType getExternalSourceType() {
        return ExternalSourceType.BACKOFFICE;
    }

    /**
     * An account reports itself as technically playable, while the transcoder, playback and
     * decryption flags below are fixed at false.
     */
    @Override
    public boolean isTechnicallyPlayable() {
        return true;
    }

    @Override
    public void setUri(String uri) {
        mCommonInfo.setUri(uri);
    }

    @Override
    public void setTitle(String title) {
        mCommonInfo.setTitle(title);
    }

    @Override
    public void setImages(List<ItvCommonObject.Image> images) {
        mCommonInfo.setImages(images);
    }

    @Override
    public List<ItvCommonObject.Image> getImages() {
        return mCommonInfo.getImages();
    }

    @Override
    public boolean isTranscoderAvailable() {
        return false;
    }

    @Override
    public boolean isPlaybackDisabled() {
        return false;
    }

    @Override
    public boolean isDecryptionDisabled() {
        return false;
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit) { }

    /**
     * Rating data, rating and parental response come from mParental, but the restriction checks
     * below are fixed to unrestricted and non-adult.
     */
    @Override
    public ParentalControlManager.AssetParentalData getRatingData() {
        return mParental.getRatingData();
    }

    @Override
    public String getRating() {
        return mParental.getRating();
    }

    @Override
    public ParentalControlManager.Response getParentalResponseObject() {
        return mParental.getParentalResponseObject();
    }

    @Override
    public boolean isRestricted() {
        return false;
    }

    @Override
    public int getAdult() {
        return ParentallyRestrictedUnit.NON_ADULT;
    }

    @Override
    public boolean isMarkedAsRestricted() {
        return false;
    }

    @Override
    public ItvObjectType getType() {
        return ItvObjectType.USER_ACCOUNT;
    }

    /**
     * Zero means the parcelled contents hold no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}
}
