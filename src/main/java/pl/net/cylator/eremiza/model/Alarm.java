/*
 * Holds one alarm record and moves it between Android components through Parcel. Kind and status
 * are each kept twice: as a number field and as a transient cached enum. The getters rebuild the
 * enum from the number when needed, and the setters update both. The Parcel constructor must read
 * fields in exactly the order writeToParcel writes them. Long.MIN_VALUE and Double.MIN_VALUE stand
 * for null in nullable numeric slots, and enums travel by ordinal. Helper methods format the time
 * cost, sub-kind acronym, address and map position for display.
 */
package pl.net.cylator.eremiza.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.mapsforge.core.model.LatLong;

import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.enums.AlarmKind;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;

public class Alarm implements Parcelable {
	
	private Long id;
	private long ouId;
	private Long bsisId;
	private String bsisName;
	private String dispatchedBsisName;
	/**
	 * Numeric form of the kind. kindEnum caches its enum and is rebuilt on demand by getKind, so
	 * setKind is the way to keep the two in step.
	 */
	private Integer kind;
	private transient AlarmKind kindEnum;
	private String subKind;
	private String description;
	private Date aquired;
	private Date expiration;
	private Double latitude;
	private Double longitude;
	private String admTeryt;
	private String locality;
	private String street;
	private String addrPoint;
	private String apartment;
	/**
	 * Backs getDelivered and setDelivered; no accessor uses this field's own name.
	 */
	private int notified;
	private int confirmed;
	private int declined;
	private int commanders;
	private int drivers;
	private int driversCatC;
	private int firstAid;
	
	/**
	 * Numeric form of the status, paired with the cached statusEnum in the same way as kind and
	 * kindEnum.
	 */
	private Integer status;
	private transient AlarmNotificationStatus statusEnum;
	
	/**
	 * Transient like the enum caches, yet it is still carried in the Parcel. getTimeCostString
	 * treats it as seconds.
	 */
	private transient Long timeCost;
	
	private Date modified;
	private long recVerNo;
	private boolean deleted;
	
	public Alarm() { }
	
