/*
 * Shows a dialog with an HTML message, an optional Facebook Like box for a URL, an optional button
 * that opens that URL, and up to three labelled buttons. Everything is configured through the
 * fragment's argument Bundle, normally filled by DialogBuilder. onCreate reads the title, message
 * and URL; onCreateView builds and wires the views and reads the analytics suffix; onResume
 * applies the title and enables the Like box according to connectivity. Subclasses reuse url,
 * statAddition and onClick.
 */
package com.lanvobex.take5;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.share.widget.LikeView;
import com.miverix.crash.CrUtil;
import com.miverix.debug.DebugUtil;
import com.miverix.tracking.TU;
import com.miverix.util.NetUtil;
import com.miverix.util.TextUtil;
import com.lanvobex.ErrorDialogUtil;

public class RateDialog extends DialogFragment implements View.OnClickListener {
	
	/**
	 * Collects arguments in one Bundle through chained setters; build() hands that Bundle to the
	 * dialog, and subclasses may swap in another dialog instance before build() runs.
	 */
	public static class DialogBuilder {
		
		protected RateDialog dialog;
		protected Bundle arguments;
		
		public DialogBuilder() {
			this.dialog = new RateDialog();
			this.arguments = new Bundle();
		}
		
		/**
		 * Each setter writes a fixed Bundle key, so repeated calls keep only the last value.
		 */
		public final DialogBuilder setTitle2(String title) {
			this.arguments.putString(ARG_DLG_TITLE, title);
			return this;
		}
		
		public final DialogBuilder setMessage(String message) {
			this.arguments.putString(ARG_DLG_TEXT, message);
			return this;
		}
		
		/**
		 * Overridable; InviteBuilder wraps it to return its own dialog type.
		 */
		public RateDialog build() {
			this.dialog.setArguments(arguments);
			return this.dialog;
		}
		
		public final DialogBuilder setUrl(String url) {
			this.arguments.putString(ARG_DLG_URL, url);
			return this;
		}

		public final DialogBuilder setShortMessage(String shortMessage) {
			this.arguments.putString(ARG_SHORT_MSG, shortMessage);
			return this;
		}
		
	}
	
	/**
	 * When a key is absent, onCreateView shows the Like box and the rate button, hides the
	 * press-back hint and leaves the extra buttons off. The button keys hold string resource ids,
	 * where 0 means no button.
	 */
	public static final String ARG_DLG_TITLE = "Title";
	public static final String ARG_DLG_TEXT = "Message";
	public static final String ARG_DLG_URL = "URL";
	public static final String ARG_SHORT_MSG = "ShortMessage";
	public static final String ARG_ENABLED_FACEBOOK = "FB_ENABLED";
	public static final String ARG_IS_MORE_APP_VISIBLE = "isMoreAppVisible";
    public static  final String ARG_SPECIAL_ADDON = "StatStrAddition";
    public static  final String ARG_SHOW_BUTTONS = "isButtonsEnabled";
    public static  final String ARG_BUTTON_POSITIVE = "posBtnTextID";
    public static  final String ARG_BUTTON_NEGATIVE = "negBtnTextID";
    public static  final String ARG_BUTTON_NEUTRAL = "neuBtnTextID";
    public static final String ARG_HIDE_PRESS = "ArgHidePressBack";
	
    /**
     * Marker for the hosting activity: the extra buttons appear only when the activity implements
     * it.
     */
    public interface DialogButtonsHost {

    }

	private static final int REQUEST_RATE = 10102;

	private LikeView likeView;
	private String title;
	private String message;
	protected String statAddition;
	protected String url;
	private boolean pressBackShown = false;
	/**
	 * Created only when the Facebook Like box is enabled; otherwise it stays null.
	 */
	protected CallbackManager callbackManager;

