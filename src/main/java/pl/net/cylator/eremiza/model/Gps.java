/*
 * Holds a position fix for a tracked unit, such as a vehicle or a person, together with its
 * identity and alarm status, and passes it between Android components through Parcel. Nullable
 * numbers are written with MIN_VALUE sentinels and enums by ordinal, and the private Parcel
 * constructor must read fields in the write order. Kind and alarm status are stored as numbers,
 * with transient cached enums kept in sync by their setters. The description and marker methods
 * build display text from these fields, and createLocation turns the fix into an Android Location
 * for distance work.
 */
package pl.net.cylator.eremiza.model;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;
import pl.net.cylator.eremiza.model.enums.BsisKind;

public class Gps implements Parcelable  {
	private Date gpsTime;
	private double latitude;
	private double longitude;
	private Double speed;
	private Integer course;
	private Integer accuracy;
	
	private Long bsisId;
	private String bsisName;
	private String bsisOuName;
	private Integer bsisKind;
	private transient BsisKind bsisKindEnum;
	private String bsisCryptonym;
	private Integer alarmStatus;
	private transient AlarmNotificationStatus alarmStatusEnum;
	private boolean commander;
	private boolean driver;
	
	public Gps() {}
	
	/**
	 * Private, so instances come from CREATOR. Each read must match the position of the
	 * corresponding write in writeToParcel.
	 */
	private Gps(Parcel in) {
		setGpsTime(new Date(in.readLong()));
		setLatitude(in.readDouble());
		setLongitude(in.readDouble());
		
		double speedParam = in.readDouble();
    	// Double.MIN_VALUE is the smallest positive double and marks a null speed, so a speed of
    	// exactly that value also comes back as null.
    	if (speedParam != Double.MIN_VALUE)
    		setSpeed(speedParam);
    	else
    		setSpeed(null);
    	
    	int courseParam = in.readInt();
    	if (courseParam != Integer.MIN_VALUE)
    		setCourse(courseParam);
    	else
    		setCourse(null);
    	
    	int accuracyParam = in.readInt();
    	if (accuracyParam != Integer.MIN_VALUE)
    		setAccuracy(accuracyParam);
    	else
    		setAccuracy(null);
		
    	long bsisIdParam = in.readLong();
    	if (bsisIdParam != Long.MIN_VALUE)
    		setBsisId(bsisIdParam);
    	else
    		setBsisId(null);
    	
    	setBsisName(in.readString());
    	setBsisOuName(in.readString());
    	
    	// Integer.MIN_VALUE marks a null kind. Any other value is an ordinal, so reordering the
    	// BsisKind constants changes the decoding.
    	int bsisKindParam = in.readInt();
    	if (bsisKindParam != Integer.MIN_VALUE)
    		setBsisKind(BsisKind.values()[bsisKindParam]);
    	else
    		setBsisKind(null);
    	
    	setBsisCryptonym(in.readString());
		
		int alarmStatusParam = in.readInt();
		if (alarmStatusParam != Integer.MIN_VALUE)
    		setAlarmStatus(AlarmNotificationStatus.values()[alarmStatusParam]);
    	else
    		setAlarmStatus(null);
    	
    	setCommander(in.readInt() == 1);
    	setDriver(in.readInt() == 1);
	}

	public void writeToParcel(Parcel dest, int flags) {
    	// A missing fix time is replaced with the current time, so a parcelled copy always has a
    	// non-null gpsTime.
    	dest.writeLong(getGpsTime() != null ? getGpsTime().getTime() : Calendar.getInstance().getTimeInMillis());
    	dest.writeDouble(getLatitude());
    	dest.writeDouble(getLongitude());
    	dest.writeDouble(getSpeed() != null ? getSpeed() : Double.MIN_VALUE);
    	dest.writeInt(getCourse() != null ? getCourse() : Integer.MIN_VALUE);
    	dest.writeInt(getAccuracy() != null ? getAccuracy() : Integer.MIN_VALUE);
    	dest.writeLong(getBsisId() != null ? getBsisId() : Long.MIN_VALUE);
    	dest.writeString(getBsisName());
    	dest.writeString(getBsisOuName());
    	dest.writeInt(getBsisKind() != null ? getBsisKind().ordinal() : Integer.MIN_VALUE);
    	dest.writeString(getBsisCryptonym());
    	dest.writeInt(getAlarmStatus() != null ? getAlarmStatus().ordinal() : Integer.MIN_VALUE);
    	dest.writeInt(isCommander() ? 1 : 0);
    	dest.writeInt(isDriver() ? 1 : 0);
	}

	public static final Parcelable.Creator<Gps> CREATOR = new Parcelable.Creator<Gps>() {
        public Gps createFromParcel(Parcel in) {
            return new Gps(in);
        }

        public Gps[] newArray(int size) {
            return new Gps[size];
        }
    };
	
