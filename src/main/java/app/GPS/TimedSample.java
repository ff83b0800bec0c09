/*
 * Pairs an eagerly created GeoPoint with a long timestamp.
 */
package app.GPS;

import math.GeoPoint;

public final class TimedSample {
	public GeoPoint value;
	public long timestamp;

	public TimedSample() {
		this.value = new GeoPoint();
	}
}
