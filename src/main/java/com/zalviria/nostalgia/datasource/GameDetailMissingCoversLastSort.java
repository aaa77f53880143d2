/*
 * Orders games that have a cover image ahead of those that lack one. Each game's cover art path is
 * checked first, then <md5>.jpg in <external storage>/Nostalgia/<system>/metadata/.
 */
package com.zalviria.nostalgia.datasource;

import android.os.Environment;

import com.zalviria.nostalgia.dataobjects.GameDetails;

import java.io.File;
import java.util.Comparator;

class GameDetailMissingCoversLastSort implements Comparator<Object> {

	@Override
	public int compare(Object objectA, Object objectB) {
        boolean A;
        try {
            // These file checks run again on every comparison, so one game's cover is tested many
            // times during a single sort.
            File fileA = new File(((GameDetails) objectA).getCoverArt());
            A = fileA.exists();
            if (!A) {
                fileA = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/" + ((GameDetails) objectA).getSystem()
                        + "/metadata/" + ((GameDetails) objectA).getMd5() + ".jpg");
                A = fileA.exists();
            }
        } catch (Exception ex) {
            A = false;
        }
        boolean B;
        try {
            File fileB = new File(((GameDetails) objectB).getCoverArt());
            B = fileB.exists();
            if (!B) {
                fileB = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/" + ((GameDetails) objectB).getSystem()
                        + "/metadata/" + ((GameDetails) objectB).getMd5() + ".jpg");
                B = fileB.exists();
            }
        } catch (Exception ex) {
            B = false;
        }
		
		// If only the first game has a cover the result is -1, which moves it ahead. Equal results
		// tie at 0 and keep the prior alphabetical order.
		if ((A && B) || (!A && !B)) {
			return 0;
		} else if (A) {
			return -1;
		} else {
			return 1;
		}
	}

}
