/*
 * Shows the Bitmap from the "bitmapimage" extra in a single ImageView and uses "prodname" as the
 * window title.
 */
package renteto.patadeal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows a product's picture, the "bitmapimage" extra, full screen, titled with "prodname".
 */
public class ProductImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_image);
        setTitle(getIntent().getStringExtra("prodname"));
        // The picture comes from the intent itself as a Parcelable, so nothing is loaded here; a
        // missing extra leaves the view empty.
        Bitmap image = getIntent().getParcelableExtra("bitmapimage");
        ((ImageView) findViewById(R.id.fullprodimage)).setImageBitmap(image);
    }
}