	/**
	 * A text id of 0 leaves the button as the layout defines it; otherwise the button is shown,
	 * labelled and routed to onClick.
	 */
	private void setupButton(View v, int btnId, int btnTextId) {
        if (btnTextId != 0) {
            Button btn = (Button)v.findViewById(btnId);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this);
            btn.setText(btnTextId);
        }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		try {
			Activity activity = getActivity();
        } catch (Exception ex) {
		}
		super.onCancel(dialog);
	}

	@Override
	public void onClick(View aView) {
		try {
			Activity activity = getActivity();
        } catch (Exception ex) {
		}
		int id = aView.getId();
		if (id == AppResources.Ids.ib_rate_us) {
			// Opens the URL with any app that can view it; if the launch throws, for example
			// because no such app exists, an error dialog is shown.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivityForResult(intent, REQUEST_RATE);
			} catch (Exception e) {
				ErrorDialogUtil.showError(getActivity(), e, AppResources.Strings.str_cant_start_view);
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments to be set before creation, as DialogBuilder.build does; missing keys
		// leave these fields null.
		this.title = getArguments().getString(ARG_DLG_TITLE); 
		this.message = getArguments().getString(ARG_DLG_TEXT); 
		this.url = getArguments().getString(ARG_DLG_URL);
	}

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aBundle) {
        View takeLayout = aInflater.inflate(AppResources.Layouts.take_5_layout, aContainer);
		TextView messageView = (TextView)takeLayout.findViewById(AppResources.Ids.tv_message);
		messageView.setText(TextUtil.fromHtml(this.message));
		// The message is parsed as HTML, and LinkMovementMethod makes its links tappable.
		messageView.setMovementMethod(LinkMovementMethod.getInstance());
		boolean hidePress = getArguments().getBoolean(ARG_HIDE_PRESS, true);
		if (hidePress) {
		    takeLayout.findViewById(AppResources.Ids.tv_press_back).setVisibility(View.GONE);
		} else {
		    this.pressBackShown = true;
		}
		if (this.getArguments().getBoolean(ARG_ENABLED_FACEBOOK, true)) {
			
			this.likeView = (LikeView) takeLayout.findViewById(AppResources.Ids.like_view);
			this.likeView.setLikeViewStyle(LikeView.Style.BOX_COUNT);
			this.likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.BOTTOM);
			// Targets url as a page object; setFragment lets the Like view start its activity from
			// this fragment.
			this.likeView.setObjectIdAndType(url, LikeView.ObjectType.PAGE);
			this.likeView.setFragment(this);
			this.callbackManager = CallbackManager.Factory.create();
			this.likeView.setOnErrorListener(new LikeView.OnErrorListener() {
				
				
				@Override
				public final void onError(com.facebook.FacebookException error) {
					// statAddition is read when the error happens, so it already holds the value
					// assigned later in this method; crash reports are sent only from non-debug
					// builds.
					TU.sendAEvent("FaceBook", "Like", "Error" + statAddition + " " + error.toString());
					if (!DebugUtil.isDebugBuild()) {
						CrUtil.sendCrash(error.getCause());
					}
					
				}
			});
		} else {
			this.likeView = (LikeView) takeLayout.findViewById(AppResources.Ids.like_view);
			this.likeView.setVisibility(View.GONE);
		}
		if (this.getArguments().getBoolean(ARG_IS_MORE_APP_VISIBLE, true)) {
			
			ImageButton rateBtn = (ImageButton)takeLayout.findViewById(AppResources.Ids.ib_rate_us);
			rateBtn.setOnClickListener(this);
			rateBtn.setVisibility(View.VISIBLE);
		}

        // Defaults to an empty suffix so analytics labels stay unchanged; with suffix _menu, the
        // label Init becomes Init_menu.
        statAddition = this.getArguments().getString(ARG_SPECIAL_ADDON, "");

        if (this.getArguments().getBoolean(ARG_SHOW_BUTTONS, false) && this.getActivity() instanceof DialogButtonsHost) {
            takeLayout.findViewById(AppResources.Ids.ll_buttons).setVisibility(View.VISIBLE);
            takeLayout.findViewById(AppResources.Ids.div_hor1).setVisibility(View.VISIBLE);
            int positiveBtnId = this.getArguments().getInt(ARG_BUTTON_POSITIVE, 0);
            int negativeBtnId = this.getArguments().getInt(ARG_BUTTON_NEGATIVE, 0);
            int neutralBtnId = this.getArguments().getInt(ARG_BUTTON_NEUTRAL, 0);
            // Counts the buttons with a positive text id. div1 is kept only with three buttons,
            // and div2 with at least two; for example, positive plus negative gives 2, which hides
            // only div1.
            int buttonsCount = (positiveBtnId > 0 ? 1 : 0) + (negativeBtnId > 0 ? 1 : 0) + (neutralBtnId > 0 ? 1 : 0);
            if (buttonsCount < 3) {
                takeLayout.findViewById(AppResources.Ids.div1).setVisibility(View.GONE);
            }
            if (buttonsCount < 2) {
                takeLayout.findViewById(AppResources.Ids.div2).setVisibility(View.GONE);
            }
            setupButton(takeLayout, AppResources.Ids.btn_negative, negativeBtnId);
            setupButton(takeLayout, AppResources.Ids.btn_neutral, neutralBtnId);
            setupButton(takeLayout, AppResources.Ids.btn_positive, positiveBtnId);
		}
        return takeLayout;
    }

	@Override
	public void onDismiss(DialogInterface dialog) {
		try {
			Activity activity = getActivity();
        } catch (Exception ex) {
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!TextUtils.isEmpty(this.title)) {
			// The title is applied here, once the dialog exists; a null or empty title leaves the
			// dialog's own title in place.
			getDialog().setTitle(this.title);
		}
		if (this.likeView != null) {
			// Re-evaluated on every resume, so the Like box is disabled while offline.
			this.likeView.setEnabled(NetUtil.isConnected(getActivity()));
		}
	}
}
