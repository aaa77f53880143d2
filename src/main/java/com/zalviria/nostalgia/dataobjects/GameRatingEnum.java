/*
 * Maps ESRB rating names to a lowercase display name and a rating drawable resource. fromString
 * looks a rating up by name, ignoring the input's case, and falls back to U when nothing matches.
 */
package com.zalviria.nostalgia.dataobjects;

import com.zalviria.nostalgia.R;

import java.io.Serializable;

public class GameRatingEnum implements Serializable
{

	private static final long serialVersionUID = 5074489002193162238L;

	public enum GameRating
	{
		/**
		 * Each full name is lowercase, which fromString relies on because it lowercases only the
		 * input.
		 */
		EC("early childhood", R.drawable.rating_ec), E("everyone", R.drawable.rating_e), E10("everyone 10+", R.drawable.rating_e10), T(
				"teen", R.drawable.rating_t), M("mature", R.drawable.rating_m), AO("adults only", R.drawable.rating_ao), U(
				"unknown", R.drawable.rating_q);

		private int ratingImage;
		private String fullName;

		private GameRating(String fullName, int ratingImage)
		{
			this.fullName = fullName;
			this.ratingImage = ratingImage;
		}

		public String getFullName()
		{
			return fullName;
		}

		public int getRatingImage()
		{
			return ratingImage;
		}

		/**
		 * Compares against each rating in declaration order; for example "Teen" becomes "teen" and
		 * returns T, an unmatched string returns U, and null input throws NullPointerException at
		 * toLowerCase.
		 */
		public static GameRating fromString(final String fullName)
		{
			for (GameRating rating : GameRating.values())
			{
				if (rating.getFullName().equals(fullName.toLowerCase()))
				{
					return rating;
				}
			}
			return U;
		}
	}
}
