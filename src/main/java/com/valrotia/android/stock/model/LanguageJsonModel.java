/*
 * Holds the display strings of one language, read from JSON by Gson. Each private field takes the
 * value under the exact key in its @SerializedName, and that key is often the English text itself.
 * Code reads a string either through the plain getters or by name through getPropertyValue, which
 * builds a getter name from a property name and calls it by reflection. Keys absent from the JSON
 * leave their fields null, and getPropertyValue turns those, and any name without a matching
 * getter, into the empty string.
 */
package com.valrotia.android.stock.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.lang.reflect.Method;

public class LanguageJsonModel {

    @SerializedName("Notice")
    @Expose
    private String notice;
    /**
     * Keys may contain spaces. The matching getter, getSessionTimeout, is what getPropertyValue
     * reaches with "sessionTimeout".
     */
    @SerializedName("Session Timeout")
    @Expose
    private String sessionTimeout;
    @SerializedName("Close")
    @Expose
    private String close;
    /**
     * The key has no spaces and keeps its internal capitals, and Gson matches it character for
     * character.
     */
    @SerializedName("TouchIDChanges")
    @Expose
    private String touchIDChanges;
    @SerializedName("Error")
    @Expose
    private String error;
    /**
     * The whole message text, commas and all, is the key. getPropertyValue reaches the value as
     * "error1108ATP".
     */
    @SerializedName("ERROR,1108 ATP - Invalid login")
    @Expose
    private String error1108ATP;
    @SerializedName("Authentication failed")
    @Expose
    private String authenticationFailed;
    @SerializedName("Login Failed, Please Try Again Later")
    @Expose
    private String loginFailedPleaseTryAgainLater;
    @SerializedName("User ID field must not be blank")
    @Expose
    private String userIdFieldMustNotBeBlank;
    @SerializedName("Password field must not be blank")
    @Expose
    private String passwordFieldMustNotBeBlank;
    @SerializedName("TouchIDQRScanner")
    @Expose
    private String touchIDQRScanner;
    @SerializedName("Authentication failed, please try again")
    @Expose
    private String authenticationFailedPleaseTryAgain;
    @SerializedName("TouchID is not available on this device.")
    @Expose
    private String touchIdIsNotAvailableOnThisDevice;
    /**
     * Keys are matched exactly, so a JSON key that differs by any character or space leaves this
     * field null.
     */
    @SerializedName("Unlock BrokerName with TouchID")
    @Expose
    private String unlockBrokerNameWithTouchID;
    @SerializedName("Your device cannot authenticate using TouchID.")
    @Expose
    private String yourDeviceCannotAuthenticateUsingTouchID;
    @SerializedName("Place your finger on the Home button to log in")
    @Expose
    private String placeYourFingerOnTheHomeButton;
    @SerializedName("Authentication failed, please proceed to Login Page")
    @Expose
    private String authenticationFailedPleaseProceedLoginPage;
    @SerializedName("Authentication failed, Touch ID is not configured, please proceed to Login Page")
    @Expose
    private String authenticationFailedTouchIDNotIsConfigured;
    /**
     * The short key "WhatsNew" fills whatsNewTitle. Because the key and the field name differ,
     * getPropertyValue must be given the field-derived name, not the key.
     */
    @SerializedName("WhatsNew")
    @Expose
    private String whatsNewTitle;
    @SerializedName("Forgot")
    @Expose
    private String forgotTitle;
    @SerializedName("Registration")
    @Expose
    private String registrationTitle;
    @SerializedName("Submit")
    @Expose
    private String submitTitle;
    @SerializedName("Back")
    @Expose
    private String backTitle;
    @SerializedName("Authenticating...")
    @Expose
    private String authenticatingTitle;
    @SerializedName("Announcement >")
    @Expose
    private String announcementWithForwardArrow;
    /**
     * Gson keys are case-sensitive, so "Update!" fills this field and "UPDATE!" fills update
     * below. Both keys can appear in the same file.
     */
    @SerializedName("Update!")
    @Expose
    private String udateTitle;
    @SerializedName("Log in to your BrokerName account at the touch of your fingertip")
    @Expose
    private String loginTitleBrokerNameAccountAtFingerTip;
    @SerializedName("Re-Activate TouchID")
    @Expose
    private String reActivateTouchIdTitle;
    /**
     * This field is separate from udateTitle because its key differs only in letter case.
     */
    @SerializedName("UPDATE!")
    @Expose
    private String update;
    @SerializedName("Login with TouchID")
    @Expose
    private String loginWithTouchIdTitle;
    /**
     * The name carries no Title suffix, so its property name for getPropertyValue is "allStocks".
     */
    @SerializedName("All Stocks")
    @Expose
    private String allStocks;
    @SerializedName("Term Login")
    @Expose
    private String termLoginTitle;
    /**
     * A key with a symbol is distinct from its plain form. "Losers %" and "Losers" fill different
     * fields, as do "Gainers %" and "Gainers".
     */
    @SerializedName("Losers %")
    @Expose
    private String losersPercentTitle;
    @SerializedName("Intro Guide")
    @Expose
    private String introGuideTitle;
    @SerializedName("Gainers %")
    @Expose
    private String gainersPercentTitle;
    @SerializedName("Remember Me")
    @Expose
    private String rememberMeTitle;
    @SerializedName("Losers")
    @Expose
    private String loserTitle;
    @SerializedName("Click Here")
    @Expose
    private String clickHereTitle;
    @SerializedName("Gainers")
    @Expose
    private String gainersTitle;
    @SerializedName("Selected Broker")
    @Expose
    private String selectedBrokerTitle;
    @SerializedName("Movers")
    @Expose
    private String moversTitle;
    @SerializedName("Password")
    @Expose
    private String passwordTitle;
    @SerializedName("Name")
    @Expose
    private String nameTitle;
    @SerializedName("User ID")
    @Expose
    private String userIdTitle;
    @SerializedName("Last")
    @Expose
    private String lastTitle;
    @SerializedName("Register")
    @Expose
    private String register;
    @SerializedName("Change")
    @Expose
    private String changeTitle;
    /**
     * "Active TouchID" and "Activate TouchID" are two different keys, and each fills its own
     * field.
     */
    @SerializedName("Active TouchID")
    @Expose
    private String activeTouchID;
    @SerializedName("Activate TouchID")
    @Expose
    private String activateTouchIDTitle;
    @SerializedName("English")
    @Expose
    private String english;
    @SerializedName("Trader")
    @Expose
    private String traderTitle;
    @SerializedName("NEW!")
    @Expose
    private String newWithExclamationMark;
    @SerializedName("Subscription Services")
    @Expose
    private String subscriptionServices;
    @SerializedName("Forgot Password")
    @Expose
    private String forgotPasswordTitle;
    @SerializedName("QR Code Reader")
    @Expose
    private String qrCodeReader;
    /**
     * This key differs from "Forgot Password" only by the trailing " ?", and its value lands in
     * its own field.
     */
    @SerializedName("Forgot Password ?")
    @Expose
    private String forgotPasswordQuestMarkSymbol;
    @SerializedName("Menu")
    @Expose
    private String menu;
    @SerializedName("Login")
    @Expose
    private String loginTitle;
    @SerializedName("Search")
    @Expose
    private String search;
    @SerializedName("Home")
    @Expose
    private String home;
    @SerializedName("Agree")
    @Expose
    private String agree;
    /**
     * The single-letter key "I" fills iText, but the getter is getI, so getPropertyValue reaches
     * this value with "i".
     */
    @SerializedName("I")
    @Expose
    private String iText;
    /**
     * "Terms & Conditions" and "Terms and Conditions" are separate keys with separate fields.
     */
    @SerializedName("Terms & Conditions")
    @Expose
    private String termsAndConditionsSymbol;
    /**
     * Plain "Announcement" is a different key from "Announcement >" above.
     */
    @SerializedName("Announcement")
    @Expose
    private String announcementTitle;
    /**
     * Unlike most keys here, "BrokerHouseTitle" contains no spaces.
     */
    @SerializedName("BrokerHouseTitle")
    @Expose
    private String brokerHouseTitle;
    @SerializedName("Terms and Conditions")
    @Expose
    private String termsAndConditionsTitle;
    @SerializedName("New Version Available")
    @Expose
    private String newVersionAvailable;
    /**
     * A key missing from the JSON leaves this field null, as with every other field here.
     */
    @SerializedName("Failed to retrieve conf file")
    @Expose
    private String failedToRetrieveConfFile;

