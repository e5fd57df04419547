/*
 * Extends the rate dialog with a Google +1 button and an invite button. Each button starts an
 * external activity for a result, and the outcome is reported as an analytics event whose label
 * carries the inherited statAddition suffix. The base layout and rate-button handling come from
 * the superclass calls in onCreateView and onClick. The +1 listener is attached in onResume only
 * while connected and detached in onPause.
 */
package com.lanvobex.take5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.plus.PlusOneButton;
import com.miverix.tracking.TU;
import com.miverix.util.NetUtil;
import com.lanvobex.ErrorDialogUtil;

public final class InviteFragment extends RateDialog implements PlusOneButton.OnPlusOneClickListener {

    public static final class InviteBuilder extends DialogBuilder {
        
        private String trackingId;
        
        public InviteBuilder() {
            super();
            // Replaces the plain RateDialog made by the superclass constructor, so the inherited
            // build() attaches the argument Bundle to an InviteFragment instead.
            this.dialog = new InviteFragment();
            Bundle arguments = this.dialog.getArguments();
            if (arguments != null) {
                if (!TextUtils.isEmpty(this.trackingId)) {
                    arguments.putString(ARG_GA_TRACKING_ID, this.trackingId);
                }
                this.dialog.setArguments(arguments);
            }
        }

        /**
         * The cast holds because the constructor always stores an InviteFragment in dialog.
         */
        public final InviteFragment buildFragment() {
            return (InviteFragment) super.build();
        }
        
    }
    
    public static final String ARG_GA_TRACKING_ID = "GA_TrackingID";
    /**
     * These request codes let onActivityResult tell the two launches apart; only the invite result
     * is handled here.
     */
    private static final int REQ_CODE_ONE_PLUS = 1001;
    private static final int REQ_CODE_INVITE = 10101;
    
    private PlusOneButton plusOneButton;

    @Override
    public final void onPlusOneClick(Intent intent) {
        try {
            startActivityForResult(intent, REQ_CODE_ONE_PLUS);
            // Logged only after the launch succeeded; a throwing launch shows an error dialog
            // instead.
            TU.sendAEvent("GPlus", "PlusButton", "Activated" + this.statAddition);
        } catch (Exception e) {
            ErrorDialogUtil.showError(getActivity(), e, AppResources.Strings.str_oneplus_error);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_INVITE) {
            // The defaults describe a cancelled or failed invite: label Error with count 0. On
            // RESULT_OK the count is the number of invitation ids, or 1 if none are returned; for
            // example, three ids give label Ok plus the suffix, with value 3.
            String action = "Error";
            int inviationsCount = 0;
            if (resultCode == Activity.RESULT_OK) {
                action = "Ok";
                String [] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                if (ids == null) {
                    inviationsCount = 1;
                } else {
                    inviationsCount = ids.length;
                }
            }
            
            TU.sendAEvent("Invite", "Sent", action + this.statAddition, inviationsCount);
        }
    }

    @Override
    public final void onClick(View v) {
        // The superclass handles the rate button; this method only adds the invite button.
        super.onClick(v);
        int id = v.getId();
        if (id == AppResources.Ids.ib_invite_users) {
            // Uses the text set through setShortMessage, falling back to the invite comment string
            // when none was given.
            String message = getArguments().getString("ShortMessage", getString(AppResources.Strings.str_invite_comment));
            AppInviteInvitation.IntentBuilder builder = new AppInviteInvitation.IntentBuilder(getActivity().getTitle());
            builder.setMessage(message);
            // The Analytics tracking id is passed to the invite only when its argument key is
            // present.
            if (this.getArguments().containsKey(ARG_GA_TRACKING_ID)) {
                String gaTracker = this.getArguments().getString(ARG_GA_TRACKING_ID);
                builder.setGoogleAnalyticsTrackingId(gaTracker);
            }
            Intent inviteIntent = builder.build();
            try {
                startActivityForResult(inviteIntent, REQ_CODE_INVITE);
                TU.sendAEvent("Invite", "Sent", "Init" + this.statAddition);
            } catch (Exception e) {
                ErrorDialogUtil.showError(getActivity(), e, AppResources.Strings.str_error_ivites);
            }
        }
        
    }

    @Override
    public final View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aBundle) {
        View takeLayout = super.onCreateView(aInflater, aContainer, aBundle);
        if (takeLayout != null) {
            // The +1 button is optional in the layout; when found, it is initialised with the
            // dialog's URL.
            this.plusOneButton = (PlusOneButton)takeLayout.findViewById(AppResources.Ids.plus_one_button);
        }
        if (this.plusOneButton != null) {
            this.plusOneButton.initialize(this.url, this);
        }
        ImageButton inviteButton = (ImageButton) takeLayout.findViewById(AppResources.Ids.ib_invite_users);
        inviteButton.setOnClickListener(this);
        inviteButton.setVisibility(View.VISIBLE);
        return takeLayout;
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (this.plusOneButton != null) {
            this.plusOneButton.setOnPlusOneClickListener(null);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (this.plusOneButton != null) {
            // Offline, the +1 button is hidden and left without a listener; online, it is
            // re-initialised and gets back the listener that onPause cleared.
            boolean enabled = NetUtil.isConnected(getActivity());
            this.plusOneButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
            if (enabled) {
                this.plusOneButton.initialize(this.url, this);
                this.plusOneButton.setOnPlusOneClickListener(this);
            }
        }
    }
    
}
