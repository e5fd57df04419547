package com.velvirix.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velvirix.sbr_app.R;

/**
 * Custom view for reader, that shifts text for a left hand optics fixation.
 * It draws following: a pointer letter, the reader content: first part and last part.
 * Custom attrs:
 *	letter color - color for a letter to be fixated at
 *	line color - color for vertical lines
 *	middle percent - distance between a fixation point and application left side
 *	line width, line appendix, text padding
 */
public class FastReadingLeftShifted extends TextView{
	// relative middle mark position
	private int mMiddleMarkPercent;
	// Custom attributes
	private int mLetterColor;
	private int mLineColor;
	private float mLineWidth;
	private float mLineAppendix;
	private float mTextPadding;

	
	private Paint mLinePaint;		// for a separator lines
	private Paint mLetterPaint;		// for a measured letter

	private Paint mTextPaint;	// for the rest parts of a word

	
	private CharSequence mFPart = "";
	private CharSequence mCPart = "";
	private CharSequence mLPart = "";
	private float mFPart_len;
	private float mCPart_len;
	
	private float[]   textStartPos = new float[3]; // left Baseline X coordinates of the each part of a text
	private float textY;

	private float middleMark;

	public FastReadingLeftShifted(Context context) {
		this(context, null);
	}

	public FastReadingLeftShifted(Context context, AttributeSet attrs) {
		super(context, attrs);
        // Indices 0..5 must follow the declaration order of FastReadingLeftShift. Defaults are
        // percent 30 and 2 px for each dimension.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FastReadingLeftShift, 0, 0);
        try{
        	mLetterColor = ta.getColor(0, 0);
        	mLineColor = ta.getColor(1, 0);
        	mMiddleMarkPercent = ta.getInt(2, 30);
        	mLineWidth = ta.getDimension(3, 2);
        	mLineAppendix = ta.getDimension(4, 2);
        	mTextPadding = ta.getDimension(5, 2);

        } finally {
        	ta.recycle();
        }
        // Runs after the attributes are read, because the paints take their colors and widths from
        // them.
        init();
	}

	private Paint getLetterPaint() {
		if (mLetterPaint == null){
			mLetterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mLetterPaint.setAntiAlias(true);
		}
		return mLetterPaint;
	}
	
	private Paint getLinePaint(){
		if (mLinePaint == null){
			mLinePaint = new Paint();
		}
		return mLinePaint;
	}
	
	private Paint getTextPaint() {
		if (mTextPaint == null){
			mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mTextPaint.setAntiAlias(true);
		}
		return mTextPaint;
	}
	
	private void init(){
		getLinePaint();
		mLinePaint.setColor(mLineColor);
		mLinePaint.setStrokeWidth(mLineWidth);
		
		getLetterPaint();
		mLetterPaint.setColor(mLetterColor);
		mLetterPaint.setTextSize(this.getTextSize());

		getTextPaint();
		mTextPaint.setColor(getTextColors().getDefaultColor());
		mTextPaint.setTextSize(getTextSize());
		
	}
	
	/**
	 * y is the bottom edge of the view; the text baseline is placed above it.
	 */
	private void recalcPositions(float y){
		recalcPositions(y, 1);
	}

	/**
	 * Each call starts at the given scale and shrinks it until both sides fit. The paints keep the
	 * last measured scale, so a break on fontScale == 1 means that scale fit, not that the text is
	 * unscaled.
	 */
	private void recalcPositions(float y, float fontScale) {
		while (mCPart != null && mFPart != null && mLPart != null) {
			Paint.FontMetrics fm = mTextPaint.getFontMetrics();
			// Set text scale. The letter is scaled too for correct offsets calculation
			mTextPaint.setTextScaleX(fontScale);
			mLetterPaint.setTextScaleX(fontScale);
			// The letter is measured with its own paint; its half width centres it on middleMark.
			mCPart_len = mLetterPaint.measureText(mCPart, 0, mCPart.length());
			mFPart_len = mTextPaint.measureText(mFPart, 0, mFPart.length());
			float mLPart_len = mTextPaint.measureText(mLPart, 0, mLPart.length());
			float d2 = mCPart_len / 2;
			
			// [0] - f, [1] - c, [2] - l
			textStartPos[0] = middleMark - d2 - mFPart_len;
			textStartPos[1] = middleMark - d2;
			textStartPos[2] = middleMark + d2;

			/* Fontsize choose for fitting into a screen
			 * cases:
			 *	the first part starts out of the screen
			 *	the last part is too long for remain screen place
			 */
			
			float line = mLineWidth / 2 + mLineAppendix + mTextPadding;
			// Lift the baseline so the descent, half the stroke, the appendix and the padding all
			// stay above y.
			textY = y - (fm.descent + line);
			
			// that's all if can't estimate borders
			float width = getMeasuredWidth();
			if (!(width > 0)){
				break;
			}
			float fontScale2;
			
			// Check left border and calc fontScale for this if needed
			if (textStartPos[0] >= 0){
				fontScale2 = 1;
			} else{
				// The first part plus half the letter must fit in middleMark. Example: middleMark
				// 300, first part 350 and d2 10 give 300/360 - 0.005 ≈ 0.828. The 0.005 keeps the
				// result strictly below an exact fit.
				fontScale2 = (float)((middleMark/(mFPart_len+d2))*fontScale-0.005);
			}
			
			// Check right border and calc fontScale for this if needed
			float fontScale3;
			if (textStartPos[2] + mLPart_len > width){
				// Same rule for the right side: the room is width - middleMark. Example: width
				// 1000, middleMark 300, d2 10 and last part 790 give 700/800 - 0.005 = 0.87.
				fontScale3 = (float)(((width - middleMark)/(d2+mLPart_len))*fontScale-0.005);
			} else {
				fontScale3 = 1;
			}
			
			// Decide about new fontScale for content, stop when everything fits
			fontScale = Math.min(fontScale3, fontScale2);
			if (fontScale == 1) {
				break;
			}
		}
		
	}
	
