/*
 * Draws a screen-calibration pattern in a fixed 1920x1080 layout, shifted and scaled by the offset
 * and scale values read from Nostalgia's static getters. The offsetting and scaling flags pick one
 * of three screens: a red top-left corner marker, red and blue corner markers, or a sample
 * interface built by the private draw helpers. Each screen then gets the same centred instruction
 * text and the O and A button prompts. All drawing shares one PaintUtilities paint, so each step
 * sets the colour, size and shadow it needs before drawing.
 */
package com.zalviria.nostalgia.scale;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.browser.DisplayUtilities;
import com.zalviria.nostalgia.browser.PaintUtilities;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.util.ArrayList;

public class ScaleDisplay extends View {

	private static final NostalgiaLogger LOGGER = new NostalgiaLogger("ScaleDisplay", false);
	
	/**
	 * Design resolution kept only for the accessors below; onDraw hard-codes 1920x1080 instead of
	 * reading these fields.
	 */
	private int displayWidth = 1920;
	private int displayHeight = 1080;
	
	/**
	 * Stored and exposed through accessors, but onDraw applies Nostalgia's offset and scale values
	 * rather than these fields.
	 */
	private int xOffset = 0, yOffset = 0;
	private float xScale = .5f, yScale = .5f;
	private float xScaleDeviation = 0f, yScaleDeviation = 0f;
	
	/**
	 * Offsetting is checked before scaling in onDraw, so it wins when both are true; starting true
	 * makes the first screen the offset step.
	 */
	private boolean scaling = false, offsetting = true;
	
	/**
	 * Shared paint whose colour, size and shadow each draw step changes and leaves behind for the
	 * next.
	 */
	private PaintUtilities pu = new PaintUtilities();
	/**
	 * Set from the canvas on every onDraw, so it stays 0 until the view has been drawn once.
	 */
	private int windowWidth;
	private int windowHeight;
	
	public ScaleDisplay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScaleDisplay(Context context) {
		this(context, null, 0);
	}

	public ScaleDisplay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		windowHeight = canvas.getHeight();
		windowWidth = canvas.getWidth();
		BitmapDrawable oButton = null;
		BitmapDrawable aButton = null;
        oButton = ((BitmapDrawable)getResources().getDrawable(new DisplayUtilities().getOButton()));
        aButton = ((BitmapDrawable)getResources().getDrawable(new DisplayUtilities().getAButton()));

        String bodyText = null;
        String buttonText = null;
		
        // The translate comes first, so a design point p lands at offset + centre + s*(p -
        // centre); with s = 0.9 on a 1920x1080 canvas, the origin moves to (96, 54) before the
        // offset is added.
        canvas.translate(Nostalgia.getXOffset(), Nostalgia.getYOffset());
        canvas.scale(Nostalgia.getXScale(), Nostalgia.getYScale(), canvas.getWidth() / 2, canvas.getHeight() / 2);
		if(offsetting) {
			// The black square covers the red one except a 20 px strip along its top and left
			// edges, so only a thin red corner marks the layout's top-left edge.
			final Rect r = new Rect(0, 0, 150, 150);
			pu.paint.setColor(Color.RED);  
			canvas.drawRect(r, pu.paint);
			final Rect r2 = new Rect(20, 20, 160, 160);
			pu.paint.setColor(Color.BLACK);  
			canvas.drawRect(r2, pu.paint);
			
			bodyText = Nostalgia.getAppContext().getString(R.string.screen_adjust_red);
			buttonText = "O: " + Nostalgia.getAppContext().getString(R.string.button_finished);
		} else if(scaling) {
			final Rect r = new Rect(0, 0, 150, 150);
			pu.paint.setColor(Color.RED);  
			canvas.drawRect(r, pu.paint);
			final Rect r2 = new Rect(20, 20, 160, 160);
			pu.paint.setColor(Color.BLACK);  
			canvas.drawRect(r2, pu.paint);
			
			// The blue square is the mirror of the red one: the black square leaves a 20 px blue
			// strip along the right and bottom edges at the layout's bottom-right corner.
			final Rect r3 = new Rect(1770, 930, 1920, 1080);
			pu.paint.setColor(Color.BLUE);  
			canvas.drawRect(r3, pu.paint);
			final Rect r4 = new Rect(1760, 920, 1900, 1060);
			pu.paint.setColor(Color.BLACK);  
			canvas.drawRect(r4, pu.paint);
			bodyText = Nostalgia.getAppContext().getString(R.string.screen_adjust_blue);
			buttonText = "O: " + Nostalgia.getAppContext().getString(R.string.button_finished);
		} else {
			// Draw an interface backdrop for a sample
			bodyText = Nostalgia.getAppContext().getString(R.string.screen_adjust_confirm);
			buttonText = "O: " + Nostalgia.getAppContext().getString(R.string.button_good);
			drawSampleBackdrop(canvas);
			drawMenuPrompts(canvas);
			drawScrollBar(canvas);
			drawButtonPrompts(canvas);
		}

