/*
 * Declares the abstract operations that a game source implements: a String lookup from a game and
 * a system, two steps that take and return GameDetails, an availability check and a close.
 */
package com.zalviria.nostalgia.datasource;

import com.zalviria.nostalgia.dataobjects.GameDetails;

public abstract class DataSource {
	DataSourceUtilities util = new DataSourceUtilities();

	public abstract String findGame(String game, String system);
	public abstract GameDetails populateGameDetails(GameDetails gameDetails);
	public abstract GameDetails getGameCover(GameDetails gameDetails);
    public abstract boolean isSourceAvailable();
    public abstract void close();
}
