/*
 * Static screen whose toolbar navigation click closes it. It also hides one view, fills a title
 * from one string resource formatted with another, and wires a button to
 * ShareHelper.openInstagram. All wiring happens in initView, and initData has nothing to do.
 */
package alnolor.instasaver.instasave.activity;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.base.BaseCheckUrlActivity;
import alnolor.instasaver.instasave.util.ShareHelper;

public class HowToActivity extends BaseCheckUrlActivity implements View.OnClickListener {

    @Override
    public void initView() {
        Toolbar toolbar = findViewById(2131231254);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this);

        findViewById(2131231268).setVisibility(View.GONE);

        TextView titleText = findViewById(R.id.text);
        // The inner getString result fills the placeholder of the outer format string.
        titleText.setText(getString(2131624223, getString(2131623938)));

        findViewById(2131231267).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.openInstagram(HowToActivity.this);
            }
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public int getLayoutResId() {
        return 2131427358;
    }
}