    /**
     * Each getter returns its field as Gson left it, null when the key was absent.
     * getPropertyValue calls getters by name, so renaming one changes which property name reaches
     * it.
     */
    public String getNotice() {
        return notice;
    }

    /**
     * Gson fills fields directly by reflection, so setters like this one take no part in parsing.
     * They overwrite a single string afterwards.
     */
    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(String sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public String getClose() {
        return close;
    }

    public void setClose(String close) {
        this.close = close;
    }

    public String getTouchIDChanges() {
        return touchIDChanges;
    }

    public void setTouchIDChanges(String touchIDChanges) {
        this.touchIDChanges = touchIDChanges;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * getPropertyValue("error1108ATP") reaches this method, since only the first letter is raised.
     */
    public String getError1108ATP() {
        return error1108ATP;
    }

    public void setError1108ATP(String error1108ATP) {
        this.error1108ATP = error1108ATP;
    }

    public String getAuthenticationFailed() {
        return authenticationFailed;
    }

    public void setAuthenticationFailed(String authenticationFailed) {
        this.authenticationFailed = authenticationFailed;
    }

    public String getLoginFailedPleaseTryAgainLater() {
        return loginFailedPleaseTryAgainLater;
    }

    public void setLoginFailedPleaseTryAgainLater(String loginFailedPleaseTryAgainLater) {
        this.loginFailedPleaseTryAgainLater = loginFailedPleaseTryAgainLater;
    }

    public String getUserIdFieldMustNotBeBlank() {
        return userIdFieldMustNotBeBlank;
    }

    public void setUserIdFieldMustNotBeBlank(String userIdFieldMustNotBeBlank) {
        this.userIdFieldMustNotBeBlank = userIdFieldMustNotBeBlank;
    }

    public String getPasswordFieldMustNotBeBlank() {
        return passwordFieldMustNotBeBlank;
    }

    public void setPasswordFieldMustNotBeBlank(String passwordFieldMustNotBeBlank) {
        this.passwordFieldMustNotBeBlank = passwordFieldMustNotBeBlank;
    }

    public String getTouchIDQRScanner() {
        return touchIDQRScanner;
    }

    public void setTouchIDQRScanner(String touchIDQRScanner) {
        this.touchIDQRScanner = touchIDQRScanner;
    }

    public String getAuthenticationFailedPleaseTryAgain() {
        return authenticationFailedPleaseTryAgain;
    }

    public void setAuthenticationFailedPleaseTryAgain(String authenticationFailedPleaseTryAgain) {
        this.authenticationFailedPleaseTryAgain = authenticationFailedPleaseTryAgain;
    }

    public String getTouchIdIsNotAvailableOnThisDevice() {
        return touchIdIsNotAvailableOnThisDevice;
    }

    public void setTouchIdIsNotAvailableOnThisDevice(String touchIdIsNotAvailableOnThisDevice) {
        this.touchIdIsNotAvailableOnThisDevice = touchIdIsNotAvailableOnThisDevice;
    }

    public String getUnlockBrokerNameWithTouchID() {
        return unlockBrokerNameWithTouchID;
    }

    public void setUnlockBrokerNameWithTouchID(String unlockBrokerNameWithTouchID) {
        this.unlockBrokerNameWithTouchID = unlockBrokerNameWithTouchID;
    }

    public String getYourDeviceCannotAuthenticateUsingTouchID() {
        return yourDeviceCannotAuthenticateUsingTouchID;
    }

    public void setYourDeviceCannotAuthenticateUsingTouchID(String yourDeviceCannotAuthenticateUsingTouchID) {
        this.yourDeviceCannotAuthenticateUsingTouchID = yourDeviceCannotAuthenticateUsingTouchID;
    }

    public String getPlaceYourFingerOnTheHomeButton() {
        return placeYourFingerOnTheHomeButton;
    }

    public void setPlaceYourFingerOnTheHomeButton(String placeYourFingerOnTheHomeButton) {
        this.placeYourFingerOnTheHomeButton = placeYourFingerOnTheHomeButton;
    }

    public String getAuthenticationFailedPleaseProceedLoginPage() {
        return authenticationFailedPleaseProceedLoginPage;
    }

    public void setAuthenticationFailedPleaseProceedLoginPage(String authenticationFailedPleaseProceedLoginPage) {
        this.authenticationFailedPleaseProceedLoginPage = authenticationFailedPleaseProceedLoginPage;
    }

    public String getAuthenticationFailedTouchIDNotIsConfigured() {
        return authenticationFailedTouchIDNotIsConfigured;
    }

    public void setAuthenticationFailedTouchIDNotIsConfigured(String authenticationFailedTouchIDNotIsConfigured) {
        this.authenticationFailedTouchIDNotIsConfigured = authenticationFailedTouchIDNotIsConfigured;
    }

    /**
     * Returns the string behind the getter named by propertyName. For example, "forgotTitle"
     * becomes getForgotTitle and yields that field's value. Only the first character is
     * upper-cased and getMethod matches case exactly, so "ForgotTitle" also works, but
     * "forgottitle" looks for getForgottitle and yields "". Only public methods with no parameters
     * can be reached this way, and setters play no part.
     */
    public String getPropertyValue(String propertyName) {
        Class musteriClass;
        Object musteri;
        // Starts empty so that every failure path returns "" rather than null.
        String returnValue = "";
        String methodName = "";
        try {
            // A null or empty propertyName throws here, through the null dereference or the
            // substring index, and the catch turns that into "".
            methodName = "get" + propertyName.substring(0, 1).toUpperCase()+ propertyName.substring(1, propertyName.length());
            musteri = this;
            musteriClass = getClass();
            // Passing null as the parameter-type array asks for a method with no parameters. A
            // method that takes arguments, such as getPropertyValue itself, is not found.
            Method m = musteriClass.getMethod(methodName, null);

            // A getter returning null, as for a key missing from the JSON, makes toString throw,
            // so unset strings also come back as "".
            returnValue = m.invoke(musteri, null).toString();
        }
        catch (Exception ies) {

        }
        // Callers get "" alike for a missing getter, a failing call and an unset value.
        return returnValue;

    }

    /**
     * getPropertyValue("whatsNewTitle") lands here. The JSON key for the same value is "WhatsNew".
     */
    public String getWhatsNewTitle() {
        return whatsNewTitle;
    }

    public void setWhatsNewTitle(String whatsNewTitle) {
        this.whatsNewTitle = whatsNewTitle;
    }

    public String getForgotTitle() {
        return forgotTitle;
    }

    public void setForgotTitle(String forgotTitle) {
        this.forgotTitle = forgotTitle;
    }

    public String getRegistrationTitle() {
        return registrationTitle;
    }

    public void setRegistrationTitle(String registrationTitle) {
        this.registrationTitle = registrationTitle;
    }

    public String getSubmitTitle() {
        return submitTitle;
    }

    public void setSubmitTitle(String submitTitle) {
        this.submitTitle = submitTitle;
    }

    public String getBackTitle() {
        return backTitle;
    }

    public void setBackTitle(String backTitle) {
        this.backTitle = backTitle;
    }

    public String getAuthenticatingTitle() {
        return authenticatingTitle;
    }

    public void setAuthenticatingTitle(String authenticatingTitle) {
        this.authenticatingTitle = authenticatingTitle;
    }

    public String getAnnouncementWithForwardArrow() {
        return announcementWithForwardArrow;
    }

    public void setAnnouncementWithForwardArrow(String announcementWithForwardArrow) {
        this.announcementWithForwardArrow = announcementWithForwardArrow;
    }

    /**
     * Named after the udateTitle field, so getPropertyValue needs "udateTitle" to read the
     * "Update!" string.
     */
    public String getUdateTitle() {
        return udateTitle;
    }

    public void setUdateTitle(String udateTitle) {
        this.udateTitle = udateTitle;
    }

    public String getLoginTitleBrokerNameAccountAtFingerTip() {
        return loginTitleBrokerNameAccountAtFingerTip;
    }

    public void setLoginTitleBrokerNameAccountAtFingerTip(String loginTitleBrokerNameAccountAtFingerTip) {
        this.loginTitleBrokerNameAccountAtFingerTip = loginTitleBrokerNameAccountAtFingerTip;
    }

    public String getReActivateTouchIdTitle() {
        return reActivateTouchIdTitle;
    }

    public void setReActivateTouchIdTitle(String reActivateTouchIdTitle) {
        this.reActivateTouchIdTitle = reActivateTouchIdTitle;
    }

    /**
     * Returns the "UPDATE!" string. getPropertyValue("update") reaches this method, not
     * getUdateTitle.
     */
    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update;
    }

    public String getLoginWithTouchIdTitle() {
        return loginWithTouchIdTitle;
    }

    public void setLoginWithTouchIdTitle(String loginWithTouchIdTitle) {
        this.loginWithTouchIdTitle = loginWithTouchIdTitle;
    }

    public String getAllStocks() {
        return allStocks;
    }

    public void setAllStocks(String allStocks) {
        this.allStocks = allStocks;
    }

    public String getTermLoginTitle() {
        return termLoginTitle;
    }

    public void setTermLoginTitle(String termLoginTitle) {
        this.termLoginTitle = termLoginTitle;
    }

    public String getLosersPercentTitle() {
        return losersPercentTitle;
    }

    public void setLosersPercentTitle(String losersPercentTitle) {
        this.losersPercentTitle = losersPercentTitle;
    }

    /**
     * getPropertyValue("introGuideTitle") reads this value, which Gson takes from the "Intro
     * Guide" key.
     */
    public String getIntroGuideTitle() {
        return introGuideTitle;
    }

    public void setIntroGuideTitle(String introGuideTitle) {
        this.introGuideTitle = introGuideTitle;
    }

    public String getGainersPercentTitle() {
        return gainersPercentTitle;
    }

    public void setGainersPercentTitle(String gainersPercentTitle) {
        this.gainersPercentTitle = gainersPercentTitle;
    }

    public String getRememberMeTitle() {
        return rememberMeTitle;
    }

    public void setRememberMeTitle(String rememberMeTitle) {
        this.rememberMeTitle = rememberMeTitle;
    }

    public String getLoserTitle() {
        return loserTitle;
    }

    public void setLoserTitle(String loserTitle) {
        this.loserTitle = loserTitle;
    }

    public String getClickHereTitle() {
        return clickHereTitle;
    }

    public void setClickHereTitle(String clickHereTitle) {
        this.clickHereTitle = clickHereTitle;
    }

    public String getGainersTitle() {
        return gainersTitle;
    }

    public void setGainersTitle(String gainersTitle) {
        this.gainersTitle = gainersTitle;
    }

    public String getSelectedBrokerTitle() {
        return selectedBrokerTitle;
    }

    public void setSelectedBrokerTitle(String selectedBrokerTitle) {
        this.selectedBrokerTitle = selectedBrokerTitle;
    }

    public String getMoversTitle() {
        return moversTitle;
    }

    public void setMoversTitle(String moversTitle) {
        this.moversTitle = moversTitle;
    }

    public String getPasswordTitle() {
        return passwordTitle;
    }

    public void setPasswordTitle(String passwordTitle) {
        this.passwordTitle = passwordTitle;
    }

    public String getNameTitle() {
        return nameTitle;
    }

    public void setNameTitle(String nameTitle) {
        this.nameTitle = nameTitle;
    }

    public String getUserIdTitle() {
        return userIdTitle;
    }

    public void setUserIdTitle(String userIdTitle) {
        this.userIdTitle = userIdTitle;
    }

    public String getLastTitle() {
        return lastTitle;
    }

    public void setLastTitle(String lastTitle) {
        this.lastTitle = lastTitle;
    }

    /**
     * The property name for getPropertyValue is "register", while the JSON key is "Register".
     */
    public String getRegister() {
        return register;
    }

    public void setRegister(String register) {
        this.register = register;
    }

    public String getChangeTitle() {
        return changeTitle;
    }

    public void setChangeTitle(String changeTitle) {
        this.changeTitle = changeTitle;
    }

    /**
     * getPropertyValue("activeTouchID") builds getActiveTouchID and reaches this method.
     */
    public String getActiveTouchID() {
        return activeTouchID;
    }

    public void setActiveTouchID(String activeTouchID) {
        this.activeTouchID = activeTouchID;
    }

    public String getActivateTouchIDTitle() {
        return activateTouchIDTitle;
    }

    public void setActivateTouchIDTitle(String activateTouchIDTitle) {
        this.activateTouchIDTitle = activateTouchIDTitle;
    }

    /**
     * Returns the text stored under the key "English", which getPropertyValue reaches with
     * "english".
     */
    public String getEnglish() {
        return english;
    }

    public void setEnglish(String english) {
        this.english = english;
    }

    public String getTraderTitle() {
        return traderTitle;
    }

    public void setTraderTitle(String traderTitle) {
        this.traderTitle = traderTitle;
    }

    public String getNewWithExclamationMark() {
        return newWithExclamationMark;
    }

    public void setNewWithExclamationMark(String newWithExclamationMark) {
        this.newWithExclamationMark = newWithExclamationMark;
    }

    /**
     * getPropertyValue("subscriptionServices") reads this value, which comes from the
     * "Subscription Services" key.
     */
    public String getSubscriptionServices() {
        return subscriptionServices;
    }

    public void setSubscriptionServices(String subscriptionServices) {
        this.subscriptionServices = subscriptionServices;
    }

    public String getForgotPasswordTitle() {
        return forgotPasswordTitle;
    }

    public void setForgotPasswordTitle(String forgotPasswordTitle) {
        this.forgotPasswordTitle = forgotPasswordTitle;
    }

    public String getQrCodeReader() {
        return qrCodeReader;
    }

    public void setQrCodeReader(String qrCodeReader) {
        this.qrCodeReader = qrCodeReader;
    }

    public String getForgotPasswordQuestMarkSymbol() {
        return forgotPasswordQuestMarkSymbol;
    }

    public void setForgotPasswordQuestMarkSymbol(String forgotPasswordQuestMarkSymbol) {
        this.forgotPasswordQuestMarkSymbol = forgotPasswordQuestMarkSymbol;
    }

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }

