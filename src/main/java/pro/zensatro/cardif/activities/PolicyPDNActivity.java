package pro.zensatro.cardif.activities;

import android.os.Bundle;

import pro.zensatro.cardif.R;

/**
 * Shows the personal-data processing policy, opened from the registration screen.
 */
public class PolicyPDNActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.policy_pdn_title));
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_policy_pdn;
    }
}
