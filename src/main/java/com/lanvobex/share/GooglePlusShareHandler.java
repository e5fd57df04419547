/*
 * Adds the Google+ post and app-invite paths that ShareHandler.dispatchMessage hands to
 * shareWithPlatform from its default branch. Each path builds an intent and starts it for result
 * with the encoded request code. When the start throws, ErrorDialogUtil shows an error dialog.
 */
package com.lanvobex.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.plus.PlusShare;
import com.lanvobex.ErrorDialogUtil;
import com.lanvobex.take5.AppResources;

public final class GooglePlusShareHandler extends ShareHandler {
    public static int defaultPlatformMode = ShareMode.MODE_DIRECT;
    public GooglePlusShareHandler(Activity activity) {
        super(activity);
    }
    /**
     * Only the Google+ and invite platforms reach this override; for Google+ the image kind
     * matches no case and does nothing.
     */
    @Override
    protected final void shareWithPlatform(int platform, int kindId, String sub, String state, String imgUri, int reqId) {
        
        switch (platform) {
        case Platform.PLATFORM_GPLUS:
            switch (kindId) {
            case LinkKind.KIND_SELFLINK: {
                // shareUri already holds this message's referrer, since dispatchMessage rebuilds
                // it before delegating here.
                Intent shareIntent = new PlusShare.Builder(activity)
                .setText(Html.fromHtml(state))
                .setType("text/plain")
                .setContentUrl(shareUri)
                .getIntent();
                try {
                    activity.startActivityForResult(shareIntent, reqId);
                } catch (Exception e) {
                    ErrorDialogUtil.showError(activity, e, AppResources.Strings.str_cant_start_gplus);
                }
            }
                break;
            case LinkKind.KIND_DEEPLINK: {
                String deepLinkId = activity.getString(AppResources.Strings.Gplus_scheme) + "://" + Uri.parse(imgUri).getPath()
                        + "#" + Uri.parse(imgUri).getFragment();
                PlusShare.Builder builder = new PlusShare.Builder(activity)
                .setText(activity.getString(AppResources.Strings.str_sn_quotation, state))
                .setType("text/plain")
                .setContentUrl(shareUri);

                // The same quotation as the builder text, passed again as the deep link's
                // description alongside title sub and the icon URL.
                final String shareText = activity.getString(AppResources.Strings.str_sn_quotation, state);
                final Uri thumbnailUrl = Uri.parse(activity.getString(AppResources.Strings.str_deeplink_icon_url));

                builder.setContentDeepLinkId(deepLinkId, sub, shareText, thumbnailUrl);
                Intent shareIntent = builder.getIntent();

                try {
                    activity.startActivityForResult(shareIntent, reqId);
                } catch (Exception e) {
                    ErrorDialogUtil.showError(activity, e, AppResources.Strings.str_cant_start_gplus);
                }
            }
                break;
            }
            break;
        case Platform.PLATFORM_INVITE:
            // For invites sub is the invitation title and state the message; no link or image is
            // attached.
            Intent intent = new AppInviteInvitation.IntentBuilder(sub)
            .setMessage(state)
            .build();
            try {
                activity.startActivityForResult(intent, reqId);
            } catch (Exception e) {
                ErrorDialogUtil.showError(activity, e, AppResources.Strings.str_error_ivites);
            }
            break;
        }
    }
}
