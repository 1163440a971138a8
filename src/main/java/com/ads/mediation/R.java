package com.ads.mediation;

public final class R {

    public static final class color {
        public static final int adv_txt_col = 0x7f06001a;
        public static final int pub_adv_bg = 0x7f06015c;
    }

    public static final class dimen {
        public static final int padding_for_adv_banner_bottom = 0x7f0700f2;
        public static final int padding_for_adv_banner_bottom_normal = 0x7f0700f3;
        public static final int padding_for_adv_banner_left = 0x7f0700f4;
        public static final int padding_for_adv_banner_left_normal = 0x7f0700f5;
        public static final int padding_for_adv_banner_right = 0x7f0700f6;
        public static final int padding_for_adv_banner_right_normal = 0x7f0700f7;
        public static final int padding_for_adv_banner_top = 0x7f0700f8;
        public static final int padding_for_adv_banner_top_normal = 0x7f0700f9;
        public static final int padding_for_adv_chapter_end_bottom = 0x7f0700fa;
        public static final int padding_for_adv_chapter_end_left = 0x7f0700fb;
        public static final int padding_for_adv_chapter_end_right = 0x7f0700fc;
        public static final int padding_for_adv_chapter_end_top = 0x7f0700fd;
        public static final int padding_for_adv_chapter_middle_bottom = 0x7f0700fe;
        public static final int padding_for_adv_chapter_middle_left = 0x7f0700ff;
        public static final int padding_for_adv_chapter_middle_right = 0x7f070100;
        public static final int padding_for_adv_chapter_middle_top = 0x7f070101;
    }

    public static final class drawable {
        public static final int ad_logo_baidu = 0x7f08006a;
        public static final int ad_logo_baidu_big = 0x7f08006b;
        public static final int ad_logo_gdt = 0x7f08006c;
        public static final int ad_logo_gdt_big = 0x7f08006d;
        public static final int ad_logo_tt = 0x7f08006e;
        public static final int ad_logo_tt_big = 0x7f08006f;
        public static final int sh_border_for_adv_chapter = 0x7f080384;
        public static final int sh_border_for_adv_detail = 0x7f080385;
    }

    public static final class id {
        public static final int iv_adv_look_info = 0x7f090838;
        public static final int layout_adv_for_bd_image_view = 0x7f090859;
        public static final int layout_adv_for_tt_image_view = 0x7f090860;
        public static final int layout_adv_for_tt_image_view_layout = 0x7f090861;
    }
}
