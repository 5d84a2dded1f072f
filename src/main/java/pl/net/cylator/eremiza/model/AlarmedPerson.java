/*
 * Holds one person's response to an alarm: identity, acquisition time, commander and driver flags,
 * position and notification status. The status is kept as a number plus a transient cached enum,
 * and setStatus keeps both in step.
 */
package pl.net.cylator.eremiza.model;

import java.util.Date;

import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;

public class AlarmedPerson {
	
	private long bsisId;
	private String bsisName;
	private Date aquired;
	private boolean commander;
	private boolean driver;
	private Double latitude;
	private Double longitude;
	
	/**
	 * getStatus converts this number with AlarmNotificationStatus.fromNumber only when needed.
	 * Unlike Alarm.getStatus, it returns null when no status is stored and applies no default.
	 */
	private Integer status;
	private transient AlarmNotificationStatus statusEnum;
	
	public long getBsisId() {
		return bsisId;
	}
	public void setBsisId(long bsisId) {
		this.bsisId = bsisId;
	}
	public String getBsisName() {
		return bsisName;
	}
	public void setBsisName(String bsisName) {
		this.bsisName = bsisName;
	}
	public Date getAquired() {
		return aquired;
	}
	public void setAquired(Date aquired) {
		this.aquired = aquired;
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
	public AlarmNotificationStatus getStatus() {
		if (statusEnum == null) {
    		if (status != null)
    			statusEnum = AlarmNotificationStatus.fromNumber(status);
    	}
		return statusEnum;
	}
	/**
	 * Passing null clears both the enum and the number.
	 */
	public void setStatus(AlarmNotificationStatus status) {
		this.statusEnum = status;
		this.status = statusEnum != null ? statusEnum.getNumber() : null;
	}
}
