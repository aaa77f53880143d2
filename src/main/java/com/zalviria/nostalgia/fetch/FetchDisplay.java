/*
 * Full-screen view behind the fetch dialogs. It draws the selected ROM's file name, shrinking the
 * font until the name fits in one or two lines. Below it, it shows either a searching or a
 * fetching message. FetchActivity drives it through setGame and the two flag setters, and each
 * setter redraws the view; isFetching also tells the activity whether leaving must wait.
 */
package com.zalviria.nostalgia.fetch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.util.ArrayList;

public class FetchDisplay extends View {
	private static final NostalgiaLogger LOGGER = new NostalgiaLogger("FetchDisplay", false);
    
    private Paint paint;

    private GameDetails game;

    private boolean isSearching = false;
    private boolean isFetching = false;

	/**
	 * All constructors end here: one shared anti-aliased paint with the bundled font and a drop
	 * shadow, plus an optional wallpaper file loaded as the background.
	 */
	public FetchDisplay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        paint.setAntiAlias(true);
        Typeface titleFont = Typeface.createFromAsset(context.getAssets(), "bgothm.ttf");
        paint.setTypeface(titleFont);
        paint.setShadowLayer(1, 2, 2, Color.BLACK);
        paint.setFilterBitmap(true);

        if(!Nostalgia.getCustomWallpaper().isEmpty()) {
            Drawable customWallpaper = Drawable.createFromPath(Nostalgia.getCustomWallpaper());
            if(customWallpaper != null) {
                // The wallpaper is sized to a fixed 1920 by 1080 layout, the same space the text
                // positions below assume.
                customWallpaper.setBounds(0, 0, 1920, 1080);

                setBackground(customWallpaper);
            }
        }
    }

    public FetchDisplay(final Context context) {
        this(context, null, 0);
    }

    public FetchDisplay(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    protected void onDraw(Canvas canvas) {
        // The X offset is used for both axes, and the X scale is used for both axes around the
        // canvas centre.
        canvas.translate(Nostalgia.getXOffset(), Nostalgia.getXOffset());
        canvas.scale(Nostalgia.getXScale(), Nostalgia.getXScale(), canvas.getWidth()/2, canvas.getHeight()/2);


        drawSelectedFile(canvas);
        // Searching takes precedence; the fetching message shows only when no search is flagged.
        if(isSearching) {
            drawSearchMessage(canvas);
        } else if (isFetching) {
            drawFetchMessage(canvas);
        }
    }

    public void setIsSearching(boolean isSearching) {
        this.isSearching = isSearching;
        this.invalidate();
    }

    public boolean isFetching() {
        return isFetching;
    }

    public void setIsFetching(boolean isFetching) {
        this.isFetching = isFetching;
        this.invalidate();
    }

    private void drawSearchMessage(Canvas canvasView) {
        String message = Nostalgia.getAppContext().getString(R.string.prompt_searching);

        // Size, colour and shadow are reset on each draw because wrapTitle changes the shared
        // paint's text size.
        paint.setTextSize(75);
        paint.setColor(Color.argb(255, 220, 220, 220));
        paint.setShadowLayer(1, 2, 2, Color.BLACK);

        int yPosition = 570;

        Rect text = new Rect();
        paint.getTextBounds(message, 0, message.length(), text);
        canvasView.drawText(message, getCenterPosition(text.right), yPosition, paint);
    }

    private void drawFetchMessage(Canvas canvasView) {
        String message = Nostalgia.getAppContext().getString(R.string.prompt_fetching);

        paint.setTextSize(75);
        paint.setColor(Color.argb(255, 220, 220, 220));
        paint.setShadowLayer(1, 2, 2, Color.BLACK);

        int yPosition = 570;

        Rect text = new Rect();
        paint.getTextBounds(message, 0, message.length(), text);
        canvasView.drawText(message, getCenterPosition(text.right), yPosition, paint);
    }

    private void drawSelectedFile(Canvas canvasView) {
        paint.setTextSize(75);
        paint.setColor(Color.argb(255, 220, 220, 220));
        paint.setShadowLayer(1, 2, 2, Color.BLACK);

        // Only the part after the last slash is shown; a path with no slash gives index −1, so the
        // whole name is used.
        ArrayList<String> title = wrapTitle(game.getFileName().substring(game.getFileName().lastIndexOf("/") + 1, game.getFileName().length()), paint);

        int yPosition = 75;

        // Lines start at y 75 and step down 75 pixels each, whatever font size wrapTitle settled
        // on.
        for(String titleLine: title) {
            Rect text = new Rect();
            paint.getTextBounds(titleLine, 0, titleLine.length(), text);
            canvasView.drawText(titleLine, getCenterPosition(text.right), yPosition, paint);
            yPosition += 75;
        }
    }

    // Shrinks the font until the title wraps into fewer than three lines
    private ArrayList<String> wrapTitle(String title, Paint paint) {
        // Words are packed greedily into lines narrower than 1800 pixels. If three or more lines
        // result, the size drops by one and the packing repeats. The final size is left on the
        // view's paint for the caller's drawing.
        ArrayList<String> wrappedTitle = new ArrayList<String>();
        int fontSize = (int)paint.getTextSize();
        int maxSize = 1800;
        do{
            paint.setTextSize(fontSize);
            wrappedTitle = new ArrayList<String>();

            String[] words = title.split(" ");
            StringBuilder currentLine = new StringBuilder();
            Rect lineLength = new Rect();

            for(String word: words) {
                // The trial line carries a leading space, so its measured width includes that
                // space; trimming removes it when the line is stored.
                String testLine = currentLine.toString() + " " + word;
                paint.getTextBounds(testLine, 0, testLine.length(), lineLength);

                if(lineLength.right < maxSize) {
                    currentLine.append(" " + word);
                } else {
                    wrappedTitle.add(currentLine.toString().trim());
                    currentLine = new StringBuilder();
                    currentLine.append(word);
                }
            }
            if(currentLine.length() > 0) {
                wrappedTitle.add(currentLine.toString().trim());
            }
            if(wrappedTitle.size() >= 3) {
                fontSize--;
            }

        } while(wrappedTitle.size() >= 3);

        this.paint.setTextSize(fontSize);

        return wrappedTitle;
    }

    /**
     * Returns the left x that centres a string on a 1920-wide layout; for example, a width of 600
     * gives 960 − 300 = 660.
     */
    private int getCenterPosition(int width) {
        int centerDisplay = 960;
        int stringCenter = width / 2;
        return centerDisplay - stringCenter;
    }

    public GameDetails getGame() {
        return game;
    }

    public void setGame(GameDetails game) {
        this.game = game;
    }
}
