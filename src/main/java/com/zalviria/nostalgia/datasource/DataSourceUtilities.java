/*
 * Holds helpers shared by the data sources and Stacker: stripping a path down to its bare file
 * name, and sorting a game list in place, first alphabetically and then by one chosen key.
 */
package com.zalviria.nostalgia.datasource;

import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.SortEnum;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.util.ArrayList;
import java.util.Collections;

public class DataSourceUtilities {
	private static final NostalgiaLogger LOGGER = new NostalgiaLogger(
			DataSourceUtilities.class.getSimpleName(), false);
	
	 /**
	  * Keeps the text after the last '/' and, if a '.' comes after that slash, cuts it at the last
	  * dot. For example, "roms/snes/Zelda.smc" gives "Zelda", while "v1.2/game" keeps "game"
	  * whole. With no slash, lastIndexOf gives -1, so the cut starts at 0.
	  */
	 public String getFileBaseName(String fileName) {
        String gameName = new String();
        if (fileName.lastIndexOf('.') > fileName.lastIndexOf('/')) {
            gameName = fileName.substring(fileName.lastIndexOf('/') +1 , fileName.lastIndexOf('.'));
        }
        else {
            gameName = fileName.substring(fileName.lastIndexOf('/') +1 , fileName.length());
        }
        return gameName;
    }
	
	public ArrayList<GameDetails> sortGameDetails(ArrayList<GameDetails> gameList, SortEnum.SortType sort, String system) {
		// A null sort type falls back to ALPHA, which the switch sends to its default branch
		// because the alphabetical pass already covers it.
		if (sort == null) {
			sort = SortEnum.SortType.ALPHA;
			LOGGER.info("Defaulting to alpha sort");
		}
		
		// The system is set first because both cover comparators build their fallback cover path
		// from getSystem.
		for (GameDetails gameDetails : gameList) {
			gameDetails.setSystem(system);
		}
		
		LOGGER.info("Sort type: " + sort.toString());

		// Collections.sort is stable, so the second pass keeps games with an equal key in the
		// alphabetical order set here. Without this pass, ties would stay in input order.
		Collections.sort(gameList, new GameDetailAlphaSort());
		switch (sort) {
		case COMPLETE_FIRST:
			Collections.sort(gameList, new GameDetailCompletedFirstSort());
			break;
		case COMPLETE_LAST:
			Collections.sort(gameList, new GameDetailCompletedLastSort());
			break;
		case COVERS_FIRST:
		    LOGGER.info("COVERS");
			Collections.sort(gameList, new GameDetailMissingCoversFirstSort());
			break;
		case COVERS_LAST:
			Collections.sort(gameList, new GameDetailMissingCoversLastSort());
			break;
		case FAVORITE:
			Collections.sort(gameList, new GameDetailFavoriteSort());
			break;
        case RELEASE:
            LOGGER.info("RELEASE");
            Collections.sort(gameList, new GameDetailReleaseSort());
            break;
		default:
			break;
		}
		
		// This is the same list object that was passed in, now sorted in place.
		return gameList;
	}
}
