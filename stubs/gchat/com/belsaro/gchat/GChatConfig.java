/*
 * Stand-in for the chat SDK's configuration (com.belsaro.gchat, the maker's own chat library, not
 * served): the feature switches the app sets after init. GChat reads them to allow or refuse a
 * launch (voice, video, group chat).
 */
package com.belsaro.gchat;

import java.util.ArrayList;

public class GChatConfig {

    boolean enableMessageDebug = false;
    boolean enableSecureScreen = false;
    boolean enableProfileEditor = true;
    boolean enableVideoChat = true;
    boolean enableVoiceChat = true;
    boolean enableGroupChat = true;
    boolean enableLocationSharing = true;
    boolean enablePickPhoto = true;
    boolean enableTakePhoto = true;
    boolean enablePickVideo = true;
    boolean enableTakeVideo = true;
    boolean showMainBackButton = true;
    boolean showProfileLogoutButton = true;
    boolean alwaysOpenContactList = false;
    boolean enableAccessibilityNotification = false;
    boolean enableAutoTranslation = false;
    ArrayList<String> supportedPickFileTypes = new ArrayList<>();
    String translationLang = "";
    int sendImageWidth = 0;
    int sendImageHeight = 0;

    public boolean isEnableAccessibilityNotification() {
        return enableAccessibilityNotification;
    }

    public void setEnableMessageDebug(boolean value) {
        enableMessageDebug = value;
    }

    public void setEnableSecureScreen(boolean value) {
        enableSecureScreen = value;
    }

    public void setEnableProfileEditor(boolean value) {
        enableProfileEditor = value;
    }

    public void setEnableVideoChat(boolean value) {
        enableVideoChat = value;
    }

    public void setEnableVoiceChat(boolean value) {
        enableVoiceChat = value;
    }

    public void setEnableGroupChat(boolean value) {
        enableGroupChat = value;
    }

    public void setEnableLocationSharing(boolean value) {
        enableLocationSharing = value;
    }

    public void setEnablePickPhoto(boolean value) {
        enablePickPhoto = value;
    }

    public void setEnableTakePhoto(boolean value) {
        enableTakePhoto = value;
    }

    public void setEnablePickVideo(boolean value) {
        enablePickVideo = value;
    }

    public void setEnableTakeVideo(boolean value) {
        enableTakeVideo = value;
    }

    public void setShowMainBackButton(boolean value) {
        showMainBackButton = value;
    }

    public void setShowProfileLogoutButton(boolean value) {
        showProfileLogoutButton = value;
    }

    public void setAlwaysOpenContactList(boolean value) {
        alwaysOpenContactList = value;
    }

    public void setEnableAccessibilityNotification(boolean value) {
        enableAccessibilityNotification = value;
    }

    public void setSupportedPickFileTypes(ArrayList<String> types) {
        supportedPickFileTypes = new ArrayList<>(types);
    }

    public void setEnableAutoTranslation(boolean value) {
        enableAutoTranslation = value;
    }

    public void setTranslationLang(String lang) {
        translationLang = lang;
    }

    public void setSendImageSize(int width, int height) {
        sendImageWidth = width;
        sendImageHeight = height;
    }
}
