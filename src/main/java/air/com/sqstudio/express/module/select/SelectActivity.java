package air.com.sqstudio.express.module.select;

import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.courier.Courier;
import air.com.sqstudio.express.module.company.CompanyActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

/**
 * The courier list of CompanyActivity used as a picker: a tap answers result code 1 with the
 * courier's code in "company".
 */
public class SelectActivity extends CompanyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_select_company);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Courier courier = (Courier) parent.getAdapter().getItem(position);
        setResult(1, new Intent().putExtra("company", courier.code));
        finish();
    }
}
