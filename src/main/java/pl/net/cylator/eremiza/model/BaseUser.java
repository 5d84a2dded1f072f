package pl.net.cylator.eremiza.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Account data shared by user kinds. The parcel holds only these fields: id, login, authorized.
 * Declares no bsisOuName field, as Gson refuses two fields of one name in a hierarchy.
 */
public abstract class BaseUser implements Parcelable {
	private long id;
	private String login;
	private boolean authorized;

	public BaseUser() {}

	/**
	 * Reads the fields in the order writeToParcel writes them: id, login, then authorized as an
	 * int.
	 */
	public BaseUser(Parcel in) {
		setId(in.readLong());
		setLogin(in.readString());
		// Any int other than 1 reads as false.
		setAuthorized(in.readInt() == 1);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(getId());
		dest.writeString(getLogin());
		dest.writeInt(getAuthorized() ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}

	public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}

	public boolean getAuthorized() {
		return authorized;
	}
	public void setAuthorized(boolean authorized) {
		this.authorized = authorized;
	}

	/**
	 * Left to subclasses, which hold the field, so that only one field of this name exists in the
	 * hierarchy.
	 */
	public abstract String getBsisOuName();
	public abstract void setBsisOuName(String bsisOuName);
}
