package com.melvovio.skypriority;

import android.os.Bundle;

import com.pelrilor.skypriority.R;
import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.fragment.FAQFragment;
import com.melvovio.skypriority.fragment.SupportFragment;

/**
 * Support screen: the FAQ list above, the question form below.
 */
public class SupportActivity extends SkyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_support);
		super.onCreate(savedInstanceState);

		Localization.setPageTitle(this, "SUPPORT", R.string.SUPPORT);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// After a recreation the fragment manager restores both fragments itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.support_faq, FAQFragment.newInstance())
					.add(R.id.support_question, SupportFragment.newInstance())
					.commit();
		}
	}
}
