package com.melvovio.skypriority;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: the stub server up (AppTestBase), LanguageActivity launched as the
 * launcher would, and the texts of the screen it shows printed.
 */
public class StartExample extends AppTestBase {

	@Test
	public void start() {
		LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
		System.out.println("Stub server: " + server.settingsLine());
		System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
