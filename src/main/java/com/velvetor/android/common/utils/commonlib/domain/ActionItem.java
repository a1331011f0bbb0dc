/*
 * Holds one call or SMS record (the other party's contact, an own A-number, optional message text,
 * a timestamp, a type and a direction) and passes it between Android components as a Parcelable.
 * The Parcel constructor and writeToParcel must keep the same field order. The int overloads of
 * setType and setOutgoing turn the ints that writeToParcel writes back into values. An item counts
 * as valid only once both contact and timestamp are set.
 */
package com.velvetor.android.common.utils.commonlib.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvetor.android.common.utils.contactlib.Contact;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ActionItem implements Parcelable {
    public enum TYPE {CALL, SMS}

    private Contact mContact = null;

    private String mId;
    private Timestamp mTimestamp = null;
    /**
     * New items default to an outgoing call until setType or setOutgoing says otherwise.
     */
    private TYPE mType = ActionItem.TYPE.CALL;

    private boolean bOutgoing = true;

    private String aMsisdn;
    private String txtMsg = null;

    /**
     * Leaves id, contact and timestamp null, so isValid stays false until a contact and a
     * timestamp are set.
     */
    public ActionItem() {

    }

    /**
     * The number given here becomes the contact's B-number; the A-number stays unset.
     */
    public ActionItem(String id, String msisdn) {
        this.mId = id;
        this.mContact = new Contact(msisdn);
    }

    /**
     * Reads the contact first, then a three-element string array ordered as id, A-number, message
     * text, then the timestamp, the type and the direction. This order must match the one
     * writeToParcel writes.
     */
    public ActionItem(Parcel in) {
        this.mContact = in.readParcelable(Contact.class.getClassLoader());
        String[] sData = new String[3];
        in.readStringArray(sData);
        this.mId = sData[0];
        this.setAMsisdn(sData[1]);
        this.setTxtMsg(sData[2]);
        // The timestamp travels as epoch milliseconds; writeToParcel calls getTime on it, so an
        // item must have a timestamp before it is parcelled.
        this.mTimestamp = new Timestamp(in.readLong());
        this.setType(in.readInt());
        this.setOutgoing(in.readInt());
    }

    public static final Creator<ActionItem> CREATOR = new Creator<ActionItem>() {
        @Override
        public ActionItem createFromParcel(Parcel in) {
            return new ActionItem(in);
        }

        @Override
        public ActionItem[] newArray(int size) {
            return new ActionItem[size];
        }
    };

    public boolean isOutgoing() {
        return this.bOutgoing;
    }

    public void setOutgoing(boolean bOutgoing) {
        this.bOutgoing = bOutgoing;
    }

    /**
     * Zero means incoming; any other value, such as the 1 that writeToParcel writes, means
     * outgoing.
     */
    public void setOutgoing(int bout) {
        if (bout == 0) {
            this.bOutgoing = false;
        } else {
            this.bOutgoing = true;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.getContact(), flags);
        dest.writeStringArray(new String[]{this.mId, this.getAMsisdn(), this.getTxtMsg()});
        dest.writeLong(this.getTimestamp().getTime());
        dest.writeInt(this.getType().ordinal());
        dest.writeInt(this.bOutgoing ? 1 : 0);

    }

    public String getId() {
        return this.mId;
    }

    public Contact getContact() {
        return this.mContact;
    }

    public void setContact(Contact mContact) {
        this.mContact = mContact;
    }

    public Timestamp getTimestamp() {
        return this.mTimestamp;
    }

    /**
     * Builds a new formatter on each call with the default locale, and needs the timestamp to be
     * set.
     */
    public String getTimestampFormatted() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        return sdf.format(mTimestamp);
    }

    public void setTimestamp(Timestamp mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public ActionItem.TYPE getType() {
        return this.mType;
    }

    public void setType(ActionItem.TYPE mType) {
        this.mType = mType;
    }

    /**
     * Maps the ordinal written by writeToParcel back to the enum: 0 is CALL and 1 is SMS; any
     * other value leaves the current type unchanged.
     */
    public void setType(int iType) {
        if (iType == 0)
            this.mType = TYPE.CALL;
        else if (iType == 1)
            this.mType = TYPE.SMS;
    }

    private boolean validate() {
        return this.mContact != null && this.mTimestamp != null;
    }

    public boolean isValid() {
        return validate();
    }

    public String getBMsisdn() {
        if (this.mContact != null)
            return this.mContact.getMsisdn();
        return null;
    }

    /**
     * Creates a contact only when none exists; if one is already set, the given number is ignored.
     */
    public void setBMsisdn(String bMsisdn) {
        if (this.mContact == null) {
            this.mContact = new Contact(bMsisdn);
        }
    }

    public String getAMsisdn() {
        return this.aMsisdn;
    }

    public void setAMsisdn(String aMsisdn) {
        this.aMsisdn = aMsisdn;
    }

    public String getTxtMsg() {
        return this.txtMsg;
    }

    public void setTxtMsg(String txtMsg) {
        this.txtMsg = txtMsg;
    }
}
