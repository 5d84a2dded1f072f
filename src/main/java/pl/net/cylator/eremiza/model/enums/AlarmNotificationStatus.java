package pl.net.cylator.eremiza.model.enums;

/**
 * A person's answer to an alarm. The order is used for sorting and parcels carry the ordinal, so
 * keep it fixed.
 */
public enum AlarmNotificationStatus {
	/**
	 * The number is the status code sent to the server: DELIVERED goes out as status=1.
	 */
	DELIVERED(1), CONFIRMED(2), DECLINED(3);

	private final int number;

	private AlarmNotificationStatus(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	/**
	 * Returns null for an unknown number.
	 */
	public static AlarmNotificationStatus fromNumber(int number) {
		for (AlarmNotificationStatus status : values()) {
			if (status.getNumber() == number) return status;
		}
		return null;
	}
}
