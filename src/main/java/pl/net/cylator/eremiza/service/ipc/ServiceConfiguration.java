/*
 * Holds what the terminal service needs to reach the API: base path, login, password hash, whether
 * to show errors, and the user's and unit's ids and coordinates. It travels between processes as a
 * Parcelable in ITerminalService.configure and is also filled directly by the service from
 * preferences and the stored user. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them, and nullable numbers are carried as sentinel values that map back to
 * null.
 */
package pl.net.cylator.eremiza.service.ipc;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceConfiguration implements Parcelable {
    public ServiceConfiguration() {}

    private Long userBsisId;
    private Long userBsisOuId;
    private Double userBsisOuLatitude;
    private Double userBsisOuLongitude;
    private String apiPath;
    private String apiUserLogin;
    private String apiPasswordHash;
    private boolean showErrors;

    /**
     * Reads login, hash, path, showErrors, both ids, then latitude and longitude; this order must
     * stay in step with writeToParcel.
     */
    private ServiceConfiguration(Parcel parcel) {
        this.setApiUserLogin(parcel.readString());
        this.setApiPasswordHash(parcel.readString());
        this.setApiPath(parcel.readString());
        this.setShowErrors(parcel.readInt() == 1);
        long l = parcel.readLong();
        // Long.MIN_VALUE marks null, so that value itself cannot be carried as a real id.
        if (l != Long.MIN_VALUE)
            this.setUserBsisId(l);
        else
            this.setUserBsisId(null);
        l = parcel.readLong();
        if (l != Long.MIN_VALUE)
            this.setUserBsisOuId(l);
        else
            this.setUserBsisOuId(null);
        double d = parcel.readDouble();
        // Double.MIN_VALUE plays the same null-marker role for the coordinates.
        if (d != Double.MIN_VALUE)
            this.setUserBsisOuLatitude(d);
        else
            this.setUserBsisOuLatitude(null);
        d = parcel.readDouble();
        if (d != Double.MIN_VALUE)
            this.setUserBsisOuLongitude(d);
        else
            this.setUserBsisOuLongitude(null);
    }

    /**
     * Used by ITerminalService.Stub to rebuild the configuration on the receiving side.
     */
    public static final Creator<ServiceConfiguration> CREATOR = new Creator<ServiceConfiguration>() {
        @Override
        public ServiceConfiguration createFromParcel(Parcel parcel) { return new ServiceConfiguration(parcel); }

        @Override
        public ServiceConfiguration[] newArray(int size) { return new ServiceConfiguration[size]; }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.getApiUserLogin());
        parcel.writeString(this.getApiPasswordHash());
        parcel.writeString(this.getApiPath());
        parcel.writeInt(this.getShowErrors() ? 1 : 0);
        parcel.writeLong(this.getUserBsisId() != null ? this.getUserBsisId() : Long.MIN_VALUE);
        parcel.writeLong(this.getUserBsisOuId() != null ? this.getUserBsisOuId() : Long.MIN_VALUE);
        parcel.writeDouble(this.getUserBsisOuLatitude() != null ? this.getUserBsisOuLatitude() : Double.MIN_VALUE);
        parcel.writeDouble(this.getUserBsisOuLongitude() != null ? this.getUserBsisOuLongitude() : Double.MIN_VALUE);
    }

    public Long getUserBsisId() {
        return userBsisId;
    }

    public void setUserBsisId(Long userBsisId) {
        this.userBsisId = userBsisId;
    }

    public Long getUserBsisOuId() {
        return userBsisOuId;
    }

    public void setUserBsisOuId(Long userBsisOuId) {
        this.userBsisOuId = userBsisOuId;
    }

    public Double getUserBsisOuLatitude() {
        return userBsisOuLatitude;
    }

    public void setUserBsisOuLatitude(Double userBsisOuLatitude) {
        this.userBsisOuLatitude = userBsisOuLatitude;
    }

    public Double getUserBsisOuLongitude() {
        return userBsisOuLongitude;
    }

    public void setUserBsisOuLongitude(Double userBsisOuLongitude) {
        this.userBsisOuLongitude = userBsisOuLongitude;
    }

    public String getApiPath() {
        return apiPath;
    }

    public void setApiPath(String apiPath) {
        this.apiPath = apiPath;
    }

    public String getApiUserLogin() {
        return apiUserLogin;
    }

    public void setApiUserLogin(String apiUserLogin) {
        this.apiUserLogin = apiUserLogin;
    }

    public String getApiPasswordHash() {
        return apiPasswordHash;
    }

    public void setApiPasswordHash(String apiPasswordHash) {
        this.apiPasswordHash = apiPasswordHash;
    }

    public boolean getShowErrors() {
        return showErrors;
    }

    public void setShowErrors(boolean showErrors) {
        this.showErrors = showErrors;
    }
}
