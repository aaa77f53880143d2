/*
 * Draws a fixed-layout gamepad diagram for the key-mapping screen, with a prompt across the top,
 * and highlights the control whose index is in currentKey with a blue glow. Callers change the
 * highlight and the text through setCurrentKey and setPrompt, and the new state appears on the
 * next draw. All positions are hard-coded for a 1920x1080 layout, with the horizontal centre at x
 * = 960. onDraw draws every control, remembers the bounds of the selected one, and draws the glow
 * last so that it sits on top.
 */
package com.zalviria.nostalgia.mapper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.browser.DisplayUtilities;
import com.zalviria.nostalgia.browser.PaintUtilities;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

public class MapperDisplay extends View {
	private final static NostalgiaLogger LOGGER = new NostalgiaLogger("MapperDisplay", false);
	/**
	 * Index of the control to highlight: 0-3 face buttons, 4-7 d-pad up/down/left/right, 8 R1, 9
	 * L1, 10 L2, 11 the right-hand analog stick; any other value draws no glow.
	 */
	private int currentKey;
	private PaintUtilities pu;
	private String prompt;

	public MapperDisplay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		currentKey =  0;
		// The prompt starts as the mapper_start string and is read from the application context,
		// not from the context passed in.
		prompt = Nostalgia.getAppContext().getString(R.string.mapper_start);
		pu = new PaintUtilities();
	}

	public MapperDisplay(Context context) {
		this(context, null);
	}

	public MapperDisplay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {	
		// Get current Display Parameters
		DisplayUtilities du = new DisplayUtilities();
		du.setDisplayParameters(canvas);

		// fill with white background
		int color = Color.WHITE;
		
		pu.setTransparentColor(color);
		// Fills the whole 1920x1080 area each frame, so nothing from the previous frame shows
		// through.
		canvas.drawRect(new Rect(0,0,1920,1080), pu.paint);

		// WRITE PROMPT NEAR THE TOP
		Rect bounds = new Rect();
		pu.setTitleUnderlinePaint();
		// bounds.right is about the text width, so the prompt is centred horizontally around x =
		// 960 at baseline y = 200.
		pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds);
		canvas.drawText(prompt, 960 - bounds.right /2, 200, pu.paint);

		pu.setLightTextPaint();

		// The drawables are fetched again on every draw; each one is positioned with setBounds
		// just before it is drawn.
		BitmapDrawable faceButton = (BitmapDrawable)getResources().getDrawable(R.drawable.button_generic);
		BitmapDrawable dpad_up = (BitmapDrawable)getResources().getDrawable(R.drawable.dpad_up);
		BitmapDrawable dpad_down = (BitmapDrawable)getResources().getDrawable(R.drawable.dpad_down);
		BitmapDrawable dpad_left = (BitmapDrawable)getResources().getDrawable(R.drawable.dpad_left);
		BitmapDrawable dpad_right = (BitmapDrawable)getResources().getDrawable(R.drawable.dpad_right);
		BitmapDrawable analogStick = (BitmapDrawable)getResources().getDrawable(R.drawable.analog_generic);
		BitmapDrawable bumper_left = (BitmapDrawable)getResources().getDrawable(R.drawable.bumper_left);
		BitmapDrawable bumper_right = (BitmapDrawable)getResources().getDrawable(R.drawable.bumper_right);
		NinePatchDrawable glow = (NinePatchDrawable)getResources().getDrawable(R.drawable.glow_round_blue);

		Rect currentSelected = null;

		// DRAW GAMEPAD COMMANDS
		// face buttons
		// START BELOW AND SHIFTING TO THE RIGHT, THEN START HIGHER UP
		// AND SHIFT TO THE RIGHT AGAIN.
		int xAdjust = 1240;
		int bottomRowY = 690;
		int topRowY = 510;
		faceButton.setBounds(xAdjust, bottomRowY, xAdjust + 80, bottomRowY + 80);
		faceButton.draw(canvas);
		// getBounds returns the drawable's own Rect, and later setBounds calls on the same
		// drawable change it in place, so a copy is kept; without the copy the glow would follow
		// the last button drawn.
		if(currentKey == 0) currentSelected = new Rect(faceButton.getBounds());

		// The face buttons form a diamond: key 0 at (1240,690), key 1 at (1330,600), key 2 at
		// (1150,600) and key 3 at (1240,510), each 80x80.
		xAdjust += 90;
		faceButton.setBounds(xAdjust, bottomRowY - 90, xAdjust + 80, bottomRowY - 90 + 80);
		faceButton.draw(canvas);
		if(currentKey == 1) currentSelected = new Rect(faceButton.getBounds());

		xAdjust -= 180;
		faceButton.setBounds(xAdjust, bottomRowY - 90, xAdjust + 80, bottomRowY - 90 + 80);
		faceButton.draw(canvas);
		if(currentKey == 2) currentSelected = new Rect(faceButton.getBounds());

		xAdjust += 90;
		faceButton.setBounds(xAdjust, bottomRowY - 90 - 90, xAdjust + 80, bottomRowY - 90 - 90 + 80);
		faceButton.draw(canvas);
		if(currentKey == 3) currentSelected = new Rect(faceButton.getBounds());

		// DPAD
		xAdjust = 590;
		topRowY = 510;
		dpad_up.setBounds(xAdjust, topRowY, xAdjust + 100, topRowY + 100);
		dpad_up.draw(canvas);
		if(currentKey == 4) currentSelected = new Rect(dpad_up.getBounds());

		int shiftDown = 160;
		dpad_down.setBounds(xAdjust, topRowY + shiftDown, xAdjust + 100, topRowY + shiftDown + 100);
		dpad_down.draw(canvas);
		if(currentKey == 5) currentSelected = new Rect(dpad_down.getBounds());

		xAdjust -= 80;
		// Left and right sit 80 px above the down pad, at y = 590, and 80 px to either side of the
		// up/down column: left at x = 510, right at x = 670.
		dpad_left.setBounds(xAdjust, topRowY - 80 + shiftDown, xAdjust + 100, topRowY - 80 + shiftDown + 100);
		dpad_left.draw(canvas);
		if(currentKey == 6) currentSelected = new Rect(dpad_left.getBounds());

		xAdjust += 160;
		dpad_right.setBounds(xAdjust, topRowY - 80 + shiftDown, xAdjust + 100, topRowY - 80 + shiftDown + 100);
		dpad_right.draw(canvas);
		if(currentKey == 7) currentSelected = new Rect(dpad_right.getBounds());

		// right bumpers
		xAdjust = 1180;
		topRowY = 415;
		bumper_right.setBounds(xAdjust, topRowY, xAdjust + 250, topRowY + 100);
		bumper_right.draw(canvas);
		String pText = "R 1"; 
		pu.paint.getTextBounds(pText, 0, pText.length(), bounds);
		// Labels are centred on x = 1280 for the right bumpers and x = 640 for the left ones, 35
		// px below the top of the bumper.
		canvas.drawText(pText, 1280 - bounds.right /2, topRowY + 35, pu.paint);
		if(currentKey == 8) currentSelected = new Rect(bumper_right.getBounds());

		// left bumpers
		xAdjust = 490;
		bumper_left.setBounds(xAdjust, topRowY, xAdjust + 250, topRowY + 100);
		bumper_left.draw(canvas);
		pText = "L 1";
		pu.paint.getTextBounds(pText, 0, pText.length(), bounds);
		canvas.drawText(pText, 640 - bounds.right /2, topRowY + 35, pu.paint);
		if(currentKey == 9) currentSelected = new Rect(bumper_left.getBounds());

		xAdjust = 490;
		topRowY = 340;
		// The same left-bumper drawable is reused, narrower at 200 px, for L2, 75 px above L1.
		bumper_left.setBounds(xAdjust, topRowY, xAdjust + 200, topRowY + 100);
		bumper_left.draw(canvas);
		pText = "L 2";
		pu.paint.getTextBounds(pText, 0, pText.length(), bounds);
		canvas.drawText(pText, 640 - bounds.right /2, topRowY + 35, pu.paint);
		if(currentKey == 10) currentSelected = new Rect(bumper_left.getBounds());

		xAdjust = 1030;
		topRowY = 765;
		analogStick.setBounds(xAdjust, topRowY, xAdjust + 150, topRowY + 150);
		analogStick.draw(canvas);
		if(currentKey == 11) currentSelected = new Rect(analogStick.getBounds());

		xAdjust = 740;
		analogStick.setBounds(xAdjust, topRowY, xAdjust + 150, topRowY + 150);
		// The left-hand stick, at x = 740, is drawn without an index check, so it is never
		// highlighted.
		analogStick.draw(canvas);

		// right bumpers
		xAdjust = 1230;
		topRowY = 340;
		bumper_right.setBounds(xAdjust, topRowY, xAdjust + 200, topRowY + 100);
		bumper_right.draw(canvas);
		pText = "R 2"; 
		pu.paint.getTextBounds(pText, 0, pText.length(), bounds);
		canvas.drawText(pText, 1280 - bounds.right /2, topRowY + 35, pu.paint);
		
		if(currentSelected != null) {
			// The glow extends 15 px on each side; for key 0 it covers (1225,675) to (1335,785).
			glow.setBounds(currentSelected.left - 15, currentSelected.top - 15, currentSelected.right + 15, currentSelected.bottom + 15);
			glow.setAlpha(100);
			glow.draw(canvas);
		}
	}

	public void setCurrentKey(int key) {
		this.currentKey = key;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}
}
