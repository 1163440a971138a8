/*
 * Checks that the R classes written by hand in other packages point at the app's own resources.
 * The ids, strings and colors must equal the com.pelverix.R values, and the dimension and
 * drawables named through this package's R must resolve in the application context.
 */
package com.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HandWrittenRTest {

    @Test
    public void handWrittenIdsReachTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        // The push package's app_name must give the same text as the app's own.
        assertEquals(context.getString(com.pelverix.R.string.app_name),
                context.getString(com.oppo.push.R.string.app_name));
        assertEquals(com.pelverix.R.string.app_name, com.soltebex.pay.impl.pp.R.string.app_name);
        assertEquals(com.pelverix.R.color.adv_txt_col, R.color.adv_txt_col);
        assertEquals(com.pelverix.R.id.layout_adv_for_tt_image_view, R.id.layout_adv_for_tt_image_view);
        // A dimension that resolves to a real value is larger than 0 pixels.
        assertTrue(context.getResources().getDimensionPixelSize(R.dimen.padding_for_adv_banner_top) > 0);
        assertNotNull(context.getDrawable(R.drawable.ad_logo_gdt_big));
        assertNotNull(context.getDrawable(R.drawable.sh_border_for_adv_chapter));
    }
}
