/*
 * Holds one transformer station on its way into or out of the trafo table: an id, a marking text,
 * a centre position and a latitude/longitude bounding box. It has no logic of its own.
 * TrafoDBHandler reads all eight fields when storing, but fills only id, marking, lat and lng on
 * proximity results, so the box fields stay 0 on those objects.
 */
package no.talvoro.itrafo;

/**
 * One transformer station: its id, its marking, its position and the box of positions from
 * which it counts as nearby.
 */
public class Trafo {

	private int id;

	private String merking;

	private double lat;

	private double lng;

	private double minLat;

	private double minLng;

	private double maxLat;

	private double maxLng;

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getMerking() {
		return merking;
	}

	public void setMerking(String merking) {
		this.merking = merking;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getMinLat() {
		return minLat;
	}

	public void setMinLat(double minLat) {
		this.minLat = minLat;
	}

	public double getMinLng() {
		return minLng;
	}

	public void setMinLng(double minLng) {
		this.minLng = minLng;
	}

	public double getMaxLat() {
		return maxLat;
	}

	public void setMaxLat(double maxLat) {
		this.maxLat = maxLat;
	}

	public double getMaxLng() {
		return maxLng;
	}

	public void setMaxLng(double maxLng) {
		this.maxLng = maxLng;
	}

}
