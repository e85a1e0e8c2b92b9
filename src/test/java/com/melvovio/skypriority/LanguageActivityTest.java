/*
 * Checks the language screen. Checking the Spanish radio button alone has to store "es", start the
 * login screen, and fetch the Spanish localizations, which arrive by a background request and are
 * polled before their value is checked.
 */
package com.melvovio.skypriority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melvovio.skypriority.database.model.Localization;
import com.pelrilor.skypriority.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LanguageActivityTest extends AppTestBase {

	@Test
	public void choosingALanguageSavesItFetchesLocalizationsAndOpensLogin() throws Exception {
		LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
		RadioGroup langs = (RadioGroup) activity.findViewById(R.id.langs);
		// The group offers three language choices.
		assertEquals(3, langs.getChildCount());

		((RadioButton) activity.findViewById(R.id.sp)).setChecked(true);

		// No extra confirm click is made, so checking the button alone has to save the language
		// and move on.
		assertEquals("es", LanguageActivity.getLangString(activity));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		waitFor("Spanish localizations", () -> Localization.getByName(RuntimeEnvironment.getApplication(), "Login") != null);
		assertNotNull(Localization.getByName(activity, "Login").value);
	}
}
