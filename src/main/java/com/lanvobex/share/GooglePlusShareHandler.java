package com.lanvobex.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import com.google.android.gms.appinvite.a_2;
import com.google.android.gms.common.internal.c_2;
import com.google.android.gms.plus.e;
import com.lanvobex.ErrorDialogUtil;
import com.lanvobex.take5.AppResources;

/**
 * The handler ShareFragment installs. Takes the GPlus and Invite requests that ShareHandler passes
 * down. Other platforms, and the GPlus image kind, do nothing here.
 */
public final class GooglePlusShareHandler extends ShareHandler {
    public static int defaultPlatformMode = ShareMode.MODE_DIRECT;
    public GooglePlusShareHandler(Activity activity) {
        super(activity);
    }
    @Override
    protected final void shareWithPlatform(int platform, int kindId, String sub2, String state2, String imgUri2, int reqId2) {
        
        switch (platform) {
        case Platform.PLATFORM_GPLUS:
            switch (kindId) {
            case LinkKind.KIND_SELFLINK: {
                Intent shareIntent = new e.a_2(activity)
                .a(Html.fromHtml(state2))
                .a("text/plain")
                .a(shareUri)
                .a();
                try {
                    // Launch failures show an error dialog instead of propagating.
                    activity.startActivityForResult(shareIntent, reqId2);
                } catch (Exception e) {
                    ErrorDialogUtil.showError(activity, e, AppResources.Strings.str_cant_start_gplus);
                }
            }
                break;
            case LinkKind.KIND_DEEPLINK: {
                // Built from the path and fragment of the URI entry: path /b/c with fragment 7
                // gives <scheme>:///b/c#7. It always contains "://", so it is never empty.
                String deepLinkId = activity.getString(AppResources.Strings.Gplus_scheme) + "://" + Uri.parse(imgUri2).getPath()
                        + "#" + Uri.parse(imgUri2).getFragment();
                e.a_2 builder = new e.a_2(activity)
                .a((CharSequence) activity.getString(AppResources.Strings.str_sn_quotation, state2))
                .a("text/plain")
                .a(shareUri);

                final String shareText = activity.getString(AppResources.Strings.str_sn_quotation, state2);
                final Uri thumbnailUrl = Uri.parse(activity.getString(AppResources.Strings.str_deeplink_icon_url));
                c_2.b(builder.b, "Must include the launching activity with PlusShare.Builder constructor before setting deep links");
                c_2.b(!TextUtils.isEmpty(deepLinkId), "The deepLinkId parameter is required.");

                // Title, description and thumbnail go out as one metadata bundle next to the deep
                // link id.
                Bundle bundle = new Bundle();
                bundle.putString("title", sub2);
                bundle.putString("description", shareText);
                if (thumbnailUrl != null) {
                    bundle.putString("thumbnailUrl", thumbnailUrl.toString());
                }
                builder.a.putExtra("com.google.android.apps.plus.CONTENT_DEEP_LINK_ID", deepLinkId);
                builder.a.putExtra("com.google.android.apps.plus.CONTENT_DEEP_LINK_METADATA", bundle);
                builder.a.setType("text/plain");
                Intent shareIntent = builder.a();

                try {
                    activity.startActivityForResult(shareIntent, reqId2);
                } catch (Exception e) {
                    ErrorDialogUtil.showError(activity, e, AppResources.Strings.str_cant_start_gplus);
                }
            }
                break;
            }
            break;
        case Platform.PLATFORM_INVITE:
            Intent intent = new a_2.a_3(sub2)
            .a(state2)
            .a();
            try {
                // Same failure rule as the share intents, with the invite error text.
                activity.startActivityForResult(intent, reqId2);
            } catch (Exception e) {
                ErrorDialogUtil.showError(activity, e, AppResources.Strings.str_error_ivites);
            }
            break;
        }
    }
}
