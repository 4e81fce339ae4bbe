/*
 * Shows the tracking settings screen and binds five switches and an interval spinner to the shared
 * TraceSetting from WaybillManager's settings store. onCreate loads stored values into the widgets
 * while fromUser is false. Row clicks set fromUser and flip a switch, and onCheckedChanged writes
 * the state and cascades it. Tracking gates the no-Wi-Fi and notify options, and notify gates
 * sound and vibrate. onPause saves and posts a trace-changed event only when the settings are
 * dirty.
 */
package air.com.sqstudio.express.module.setting;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.setting.AccountSetting;
import air.com.sqstudio.express.common.setting.TraceSetting;
import air.com.sqstudio.express.common.ui.AppActivity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.ThemedSpinnerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

public class TraceActivity extends AppActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Each switch has a clickable row; changes go to the settings only after a row click has set
     * fromUser.
     */
    private Switch openTraceSwitch, noWifiSwitch, openNotifySwitch;
    private Switch soundSwitch, vibrateSwitch;
    private Spinner intervalSpinner;
    private View soundLayout, vibrateLayout;

    private TraceSetting traceSettings;
    private AccountSetting accountSetting;

    private List<Integer> intervalValues;
    /**
     * Set by onClick and never cleared here, so after the first row click every later check change
     * is written through.
     */
    private boolean fromUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trace);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.ly_open_trace).setOnClickListener(this);
        openTraceSwitch = (Switch) findViewById(R.id.switch_open_trace);
        openTraceSwitch.setOnCheckedChangeListener(this);

        findViewById(R.id.ly_use_nowifi).setOnClickListener(this);
        noWifiSwitch = (Switch) findViewById(R.id.switch_no_wifi);
        noWifiSwitch.setOnCheckedChangeListener(this);

        findViewById(R.id.ly_trace_interval).setOnClickListener(this);
        // One, two and four hours in milliseconds: 3,600,000, 7,200,000 and 14,400,000, in the
        // same order as the spinner labels.
        intervalValues = Arrays.asList(3600 * 1000, 3600 * 2 * 1000, 3600 * 4 * 1000);
        intervalSpinner = (Spinner) findViewById(R.id.spinner_trace);
        intervalSpinner.setAdapter(new TraceSpinnerAdapter(toolbar.getContext(),
                new String[]{getString(R.string.txt_time_type_one_hour), getString(R.string.txt_time_type_two_hours), getString(R.string.txt_time_type_four_hours)}));
        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) (view)).setTextColor(view.getResources().getColor(R.color.primary_text));
                // Not guarded by fromUser, so the selection made at the end of onCreate is also
                // stored if the spinner reports it.
                traceSettings.setInterval(intervalValues.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        findViewById(R.id.ly_open_notify).setOnClickListener(this);
        openNotifySwitch = (Switch) findViewById(R.id.switch_open_notify);
        openNotifySwitch.setOnCheckedChangeListener(this);

        soundLayout = findViewById(R.id.ly_sound);
        soundLayout.setOnClickListener(this);
        soundSwitch = (Switch) findViewById(R.id.switch_sound);
        soundSwitch.setOnCheckedChangeListener(this);

        vibrateLayout = findViewById(R.id.ly_vibrate);
        vibrateLayout.setOnClickListener(this);
        vibrateSwitch = (Switch) findViewById(R.id.switch_vibrate);
        vibrateSwitch.setOnCheckedChangeListener(this);

        // Shared settings objects, mutated in place and persisted in onPause.
        traceSettings = WaybillManager.getInstance().getSettingsStore().traceSetting;
        accountSetting = WaybillManager.getInstance().getSettingsStore().accountSetting;

        boolean openNotifyOn = traceSettings.getNotify();
        boolean openSoundOn = traceSettings.getSound();
        boolean openVibrateOn = traceSettings.getVibrate();
        boolean openTraceOn = traceSettings.getOpen();

        // fromUser is false during this initial fill, so onCheckedChanged ignores these calls.
        openTraceSwitch.setChecked(openTraceOn);
        noWifiSwitch.setChecked(traceSettings.getUseNoWifi());
        openNotifySwitch.setChecked(openNotifyOn);
        vibrateSwitch.setChecked(openVibrateOn);
        soundSwitch.setChecked(openSoundOn);

        // Defaults to position 1 (two hours): a stored 0 keeps 1, 14,400,000 maps to 2, and an
        // unlisted value such as 60,000 gives -1, which is reset to 1.
        int index = 1;

        if (traceSettings.getInterval() != 0)
            index = intervalValues.indexOf(traceSettings.getInterval());

        if (index == -1)
            index = 1;
        intervalSpinner.setSelection(index);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving and the event both happen only when a setter has marked the settings dirty.
        if (traceSettings.isDirty()) {
            WaybillManager.getInstance().saveTraceSettings();
            EventBus.getDefault().post(new AccountEvent(AccountEvent.TRACE_SETTING_CHANGED));
        }
    }

    @Override
    public void onClick(View v) {
        // Must precede setChecked so onCheckedChanged stores the change.
        fromUser = true;
        if (v.getId() == R.id.ly_trace_interval) {
            intervalSpinner.performClick();
        } else if (v.getId() == R.id.ly_open_trace) {
            openTraceSwitch.setChecked(!openTraceSwitch.isChecked());
        } else if (v.getId() == R.id.ly_use_nowifi) {
            // The no-Wi-Fi option can only change while tracking is on.
            if (openTraceSwitch.isChecked()) {
                noWifiSwitch.setChecked(!noWifiSwitch.isChecked());
                // Checked after the toggle, so the tip appears only when the option was just
                // turned on.
                if (noWifiSwitch.isChecked() ) {
                    App.showToast(getString(R.string.tips_cost_little_net));
                }
            } else {
                App.showToast(getString(R.string.tips_please_open_trace));
            }
        } else if (v.getId() == R.id.ly_open_notify) {
            if (openTraceSwitch.isChecked()) {
                openNotifySwitch.setChecked(!openNotifySwitch.isChecked());
            } else {
                App.showToast(getString(R.string.tips_please_open_trace));
            }
        } else if (v.getId() == R.id.ly_sound) {
            // Sound and vibrate, like the next branch, depend on notifications being on.
            if (openNotifySwitch.isChecked()) {
                soundSwitch.setChecked(!soundSwitch.isChecked());
            } else {
                App.showToast(getString(R.string.tips_please_open_notify));
            }
        } else if (v.getId() == R.id.ly_vibrate) {
            if (openNotifySwitch.isChecked()) {
                vibrateSwitch.setChecked(!vibrateSwitch.isChecked());
            } else {
                App.showToast(getString(R.string.tips_please_open_notify));
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Because fromUser stays true, nested setChecked calls below re-enter here and store their
        // own values, each only when the switch state actually changes.
        if (fromUser) {
            if (buttonView == noWifiSwitch) {
                traceSettings.setUseNoWifi(isChecked);
            } else if (buttonView == openTraceSwitch) {
                traceSettings.setOpen(isChecked);
                // Notifications follow tracking, which in turn cascades to sound and vibrate
                // through the branch below.
                openNotifySwitch.setChecked(isChecked);
                // Turning tracking off also clears no-Wi-Fi; turning it on leaves no-Wi-Fi as it
                // was.
                if (!isChecked)
                    noWifiSwitch.setChecked(false);
            } else if (buttonView == openNotifySwitch) {
                traceSettings.setNotify(isChecked);
                // Sound and vibrate are set to match notifications and enabled or disabled with
                // them.
                soundSwitch.setChecked(isChecked);
                vibrateSwitch.setChecked(isChecked);
                soundSwitch.setEnabled(isChecked);
                vibrateSwitch.setEnabled(isChecked);
            } else if (buttonView == soundSwitch) {
                traceSettings.setSound(isChecked);
            } else if (buttonView == vibrateSwitch) {
                traceSettings.setVibrate(isChecked);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the activity's references to the shared settings objects.
        traceSettings = null;
        accountSetting = null;
    }

    /**
     * Spinner adapter that inflates drop-down rows through ThemedSpinnerAdapter.Helper so they use
     * the drop-down theme.
     */
    private static class TraceSpinnerAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter {
        private final Helper helper;

        public TraceSpinnerAdapter(Context context, String[] elements) {
            super(context, android.R.layout.simple_list_item_1, elements);
            helper = new Helper(context);
        }

        /**
         * Reuses convertView when given, otherwise inflates a simple list row, then fills the
         * label for this position.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                LayoutInflater inflater = helper.getDropDownViewInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            } else {
                view = convertView;
            }

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            // Drop-down labels use the secondary colour; the selection listener recolours the
            // collapsed view to primary text.
            textView.setTextColor(textView.getResources().getColor(R.color.secondary_text));
            textView.setText(getItem(position));
            return view;
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            // Stored in the helper, whose inflater getDropDownView uses for new rows.
            helper.setDropDownViewTheme(theme);
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            return helper.getDropDownViewTheme();
        }
    }
}
