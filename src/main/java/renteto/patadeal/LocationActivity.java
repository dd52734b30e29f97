package renteto.patadeal;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A seller's place on a map, with a marker at "lat"/"long" named with the seller's name, phone
 * and location. SellerListActivity opens it only where Google Play services are available.
 */
public class LocationActivity extends Activity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locatiom);
        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    public void onMapReady(GoogleMap map) {
        LatLng place = new LatLng(Double.parseDouble(getIntent().getStringExtra("lat")),
                Double.parseDouble(getIntent().getStringExtra("long")));
        map.addMarker(new MarkerOptions().position(place)
                .title(getIntent().getStringExtra("name"))
                .snippet(getIntent().getStringExtra("phone") + ", " + getIntent().getStringExtra("location")));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 15));
    }
}
