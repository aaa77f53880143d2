/*
 * Lists the fetch choices offered to the user, each carrying localized prompt text from the app's
 * string resources.
 */
package com.zalviria.nostalgia.dataobjects;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;

public class FetchOperationEnum {
    /**
     * Prompts are read once when the enum is first used, so the app context must exist by then,
     * and a later language change is not picked up.
     */
    public enum FetchOperation { 
    	ALL(Nostalgia.getAppContext().getString(R.string.fetch_opt_everything)),
    	ALL_ALL(Nostalgia.getAppContext().getString(R.string.fetch_opt_everything_all)),
    	MISSING(Nostalgia.getAppContext().getString(R.string.fetch_opt_missing)),
    	MISSING_ALL(Nostalgia.getAppContext().getString(R.string.fetch_opt_missing_all)),
    	REFRESH(Nostalgia.getAppContext().getString(R.string.fetch_opt_refresh)),
    	REFRESH_ALL(Nostalgia.getAppContext().getString(R.string.fetch_opt_refresh_all));
    	
    	private String prompt;
    	
        private FetchOperation(String promptString) {
            this.prompt = promptString;
        }
        
        public String getPrompt() {
			return prompt;
		}
    }
}
