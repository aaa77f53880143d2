/*
 * Holds one mutable Paint that callers restyle before drawing text, plus a base Paint carrying the
 * bundled typeface, anti-aliasing, a black drop shadow and bitmap filtering. Each style setter
 * first copies the base into the working Paint, so styles never stack, while the alpha setters
 * adjust whatever style is current and must come after one. The measuring and wrapping helpers
 * read the working Paint's current size and typeface, so their results depend on the style set
 * before the call; wrapTitleInBlock applies the cover title style itself and may shrink it.
 */
package com.zalviria.nostalgia.browser;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.zalviria.nostalgia.Nostalgia;

import java.util.ArrayList;

public class PaintUtilities {
    /**
     * Working paint that every setter mutates and every measuring helper reads; callers draw with
     * it directly.
     */
    public  Paint           paint = new Paint();

    /**
     * Base template copied into paint on each reset; nothing after the constructor changes it.
     */
    public  Paint           srcPaint = new Paint();

    public PaintUtilities()
    {
        srcPaint.setAntiAlias(true);
        // Needs the application context to be available, so this class can only be built after the
        // app has started.
        srcPaint.setTypeface(Typeface.createFromAsset(Nostalgia.getAppContext().getAssets(), "bgothm.ttf"));
        // Shadow of radius 1 offset 2 px right and down, inherited by every style.
        srcPaint.setShadowLayer(1f,2f,2f,Color.BLACK);
        srcPaint.setFilterBitmap(true);
        paint.set(srcPaint);
    }

    public void getNewPaint()
    {
        // Resets size, color, typeface, mask filter and underline/strike flags back to the base,
        // which keeps one style from leaking into the next.
        paint.set(srcPaint);
    }

    public void setColor(int color)
    {
        paint.setColor(color);
    }

    public void setTitlePaint()
    {
        getNewPaint();

        paint.setTextSize(46*1);
        paint.setColor(Color.argb(255,160, 160, 160));
    }

    public void setTitleUnderlinePaint()
    {
        setTitlePaint();
        paint.setUnderlineText(true);
    }

    public void setGameNamePaint()
    {
        getNewPaint();
        paint.setTextSize(75*1);
        paint.setColor(Color.argb(255,220, 220, 220));
    }

    public void setOptionPaint()
    {
        getNewPaint();
        paint.setTextSize(36*1);
        paint.setColor(Color.WHITE);
    }

    public void setLightOptionPaint()
    {
        getNewPaint();
        paint.setTextSize(36*1);
        paint.setColor(Color.argb(255,220, 220, 220));
    }

    public void setOptionStrikeThroughPaint()
    {
        setOptionPaint();
        paint.setStrikeThruText(true);
    }

    public void setCoverTitlePaint()
    {
        getNewPaint();
        paint.setTextSize(40*1);
        paint.setColor(Color.BLACK);
    }

    public void setSummaryPaint()
    {
        getNewPaint();

        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextSize(36*1);
        paint.setColor(Color.argb(255,220, 220, 220));
    }

    public void setTextPaint()
    {
        getNewPaint();
        paint.setTextSize(26*1);
        paint.setColor(Color.argb(255,160, 160, 160));
    }

    public void setLightTextPaint()
    {
        getNewPaint();
        paint.setTextSize(26*1);
        paint.setColor(Color.argb(255,220, 220, 220));
    }

    public void setTransparentColor(int color)
    {
        getNewPaint();
        // Keeps the color's red, green and blue but forces alpha 180, so any alpha in the argument
        // is discarded.
        paint.setColor(Color.argb(180,Color.red(color),Color.green(color), Color.blue(color)));
    }

    public void setTransparentPaint()
    {
        // Changes only alpha, so it works on top of the current style and is undone by the next
        // style setter, which resets the color.
        paint.setAlpha(180);
    }

    public void setHiddenPaint()
    {
        // Alpha 80 out of 255, dimmer than the 180 used for transparent.
        paint.setAlpha(40 * 2);
    }

    public void setTextGlow()
    {
        setTextPaint();

        // Radius 5 normal blur turns the text into a soft halo, drawn before the sharp text.
        paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
        paint.setColor(Color.GRAY);
    }

    public void setTextDarkGlow()
    {
        setTextPaint();

        paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
        paint.setColor(Color.BLACK);
    }

    public void setTextUnderline()
    {
        setTextPaint();

        paint.setColor(Color.WHITE);
        paint.setUnderlineText(true);
    }

