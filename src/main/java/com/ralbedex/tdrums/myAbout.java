/*
 * Fills the about layout's version line from the package manager's record of this package,
 * formatted through the version string resource.
 */
package com.ralbedex.tdrums;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and its version name.
 */
public class myAbout extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // If the package lookup fails, the stack trace is printed and the version line keeps
        // whatever text the layout gives it.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.version, version));
        } catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}
    }
}
