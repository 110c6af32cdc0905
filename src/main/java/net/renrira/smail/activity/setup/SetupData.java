package net.renrira.smail.activity.setup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state handed from one setup screen to the next: the account being set up and the domain of
 * its address.
 */
public class SetupData implements Parcelable {
    public static final Parcelable.Creator<SetupData> CREATOR = new SetupDataCreator();

    private String accountUuid;
    private String domain;

    public SetupData() {
    }

    SetupData(Parcel in) {
        accountUuid = in.readString();
        domain = in.readString();
    }

    public String getAccountUuid() {
        return accountUuid;
    }

    public void setAccountUuid(String accountUuid) {
        this.accountUuid = accountUuid;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountUuid);
        dest.writeString(domain);
    }
}
