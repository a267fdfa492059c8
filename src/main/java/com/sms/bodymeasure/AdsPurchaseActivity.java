// Stand-in for the app's ad and billing layer, which is not rebuilt here: a plain base Activity
// that shows no ads and sells nothing, so the screens built on it can run.
package com.sms.bodymeasure;

import android.app.Activity;

/**
 * Subclasses get plain Activity behaviour, because this class adds no members of its own.
 */
public class AdsPurchaseActivity extends Activity {
}
