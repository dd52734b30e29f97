package renteto.patadeal;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the help text passed as the "message" extra until the user goes back.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ((TextView) findViewById(R.id.textView1)).setText(getIntent().getStringExtra("message"));
    }
}
