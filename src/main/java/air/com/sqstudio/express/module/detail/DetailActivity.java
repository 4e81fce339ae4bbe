/*
 * Shows one tracked shipment. The "params" key in the launching intent's "bundle" extra selects a
 * Waybill from WaybillManager, and the "isSuc" flag decides whether its trace list or a failure
 * panel with the error message is shown. The header shows the user's note or the company and
 * number; saving a note writes it to ExpressDatabase, raises WaybillManager's changed flag and
 * retitles the header and menu. A GDT banner loads unless the account is paid, and an EventBus
 * subscription made in onCreate and dropped in onDestroy reacts to payment. Leaving by the toolbar
 * home item or the back key can first show a rating dialog, and exitAction tells that dialog's
 * listener which exit to complete.
 */
package air.com.sqstudio.express.module.detail;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.ads.AdConfig;
import air.com.sqstudio.express.ads.AppServices;
import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.courier.Courier;
import air.com.sqstudio.express.common.courier.Waybill;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.setting.AccountSetting;
import air.com.sqstudio.express.common.setting.SelfInfoSetting;
import air.com.sqstudio.express.common.database.ExpressDatabase;
import air.com.sqstudio.express.common.ui.AppActivity;
import air.com.sqstudio.express.common.util.CommonUtils;
import air.com.sqstudio.express.common.util.StatusBarUtil;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;
import com.umeng.socialize.UMShareAPI;

import de.greenrobot.event.EventBus;

/**
 * 快递详情信息activity
 */
public class DetailActivity extends AppActivity implements View.OnClickListener {

	private ListView contentList;

    /**
     * Failure panel shown in place of the list when the query failed; the btn_last_info button can
     * swap the list back in.
     */
    private View emptyView;

    private Waybill waybill;

    private TextView bigTitle, subTitle;

    private MenuItem editMenuItem;

    private BannerView bannerView;

    /**
     * Account settings object, despite the field name; its isPaid() decides whether the banner
     * loads and whether a payment event hides the ad area.
     */
    private AccountSetting adConfig;

    /**
     * Which exit the rating dialog interrupted: 1 for the toolbar home item (finish), 2 for the
     * back key (default back handling). It stays 0 until one of them shows the dialog.
     */
    private int exitAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contentList = (ListView) findViewById(R.id.listview_content);
        emptyView = findViewById(R.id.layout_index_empty);

        // The launcher must supply a "bundle" extra; without it getBundleExtra returns null and
        // the next line throws.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        String key = bundle.getString("params");
        waybill = WaybillManager.getInstance().findByKey(key);

        boolean isSuc = bundle.getBoolean("isSuc");
        if (isSuc) {
            emptyView.setVisibility(View.GONE);
            contentList.setVisibility(View.VISIBLE);
            // A successful query on a waybill flagged modified clears the flag both in memory and
            // in its database row, and raises WaybillManager's changed flag, as saveNote also does
            // after a write.
            if (waybill != null && waybill.isModified()) {
                WaybillManager.getInstance().changed = true;
                waybill.setModified(false);
                ContentValues contentValues = new ContentValues();
                contentValues.put("isModified", 0);
                ExpressDatabase.getInstance().writeOrderValues(waybill, contentValues, false);
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
            contentList.setVisibility(View.GONE);
            String msg = bundle.getString("msg");
            TextView info = (TextView) findViewById(R.id.tv_info);
            info.setText(String.format(getString(R.string.txt_query_fail), msg));

            // Both buttons live on the failure panel, so their listeners are attached only in this
            // branch; onClick handles them.
            findViewById(R.id.btn_phone).setOnClickListener(this);
            findViewById(R.id.btn_last_info).setOnClickListener(this);
        }

        assert waybill != null;
        // The adapter is set in both branches, so the hidden list already holds any locally stored
        // traces when btn_last_info reveals it after a failed query.
        DetailAdapter adapter = new DetailAdapter(waybill.getTraces(), this);
        contentList.setAdapter(adapter);

        bigTitle = (TextView) findViewById(R.id.tv_big_title);
        subTitle = (TextView) findViewById(R.id.tv_sub_title);
        findViewById(R.id.layout_top).setOnClickListener(this);
        ImageView companyIcon = (ImageView) findViewById(R.id.img_icon_company);
        // The icon, the toolbar and the status bar all take the courier's brand values from the
        // same Courier record.
        int resId = App.getInstance().getCompanyIconId(waybill.getCompanyInfo().code);
        companyIcon.setImageResource(resId);
        toolbar.setBackgroundColor(waybill.getCompanyInfo().color);
        StatusBarUtil.setStatusBarColor(this, waybill.getCompanyInfo().color);

        adConfig = WaybillManager.getInstance().getSettingsStore().accountSetting;
        // Paid accounts skip loadBanner, so bannerView stays null and the bottom container keeps
        // the visibility its layout gives it.
        if (!adConfig.isPaid()) loadBanner();

        EventBus.getDefault().register(this);

        bindTitle();
    }

