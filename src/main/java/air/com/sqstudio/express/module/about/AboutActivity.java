/*
 * Sets up a toolbar with an up arrow, titles the page and fills in the version line from App; the
 * up arrow just closes the page.
 */
package air.com.sqstudio.express.module.about;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.ui.AppActivity;
import air.com.sqstudio.express.common.util.StringUtils;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows the app's name, slogan and version.
 */
public class AboutActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.title_about);

        // The version line is formatted only when App returns a non-empty name; otherwise
        // tv_version keeps the layout's own text.
        String version = App.getInstance().getVersionName();
        if (!StringUtils.isEmpty(version)) {
            ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.txt_version, version));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the page instead of navigating to a parent, and returning true tells the
        // framework the press was handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
