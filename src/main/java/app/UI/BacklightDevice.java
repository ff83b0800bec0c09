package app.UI;

import com.motorola.funlight.FunLight;

/**
 * Brightness control via Fun Light regions.
 */
final class BacklightDevice {

	private BacklightDevice() {
	}

	/**
	 * Sets brightness (0–100) as a gray color on the first region and clears the others.
	 */
	public static void setBrightness(int percent) {
		int gray = 255 * percent / 100;
		int color = gray | (gray << 8) | (gray << 16);
		FunLight.getRegion(1).setColor(color);
		FunLight.getRegion(2).setColor(0);
		FunLight.getRegion(3).setColor(0);
		FunLight.getRegion(4).setColor(0);
	}
}
