/*
 * Holds the latest GPS readings and connection status that the NMEA reader thread writes and that
 * display code reads through derived values. Parsing runs while holding this object's monitor.
 * Status codes drive most results: 2 and 8 count as active, 3, 4, 5 and 7 as errors, and 0 as
 * stopped. setHeading, remainingDistance and remainingAltitude all work with 9000 minus the stored
 * value.
 */
package app.GPS;

import game.DateStamp;
import game.GameUtils;
import game.StringResources;

import math.PlanetPosition;

public final class GpsState {
	public int altitude;
	public int altitudeBase;
	public boolean active;
	public int fixQuality;
	public int heading;
	public boolean hasTime;
	public int rawA;
	public int rawB;
	public PlanetPosition positionA;
	public PlanetPosition positionB;
	public int satelliteCount;
	public int satelliteTotal;
	public SatelliteInfo[] satelliteInfos;
	public int[] snrArray;
	public int speed;
	public int timeSince;
	public int visibleCount;
	public int zone;
	public boolean noFix;
	public boolean dirty;
	public int status;
	public String errorMessage;
	public int fixAge;
	public int lastFixTime;
	public DateStamp clock;
	public boolean hasTrack;

	public GpsState() {
		this.status = 0;
		this.positionA = new PlanetPosition();
		this.positionB = new PlanetPosition();
		this.clock = new DateStamp();
		this.snrArray = new int[12];
		this.satelliteInfos = new SatelliteInfo[12];
	}

	/**
	 * A fix needs the RMC active flag, status 2 or 8, and either a GSA fix quality of at least 2
	 * or noFix.
	 */
	public final boolean hasFix() {
		return hasActiveTrack() && (this.fixQuality >= 2 || this.noFix);
	}

	public final boolean isActive() {
		return this.status == 2 || this.status == 8;
	}

	public final boolean hasGoodFix() {
		return this.visibleCount <= 3 && !this.noFix;
	}

	/**
	 * Forcing a fix sets status 2, quality 3 and count 12 so that hasFix holds. Clearing only
	 * drops the active flag.
	 */
	public final void setFixed(boolean fixed) {
		if (fixed) {
			this.active = true;
			this.status = 2;
			this.fixQuality = 3;
			this.visibleCount = 12;
		} else {
			this.active = false;
		}
	}

	public final int remainingDistance() {
		return 9000 - this.altitudeBase;
	}

	public final int remainingAltitude() {
		return 9000 - this.altitude;
	}

	/**
	 * Levels run from 0 (best) to 6 (stopped). Error statuses give 4, status 8 gives 5, and no fix
	 * gives 3; after that, visibleCount below 4 or below 5 gives 2 or 1 unless noFix is set.
	 * Example: status 2 with a fix and visibleCount 4 gives 1.
	 */
	public final int signalLevel() {
		if (this.status == 0) {
			return 6;
		}

		switch (this.status) {
			case 3:
			case 4:
			case 5:
			case 7:
				return 4;
			case 8:
				return 5;
		}

		if (!hasFix()) {
			return 3;
		}

		if (this.visibleCount < 4 && !this.noFix) {
			return 2;
		}

		if (this.visibleCount < 5 && !this.noFix) {
			return 1;
		}

		return 0;
	}

	public final String speedText() {
		// speed holds the VTG value scaled by 1000, which is passed to formatFixed with that
		// divisor and one digit.
		return new StringBuffer().append(GameUtils.formatFixed(this.speed, 1000, 1)).append(" kmh").toString();
	}

	/**
	 * Statuses 2 and 8 produce text only while there is no fix. With a fix, and for status 6 or an
	 * unknown code, null is returned.
	 */
	public final String statusText() {
		switch (this.status) {
			case 1:
				return StringResources.getLabel(143);
			case 2:
			case 8:
				if (!hasFix()) {
					return StringResources.getLabel(143);
				}
				break;
			case 3:
				return StringResources.getLabel(141);
			case 4:
				return StringResources.getLabel(607);
			case 5:
				return StringResources.getLabel(140);
			case 6:
			default:
				return null;
			case 7:
				return StringResources.getLabel(142);
		}

		return null;
	}

	public final String timeText() {
		if (this.hasTime) {
			return new StringBuffer().append(this.clock.formatDateTime()).append(" GMT+0").toString();
		}
		return "---";
	}

	public final boolean hasActiveTrack() {
		return this.active && isActive();
	}

	public final void setHeading(int heading) {
		// Both fields become 9000 - heading, so both remaining methods return the heading itself
		// until refresh changes the fields.
		this.altitude = this.altitudeBase = 9000 - heading;
		this.dirty = true;
	}

	public final void setTime(long ts) {
		this.hasTime = this.clock.setMillis(ts);
	}

	public final void setDate(String date, String time) {
		this.hasTime = this.clock.setFromStrings(date, time);
	}

	/**
	 * altitudeBase takes timeSince unless both speed and timeSince are 0. altitude follows it only
	 * with a fix and speed above 800, which is 0.8 in the 1000-scaled units.
	 */
	public final void refresh() {
		if (this.speed != 0 || this.timeSince != 0) {
			this.altitudeBase = this.timeSince;
		}
		if (hasFix() && this.speed > 800) {
			this.altitude = this.altitudeBase;
		}
		this.dirty = true;
	}

	public final void markFix() {
		// Milliseconds between now and the clock that was last set from the RMC fields.
		this.fixAge = (int) (DateStamp.nowMillis() - this.clock.epochMillis());
	}
}
