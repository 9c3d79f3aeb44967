/*
 * Holds a process-wide market choice, defaulting to GPLAY, with static checks for whether it is
 * GPLAY or SAMSUNG.
 */
package ru.prinoto.stickman.vp;

public class Market {
	public static MarketName sMarket = MarketName.GPLAY;

	public static enum MarketName {
    	GPLAY,
    	SAMSUNG,
    	AMAZON
    };

	public static boolean isGplay() {
		return sMarket == MarketName.GPLAY;
	}
	
	public static boolean isSamsung() {
		return sMarket == MarketName.SAMSUNG;
	}
}
