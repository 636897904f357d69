package com.sellenor.afriquelive.models;

/**
 * The badge value and colour of one category key, as the server's BADGES and COLORS give them.
 */
public class Badge {
	private long id;
	private String name;
	private String value;
	/**
	 * value and color stay as the server's strings; this class neither checks nor converts them.
	 */
	private String color;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
