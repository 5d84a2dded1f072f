/*
 * Lists sync message kinds with their wire numbers; fromNumber returns null for any other number,
 * such as 1 or 3.
 */
package pl.net.cylator.eremiza.model.enums;

/**
 * Sync message short polimorphic container
 */
public enum SyncKind {
	ALARM(0), ALARM_STATUS(2), ALARM_DELIVERY(4);

	private final int number;

	private SyncKind(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	public static SyncKind fromNumber(int number) {
		for (SyncKind syncKind : values()) {
			if (syncKind.getNumber() == number) return syncKind;
		}
		return null;
	}
}
