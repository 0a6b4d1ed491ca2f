// Stand-in for the zxing camera scanner screen (com.android.zxing.CaptureActivity). There is no
// camera here: it finishes at once with RESULT_CANCELED, as a scan the user backed out of.
package com.android.zxing;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
