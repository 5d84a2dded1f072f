package pl.net.cylator.eremiza.model;

import java.util.Date;

/**
 * Entry of the administrative-unit catalogue (ADM), keyed by its TERYT code.
 */
public class Adm {
	/**
	 * Has no setters, so the fields can be filled only by reflection or from within this class.
	 */
	private String teryt;
	private String name;
	private Date modified;

	public String getTeryt() {
		return teryt;
	}
	public String getName() {
		return name;
	}
	public Date getModified() {
		return modified;
	}
}
