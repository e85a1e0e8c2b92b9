/*
 * Robolectric tests for four screens: the challenge pager and its page dots, the about screen's
 * video link in two languages, adding and then editing a note, and the support screen's FAQ list
 * and question form. Each test builds its activity with Robolectric and acts on views found by id.
 * It then checks the views, the next started intent, rows read back through the model classes, or
 * the records the stub server received. app(), login(), waitFor and server come from
 * AppJobTestBase.
 */
package com.melvovio.skypriority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.skypriority.database.model.Faq;
import com.melvovio.skypriority.database.model.SurveyNote;
import com.pelrilor.skypriority.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.List;

/** Challenge, about, notes, support. */
public class ScreensTest extends AppJobTestBase {

	@Test
	public void challengeHasEightPagesAndItsDotFollowsThePage() throws Exception {
		ChallengeActivity activity = Robolectric.buildActivity(ChallengeActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		ViewGroup dots = (ViewGroup) activity.findViewById(R.id.pager);
		assertEquals(8, pager.getAdapter().getCount());

		// Passing false turns off the smooth scroll, so the page changes before the dots are read;
		// dot 3 must then be the accent one and every other dot the plain one.
		pager.setCurrentItem(3, false);
		for (int i = 0; i < dots.getChildCount(); i++)
			assertEquals(i == 3 ? R.drawable.dot_accent : R.drawable.dot_accent_opage,
					shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aboutMovieLinkFollowsTheLanguage() {
		// No language has been set yet in this test, so the link opens the youtu.be host.
		AboutActivity english = Robolectric.buildActivity(AboutActivity.class).setup().get();
		english.findViewById(R.id.movie).performClick();
		assertEquals("youtu.be", shadowOf(english).getNextStartedActivity().getData().getHost());

		// The language is changed before the second activity is built, because the link's host is
		// only seen to change on an activity created after the call.
		LanguageActivity.setLanguage(app(), R.id.ch);
		AboutActivity chinese = Robolectric.buildActivity(AboutActivity.class).setup().get();
		chinese.findViewById(R.id.movie).performClick();
		assertEquals("v.youku.com", shadowOf(chinese).getNextStartedActivity().getData().getHost());
	}

	@Test
	public void noteIsAddedThenEdited() {
		// A "survey_id" extra with no "id" makes the activity add a new note under survey 7.
		Intent add = new Intent(app(), NoteActivity.class).putExtra("survey_id", "7");
		NoteActivity adding = Robolectric.buildActivity(NoteActivity.class, add).setup().get();
		((EditText) adding.findViewById(R.id.note)).setText("Queue was long");
		// Menu item 484 stores the note in both passes, and the result code is RESULT_OK.
		shadowOf(adding).clickMenuItem(484);
		assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());
		List<SurveyNote> notes = SurveyNote.getAll(app(), "7");
		assertEquals(1, notes.size());

		// This time the intent carries the stored note's id, so the field opens with its text and
		// saving changes that row.
		Intent edit = new Intent(app(), NoteActivity.class).putExtra("id", notes.get(0).id);
		NoteActivity editing = Robolectric.buildActivity(NoteActivity.class, edit).setup().get();
		EditText field = (EditText) editing.findViewById(R.id.note);
		assertEquals("Queue was long", field.getText().toString());
		field.setText("Queue was short");
		shadowOf(editing).clickMenuItem(484);
		notes = SurveyNote.getAll(app(), "7");
		// The count is still one, so the edit replaced the text instead of adding a second note.
		assertEquals(1, notes.size());
		assertEquals("Queue was short", notes.get(0).text);
	}

	@Test
	public void supportListsFaqsDropsDeletedOnesShowsAnAnswerAndSendsAQuestion() throws Exception {
		// The support screen and the server's support records need a signed-in user.
		login();
		// a FAQ the device stored earlier, which the server has since deleted
		Faq.insertFaqs(app(), new ByteArrayInputStream("{\"result\":[{\"id\":\"5\",\"title\":\"Old question\",\"sortorder\":\"5\"}]}".getBytes()));
		SupportActivity activity = Robolectric.buildActivity(SupportActivity.class).setup().get();
		ListFragment faq = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.support_faq);
		ListView list = faq.getListView();
		// The stored FAQ 5 does not reach the list: the count settles at the server's four, and
		// the loop below checks their titles in order.
		waitFor("FAQs", () -> list.getAdapter().getCount() == 4);
		String[] titles = { "What is an observation?", "Can I add pictures?", "What if I have no connection?",
				"How do I contact support?" };
		for (int i = 0; i < 4; i++)
			assertEquals(titles[i], ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
		// A row built for position 1, the second FAQ, is toggled on its own; its answer view
		// becomes visible with the answer's text.
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.toggle).performClick();
		TextView answer = (TextView) row.findViewById(R.id.text);
		assertEquals(View.VISIBLE, answer.getVisibility());
		assertTrue(answer.getText().toString().startsWith("Yes, most services"));

		// The count is taken first, so the check below looks only for the one new record.
		int before = server.records("support").size();
		// With the question field empty, pressing send opens no dialog at all.
		activity.findViewById(R.id.send).performClick();
		assertNull(ShadowDialog.getLatestDialog());

		((EditText) activity.findViewById(R.id.question)).setText("Where is the lounge?");
		activity.findViewById(R.id.send).performClick();
		// A progress dialog may show while the question is sent, so the wait accepts only an alert
		// dialog that is not one.
		waitFor("confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("We have received your question.", shadowOf(confirmation).getMessage().toString());
		List<JSONObject> support = server.records("support");
		assertEquals(before + 1, support.size());
		assertEquals("Where is the lounge?", support.get(before).getString("question"));
	}
}
