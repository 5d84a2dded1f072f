/*
 * Holds a user's organisation, assigned object (bsis) and permission data on top of BaseUser, with
 * a getter and setter for each field. The object kind is stored as its number with a transient
 * enum cache, the same scheme SyncMessage uses for its kind. Permissions arrive as raw numbers and
 * hasPermission checks them against Permission codes. The Parcel constructor only passes the
 * parcel on to BaseUser.
 */
package pl.net.cylator.eremiza.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.model.enums.Permission;

public class User extends BaseUser {

	/**
	 * Android restores parcelled instances through this public static CREATOR field.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		// This simply calls our new constructor (typically private) and passes along the unmarshalled `Parcel`, and then returns the new object!
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		// We just need to copy this and change the type to match our class.
		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

    //object
    private long orgId;
    private String orgName;
    private long bsisId;
    /**
     * Holds BsisKind.getNumber() (1, 2, 3 or 6); getBsisKind turns it into the enum on demand.
     */
    private Integer bsisKind; // BsisKind.getNumber()
    private transient BsisKind bsisKindEnum; // cache
    private long bsisOuId;
    private String bsisName;

    private String bsisOuName;
    private Double bsisOuLatitude;
    private Double bsisOuLongitude;

    //user
    private transient String passwordHash;
    private boolean mobileAccess;
    private boolean orgAdmin;
    private boolean orgEnabled;
    /**
     * Raw permission numbers; a number with no Permission constant is kept but never matches in
     * hasPermission.
     */
    private List<Integer> permissionList;
    /**
     * Transient like passwordHash, so it does not travel with serialized copies.
     */
    private transient boolean loggedIn;

    // empty constructor
    public User() {}

	public User(Parcel in) {
		super(in);
	}

	public long getOrgId() {
        return orgId;
    }
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }


    public String getOrgName() {
        return orgName;
    }
    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public long getBsisId() {
        return bsisId;
    }
    public void setBsisId(long bsisId) {
        this.bsisId = bsisId;
    }

    public BsisKind getBsisKind() {
        // An unknown number leaves the cache null, so the lookup repeats on each call.
        if(bsisKindEnum == null && bsisKind != null) {
            bsisKindEnum = BsisKind.fromNumber(bsisKind);
        }
        return bsisKindEnum;
    }
    /**
     * Keeps number and enum in step; passing null clears both.
     */
    public void setBsisKind(BsisKind bsisKind) {
        this.bsisKindEnum = bsisKind;
        this.bsisKind = bsisKind != null ? bsisKind.getNumber() : null;
    }

    public long getBsisOuId() {
        return bsisOuId;
    }
    public void setBsisOuId(long bsisOuId) {
        this.bsisOuId = bsisOuId;
    }

    public String getBsisName() {
        return bsisName;
    }
    public void setBsisName(String bsisName) {
        this.bsisName = bsisName;
    }

    /**
     * Overrides BaseUser's accessor, so calls through a BaseUser reference also reach this field.
     */
    @Override
    public String getBsisOuName() {
        return bsisOuName;
    }
    @Override
    public void setBsisOuName(String bsisOuName) {
        this.bsisOuName = bsisOuName;
    }

    public Double getBsisOuLatitude() {
        return bsisOuLatitude;
    }
    public void setBsisOuLatitude(Double bsisOuLatitude) {
        this.bsisOuLatitude = bsisOuLatitude;
    }

    public Double getBsisOuLongitude() {
        return bsisOuLongitude;
    }
    public void setBsisOuLongitude(Double bsisOuLongitude) {
        this.bsisOuLongitude = bsisOuLongitude;
    }

    public String getPasswordHash() {
        return passwordHash;
    }
    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public boolean getMobileAccess() {
        return mobileAccess;
    }
    public void setMobileAccess(boolean mobileAccess) {
        this.mobileAccess = mobileAccess;
    }

    public boolean getOrgAdmin() {
        return orgAdmin;
    }
    public void setOrgAdmin(boolean orgAdmin) {
        this.orgAdmin = orgAdmin;
    }

    public boolean getOrgEnabled() {
        return orgEnabled;
    }
    public void setOrgEnabled(boolean orgEnabled) {
        this.orgEnabled = orgEnabled;
    }

    public List<Integer> getPermissionList() {
        return permissionList;
    }
    public void setPermissionList(List<Integer> permissionList) {
        this.permissionList = permissionList;
    }

    public boolean getLoggedIn() {
        return loggedIn;
    }
    public void setLoggedIn(boolean loggedIn) { this.loggedIn = loggedIn; }

    /**
     * Linear scan that returns false for a null or empty list, e.g. list [1002, 5011] with
     * ALARM_ADD_ALARM matches 5011 and returns true.
     */
    public boolean hasPermission(Permission permission){
        if (permissionList != null && permissionList.size() > 0) {
            for (Integer item : permissionList) {
                // equals compares boxed values, so 5011 matches even though == on two Integer
                // objects outside the small cached range compares references.
                if (item.equals(permission.getNumber())) {
                    return true;
                }
            }
        }
        return false;
    }
}
