/*
 * Stand-in for the vendor's ad banner, whose ad service is not rebuilt: a plain placeholder bar
 * that shows once load() is called.
 */
package hk.gartano.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class FTUIBannerAdView extends TextView {

    public FTUIBannerAdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x6A, 0x1B, 0x9A));
        setHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        setVisibility(View.GONE);
    }

    public void load() {
        setVisibility(View.VISIBLE);
    }
}
