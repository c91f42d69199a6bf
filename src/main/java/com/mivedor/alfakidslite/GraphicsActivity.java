package com.mivedor.alfakidslite;

import android.app.Activity;

/**
 * Base activity of the drawing screens.
 */
public class GraphicsActivity extends Activity {
}