    /**
     * With a note, the note becomes the big title and "shortName  number" (two spaces) moves to
     * the subtitle. Without one, that text is the big title and the subtitle invites adding a
     * note. Runs on create and after each saved note.
     */
    private void bindTitle() {
        String tips = waybill.getCompanyInfo().shortName + "  " + waybill.getNumber();
        if (waybill.hasNote()) {
            bigTitle.setText(waybill.getNote());
            subTitle.setText(tips);
        } else {
            bigTitle.setText(tips);
            subTitle.setText(R.string.txt_add_note);
        }
    }

	/**
	 * The AdConfig can switch off the DETAIL slot, and then the bottom container is hidden instead
	 * of filled. Otherwise the GDT app id and detail slot id build a standard-size banner with a
	 * refresh setting of 30, which is added to ly_index_btm. Its listener only logs.
	 */
	public void loadBanner() {
        AdConfig config = AppServices.getInstance().adConfig;
        if (!config.shouldShowAd(AdConfig.AdSlot.DETAIL)) {
            hideBanner();
        } else {
            RelativeLayout parent = (RelativeLayout) findViewById(R.id.ly_index_btm);
            AdConfig.AdNetworkConfig adNetworkConfig = config.getNetwork(AdConfig.AdSource.GDT);
            String posId = adNetworkConfig.detailSlot;
            String appId = adNetworkConfig.appId;

            bannerView = new BannerView(this, ADSize.BANNER, appId, posId);
            bannerView.setRefresh(30);
            bannerView.setADListener(new AbstractBannerADListener() {

                @Override
                public void onNoAD(AdError error) {
                    Log.i("AD_DEMO", "BannerNoAD，eCode=" + error.getErrorCode());
                }

                @Override
                public void onADReceiv() {
                    Log.i("AD_DEMO", "ONBannerReceive");
                }
            });
            bannerView.loadAD();
            parent.addView(bannerView);
        }
    }

    /**
     * Destroys any existing banner and nulls the field first, so onDestroy does not destroy the
     * same banner a second time.
     */
    private void hideBanner() {
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        findViewById(R.id.ly_index_btm).setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // Stays true for the four items handled here; any other id falls through to the superclass
	    // result.
	    boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            SelfInfoSetting selfInfo = WaybillManager.getInstance().getSettingsStore().selfInfo;
            // When a rating prompt is due, finishing is postponed. Setting exitAction to 1 makes
            // RateDialogListener's negative branch call finish().
            if (selfInfo.shouldEvaluate()) {
                exitAction = 1;
                showEvaluateDialog();
            } else {
                finish();
            }

        } else if (item.getItemId() == R.id.action_edit) {
            showNoteDialog();
            // The item is kept so saveNote can retitle it. Until the menu is created, the field
            // stays null.
            editMenuItem = item;

        } else if (item.getItemId() == R.id.action_phone) {
            Courier info = waybill.getCompanyInfo();
            String msg = String.format(getString(R.string.alert_msg_company_check), info.shortName, info.phone);
            // Same confirm-then-dial flow as btn_phone in onClick; the message carries the
            // courier's short name and phone.
            CommonUtils.confirmAndDial(info.phone, msg, this);

        } else if (item.getItemId() == R.id.action_share) {
            AppServices.getInstance().orderStats.share(this, waybill.describe());
        } else {
            handled = super.onOptionsItemSelected(item);
        }

