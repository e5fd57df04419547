/*
 * A stand-in for MaterialShowcaseSequence written for this project: only the members the app
 * calls. It shows its MaterialShowcaseView steps one after another; dismissing a step shows the
 * next one. Nothing is remembered between runs.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

public class MaterialShowcaseSequence {

	private final Activity mActivity;
	private final Queue<MaterialShowcaseView> mShowcaseQueue = new LinkedList<MaterialShowcaseView>();

	public MaterialShowcaseSequence(Activity activity) {
		mActivity = activity;
	}

	public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView sequenceItem) {
		mShowcaseQueue.add(sequenceItem);
		return this;
	}

	public void start() {
		showNextItem();
	}

	private void showNextItem() {
		if (mActivity.isFinishing()) {
			mShowcaseQueue.clear();
			return;
		}
		MaterialShowcaseView next = mShowcaseQueue.poll();
		if (next != null) {
			next.show(mActivity, new Runnable() {
				@Override
				public void run() {
					showNextItem();
				}
			});
		}
	}
}