	public Date getGpsTime() {
		return gpsTime;
	}
	public void setGpsTime(Date gpsTime) {
		this.gpsTime = gpsTime;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public Double getSpeed() {
		return speed;
	}
	public void setSpeed(Double speed) {
		this.speed = speed;
	}
	public Integer getCourse() {
		return course;
	}
	public void setCourse(Integer course) {
		this.course = course;
	}
	public Integer getAccuracy() {
		return accuracy;
	}
	public void setAccuracy(Integer accuracy) {
		this.accuracy = accuracy;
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
	public String getBsisOuName() {
		return bsisOuName;
	}
	public void setBsisOuName(String bsisOuName) {
		this.bsisOuName = bsisOuName;
	}
	/**
	 * Decodes the stored number with BsisKind.fromNumber only when needed and caches the result.
	 */
	public BsisKind getBsisKind() {
		if (bsisKindEnum == null && bsisKind != null) {
    		bsisKindEnum = BsisKind.fromNumber(bsisKind);
    	}
		return bsisKindEnum;
	}
	public void setBsisKind(BsisKind bsisKind) {
		this.bsisKindEnum = bsisKind;
		this.bsisKind = bsisKindEnum != null ? bsisKindEnum.getNumber() : null;
	}
	public String getBsisCryptonym() {
		return bsisCryptonym;
	}
	public void setBsisCryptonym(String bsisCryptonym) {
		this.bsisCryptonym = bsisCryptonym;
	}
	/**
	 * Returns null when no status is stored; there is no default here.
	 */
	public AlarmNotificationStatus getAlarmStatus() {
		if (alarmStatusEnum == null) {
    		if (alarmStatus != null)
    			alarmStatusEnum = AlarmNotificationStatus.fromNumber(alarmStatus);
    	}
		return alarmStatusEnum;
	}
	public void setAlarmStatus(AlarmNotificationStatus alarmStatus) {
		this.alarmStatusEnum = alarmStatus;
		this.alarmStatus = alarmStatusEnum != null ? alarmStatusEnum.getNumber() : null;
	}
	public boolean isCommander() {
		return commander;
	}
	public void setCommander(boolean commander) {
		this.commander = commander;
	}
	public boolean isDriver() {
		return driver;
	}
	public void setDriver(boolean driver) {
		this.driver = driver;
	}
	
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Joins the non-empty parts with newlines: the unit name, the cryptonym (prefixed with
     * "Kryptonim: " unless shortForm), then the age of the fix. The age shows whole hours when the
     * fix is at least an hour old, otherwise whole minutes. A 90-minute gap gives "1h" and a
     * 45-minute gap gives "45min". A fix time later than currentTime yields a negative or zero
     * minute count.
     */
    public String getDescription(Date currentTime, boolean shortForm) {
    	String desc = "";
    	if (!Utils.isStringNullOrEmpty(bsisOuName))
    		desc += bsisOuName;
    	if (!Utils.isStringNullOrEmpty(bsisCryptonym)) {
    		if (!Utils.isStringNullOrEmpty(desc))
    			desc += "\n";
    		desc += (shortForm ? "" : "Kryptonim: ") + bsisCryptonym;
    	}
    	if (gpsTime != null) {
    		if (!Utils.isStringNullOrEmpty(desc))
    			desc += "\n";
    		long diffInMs = currentTime.getTime() - gpsTime.getTime();
    		long min = TimeUnit.MILLISECONDS.toMinutes(diffInMs);
			long hours = TimeUnit.MILLISECONDS.toHours(diffInMs);
    		desc += "Pozycja: " + (hours > 0 ? (hours + "h") : (min + "min")) + " temu";
    	}
    	return desc;
    }

    /**
     * Adds a distance line to the text from the other overload. The distance to createLocation is
     * truncated to whole metres. Above 1000 m it is shown in kilometres via Utils.round(dist /
     * 1000.0, 1), so exactly 1000 still prints "1000m".
     */
    public String getDescription(Location currentLocation, Date currentTime, boolean shortForm) {
    	String desc = getDescription(currentTime, shortForm);
    	if (currentLocation != null) {
    		if (!Utils.isStringNullOrEmpty(desc))
    			desc += "\n";
    		int dist = (int) currentLocation.distanceTo(createLocation());
    		if (dist > 1000)
    			desc += "Odległość: " + Utils.round(dist / 1000.0d, 1) + "km";
    		else
    			desc += "Odległość: " + dist + "m";
    	}
    	return desc;
    }
    
    /**
     * For a vehicle, returns the last two characters of the cryptonym; for example, "ABC12" gives
     * "12". A cryptonym shorter than two characters gives null. For a person the letters follow
     * the commander and driver flags, and any other or missing kind gives null.
     */
    public String getMarkerShortDescription() {
    	if (getBsisKind() == BsisKind.VEHICLE) {
			if (getBsisCryptonym() != null && getBsisCryptonym().length() >= 2)
				return getBsisCryptonym().substring(getBsisCryptonym().length() - 2);
			else
				return null;
		}
		else if (getBsisKind() == BsisKind.PERSON) {
			// Both flags are checked first, so a person who is both gets "KD" rather than a single
			// letter.
			if (isDriver() && isCommander())
				return "KD";
			else if (isCommander())
				return "D";
			else if (isDriver())
				return "K";
			else
				return "R";
		}
		else
			return null;
    }
    
    /**
     * A null speed, course, accuracy or gpsTime becomes 0.
     */
    public Location createLocation() {
    	// The provider is always GPS_PROVIDER, whatever produced the fix.
    	Location loc = new Location(LocationManager.GPS_PROVIDER);
    	loc.setLongitude(longitude);
	  	loc.setLatitude(latitude);
		loc.setTime(gpsTime != null ? gpsTime.getTime() : 0);
		loc.setSpeed(speed != null ? speed.floatValue() : 0);
		loc.setBearing(course != null ? course : 0);
		loc.setAccuracy(accuracy != null ? accuracy : 0);
		return loc;
    }
}
