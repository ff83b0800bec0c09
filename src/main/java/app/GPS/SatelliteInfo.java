/*
 * Plain holder of per-satellite integer values with no behavior.
 */
package app.GPS;

public final class SatelliteInfo {
	public int prn;
	public int elevation;
	public int snr;
	public int azimuth;
}
