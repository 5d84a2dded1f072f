package pl.net.cylator.eremiza.model.enums;

/**
 * Alarm or combat readiness test. Parcels carry the ordinal, so keep the order fixed.
 */
public enum AlarmKind {
	/**
	 * fromNumber accepts these numbers, not the ordinals, so ALARM is 1 and not 0.
	 */
	ALARM(1), COMBAT_TEST(2);

	private final int number;

	private AlarmKind(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	/**
	 * Returns null for an unknown number.
	 */
	public static AlarmKind fromNumber(int number) {
		for (AlarmKind alarmKind : values()) {
			if (alarmKind.getNumber() == number) return alarmKind;
		}
		return null;
	}
}
