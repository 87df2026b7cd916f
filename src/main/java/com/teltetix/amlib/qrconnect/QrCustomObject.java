/*
 * Holds the options a caller passes to the scanner screen: message, button, header, icon and image
 * resource ids, a connection timeout, a vendor lookup URL and two view toggles. All values live in
 * a nested Parcelable so they can travel in an Intent extra; the outer class only reads them.
 * Callers change options by setting the public fields of the object from getParcelable before
 * launching.
 */
package com.teltetix.amlib.qrconnect;

import android.os.Parcel;
import android.os.Parcelable;

import support.DefaultResources;
import support.ScanStates;

public class QrCustomObject {
    /**
     * Starts from the defaults set by CustomObjectParcelable's constructor; the getters read that
     * same object, so each assignment below stores back the value already there.
     */
    public QrCustomObject(){
        parcelable = new CustomObjectParcelable();
        parcelable.errorMessageRes = getErrorMessageRes();
        parcelable.successMessageRes = getSuccessMessageRes();
        parcelable.connectingMessageRes = getConnectingMessageRes();
        parcelable.buttonTextRes = getButtonTextRes();
        parcelable.headerRes = getHeaderRes();
        parcelable.iconRes = getIconRes();
        parcelable.imageRes = getImageRes();
        parcelable.timeoutMillis = getTimeoutMillis();
        parcelable.showTopView = isShowTopView();
        parcelable.url = getUrl();
        parcelable.showBottomView = isShowBottomView();
    }
    /**
     * Wraps the given instance itself, so later changes to its fields show through the getters.
     */
    public QrCustomObject(CustomObjectParcelable parcelable){
        this.parcelable = parcelable;
    }

    /**
     * The public fields are the editable options; a new instance starts at the defaults, a
     * parceled one at whatever was written.
     */
    public static class CustomObjectParcelable implements Parcelable {
        public int errorMessageRes;
        public int successMessageRes;
        public int connectingMessageRes;
        public int buttonTextRes;
        public int headerRes;
        public int iconRes;
        public int imageRes;
        public int timeoutMillis;
        public String url;
        public boolean showTopView;
        public boolean showBottomView;

        public CustomObjectParcelable() {
            errorMessageRes = DefaultResources.ERROR_MESSAGE;
            successMessageRes = DefaultResources.SUCCESS_MESSAGE;
            connectingMessageRes = DefaultResources.CONNECTING_MESSAGE;
            buttonTextRes = DefaultResources.BUTTON_TEXT;
            headerRes = DefaultResources.HEADER;
            iconRes = ScanStates.SUCCESS_STATE_ICON_RES;
            imageRes = ScanStates.RETRY_STATE_IMAGE_RES;
            // Default wait of 15 seconds for the connection attempt.
            timeoutMillis = 15000;
            showTopView = false;
            // An empty URL makes the scanner skip the vendor fetch and go straight to connecting.
            url = "";
            showBottomView = false;
        }

        public static final Creator<CustomObjectParcelable> CREATOR = new Creator<CustomObjectParcelable>() {
            @Override
            public CustomObjectParcelable createFromParcel(Parcel in) {
                return new CustomObjectParcelable(in);
            }

            @Override
            public CustomObjectParcelable[] newArray(int size) {
                return new CustomObjectParcelable[size];
            }
        };

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are set.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes eight ints, a byte, the URL string and a byte in this order; the Parcel
            // constructor must read the same sequence, or every later field is misaligned.
            dest.writeInt(errorMessageRes);
            dest.writeInt(successMessageRes);
            dest.writeInt(connectingMessageRes);
            dest.writeInt(buttonTextRes);
            dest.writeInt(headerRes);
            dest.writeInt(iconRes);
            dest.writeInt(imageRes);
            dest.writeInt(timeoutMillis);
            // Booleans travel as one byte, 1 for true and 0 for false.
            dest.writeByte((byte) (showTopView ? 1 : 0));
            dest.writeString(url);
            dest.writeByte((byte) (showBottomView ? 1 : 0));
        }

        protected CustomObjectParcelable(Parcel in) {
            errorMessageRes = in.readInt();
            successMessageRes = in.readInt();
            connectingMessageRes = in.readInt();
            buttonTextRes = in.readInt();
            headerRes = in.readInt();
            iconRes = in.readInt();
            imageRes = in.readInt();
            timeoutMillis = in.readInt();
            showTopView = in.readByte() != 0;
            // Reads back null if a null URL was written.
            url = in.readString();
            showBottomView = in.readByte() != 0;
        }
    }

    /**
     * Assigned only by the constructors; getParcelable hands out this same instance.
     */
    private CustomObjectParcelable parcelable;

    // error message
    public int getErrorMessageRes() {
        return parcelable.errorMessageRes;
    }

    // success message
    public int getSuccessMessageRes() {
        return parcelable.successMessageRes;
    }

    // connecting message
    public int getConnectingMessageRes() {
        return parcelable.connectingMessageRes;
    }

    // button text
    public int getButtonTextRes() {
        return parcelable.buttonTextRes;
    }

    // header Res
    public int getHeaderRes() {
        return parcelable.headerRes;
    }

    // image
    public int getImageRes() {
        return parcelable.imageRes;
    }

    // icon Res
    public int getIconRes() {
        return parcelable.iconRes;
    }

    // Timeout
    public int getTimeoutMillis() {
        return parcelable.timeoutMillis;
    }

    public String getUrl() {
        return parcelable.url;
    }

    public boolean isShowTopView() {
        return parcelable.showTopView;
    }

    public boolean isShowBottomView() {
        return parcelable.showBottomView;
    }

    public CustomObjectParcelable getParcelable(){
        // Returns the live instance, so field changes made through it alter this object's options.
        return parcelable;
    }
}
