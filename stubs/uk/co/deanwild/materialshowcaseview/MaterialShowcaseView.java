/*
 * A stand-in for MaterialShowcaseView written for this project: only the members the app calls.
 * It is a plain overlay on the activity's window: everything is dimmed with the mask colour except
 * a circle (or a rectangle) around the target, and the step's title, text and dismiss word are
 * shown below or above the target. A tap anywhere dismisses it.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

	private static final int DEFAULT_MASK_COLOUR = Color.argb(0xDD, 0, 0, 0);

	private View mTarget;
	private boolean mRectangleShape = false;
	private boolean mRenderOverNav = false;

	private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mMaskPath = new Path();
	/** Target bounds in this view's coordinates, empty when there is nothing to point at. */
	private final Rect mTargetRect = new Rect();
	private final Rect mLaidOutRect = new Rect();
	private final int mShapePadding;

	private final LinearLayout mContentBox;
	private final TextView mTitleTextView;
	private final TextView mContentTextView;
	private final TextView mDismissTextView;

	/** Run once after the view has been removed, so a sequence can show its next item. */
	private Runnable mOnDismissed;

	MaterialShowcaseView(Activity activity) {
		super(activity);
		setWillNotDraw(false);
		setClickable(true);
		mMaskPaint.setColor(DEFAULT_MASK_COLOUR);
		mShapePadding = dp(10);

		mContentBox = new LinearLayout(activity);
		mContentBox.setOrientation(LinearLayout.VERTICAL);
		mContentBox.setPadding(dp(24), dp(16), dp(24), dp(16));

		mTitleTextView = new TextView(activity);
		mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		mTitleTextView.setTypeface(Typeface.DEFAULT_BOLD);
		mTitleTextView.setTextColor(Color.WHITE);
		mTitleTextView.setVisibility(View.GONE);

		mContentTextView = new TextView(activity);
		mContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mContentTextView.setTextColor(Color.WHITE);
		mContentTextView.setPadding(0, dp(8), 0, 0);
		mContentTextView.setVisibility(View.GONE);

		mDismissTextView = new TextView(activity);
		mDismissTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mDismissTextView.setTypeface(Typeface.DEFAULT_BOLD);
		mDismissTextView.setTextColor(Color.WHITE);
		mDismissTextView.setGravity(Gravity.END);
		mDismissTextView.setPadding(0, dp(16), 0, 0);
		mDismissTextView.setVisibility(View.GONE);

		mContentBox.addView(mTitleTextView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mContentBox.addView(mContentTextView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mContentBox.addView(mDismissTextView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(mContentBox, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private int dp(int value) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics()));
	}

	private static void setTextOrHide(TextView tv, CharSequence text) {
		tv.setText(text);
		tv.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Covers the whole window when renderOverNavigationBar was asked for, otherwise the content
	 * area only.
	 */
	void show(Activity activity, Runnable onDismissed) {
		mOnDismissed = onDismissed;
		ViewGroup parent = mRenderOverNav
				? (ViewGroup) activity.getWindow().getDecorView()
				: (ViewGroup) activity.findViewById(android.R.id.content);
		parent.addView(this, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void dismiss() {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
		Runnable onDismissed = mOnDismissed;
		mOnDismissed = null;
		if (onDismissed != null) {
			onDismissed.run();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is taken, so the screen below stays untouched while a step is shown.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			dismiss();
		}
		return true;
	}

	/** Finds the target's bounds relative to this view; empty if it is not laid out. */
	private void findTargetRect(Rect out) {
		out.setEmpty();
		if (mTarget == null || mTarget.getWindowToken() == null || mTarget.getWidth() == 0
				|| mTarget.getVisibility() != View.VISIBLE) {
			return;
		}
		int[] targetPos = new int[2];
		int[] ownPos = new int[2];
		mTarget.getLocationInWindow(targetPos);
		getLocationInWindow(ownPos);
		int left = targetPos[0] - ownPos[0];
		int top = targetPos[1] - ownPos[1];
		out.set(left, top, left + mTarget.getWidth(), top + mTarget.getHeight());
	}

	/** Top and bottom edges of the highlighted shape, padding included. */
	private int shapeTop(Rect r) {
		return mRectangleShape ? r.top - mShapePadding : r.centerY() - shapeRadius(r);
	}

	private int shapeBottom(Rect r) {
		return mRectangleShape ? r.bottom + mShapePadding : r.centerY() + shapeRadius(r);
	}

	private int shapeRadius(Rect r) {
		return Math.max(r.width(), r.height()) / 2 + mShapePadding;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		findTargetRect(mTargetRect);
		mLaidOutRect.set(mTargetRect);
		int height = bottom - top;
		int boxHeight = mContentBox.getMeasuredHeight();
		int boxTop;
		if (mTargetRect.isEmpty()) {
			boxTop = (height - boxHeight) / 2;
		} else if (mTargetRect.centerY() < height / 2) {
			// target in the upper half: text below it
			boxTop = shapeBottom(mTargetRect);
		} else {
			boxTop = shapeTop(mTargetRect) - boxHeight;
		}
		boxTop = Math.max(0, Math.min(boxTop, height - boxHeight));
		mContentBox.layout(0, boxTop, right - left, boxTop + boxHeight);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		findTargetRect(mTargetRect);
		if (!mTargetRect.equals(mLaidOutRect)) {
			// the target moved since the text was placed
			requestLayout();
		}
		if (mTargetRect.isEmpty()) {
			canvas.drawColor(mMaskPaint.getColor());
		} else {
			mMaskPath.reset();
			if (mRectangleShape) {
				mMaskPath.addRect(mTargetRect.left - mShapePadding, mTargetRect.top - mShapePadding,
						mTargetRect.right + mShapePadding, mTargetRect.bottom + mShapePadding,
						Path.Direction.CW);
			} else {
				mMaskPath.addCircle(mTargetRect.centerX(), mTargetRect.centerY(),
						shapeRadius(mTargetRect), Path.Direction.CW);
			}
			// everything outside the shape gets the mask colour
			mMaskPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
			canvas.drawPath(mMaskPath, mMaskPaint);
		}
		super.dispatchDraw(canvas);
	}

	public static class Builder {

		private final Activity activity;
		private final MaterialShowcaseView showcaseView;

		public Builder(Activity activity) {
			this.activity = activity;
			showcaseView = new MaterialShowcaseView(activity);
		}

		public Builder setTarget(View target) {
			showcaseView.mTarget = target;
			return this;
		}

		public Builder setTitleText(int resId) {
			setTextOrHide(showcaseView.mTitleTextView, activity.getString(resId));
			return this;
		}

		public Builder setContentText(int resId) {
			setTextOrHide(showcaseView.mContentTextView, activity.getString(resId));
			return this;
		}

		public Builder setDismissText(int resId) {
			setTextOrHide(showcaseView.mDismissTextView, activity.getString(resId));
			return this;
		}

		public Builder setTitleTextColor(int textColour) {
			showcaseView.mTitleTextView.setTextColor(textColour);
			return this;
		}

		public Builder setContentTextColor(int textColour) {
			showcaseView.mContentTextView.setTextColor(textColour);
			return this;
		}

		public Builder setDismissTextColor(int textColour) {
			showcaseView.mDismissTextView.setTextColor(textColour);
			return this;
		}

		public Builder setMaskColour(int maskColour) {
			showcaseView.mMaskPaint.setColor(maskColour);
			return this;
		}

		public Builder withRectangleShape() {
			showcaseView.mRectangleShape = true;
			return this;
		}

		public Builder renderOverNavigationBar() {
			showcaseView.mRenderOverNav = true;
			return this;
		}

		public MaterialShowcaseView build() {
			return showcaseView;
		}
	}
}