		return handled;
	}

    @Override
    public void onBackPressed() {
        SelfInfoSetting selfInfo = WaybillManager.getInstance().getSettingsStore().selfInfo;
        // Same rule as the home item, but exitAction 2 makes the negative button run the default
        // back handling instead of finish().
        if (selfInfo.shouldEvaluate()) {
            exitAction = 2;
            showEvaluateDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showEvaluateDialog() {
        RateDialogListener listener = new RateDialogListener();
        // The dialog cannot be cancelled, so the user must press a button and the listener picks
        // the exit. Neutral and negative end the activity, while positive leaves it open.
        new AlertDialog.Builder(this)
            .setTitle(R.string.alert_title_good_evaluate)
            .setMessage(R.string.alert_msg_evaluate)
            .setCancelable(false)
            .setPositiveButton(R.string.alert_btn_give_evaluate, listener)
            .setNegativeButton(getString(R.string.alert_btn_cancel), listener)
            .setNeutralButton(R.string.alert_btn_advise, listener)
            .show();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detail, menu);
		// The edit item is taken by position, so it must stay the second item of R.menu.detail or
		// the wrong item gets the note title.
		editMenuItem = menu.getItem(1);
		updateMenuTitle(editMenuItem);
		return true;
	}

    private void showNoteDialog() {
        String dialogTitle = waybill.hasNote() ? getString(R.string.txt_modify_note)
                : getString(R.string.txt_add_note);

        // Inflated with the application context and no parent; the dialog becomes its parent
        // through setView.
        final EditText input = (EditText) LayoutInflater.from(App.getInstance().getApplicationContext()).inflate(
                                                        R.layout.tools_input_text, null);
        input.setHint(R.string.hint_inut_note_alert);

        // An existing note is prefilled with the cursor at its end, so the user can append to it
        // or edit it.
        if (waybill.hasNote()) {
            input.setText(waybill.getNote());
            input.setSelection(input.getText().length());
            input.requestFocus();
        }

        new AlertDialog.Builder(this).setTitle(dialogTitle).setView(input)
                .setNegativeButton(getString(R.string.alert_btn_cancel), null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveNote(input.getText().toString());
                    }
                }).show();
    }

    private void saveNote(String text) {
        // Null text, or text equal to the current note, writes nothing. An empty string still
        // differs from a non-empty note and is saved.
        if (text == null || text.equals(waybill.getNote())) return;
        waybill.setNote(text);
        ContentValues contentValues = new ContentValues();
        contentValues.put("note", waybill.getNote());
        // Only the note column is written for this waybill.
        ExpressDatabase.getInstance().writeOrderValues(waybill, contentValues, false);
        WaybillManager.getInstance().changed = true;
        bindTitle();
        // Safe to call before the menu was created, because updateMenuTitle ignores null.
        updateMenuTitle(editMenuItem);
    }

    private void updateMenuTitle(MenuItem menuItem) {
        // Uses the same wording rule as the note dialog's title: "modify" when a note exists,
        // "add" otherwise.
        if (menuItem != null) menuItem.setTitle(waybill.hasNote() ? getString(R.string.txt_modify_note)
                : getString(R.string.txt_add_note));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_top) {
            showNoteDialog();
        } else if (v.getId() == R.id.btn_phone) {
            Courier info = waybill.getCompanyInfo();
            String msg = String.format(getString(R.string.alert_msg_company_check), info.shortName, info.phone);
            CommonUtils.confirmAndDial(info.phone, msg, this);
        } else if (v.getId() == R.id.btn_last_info) {
            // Revealing the list after a failed query needs stored traces. With none, a toast is
            // shown and the failure panel stays.
            if (waybill.getTraces().size() > 0) {
                emptyView.setVisibility(View.GONE);
                contentList.setVisibility(View.VISIBLE);
            } else {
                App.showToast(getString(R.string.tips_no_local_record));
            }
        }
    }

	/**
	 * EventBus delivers onEventMainThread on the UI thread, so views can be changed directly. Only
	 * a TYPE_PAID event, and only when the account setting now reports paid, hides the
	 * ly_ad_banner view.
	 */
	public void onEventMainThread(AccountEvent event) {
        if (event.getType().equals(AccountEvent.TYPE_PAID)) {
            if (adConfig.isPaid()) findViewById(R.id.ly_ad_banner).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also forwarded to the Umeng share API, which relies on it to
        // complete its share callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		adConfig = null;
        if (bannerView != null) bannerView.destroy();
        // Balances the register call in onCreate, so the bus stops delivering events to the
        // destroyed activity.
        EventBus.getDefault().unregister(this);
	}

    /**
     * Handles all three rating-dialog buttons. Each press marks the prompt disabled and evaluated
     * on the shared SelfInfoSetting, but only the positive branch calls saveSelfInfo and reports
     * the click. Neutral opens the advice report and finishes, and negative completes the exit
     * stored in exitAction.
     */
    private class RateDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            App.logDebug("which  :  " + which);
            SelfInfoSetting selfInfo = WaybillManager.getInstance().getSettingsStore().selfInfo;
            selfInfo.setEnabled(false);
            selfInfo.setEvaluated(true);
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // 提交评论
                AppServices.getInstance().orderStats.recordEvaluate();
                selfInfo.setEvaluated(true);
                WaybillManager.getInstance().saveSelfInfo();
                AppServices.getInstance().orderStats.reportClick(DetailActivity.this, "evaluate");
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                // 意见反馈
                AppServices.getInstance().orderStats.reportAdvise(DetailActivity.this);
                finish();
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                if (exitAction == 1) finish();
                else if (exitAction == 2) DetailActivity.super.onBackPressed();
            }
        }
    }
}