	/**
	 * Reads in the same order as writeToParcel, so moving or adding one read without the matching
	 * write shifts every later value.
	 */
	public Alarm(Parcel in) {
		setId(in.readLong());
		setOuId(in.readLong());
		long bsisIdParam = in.readLong();
		// Long.MIN_VALUE is the sentinel writeToParcel uses for a null bsisId.
		if (bsisIdParam != Long.MIN_VALUE)
    		setBsisId(bsisIdParam);
    	else
    		setBsisId(null);
		// Enums travel as ordinals, so reordering the AlarmKind constants changes what an existing
		// parcel decodes to.
		setKind(AlarmKind.values()[in.readInt()]);
		setAquired(new Date(in.readLong()));
		setExpiration(new Date(in.readLong()));
		double latitudeParam = in.readDouble();
		// Double.MIN_VALUE is the smallest positive double, not a negative one. writeToParcel
		// writes it for null, so a coordinate exactly equal to it also reads back as null.
		if (latitudeParam != Double.MIN_VALUE)
			setLatitude(latitudeParam);
		else
    		setLatitude(null);
		double longitudeParam = in.readDouble();
		if (longitudeParam != Double.MIN_VALUE)
			setLongitude(longitudeParam);
		else
    		setLongitude(null);
		setDelivered(in.readInt());
		setConfirmed(in.readInt());
		setDeclined(in.readInt());
		setCommanders(in.readInt());
		setDrivers(in.readInt());
		setDriversCatC(in.readInt());
		setFirstAid(in.readInt());
		setStatus(AlarmNotificationStatus.values()[in.readInt()]);
		
		long timeCostParam = in.readLong();
		if (timeCostParam != Long.MIN_VALUE)
			setTimeCost(timeCostParam);
		else
			setTimeCost(null);
		
		setModified(new Date(in.readLong()));
		setRecVerNo(in.readLong());
		// Booleans travel as 1 or 0.
		setDeleted(in.readInt() == 1);
		
		// The strings come last and may be null, because Parcel string writes and reads carry null
		// through.
		setBsisName(in.readString());
		setDispatchedBsisName(in.readString());
		setLocality(in.readString());
		setStreet(in.readString());
		setAddrPoint(in.readString());
		setApartment(in.readString());
		setAdmTeryt(in.readString());
		setSubKind(in.readString());		
		setDescription(in.readString());
	}
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// The id, kind, acquired, expiration and modified values are unboxed or dereferenced
    	// directly here, so callers are expected to pass an object where all of them are set.
    	dest.writeLong(getId());
    	dest.writeLong(getOuId());
    	dest.writeLong(getBsisId() != null ? getBsisId() : Long.MIN_VALUE);
    	dest.writeInt(getKind().ordinal());
    	dest.writeLong(getAquired().getTime());
    	dest.writeLong(getExpiration().getTime());
    	dest.writeDouble(getLatitude() != null ? getLatitude() : Double.MIN_VALUE);
    	dest.writeDouble(getLongitude() != null ? getLongitude() : Double.MIN_VALUE);
    	dest.writeInt(getDelivered());
    	dest.writeInt(getConfirmed());
    	dest.writeInt(getDeclined());
    	dest.writeInt(getCommanders());
    	dest.writeInt(getDrivers());
    	dest.writeInt(getDriversCatC());
    	dest.writeInt(getFirstAid());
    	// getStatus never returns null here, because it falls back to DELIVERED when no status was
    	// set.
    	dest.writeInt(getStatus().ordinal());
    	dest.writeLong(getTimeCost() != null ? getTimeCost() : Long.MIN_VALUE);
    	dest.writeLong(getModified().getTime());
    	dest.writeLong(getRecVerNo());
    	dest.writeInt(isDeleted() ? 1 : 0);
    	dest.writeString(getBsisName());
    	dest.writeString(getDispatchedBsisName());
    	dest.writeString(getLocality());
    	dest.writeString(getStreet());
    	dest.writeString(getAddrPoint());
    	dest.writeString(getApartment());
    	dest.writeString(getAdmTeryt());
    	dest.writeString(getSubKind());
    	dest.writeString(getDescription());
    }

    /**
     * Required by Android to rebuild Alarm instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        public Alarm createFromParcel(Parcel in) {
            return new Alarm(in);
        }

        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

	public Long getId() {
		return id;
	}
    public void setId(Long id) {
		this.id = id;
	}
    public long getOuId() {
		return ouId;
	}
    public void setOuId(long ouId) {
		this.ouId = ouId;
	}
    public Long getBsisId() {
		return bsisId;
	}
    public void setBsisId(Long bsisId) {
		this.bsisId = bsisId;
	}
    public String getBsisName() {
		return bsisName;
	}
    public void setBsisName(String bsisName) {
		this.bsisName = bsisName;
	}
    public String getDispatchedBsisName() {
		return dispatchedBsisName;
	}
    public void setDispatchedBsisName(String dispatchedBsisName) {
		this.dispatchedBsisName = dispatchedBsisName;
	}
    /**
     * Maps the stored number through AlarmKind.fromNumber only when needed and caches the result;
     * a null number gives null.
     */
    public AlarmKind getKind() {
    	if (kindEnum == null && kind != null) {
    		kindEnum = AlarmKind.fromNumber(kind);
    	}
		return kindEnum;
	}
    /**
     * Passing null clears both the enum and the number.
     */
    public void setKind(AlarmKind kind) {
		this.kindEnum = kind;
		this.kind = kindEnum != null ? kindEnum.getNumber() : null;
	}
    public String getSubKind() {
		return subKind;
	}
    public void setSubKind(String subKind) {
		this.subKind = subKind;
	}
    public String getDescription() {
		return description;
	}
    public void setDescription(String description) {
		this.description = description;
	}
    public Date getAquired() {
		return aquired;
	}
    public void setAquired(Date aquired) {
		this.aquired = aquired;
	}
    public Date getExpiration() {
		return expiration;
	}
    public void setExpiration(Date expiration) {
		this.expiration = expiration;
	}
    public Double getLatitude() {
		return latitude;
	}
    public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
    public Double getLongitude() {
		return longitude;
	}
    public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
    public String getAdmTeryt() {
		return admTeryt;
	}
    public void setAdmTeryt(String admTeryt) {
		this.admTeryt = admTeryt;
	}
    public String getLocality() {
		return locality;
	}
    public void setLocality(String locality) {
		this.locality = locality;
	}
    public String getStreet() {
		return street;
	}
    public void setStreet(String street) {
		this.street = street;
	}
    public String getAddrPoint() {
		return addrPoint;
	}
    public void setAddrPoint(String addrPoint) {
		this.addrPoint = addrPoint;
	}
    public String getApartment() {
		return apartment;
	}
    public void setApartment(String apartment) {
		this.apartment = apartment;
	}
	public int getDelivered() {
		return notified;
	}
    public void setDelivered(int delivered) {
		this.notified = delivered;
	}
    public int getConfirmed() {
		return confirmed;
	}
    public void setConfirmed(int confirmed) {
		this.confirmed = confirmed;
	}
    public int getDeclined() {
		return declined;
	}
    public void setDeclined(int declined) {
		this.declined = declined;
	}
    public int getCommanders() {
		return commanders;
	}
    public void setCommanders(int commanders) {
		this.commanders = commanders;
	}
    public int getDrivers() {
		return drivers;
	}
    public void setDrivers(int drivers) {
		this.drivers = drivers;
	}
    public int getDriversCatC() {
		return driversCatC;
	}
    public void setDriversCatC(int driversCatC) {
		this.driversCatC = driversCatC;
	}
    public int getFirstAid() {
		return firstAid;
	}
    public void setFirstAid(int firstAid) {
		this.firstAid = firstAid;
	}
    public Long getTimeCost() {
		return timeCost;
	}
    public void setTimeCost(Long timeCost) {
		this.timeCost = timeCost;
	}
    /**
     * Unlike getKind, a missing status is not left null. It is set to DELIVERED through setStatus,
     * which also fills the number field.
     */
    public AlarmNotificationStatus getStatus() {
    	if (statusEnum == null) {
    		if (status != null)
    			statusEnum = AlarmNotificationStatus.fromNumber(status);
    		else
    			setStatus(AlarmNotificationStatus.DELIVERED);
    	}
		return statusEnum;
	}
    public void setStatus(AlarmNotificationStatus status) {
		this.statusEnum = status;
		this.status = statusEnum != null ? statusEnum.getNumber() : null;
	}
    public Date getModified() {
		return modified;
	}
    public void setModified(Date modified) {
		this.modified = modified;
	}
    public long getRecVerNo() {
		return recVerNo;
	}
    public void setRecVerNo(long recVerNo) {
		this.recVerNo = recVerNo;
	}
    public boolean isDeleted() {
		return deleted;
	}
    public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

    @Override
    public int describeContents() {
    	// 0 means the flattened data holds no file descriptors.
    	return 0;
    }

    public boolean isValid() {
    	// True only when the kind, acquisition, expiration and modification dates are all present.
    	return getKind() != null && getAquired() != null && getExpiration() != null && getModified() != null;
    }

	/**
	 * Treats timeCost as seconds. Under 60 minutes it returns whole minutes; otherwise it returns
	 * whole hours plus leftover minutes. Example: 5400 is 90 minutes, so 5400/3600 = 1 and (5400 %
	 * 3600)/60 = 30, giving "1 godz. 30 min.". A value of 59 gives "0 min.", and null, zero or a
	 * negative value gives an empty string.
	 */
	public String getTimeCostString() {
		if (timeCost != null && timeCost > 0) {
			if ((timeCost / 60) < 60)
				return (timeCost / 60) + " min.";
			else
				return (timeCost / 3600) + " godz. " + ((timeCost % 3600) / 60) + " min.";
		}
		else
			return "";
	}
	
    /**
     * Builds an acronym from the upper-cased first letter of each space-separated word. The empty
     * words that extra spaces make are skipped.
     */
    public String getSubKindShortcut() {
    	if (!Utils.isStringNullOrEmpty(subKind)) {
    		String shortcut = "";
    		for (String s : subKind.split(" ")) {
    			if (!s.isEmpty())
    				shortcut += Character.toUpperCase(s.charAt(0));
    		}
    		return shortcut;
    	} else
    		return subKind;
    }
    
    public String getAddress() {
    	return internalGetAddress(", ");
    }

    public String getAddressNewLine() {
    	return internalGetAddress("\n");
    }
    
    /**
     * A zero latitude or longitude counts as no position, so the method returns null rather than a
     * point on the equator or prime meridian.
     */
    public LatLong getLatLong() {
    	return latitude != null && latitude != 0 && longitude != null && longitude != 0 ? new LatLong(latitude, longitude) : null; 
    }

	/**
	 * Joins the locality, the separator plus street, then a space plus address point with an
	 * optional "/apartment"; empty parts are dropped. Example: "A", "B", "5", "2" with ", " gives
	 * "A, B 5/2". The apartment is shown only when an address point exists, and with no locality
	 * the result begins with the separator.
	 */
	protected String internalGetAddress(String separator) {
		return (!Utils.isStringNullOrEmpty(locality) ? locality : "") + 
				(!Utils.isStringNullOrEmpty(street) ? separator + street : "") +
				(!Utils.isStringNullOrEmpty(addrPoint) ? " " + addrPoint + (!Utils.isStringNullOrEmpty(apartment) ? "/" + apartment : "") : ""); 
	}
}
