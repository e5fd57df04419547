package com.lanvobex.take5;

import com.lanvobex.sbreader_noad.R;

/**
 * Resource ids used by the take5 dialogs and the share handlers, gathered in one place.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class Strings {
        private Strings() {
        }

        public static final int str_error_happens = R.string.str_error_happens;
        public static final int str_cant_start_gplus = R.string.str_cant_start_gplus;
        public static final int Gplus_scheme = R.string.Gplus_scheme;
        public static final int str_sn_quotation = R.string.str_sn_quotation;
        public static final int str_deeplink_icon_url = R.string.str_deeplink_icon_url;
        public static final int str_error_ivites = R.string.str_error_ivites;
        public static final int shareIt_alt_pkg = R.string.shareIt_alt_pkg;
        public static final int ChooseOneStr = R.string.ChooseOneStr;
        public static final int str_cant_start_share = R.string.str_cant_start_share;
        public static final int image_share_template = R.string.image_share_template;
        public static final int selfshare_template = R.string.selfshare_template;
        public static final int dp_share_template = R.string.dp_share_template;
        public static final int str_VK_cant_share = R.string.str_VK_cant_share;
        public static final int str_vk_success = R.string.str_vk_success;
        public static final int str_vk_error = R.string.str_vk_error;
        public static final int str_vk_cancel = R.string.str_vk_cancel;
        public static final int str_facebook_is_slow = R.string.str_facebook_is_slow;
        public static final int fb_deep_link = R.string.fb_deep_link;
        public static final int str_cant_start_view = R.string.str_cant_start_view;
        public static final int str_oneplus_error = R.string.str_oneplus_error;
        public static final int str_invite_comment = R.string.str_invite_comment;
    }

    public static final class Ids {
        private Ids() {
        }

        public static final int iv_simple_2Item_list_img = R.id.iv_simple_2Item_list_img;
        public static final int tv_simple_2Item_list_txt = R.id.tv_simple_2Item_list_txt;
        public static final int tv_message = R.id.tv_message;
        public static final int tv_press_back = R.id.tv_press_back;
        public static final int like_view = R.id.like_view;
        public static final int ib_rate_us = R.id.ib_rate_us;
        public static final int ll_buttons = R.id.ll_buttons;
        public static final int div_hor1 = R.id.div_hor1;
        public static final int div1 = R.id.div1;
        public static final int div2 = R.id.div2;
        public static final int btn_negative = R.id.btn_negative;
        public static final int btn_neutral = R.id.btn_neutral;
        public static final int btn_positive = R.id.btn_positive;
        public static final int plus_one_button = R.id.plus_one_button;
        public static final int ib_invite_users = R.id.ib_invite_users;
    }

    public static final class Layouts {
        private Layouts() {
        }

        public static final int take_5_layout = R.layout.take_5_layout;
        public static final int t5_img_txt_item = R.layout.t5_img_txt_item;
    }
}
