/*
 * Carries out share requests delivered as Handler messages with what 1111, by copying to the
 * clipboard or handing text, links and images to the system chooser, email, VK, Facebook or
 * Messenger; Google+ and invites go to subclasses through shareWithPlatform. dispatchMessage reads
 * a 0-based platform and link-kind index from the message Bundle and maps them to the 1-based
 * constants. It then builds a request code and a Play Store link with a referrer, logs an init
 * event and picks a path. The activity and shareUri fields are shared by all paths and by
 * subclasses, and shareUri is rebuilt per message before any path reads it. Outcomes are logged
 * through TU with the same platform and link-type names ShareFragment uses when results return.
 */
package com.lanvobex.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.widget.SimpleAdapter;

import com.miverix.tracking.TU;
import com.miverix.util.CU;
import com.miverix.util.SnackbarUtil;
import com.lanvobex.ErrorDialogUtil;
import com.lanvobex.take5.AppResources;
import com.vk.sdk.VKSdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ShareHandler extends Handler {
    /**
     * Platform ids run 1 to 8 and platformNames is indexed by id minus 1, so the two must keep the
     * same order.
     */
    public static final class Platform {
        protected Platform() {}
        public static final int PLATFORM_GPLUS = 1;
        public static final int PLATFORM_FACEBOOK = 2;
        public static final int PLATFORM_EMAIL = 3;
        public static final int PLATFORM_COMMON = 4;
        public static final int PLATFORM_CLIP = 5;
        public static final int PLATFORM_INVITE = 6;
        public static final int PLATFORM_VK = 7;
        public static final int PLATFORM_FB_MESSENGER = 8;
        /**
         * Kept in id order, so values()[i] is the id i + 1; dispatchMessage relies on this to turn
         * a 0-based index into an id.
         */
        private static final int[] ALL = {PLATFORM_GPLUS, PLATFORM_FACEBOOK, PLATFORM_EMAIL, PLATFORM_COMMON,
                PLATFORM_CLIP, PLATFORM_INVITE, PLATFORM_VK, PLATFORM_FB_MESSENGER};

        /**
         * Returns a copy, so callers cannot change the shared order.
         */
        public static int[] values() {
            return ALL.clone();
        }
    }
    /**
     * Kind ids run 1 to 3 and pair with linkTypeNames by id minus 1 in the same way.
     */
    public static final class LinkKind {
        protected LinkKind() {}
        public static final int KIND_DEEPLINK = 1;
        public static final int KIND_IMAGE = 2;
        public static final int KIND_SELFLINK = 3;
        private static final int[] ALL = {KIND_DEEPLINK, KIND_IMAGE, KIND_SELFLINK};

        public static int[] values() {
            return ALL.clone();
        }
    }
    public static final class ShareMode {
        protected ShareMode() {}
        public static final int MODE_DIRECT = 1;
        public static final int MODE_DIALOG = 2;
    }
    /**
     * The host activity that every path uses to read resources, start intents and show dialogs or
     * snackbars; subclasses share it.
     */
    protected Activity activity;
    /**
     * Play Store link for the shared package. The constructor sets it without a referrer, and
     * dispatchMessage replaces it on each share message before any path reads it.
     */
    protected Uri shareUri;
    /**
     * 0-based by platform index; ShareFragment reads both arrays from this package to name
     * returning results.
     */
    final static String[] platformNames = {"GPlus", "FaceBook", "Email", "CommonShare", "ClipCopy", "Invite", "VK", "FB Messenger"};
    final static String[] linkTypeNames = {"DeepLink", "image", "Selflink"};
    public static int defaultMode =  ShareMode.MODE_DIALOG;
    
    public ShareHandler(Activity activity) {
        this.activity = activity;
        shareUri = Uri.parse("https://market.android.com/details?id=" + getSharePackage());
    }
    /**
     * Uses the package named by the shareIt_alt_pkg resource, falling back to this app's own
     * package when that resource is empty.
     */
    private String getSharePackage() {
        String sharePkg = activity.getString(AppResources.Strings.shareIt_alt_pkg);
        if (sharePkg.isEmpty()) {
            sharePkg = activity.getPackageName();
        }
        return sharePkg;
    }
    /**
     * Builds list rows pairing strings[i] with the drawable that the i-th theme attribute in icons
     * resolves to, for an image-and-text item layout.
     */
    public static SimpleAdapter createAdapter(Activity activity, String[] strings, int[] icons) {
        int[] list_img_txt = new int[]{AppResources.Ids.iv_simple_2Item_list_img, AppResources.Ids.tv_simple_2Item_list_txt};
        String[] list_title = new String[]{"AttrImageView", "AttrTextView"};
        List<HashMap<String, Object>> datas = new ArrayList<HashMap<String,Object>>();

        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(icons);  
        for (int i = 0; i < strings.length; i++) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            // Attributes that resolve to no resource fall back to a transparent color.
            item.put(list_title[0], typedArray.getResourceId(i, android.R.color.transparent));
            item.put(list_title[1], strings[i]);
            datas.add(item);
        }
        // Recycled only after the loop, since a recycled TypedArray must not be read again.
        typedArray.recycle();  
        // Keys in list_title feed the view ids in list_img_txt position by position: image first,
        // then text.
        return new SimpleAdapter(activity, datas, AppResources.Layouts.t5_img_txt_item, list_title, list_img_txt);
    }
    private void shareToVk(String str, final Uri imgUri, final String type) {
        // Login is only started here and this method goes on building the dialog. Its result
        // returns through ShareFragment.onActivityResult, which removes the VK_Dlg dialog if login
        // fails.
        if (!VKSdk.isLoggedIn()) {
            VKSdk.login(activity, "wall", "photos");
        }
        com.vk.sdk.dialogs.VKShareDialogBuilder vkShareDialog = new com.vk.sdk.dialogs.VKShareDialogBuilder();
        // shareUri carries the referrer set for the current message.
        vkShareDialog.setAttachmentLink("", shareUri.toString());
        Spanned sharedText = Html.fromHtml(str);
        vkShareDialog.setText(sharedText);
        if (null != imgUri) {
            try {
                // If the image cannot be read, an error dialog is shown and the share dialog is
                // still built, only without an image.
                Bitmap bm = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), imgUri);
                com.vk.sdk.api.photo.VKUploadImage vkShareImage = new com.vk.sdk.api.photo.VKUploadImage(bm, com.vk.sdk.api.photo.VKImageParameters.pngImage());
                vkShareDialog.setAttachmentImages(new com.vk.sdk.api.photo.VKUploadImage[]{vkShareImage});
            } catch (IOException e) {
                e.printStackTrace();
                ErrorDialogUtil.showError(activity, e, AppResources.Strings.str_VK_cant_share);
            }
        }            
        // Each outcome logs under the VK name with type as the link-type label; errors also send
        // the error text and code.
        vkShareDialog.setShareDialogListener(new com.vk.sdk.dialogs.VKShareDialogBuilder.VKShareDialogListener() {
            @Override
            public void onVkShareComplete(int postId) {
                TU.sendAEvent(platformNames[Platform.PLATFORM_VK - 1], type, "OK");
                SnackbarUtil.fixColorAndShow(activity,
                        Snackbar.make(activity.findViewById(android.R.id.content), AppResources.Strings.str_vk_success, Snackbar.LENGTH_SHORT));
            }
            @Override
            public void onVkShareError(com.vk.sdk.api.VKError error) {
                TU.sendAEvent(platformNames[Platform.PLATFORM_VK - 1], type, "Fail" + error.toString(), error.errorCode);
                SnackbarUtil.fixColorAndShow(activity,
                        Snackbar.make(activity.findViewById(android.R.id.content), AppResources.Strings.str_vk_error, Snackbar.LENGTH_LONG));                
            }
            @Override
            public void onVkShareCancel() {
                TU.sendAEvent(platformNames[Platform.PLATFORM_VK - 1], type, "Canceled");
                SnackbarUtil.fixColorAndShow(activity,
                        Snackbar.make(activity.findViewById(android.R.id.content), AppResources.Strings.str_vk_cancel, Snackbar.LENGTH_SHORT));                
            }
        });
        if (activity instanceof FragmentActivity) {
            // Shown only for a FragmentActivity, under the VK_Dlg tag that ShareFragment looks up.
            vkShareDialog.show((((FragmentActivity)activity)).getSupportFragmentManager(), "VK_Dlg"); 
        }
    }
    
    /**
     * Offers a plain-text send through the system chooser. templateStr is formatted with state and
     * the share package and sent both rendered from HTML and as raw markup. sub is the subject,
     * and imgUri is attached as a stream when given.
     */
    private void shareToSystem(final String state, final String sub, final Uri imgUri, final int templateStr, final int requestCode) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, activity.getString(AppResources.Strings.image_share_template,
                state, getSharePackage()));
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(activity.getString(templateStr, state, getSharePackage())));
        sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, activity.getString(templateStr, state, getSharePackage()));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, sub);
        if (null != imgUri) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
        }
        // The read grant lets the receiving app open imgUri.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // requestCode comes back with the result; any exception while starting shows the
            // str_cant_start_share dialog instead.
            activity.startActivityForResult(Intent.createChooser(sendIntent, activity.getString(AppResources.Strings.ChooseOneStr)), requestCode);
        } catch (Exception e) {
            ErrorDialogUtil.showError(activity, e, AppResources.Strings.str_cant_start_share);
        }
    }
    
    /**
     * Works like shareToSystem but uses ACTION_SENDTO with mailto: data, so the chooser offers
     * mail handlers; with a null state only the subject is sent.
     */
    private void shareByEmail(final String sub, final String state, final Uri imgUri, final int templateStr, final int requestCode) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setType("text/plain");
        sendIntent.setData(Uri.parse("mailto:"));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, sub);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (null != state) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(activity.getString(templateStr, state, getSharePackage())));
            sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, activity.getString(templateStr, state, getSharePackage()));
        }
        if (null != imgUri) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
            // On API 16 and above the image URI is also placed in ClipData, where the
            // read-permission flag applies to it.
            if (CU.isAPI16AndAbove()) {
                sendIntent.setClipData(android.content.ClipData.newUri(activity.getContentResolver(), "title", imgUri));
            }
        }
        try {
            activity.startActivityForResult(Intent.createChooser(sendIntent, activity.getString(AppResources.Strings.ChooseOneStr)), requestCode);
        } catch (Exception e) {
            ErrorDialogUtil.showError(activity, e, AppResources.Strings.str_cant_start_share);
        }
    }
    /**
     * Hook for platforms that dispatchMessage does not handle itself; the base does nothing, and
     * imgUri arrives as the raw bundle string.
     */
    protected void shareWithPlatform(int plaformId, int kindId, String sub, String state, String imgUri, int reqId) {}
    
    @Override
    public void dispatchMessage(Message msg) {
        // The base handler runs first for every message; only what 1111 triggers a share.
        super.dispatchMessage(msg);
        if (msg.what == 1111) {
            Bundle bundle = msg.getData();
            // Bundle.getInt yields 0 for a missing key, which selects the first platform or kind;
            // an index past the ALL arrays throws ArrayIndexOutOfBoundsException.
            int mediaId = bundle.getInt("MediaType");
            int shareKind = bundle.getInt("mArgShareType");
            // Example: MediaType 6 and mArgShareType 1 give PLATFORM_VK and KIND_IMAGE, reqId
            // 10752 + (6 << 4) + 1 = 10849, and referrer names VK and image.
            final int platform = Platform.values()[mediaId];
            final int kindId = LinkKind.values()[shareKind];
            final String state = bundle.getString("Text");
            final String imgUri = bundle.getString("URI");
            final String sub = bundle.getString("Title");
            // Request code: base 10752, platform index in bits 4..8, link kind index in bits 0..3
            final int reqId = 10752 + ((platform - Platform.PLATFORM_GPLUS) << 4) + (kindId - LinkKind.KIND_DEEPLINK);
            // The referrer value is percent-encoded so it stays one parameter, e.g.
            // &referrer=utm_source%3DVK%26utm_medium%3Dimage. The field is rebuilt from the
            // package link each time, so referrers do not pile up over later messages.
            shareUri = Uri.parse("https://market.android.com/details?id=" + getSharePackage() + "&referrer=utm_source%3D" + platformNames[mediaId] + "%26utm_medium%3D" + linkTypeNames[shareKind]);
            // Logged before routing, even for combinations that then start nothing.
            TU.sendAEvent(platformNames[mediaId], linkTypeNames[shareKind], "init");
            switch (platform) {
            // Copies the rendered text with sub as the clip label; no activity is started, so no
            // result is logged later.
            case Platform.PLATFORM_CLIP:
            {
                android.content.ClipboardManager cm = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData cip = android.content.ClipData.newPlainText(sub, Html.fromHtml(state));
                cm.setPrimaryClip(cip);
            }
                break;
            case Platform.PLATFORM_COMMON:
                switch (kindId) {
                // Only image shares attach imgUri; the link kinds differ only in the template
                // used.
                case LinkKind.KIND_IMAGE:
                    shareToSystem(state, sub, Uri.parse(imgUri), AppResources.Strings.image_share_template, reqId);
                    break;
                case LinkKind.KIND_SELFLINK:
                    shareToSystem(state, sub, null, AppResources.Strings.selfshare_template, reqId);
                    break;
                case LinkKind.KIND_DEEPLINK:
                    shareToSystem(state, sub, null, AppResources.Strings.dp_share_template, reqId);
                    break;
                }
                break;
            case Platform.PLATFORM_EMAIL:
                switch (kindId) {
                case LinkKind.KIND_IMAGE:
                    shareByEmail(sub, state, Uri.parse(imgUri), AppResources.Strings.image_share_template, reqId);
                    break;
                case LinkKind.KIND_SELFLINK:
                    shareByEmail(sub, state, null, AppResources.Strings.selfshare_template, reqId);
                    break;
                case LinkKind.KIND_DEEPLINK:
                    shareByEmail(sub, state, null, AppResources.Strings.dp_share_template, reqId);
                    break;
                }
                break;
            case Platform.PLATFORM_VK:
                switch (kindId) {
                case LinkKind.KIND_IMAGE:
                    // For images the post text is the title sub, not state.
                    shareToVk(sub, Uri.parse(imgUri), linkTypeNames[LinkKind.KIND_IMAGE - 1]);
                    break;
                case LinkKind.KIND_SELFLINK:
                    shareToVk(state, null, linkTypeNames[LinkKind.KIND_SELFLINK - 1]);
                    break;
                case LinkKind.KIND_DEEPLINK:
                    shareToVk(state, null, linkTypeNames[LinkKind.KIND_DEEPLINK - 1]);
                    break;
                }
                break;
            // Only image shares go to Messenger, sent as image/jpeg with reqId; other kinds stop
            // after the init event.
            case Platform.PLATFORM_FB_MESSENGER: {
                switch(kindId) {
                case LinkKind.KIND_IMAGE:
                    Uri imageUri = Uri.parse(imgUri);
                    com.facebook.messenger.ShareToMessengerParams content = com.facebook.messenger.ShareToMessengerParams.newBuilder(imageUri, "image/jpeg").build();
                    // Opens the Play Store page instead when Messenger is missing or too old.
                    com.facebook.messenger.MessengerUtils.shareToMessenger(activity, reqId, content);
                    break;
                }
            }
            break;
            case Platform.PLATFORM_FACEBOOK:
                // The image kind has no Facebook path and stops after the init event.
                switch (kindId) {
                // Posts shareUri with its referrer, using the state HTML flattened to plain text
                // as the description and the str_deeplink_icon_url image. The snackbar appears
                // right after the dialog is asked to show.
                case LinkKind.KIND_SELFLINK: {
                    com.facebook.share.model.ShareLinkContent.Builder builder = new com.facebook.share.model.ShareLinkContent.Builder();
                    builder.setContentTitle(sub);
                    builder.setContentDescription(Html.fromHtml(state).toString());
                    builder.setContentUrl(shareUri);
                    builder.setImageUrl(Uri.parse(activity.getString(AppResources.Strings.str_deeplink_icon_url)));
                    com.facebook.share.model.ShareLinkContent content = builder.build();
                    com.facebook.share.widget.ShareDialog dialog = new com.facebook.share.widget.ShareDialog(activity);
                    dialog.show(content);
                    SnackbarUtil.fixColorAndShow(activity,
                            Snackbar.make(activity.findViewById(android.R.id.content), AppResources.Strings.str_facebook_is_slow, Snackbar.LENGTH_SHORT));
                }
                    break;
                case LinkKind.KIND_DEEPLINK: {
                    Uri shareContentUrl = Uri.parse(activity.getString(AppResources.Strings.fb_deep_link) + "?localpath=" + Uri.parse(imgUri).getPath()
                            + "&part=" + Uri.parse(imgUri).getFragment());
                    com.facebook.share.model.ShareLinkContent.Builder builder = new com.facebook.share.model.ShareLinkContent.Builder();
                    builder.setContentTitle(sub);
                    builder.setContentDescription(activity.getString(AppResources.Strings.str_sn_quotation, state));
                    builder.setContentUrl(shareContentUrl);
                    builder.setImageUrl(Uri.parse(activity.getString(AppResources.Strings.str_deeplink_icon_url)));
                    com.facebook.share.model.ShareLinkContent content = builder.build();
                    com.facebook.share.widget.ShareDialog dialog = new com.facebook.share.widget.ShareDialog(activity);
                    dialog.show(content);
                    SnackbarUtil.fixColorAndShow(activity,
                            Snackbar.make(activity.findViewById(android.R.id.content),
                                    AppResources.Strings.str_facebook_is_slow, Snackbar.LENGTH_SHORT));
                }
                    break;
                }
                break;
            // Reached only by PLATFORM_GPLUS and PLATFORM_INVITE, which subclasses such as
            // GooglePlusShareHandler handle.
            default:
                shareWithPlatform(platform, kindId, sub, state, imgUri, reqId);
                break;
            }            
        }
    }
}
