/*
 * Hosts a ShareHandler for its activity and turns returning activity results into analytics
 * events. Each result goes first to VKSdk, whose callback logs the VK login outcome and, on
 * failure, removes the VK share dialog. Results whose request code carries the share base are then
 * decoded back into platform and link-type names and logged as OK or Fail.
 */
package com.lanvobex.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.miverix.tracking.TU;
import com.vk.sdk.VKSdk;

public final class ShareFragment extends Fragment {
    
    /**
     * Created in onCreate; until then onActivityResult skips all handling.
     */
    public ShareHandler handler;
    private Uri appUri;
    
    public ShareFragment() {
    }
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null != handler) {
            // A final copy so the anonymous callback can reach the handler's activity.
            final ShareHandler shareHandler = handler;
            VKSdk.onActivityResult(requestCode, resultCode, data, new com.vk.sdk.VKCallback<com.vk.sdk.VKAccessToken>() {
                @Override
                public void onResult(com.vk.sdk.VKAccessToken res) {
                    // пользователь успешно авторизовался
                    TU.sendAEvent(ShareHandler.platformNames[ShareHandler.Platform.PLATFORM_VK - 1], "Authorisation", "OK");
                }
                @Override
                public void onError(com.vk.sdk.api.VKError error) {
                    TU.sendAEvent(ShareHandler.platformNames[ShareHandler.Platform.PLATFORM_VK - 1], "Authorisation", "Fail");
                    // пользователь не авторизовался
                    if (shareHandler.activity instanceof FragmentActivity) {
                        // Looks up VK_Dlg, the tag ShareHandler.shareToVk shows its dialog under,
                        // in the support manager; the branch below uses the framework manager for
                        // other activities.
                        FragmentManager fm = (((FragmentActivity)shareHandler.activity)).getSupportFragmentManager(); 
                        Fragment prev = fm.findFragmentByTag("VK_Dlg");
                        if (prev != null) {
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.remove(prev);
                            ft.commit();
                        }                        
                    }
                    else {
                        android.app.Fragment prev = shareHandler.activity.getFragmentManager().findFragmentByTag("VK_Dlg");
                        if (prev != null) {
                            shareHandler.activity.getFragmentManager().beginTransaction().remove(prev).commit();
                        }
                    }
                }
            });
            // Share request codes: base 10752, platform index in bits 4..8, link kind index in bits 0..3
            if ((requestCode & 0xfe00) == 10752) {
                // Example: code 10849 masks to 10752, giving kind index 1 ("image") and platform
                // index 6 ("VK"). Codes without the base are not logged, and any result other than
                // RESULT_OK counts as Fail.
                int kindId = (requestCode & 0xf);
                int platform = ((requestCode >> 4) & 0x1f);
                String reaction = resultCode == Activity.RESULT_OK ? "OK" : "Fail";
                TU.sendAEvent(ShareHandler.platformNames[platform], ShareHandler.linkTypeNames[kindId],
                        reaction);
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        handler = new GooglePlusShareHandler(getActivity());
        appUri = Uri.parse("https://market.android.com/details?id=" + getActivity().getPackageName());
    }
}
