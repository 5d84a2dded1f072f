/*
 * Maps each object kind a user can be assigned to a wire number and a Polish display label
 * returned by toString. fromNumber goes back from number to constant.
 */
package pl.net.cylator.eremiza.model.enums;

/**
 * User to object kind
 */
public enum BsisKind {
	/**
	 * The numbers skip 4 and 5, so fromNumber(4) returns null.
	 */
	PERSON("Osoba", 1), VEHICLE("Pojazd", 2), EQUIPMENT("Sprzęt ratowniczy", 3), LOGISTIC("Sprzęt logistyczny", 6);

	private final String description;
	private final int number;

	private BsisKind(String description, int number) {
		this.description = description;
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	@Override
	public String toString() {
		return this.description;
	}

	public static BsisKind fromNumber(int number) {
		for (BsisKind bsisKind : values()) {
			if (bsisKind.getNumber() == number) return bsisKind;
		}
		return null;
	}
}
