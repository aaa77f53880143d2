/*
 * Pairs a list entry's cover rectangle with its image and game data, and works out four thin
 * strips that frame the cover as a box outline. There are three constructors. Two set game data
 * and outlines; the one that takes only a Drawable sets neither.
 */
package com.zalviria.nostalgia.dataobjects;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.zalviria.nostalgia.browser.MenuManager;

import java.io.File;

public class ListDrawable
{
	/** Cover Art and Box Boundaries */
	public Rect coverBounds;
	
	/** Box Outlines **/
	public RectF top;
	public RectF bottom;
	public RectF left;
	public RectF right;
	
	/** GameDetails Objects */
	public GameDetails gameDetails;
	
	/** Drawables */
	public Drawable drawable;
	
	public ListDrawable(Rect coverBounds, GameDetails gameDetails) 
	{
		//Setup Cover Boundaries
		this.coverBounds = coverBounds;
		// Each outline strip is 3 px thick and reaches 1 px outside the cover. For example, cover
		// (10,20,110,170) gives top (9,19,111,22) and right (108,19,111,171).
		this.gameDetails = gameDetails;
		
		//Make Box Boundaries
		this.top = new RectF(this.coverBounds.left - 1, 
							 this.coverBounds.top - 1, 
							 this.coverBounds.right + 1, 
							 this.coverBounds.top + 2);
		this.bottom = new RectF(this.coverBounds.left - 1, 
								this.coverBounds.bottom - 2, 
								this.coverBounds.right + 1, 
								this.coverBounds.bottom + 1);
		this.left = new RectF(this.coverBounds.left - 1, 
							  this.coverBounds.top - 1, 
							  this.coverBounds.left + 2, 
							  this.coverBounds.bottom + 1);
		this.right = new RectF(this.coverBounds.right - 2, 
							   this.coverBounds.top - 1, 
							   this.coverBounds.right + 1, 
							   this.coverBounds.bottom + 1);
	}
	
	/**
	 * Builds the same outlines as the first constructor, and also takes the image the detail
	 * object already holds.
	 */
	public ListDrawable(Rect coverBounds, MenuManager.DetailDrawable detailDrawable) 
	{
		//Setup Cover Boundaries
		this.coverBounds = coverBounds;
		this.gameDetails = detailDrawable.gameDetails;
		
		//Make Box Boundaries
		this.top = new RectF(this.coverBounds.left - 1, 
							 this.coverBounds.top - 1, 
							 this.coverBounds.right + 1, 
							 this.coverBounds.top + 2);
		this.bottom = new RectF(this.coverBounds.left - 1, 
								this.coverBounds.bottom - 2, 
								this.coverBounds.right + 1, 
								this.coverBounds.bottom + 1);
		this.left = new RectF(this.coverBounds.left - 1, 
							  this.coverBounds.top - 1, 
							  this.coverBounds.left + 2, 
							  this.coverBounds.bottom + 1);
		this.right = new RectF(this.coverBounds.right - 2, 
							   this.coverBounds.top - 1, 
							   this.coverBounds.right + 1, 
							   this.coverBounds.bottom + 1);
		
		this.drawable = detailDrawable.drawable;
	}
	
	/**
	 * Leaves gameDetails and the outlines null, so setDrawable and outline drawing need one of the
	 * other constructors.
	 */
	public ListDrawable(Rect coverBounds, Drawable drawable)
	{
		//Setup Cover Boundaries
		this.coverBounds = coverBounds;
		this.drawable = drawable;
	}
	
	/**
	 * Loads the cover image. The user-set cover art path is tried first, then a JPEG named after
	 * the game's MD5 in that system's metadata folder. If neither file exists, the current
	 * drawable is kept.
	 */
	public void setDrawable()
	{
		String md5 = "";
		if(gameDetails.getMd5() != null && !gameDetails.getMd5().isEmpty())
		{
			md5 = gameDetails.getMd5();
		}
		
		File fileMD5 = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/" + gameDetails.getSystem() + "/metadata/" + md5 + ".jpg");
		File fileUser = new File(gameDetails.getCoverArt());
		try
		{
			if(fileUser.exists())
			{
				this.drawable = Drawable.createFromPath(fileUser.getPath());
			}
			else if(fileMD5.exists())
			{
				this.drawable = Drawable.createFromPath(fileMD5.getPath());
			}
		}
		catch(Exception e)
		{
			// Any failure while decoding clears the image, so callers see null rather than a stale
			// drawable.
			this.drawable = null;
		}
	}
}