	public int getLetterColor() {
		return mLetterColor;
	}
	
	public int getLineColor() {
		return mLineColor;
	}
	
	public int getMiddleMarkPercent() {
		return mMiddleMarkPercent;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw is not called, so TextView's own text is never drawn. Only these lines and
		// the three parts appear.
		float h = canvas.getHeight();
		float w = canvas.getWidth();
		// Border lines
		canvas.drawLine(0, 0, w, 0, mLinePaint);
		canvas.drawLine(0, h, w, h, mLinePaint);
		
		// left border line
		canvas.drawLine(0,0, 0, mLineAppendix, mLinePaint);
		canvas.drawLine(0, h -mLineAppendix, 0, h, mLinePaint);
		
		// middle border line
		canvas.drawLine(middleMark, 0, middleMark, mLineAppendix, mLinePaint);
		canvas.drawLine(middleMark, h -mLineAppendix, middleMark, h, mLinePaint);
		
		// right border line
		canvas.drawLine(w, 0, w,  mLineAppendix, mLinePaint);
		canvas.drawLine(w, h -mLineAppendix, w, h, mLinePaint);

		// Text parts
		// [0] - f, [1] - c, [2] - l
		canvas.drawText(mFPart, 0, mFPart.length(), textStartPos[0], textY, mTextPaint);
		canvas.drawText(mCPart, 0, mCPart.length(), textStartPos[1], textY, mLetterPaint);
		canvas.drawText(mLPart, 0, mLPart.length(), textStartPos[2], textY, mTextPaint);
		
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec );
		
		// One text line plus padding and appendix at both edges. Example: spacing 20, padding 2
		// and appendix 2 give 28 px.
		float h = mTextPaint.getFontSpacing()+ mTextPadding*2 + mLineAppendix*2;
		// keep the measured width, fit the height to a single text line
		setMeasuredDimension(getMeasuredWidth(), Math.round(h));
	}
	
	@Override
	protected void onSizeChanged (int w,	int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: w 1000 and percent 30 give middleMark 300.
		middleMark = (float)w * ((float)mMiddleMarkPercent/100);
		recalcPositions(h);
	}
	
	/**
	 * @param color for a letter in the fixation point 
	 */
	public void setLetterColor(int color) {
		mLetterColor=color;
		mLetterPaint.setColor(color);
		invalidate();
	}

	/**
	 * @param color for vertical lines
	 */
	public void setLineColor(int color) {
		mLineColor=color;
		getLinePaint().setColor(color);
		invalidate();
	}
	
	/**
	 * This method is done for setting custom attributes in XML file
	 * @param percent - relative value of middle mark position from 0 to 100
	 */
	public void setMiddleMarkPercent(int percent) {
		// A value outside 0..100 is ignored without any change.
		if ((percent >= 0)&&(percent <= 100)){
			mMiddleMarkPercent=percent;
			middleMark =  (float)getMeasuredWidth() * ((float)mMiddleMarkPercent/100);
			recalcPositions(getMeasuredHeight());
			invalidate();
		}
	}
	
	/**
	 * 
	 * @param text - text to process by fast reading
	 * @param refPosition - position of the fixation letter in the text
	 */
	public void setText(CharSequence text, int refPosition) {
		// set the default text to calculate parameters and sizes
		super.setText(text);

		// Empty text or a position outside [0, length) clears all three parts. The TextView text
		// is still set above. Example: "reading" at 2 gives "re", "a", "ding".
		if ( (text.length() == 0) || (refPosition < 0) || (text.length() <= refPosition) ){
			mFPart="";
			mCPart="";
			mLPart="";
		} else {
			mFPart = text.subSequence(0, refPosition);
			mCPart = text.subSequence(refPosition, refPosition+1);
			if (refPosition+1 < text.length()) {
				mLPart = text.subSequence(refPosition+1, text.length());
			} else {
				mLPart = "";
			}
		}
		recalcPositions(getMeasuredHeight());
		invalidate();
	}

	@Override
	public void setTextColor(ColorStateList colors) {
		super.setTextColor(colors);
		// The custom paints do the drawing, so they must follow TextView's color.
		getTextPaint().setColor(colors.getDefaultColor());
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		getTextPaint().setColor(color);
	}

	@Override
	public void setTextScaleX(float size) {
		super.setTextScaleX(size);
		getLetterPaint().setTextScaleX(size);
		getTextPaint().setTextScaleX(size);
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		// getTextSize() returns pixels after the unit conversion, so the paints get pixel sizes.
		getLetterPaint().setTextSize(this.getTextSize());
		getTextPaint().setTextSize(this.getTextSize());
		// Uses the measured height, which is 0 before the first layout.
		recalcPositions(getMeasuredHeight());
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		getLetterPaint().setTextSize(this.getTextSize());
		getTextPaint().setTextSize(this.getTextSize());
		recalcPositions(getMeasuredHeight());
	}

	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
		getLetterPaint().setTypeface(tf);
		getTextPaint().setTypeface(tf);
		recalcPositions(getMeasuredHeight());
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		super.setTypeface(tf, style);
		getLetterPaint().setTypeface(tf);
		getTextPaint().setTypeface(tf);
		recalcPositions(getMeasuredHeight());
	}

}