		// Set after the mode branch because the sample helpers leave other text sizes, colours and
		// shadows on the shared paint.
		pu.paint.setTextSize(50);
		pu.paint.setColor(Color.argb(255, 220, 220, 220));
		pu.paint.setShadowLayer(1, 2, 2, Color.BLACK);
		
        final Rect textBounds = new Rect();
        // Wraps to 1500 px; lines are placed 60 px apart with baselines starting at y 200.
        final ArrayList<String> textLines = pu.wrapParagraphInSpace(1500, bodyText);
        
        /*
         *  Draw text
         */
        
        for(int i = 0; i < textLines.size(); i++) {
        	pu.paint.getTextBounds(textLines.get(i), 0, textLines.get(i).length(), textBounds);
        	// Centres on x 960 of the design layout, using textBounds.right as the line's width.
        	canvas.drawText(textLines.get(i), getCenterPosition(textBounds.right), 200 + i * 60, pu.paint);
        }
        
        // This second paragraph is drawn on every screen, with baselines starting at y 500.
        final ArrayList<String> textLines2 = pu.wrapParagraphInSpace(1500, Nostalgia.getAppContext().getString(R.string.screen_adjust_touch));
        for(int i = 0; i < textLines2.size(); i++) {
        	pu.paint.getTextBounds(textLines2.get(i), 0, textLines2.get(i).length(), textBounds);
        	canvas.drawText(textLines2.get(i), getCenterPosition(textBounds.right), 500 + i * 60, pu.paint);
        }

    	pu.paint.getTextBounds(buttonText, 0, buttonText.length(), textBounds);
		canvas.drawText(buttonText, getCenterPosition(textBounds.right), 920, pu.paint);
		
        // The 80x80 icon starts 10 px left of the label and is drawn after it, so it sits over the
        // "O:" characters.
        oButton.setBounds(getCenterPosition(textBounds.right) - 10,860,getCenterPosition(textBounds.right) + 70,940);
        oButton.draw(canvas);
        
        
        // The A prompt uses the same layout as the O prompt, 70 px higher.
        final String buttonText2 = "A: " + Nostalgia.getAppContext().getString(R.string.button_start_over);
    	pu.paint.getTextBounds(buttonText2, 0, buttonText2.length(), textBounds);
		canvas.drawText(buttonText2, getCenterPosition(textBounds.right), 850, pu.paint);
		
