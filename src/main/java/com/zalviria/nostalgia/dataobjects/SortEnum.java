/*
 * Wraps the list sort modes in a Serializable holder. Each mode carries the label shown to the
 * user.
 */
package com.zalviria.nostalgia.dataobjects;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;

import java.io.Serializable;

public class SortEnum implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum SortType
	{
		/**
		 * Labels are read from app string resources when the enum class first loads. The app
		 * context must therefore exist before the first SortType use, and labels keep the language
		 * active at that moment.
		 */
		ALPHA(Nostalgia.getAppContext().getString(R.string.sort_alpa)),
		RELEASE(Nostalgia.getAppContext().getString(R.string.sort_date)),
		COVERS_FIRST(Nostalgia.getAppContext().getString(R.string.sort_missing_covers_top)),
		COVERS_LAST(Nostalgia.getAppContext().getString(R.string.sort_missing_covers_bottom)),
		FAVORITE(Nostalgia.getAppContext().getString(R.string.sort_favorite)),
		COMPLETE_FIRST(Nostalgia.getAppContext().getString(R.string.sort_finished_first)),
		COMPLETE_LAST(Nostalgia.getAppContext().getString(R.string.sort_finished_last));
		
		private String prompt;
		
		SortType(String prompt)
		{
			this.prompt = prompt;
		}
		
		public String getPrompt()
		{
			return this.prompt;
		}
	}
}