    public int getTextWidth(String text) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Right edge from the drawing origin rather than the box width, so leading bearing is
        // counted.
        return bounds.right;
    }

    public int setSizeForSpace(int size, int spaceInPixels, String text) {
        Rect bounds = new Rect();
        paint.setTextSize(size);
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Shrinks one step per pass until the measured width fits; the returned value is that
        // final width, not the size.
        while (bounds.width() > spaceInPixels) {
            paint.setTextSize(size--);
            paint.getTextBounds(text, 0, text.length(), bounds);
        }
        return bounds.width();
    }

    public ArrayList<String> wrapParagraphInSpace(int space, String textToWrap) {
        textToWrap = textToWrap.replaceAll("  ", " ");
        // Any '|' already in the text therefore also starts a new paragraph; an empty paragraph
        // yields an empty line in the result.
        textToWrap = textToWrap.replaceAll("\\n", "|");

        ArrayList<String> wrappedText = new ArrayList<>();
        String[] paragraphs = textToWrap.split("\\|"); //split paragraphs
        for (String paragraph : paragraphs) {

            String[] words = paragraph.split(" ");

            StringBuilder currentLine = new StringBuilder();
            Rect bounds = new Rect();
            for (String word : words) {
                String testLine = currentLine.toString() + " " + word;
                paint.getTextBounds(testLine, 0, testLine.length(), bounds);
                // Uses bounds.right, the right edge measured from the drawing origin, as the
                // width. A word too wide for a line of its own still starts the line.
                if (bounds.right < space || currentLine.length() == 0) {
                    currentLine.append(" " + word);
                } else {
                    wrappedText.add(currentLine.toString().trim());
                    currentLine = new StringBuilder();
                    currentLine.append(word);
                }
            }
            if (currentLine.length() > 0) {
                wrappedText.add(currentLine.toString().trim());
            }
        }

        return wrappedText;
    }

    public ArrayList<String> wrapTitleInBlock(Rect space, String textToWrap) {
        ArrayList<String> coverTitleBlock = new ArrayList<>();

        // Resets to the 40 px cover style, so any style set by the caller is replaced.
        setCoverTitlePaint();

        // Leaves a 20 px horizontal margin inside the block.
        int height = space.height(), width = space.width() - 20;

        textToWrap = textToWrap.replaceAll("  ", " ");
        ArrayList<String> wrappedText = new ArrayList<>();
        String[] words = textToWrap.split(" ");

        StringBuilder currentLine = new StringBuilder();
        Rect bounds = new Rect();

        for (String word : words) {
            paint.getTextBounds(word, 0, word.length(), bounds);
            // Shrinks by 0.5 px until a single word fits; the smaller size stays on paint for all
            // later words and lines.
            while (bounds.right > width) {
                paint.setTextSize(paint.getTextSize() - 0.5f);
                paint.getTextBounds(word, 0, word.length(), bounds);
            }

            if (!currentLine.toString().isEmpty()) {
                String testLine = currentLine.toString() + " " + word;
                paint.getTextBounds(testLine, 0, testLine.length(), bounds);
                if (bounds.right < width) {
                    currentLine.append(" " + word);
                } else {
                    wrappedText.add(currentLine.toString().trim());
                    currentLine = new StringBuilder();
                    currentLine.append(word);
                }

            } else currentLine.append(word);
        }

        if (currentLine.length() > 0) {
            wrappedText.add(currentLine.toString().trim());
        }


        for (int x = 0;x * paint.getTextSize() * 1.5 <= height;x++)
        {
            if (x < wrappedText.size()) coverTitleBlock.add(wrappedText.get(x));
            else break;
        }
        return coverTitleBlock;
    }

    public ArrayList<String> wrapListLines(int space, ArrayList<String> textList) {
        ArrayList<String> specs = new ArrayList<>();

        for (String text : textList) {
            ArrayList<String> wrappedText = new ArrayList<>();

            // Items are split on spaces only, so newlines inside an item are not treated as
            // breaks.
            String[] words = text.split(" ");

            StringBuilder currentLine = new StringBuilder();
            Rect bounds = new Rect();
            for (String word : words) {
                String testLine = currentLine.toString() + " " + word;
                paint.getTextBounds(testLine, 0, testLine.length(), bounds);
                if (bounds.right < space || currentLine.length() == 0) {
                    currentLine.append(" " + word);
                } else {
                    wrappedText.add(currentLine.toString().trim());
                    currentLine = new StringBuilder();
                    currentLine.append(word);
                }
            }
            if (currentLine.length() > 0) {
                wrappedText.add(currentLine.toString().trim());
            }
            // Lines from all items are flattened into one list, so callers cannot tell where one
            // item ends.
            specs.addAll(wrappedText);
        }

        return specs;
    }

    public Paint getShadowPaint(Color color) {
        return new Paint();
    }

    public Paint getHighlightPaint(Color color) {
        return new Paint();
    }

}