        aButton.setBounds(getCenterPosition(textBounds.right) - 10,790,getCenterPosition(textBounds.right) + 70,870);
        aButton.draw(canvas);
	}
	
	/**
	 * Attempts to draw a sample interface for realistic scaling purposes
	 */
	private void drawSampleBackdrop(Canvas c) {
        // Full grey background, then a translucent black content panel from 80 to 1840 across and
        // 80 to 930 down.
        final Rect r = new Rect(0, 0, 1920, 1080);
		pu.paint.setColor(Color.rgb(160, 160, 160));  
		c.drawRect(r, pu.paint);
		
		final Rect r2 = new Rect(80, 80, 1840, 930);
		pu.paint.setColor(Color.argb(180, 0, 0, 0));  
		c.drawRect(r2, pu.paint);
		
		// Gradient below the content area
		GradientDrawable gd;
		gd = new GradientDrawable();
		// Runs from black to fully transparent in the default top-to-bottom direction, so the
		// shade fades out below the panel.
		gd.setColors(new int[]{Color.BLACK, 0});
		gd.setAlpha(180);
		gd.setBounds(80, 930, 1840, 1080);
		gd.draw(c);

		// Decoded and scaled again on every draw; x 510 = (1920 - 900) / 2 centres the 900 px wide
		// image.
		Bitmap watermark = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.watermark),900, 514, true);
		
		c.drawBitmap(watermark, 510, 300, pu.paint);

		pu.paint.setTextSize(75);
		pu.paint.setColor(Color.argb(255, 220, 220, 220));
		pu.paint.setShadowLayer(1, 2, 2, Color.BLACK);
	}
	
	/**
	 * Button prompts for sample interface
	 */
	private void drawButtonPrompts(Canvas c) {
		// Two 40x40 icons at x 100 with labels at x 150 fill the strip below the content panel.
		pu.paint.setColor(Color.argb(255, 220, 220, 220));
		pu.paint.setTextSize(26);
		
		final BitmapDrawable uButton = (BitmapDrawable) getResources().getDrawable(new DisplayUtilities().getUButton());
		uButton.setBounds(100, 970, 140, 1010);
		uButton.draw(c);
		c.drawText(Nostalgia.getAppContext().getString(R.string.button_game_details), 150, 995, pu.paint);
		
		// This icon comes straight from R.drawable.button_r3 instead of through DisplayUtilities.
		final BitmapDrawable aButton = (BitmapDrawable) getResources().getDrawable(R.drawable.button_r3);
		aButton.setBounds(100, 1020, 140, 1060);
		aButton.draw(c);
		c.drawText(Nostalgia.getAppContext().getString(R.string.button_game_options), 150, 1045, pu.paint);
	}
	
	/**
	 * Tabs/Menus for sample interface
	 */
	private void drawMenuPrompts(Canvas c) {
        // The rounded rectangle spans y -50 to 50, so only its lower half shows, as a tab centred
        // at x 960 with the Y icon inside.
        pu.setTransparentColor(Color.BLACK);
        
        // Select button upper menu
        final RectF upperOvalBounds = new RectF(860, -50, 1060, 50);
        c.drawRoundRect(upperOvalBounds, 20.0f, 20.0f, pu.paint);
        
        final BitmapDrawable y = (BitmapDrawable) getResources().getDrawable(new DisplayUtilities().getYButton());
        
        y.setBounds(940, 5, 980, 45);
        y.draw(c);
        
        pu.getNewPaint();
        
        // L2
        pu.setTransparentColor(Color.BLACK);
        
        // Half off the left edge and centred at y 540, giving a side tab labelled L2.
        final RectF lowerOvalBounds = new RectF(-50, 440, 50, 640);
        c.drawRoundRect(lowerOvalBounds, 20.0f, 20.0f, pu.paint);
        
        pu.setTextPaint();
        pu.setColor(Color.WHITE);
        c.drawText("L2", 5, 550, pu.paint);

	}
	
	/**
	 * Scroll bar for sample interface
	 */
	private void drawScrollBar(Canvas c) {
		// Boxes for controller button input
		GradientDrawable gd = new GradientDrawable();
		// Left-to-right black-to-transparent strips sit just right of the content panel, at its
		// top and bottom edges, labelled L1 and R1.
		gd.setColors(new int[]{Color.BLACK, 0});
		gd.setAlpha(180);
		gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
		gd.setBounds(1840, 80, 1900, 110);
		gd.draw(c);
		
        pu.paint.setTextSize(26);
        pu.paint.setColor(Color.WHITE);
        c.drawText("L1", 1845, 80+22, pu.paint);
        
		gd.setBounds(1840, 900, 1900, 930);
		gd.draw(c);
		
        c.drawText("R1", 1845, 900+22, pu.paint);
		
		// Scroll bar
		gd = new GradientDrawable();
		// A white strip between the L1 and R1 strips, 100 px tall, standing for the scroll thumb.
		gd.setColors(new int[]{Color.WHITE, 0});
		gd.setAlpha(255);
		gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
		gd.setBounds(1840, 80+30, 1900, 80+130);
		gd.draw(c);
	}
	
	/**
	 * Returns the left x that centres a span on x 960; a width of 400 gives 960 - 200 = 760.
	 * Integer division drops half a pixel on odd widths.
	 */
	private int getCenterPosition(int width) {
		return (1920/2)-(width/2);
	}

	public int getXOffset() {
		return xOffset;
	}

	public void setXOffset(int xOffset) {
		this.xOffset = xOffset;
	}

	public int getYOffset() {
		return yOffset;
	}

	public void setYOffset(int yOffset) {
		this.yOffset = yOffset;
	}

	public float getXScale() {
		return xScale;
	}

	public void setXScale(float xScale) {
		this.xScale = xScale;
	}

	public float getYScale() {
		return yScale;
	}

	public void setYScale(float yScale) {
		this.yScale = yScale;
	}

	public boolean isScaling() {
		return scaling;
	}

	public void setScaling(boolean scaling) {
		this.scaling = scaling;
	}

	public boolean isOffsetting() {
		return offsetting;
	}

	public void setOffsetting(boolean offsetting) {
		this.offsetting = offsetting;
	}

	public float getxScaleDeviation() {
		return xScaleDeviation;
	}

	public void setxScaleDeviation(float xScaleDeviation) {
		this.xScaleDeviation = xScaleDeviation;
	}

	public float getyScaleDeviation() {
		return yScaleDeviation;
	}

	public void setyScaleDeviation(float yScaleDeviation) {
		this.yScaleDeviation = yScaleDeviation;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	/**
	 * Returns the canvas width seen by the last onDraw, not the design width.
	 */
	public int getTrueScreenWidth() {
		return windowWidth;
	}
	
	public int getTrueScreenHeight() {
		return windowHeight;
	} 

}
