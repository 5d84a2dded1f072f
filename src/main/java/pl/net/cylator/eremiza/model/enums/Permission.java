/*
 * Gives each server permission code a constant; User.hasPermission compares these numbers with its
 * list, and fromNumber returns null for a code with no constant.
 */
package pl.net.cylator.eremiza.model.enums;

public enum Permission {
    MAP_VEHICLE_POSITION(1002),
    MAP_FIREMAN_POSITION(1003),
    ALARM_REPORT(5002),
    ALARM_ADD_ALARM(5011),
    ALARM_ADD_TEST(5012),
    GALLERY_ADD(7011);


    private final int number;

    private Permission(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public static Permission fromNumber(int number) {
        for (Permission permission : values()) {
            if (permission.getNumber() == number) return permission;
        }
        return null;
    }
}