    public String getLoginTitle() {
        return loginTitle;
    }

    public void setLoginTitle(String loginTitle) {
        this.loginTitle = loginTitle;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getAgree() {
        return agree;
    }

    public void setAgree(String agree) {
        this.agree = agree;
    }

    /**
     * getPropertyValue("iText") builds getIText, which does not exist, so it returns "". The
     * working names are "i" or "I".
     */
    public String getI() {
        return iText;
    }

    /**
     * Stores into iText, so the new value shows through getI and through getPropertyValue("i").
     */
    public void setI(String i) {
        iText = i;
    }

    public String getTermsAndConditionsSymbol() {
        return termsAndConditionsSymbol;
    }

    public void setTermsAndConditionsSymbol(String termsAndConditionsSymbol) {
        this.termsAndConditionsSymbol = termsAndConditionsSymbol;
    }

    public String getAnnouncementTitle() {
        return announcementTitle;
    }

    public void setAnnouncementTitle(String announcementTitle) {
        this.announcementTitle = announcementTitle;
    }

    /**
     * getPropertyValue reaches this value with "brokerHouseTitle".
     */
    public String getBrokerHouseTitle() {
        return brokerHouseTitle;
    }

    public void setBrokerHouseTitle(String brokerHouseTitle) {
        this.brokerHouseTitle = brokerHouseTitle;
    }

    public String getTermsAndConditionsTitle() {
        return termsAndConditionsTitle;
    }

    public void setTermsAndConditionsTitle(String termsAndConditionsTitle) {
        this.termsAndConditionsTitle = termsAndConditionsTitle;
    }

    public String getNewVersionAvailable() {
        return newVersionAvailable;
    }

    public void setNewVersionAvailable(String newVersionAvailable) {
        this.newVersionAvailable = newVersionAvailable;
    }

    /**
     * getPropertyValue("failedToRetrieveConfFile") reads this string by the same reflective path
     * as every other getter.
     */
    public String getFailedToRetrieveConfFile() {
        return failedToRetrieveConfFile;
    }

    public void setFailedToRetrieveConfFile(String failedToRetrieveConfFile) {
        this.failedToRetrieveConfFile = failedToRetrieveConfFile;
    }
}
