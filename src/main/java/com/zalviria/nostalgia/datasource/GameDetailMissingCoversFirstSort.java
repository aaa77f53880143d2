/*
 * Orders games that lack a cover image ahead of games that have one. A game has a cover when its
 * cover art path names an existing file or, failing that, when <external
 * storage>/Nostalgia/<system>/metadata/<md5>.jpg exists. Games with equal results tie at 0, so the
 * earlier alphabetical order holds among them.
 */
package com.zalviria.nostalgia.datasource;

import android.os.Environment;

import com.zalviria.nostalgia.dataobjects.GameDetails;

import java.io.File;
import java.util.Comparator;

class GameDetailMissingCoversFirstSort implements Comparator<Object> {

	@Override
	public int compare(Object objectA, Object objectB) {
        boolean A;
        try {
            File fileA = new File(((GameDetails) objectA).getCoverArt());
            A = fileA.exists();
            if (!A) {
                // The fallback path uses getSystem, which sortGameDetails sets on every game
                // before any comparator runs.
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

		
		// If only the second game has a cover the result is -1, so the coverless first game goes
		// earlier. If only the first has one the result is 1.
		if ((A && B) || (!A && !B)) {
			return 0;
		} else if (A) {
			return 1;
		} else {
			return -1;
		}
	}

}
