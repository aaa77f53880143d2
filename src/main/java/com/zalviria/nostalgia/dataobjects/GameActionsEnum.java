/*
 * Lists the actions a user can apply to a game, each carrying localized prompt text from the app's
 * string resources.
 */
package com.zalviria.nostalgia.dataobjects;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;

public class GameActionsEnum {
    /**
     * Each prompt is looked up once on first use of the enum, so the app context must already
     * exist, and a later language change is not reflected.
     */
    public enum GameAction {
    	FETCH(Nostalgia.getAppContext().getString(R.string.game_opt_fetch)),
    	DELETE(Nostalgia.getAppContext().getString(R.string.game_opt_delete)),
    	IGNORE(Nostalgia.getAppContext().getString(R.string.game_opt_ignore)),
    	RESTORE(Nostalgia.getAppContext().getString(R.string.game_opt_restore)),
    	FAVORITE(Nostalgia.getAppContext().getString(R.string.game_opt_favorite)),
    	COMPLETE(Nostalgia.getAppContext().getString(R.string.game_opt_complete)),
    	OVERRIDE(Nostalgia.getAppContext().getString(R.string.game_opt_emulator));
    	
    	private String prompt;
    	
        private GameAction(String promptString) {
            this.prompt = promptString;
        }
        
        public String getPrompt() {
			return prompt;
		}
    }
}
