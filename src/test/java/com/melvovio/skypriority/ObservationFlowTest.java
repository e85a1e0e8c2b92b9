/*
 * Walks the observation flow through the real screens against the stub server. Flight type and
 * airline choices lead to the service rows, then the survey questions, notes and pictures. Sending
 * goes through the request queue and is checked on the server's records and the ticked rows. Other
 * tests check the model rules behind it: touchpoint merging, submission ticks, and queue retry
 * after a refusal. Every test calls synced first, because the screens read airports, surveys and
 * touchpoints from the local database that it fills.
 */
package com.melvovio.skypriority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.skypriority.FlightTypeActivity.FlightType;
import com.melvovio.skypriority.database.Database;
import com.melvovio.skypriority.database.model.Airline;
import com.melvovio.skypriority.database.model.Leaderboard;
import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.database.model.Survey;
import com.melvovio.skypriority.database.model.SurveyNote;
import com.melvovio.skypriority.database.model.SurveyQueueItem;
import com.melvovio.skypriority.database.model.SurveySubmission;
import com.melvovio.skypriority.database.model.Touchpoint;
import com.melvovio.skypriority.database.model.TouchpointType;
import com.melvovio.skypriority.database.model.User;
import com.melvovio.skypriority.request.AirportRequest;
import com.melvovio.skypriority.request.UserRequest;
import com.melvovio.skypriority.utils.RequestQueue;
import com.melvovio.skypriority.views.SquareImageView;
import com.melvovio.skypriority.views.SurveyQuestionView;
import com.pelrilor.skypriority.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The observation and its pictures, through the real screens against the stub server. */
public class ObservationFlowTest extends AppTestBase {

	/**
	 * The application context is used for models and intents; it stays valid across the activities
	 * each test builds.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void departureSurveyWithNoteAndPictureIsStoredTickedAndCounted() throws Exception {
		// The stub server is started once per JVM and keeps records from earlier tests, so each
		// test takes the survey count first and asserts on the difference.
		synced(true);
		int before = server.records("survey").size();

		FlightTypeActivity flightType = Robolectric.buildActivity(FlightTypeActivity.class,
				new Intent(app, FlightTypeActivity.class).putExtra("airport_id", "1")).setup().get();
		flightType.findViewById(R.id.departure).performClick();
		Activity airlines = pickAirline(next(flightType, AirportAirlineActivity.class), "1");
		ActivityController<ServicesActivity> services = Robolectric.buildActivity(ServicesActivity.class,
				next(airlines, ServicesActivity.class)).setup();
		// Touchpoint rows are filled after a load, so the test polls until the row exists before
		// tapping it.
		waitFor("touchpoint rows", () -> row(services.get(), "Priority security") != null);
		row(services.get(), "Priority security").findViewById(R.id.cell).performClick();
		// Pausing the services screen here lets the later resume run its resume path again, which
		// is what shows the tick at the end.
		services.pause();
		SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, next(services.get(), SurveyActivity.class)).setup().get();

		answer(survey, "201", R.id.yes);
		answer(survey, "202", R.id.no); // showmessage question answered no: a note is asked for
		// A no on question 202 must have started the note screen for result with REQUEST_NOTE.
		IntentForResult noteRequest = shadowOf(survey).getNextStartedActivityForResult();
		assertEquals(SurveyActivity.REQUEST_NOTE, noteRequest.requestCode);
		NoteActivity note = Robolectric.buildActivity(NoteActivity.class, noteRequest.intent).setup().get();
		((TextView) note.findViewById(R.id.note)).setText("Priority lane closed");
		shadowOf(note).clickMenuItem(484); // NoteActivity's SAVE item
		assertTrue(note.isFinishing());
		// The note and survey activities are built separately, so the result is handed back by
		// hand. After that the note appears in the survey list, as checked below.
		shadowOf(survey).receiveResult(noteRequest.intent, Activity.RESULT_OK, null);

		// A camera activity is registered for ACTION_IMAGE_CAPTURE in the default category, so the
		// PICTURE menu item finds something to start.
		ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
		shadowOf(survey).clickMenuItem(SurveyActivity.PICTURE);
		IntentForResult shot = shadowOf(survey).getNextStartedActivityForResult();
		// The survey passes its own file Uri in EXTRA_OUTPUT. Seven bytes are written there as the
		// captured picture, which is why picturesizes later reports 7.
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(output.getPath()).toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 });
		shadowOf(survey).receiveResult(shot.intent, Activity.RESULT_OK, null);

		ListView list = (ListView) survey.findViewById(android.R.id.list);
		assertEquals(1, notesShown(list, "Priority lane closed"));
		// The picture grid is the last adapter row; its first child's first child must be a
		// SquareImageView.
		View grid = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertTrue(((ViewGroup) ((ViewGroup) grid).getChildAt(0)).getChildAt(0) instanceof SquareImageView);

		shadowOf(survey).clickMenuItem(SurveyActivity.SEND);
		assertTrue(survey.isFinishing());
		// Sending is asynchronous. Done means one new server record and an empty local queue.
		waitFor("survey stored, queue emptied", () -> server.records("survey").size() == before + 1
				&& SurveyQueueItem.getAll(app).isEmpty());
		JSONObject sent = server.records("survey").get(before);
		assertEquals("10102", sent.getString("touchpointid"));
		assertEquals("1", sent.getString("departureairlineid"));
		// The answers and notes travel as JSON strings, each wrapping an object under its own key.
		// The no to 202 is sent as "0", and the first note sits at key "0".
		assertEquals("0", new JSONObject(sent.getString("questionanswers")).getJSONObject("questionanswers").getString("202"));
		assertEquals("Priority lane closed", new JSONObject(sent.getString("textnotes")).getJSONObject("textnotes").getString("0"));
		assertEquals(7, sent.getJSONArray("picturesizes").getInt(0));
		// After a successful upload the picture file is gone from the device.
		assertFalse(new File(output.getPath()).exists());

		services.resume();
		// Only the row that was surveyed gets its tick; an untouched row such as Lounge stays
		// hidden.
		assertEquals(View.VISIBLE, row(services.get(), "Priority security").findViewById(R.id.isSubmit).getVisibility());
		assertEquals(View.GONE, row(services.get(), "Lounge").findViewById(R.id.isSubmit).getVisibility());

		// The user's own survey count is computed from the server's records, to compare with the
		// leaderboard's mysurveycount once the home screen has loaded it.
		int mine = 0;
		for (JSONObject s : server.records("survey"))
			mine += s.getString("userid").equals("1") ? 1 : 0;
		final int expected = mine;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("leaderboard", () -> Leaderboard.get(app).mysurveycount == expected);
		String board = ((TextView) main.findViewById(R.id.leaderboardTxt)).getText().toString();
		assertTrue(board, board.contains(String.valueOf(server.records("survey").size())));
	}

	@Test
	public void transferGoesThroughBothAirlinesAndCheckinMethodAndTicksTheTappedRow() throws Exception {
		synced(true);
		int before = server.records("survey").size();

		FlightTypeActivity flightType = Robolectric.buildActivity(FlightTypeActivity.class,
				new Intent(app, FlightTypeActivity.class).putExtra("airport_id", "1")).setup().get();
		// A transfer asks for two airlines in turn: the arrival airline first ("1"), then the
		// departure airline ("2").
		flightType.findViewById(R.id.transfer).performClick();
		Activity arrival = pickAirline(next(flightType, AirportAirlineActivity.class), "1");
		Activity departure = pickAirline(next(arrival, AirportAirlineActivity.class), "2");
		ActivityController<ServicesActivity> services = Robolectric.buildActivity(ServicesActivity.class,
				next(departure, ServicesActivity.class)).setup();
		waitFor("touchpoint rows", () -> row(services.get(), "Check-in") != null);
		row(services.get(), "Check-in").findViewById(R.id.cell).performClick();
		services.pause();
		CheckinMethodActivity method = Robolectric.buildActivity(CheckinMethodActivity.class,
				next(services.get(), CheckinMethodActivity.class)).setup().get();
		// Choosing transfer on the check-in method screen puts actualtouchpointid 10201 into the
		// survey intent. The stored survey's touchpointid is expected to be 10114, so the two
		// values differ.
		method.findViewById(R.id.transfer).performClick();
		Intent surveyIntent = next(method, SurveyActivity.class);
		assertEquals("10201", surveyIntent.getStringExtra("actualtouchpointid"));
		SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, surveyIntent).setup().get();
		answer(survey, "1401", R.id.yes);
		answer(survey, "1402", R.id.yes);
		shadowOf(survey).clickMenuItem(SurveyActivity.SEND);

		waitFor("transfer survey stored", () -> server.records("survey").size() == before + 1);
		JSONObject sent = server.records("survey").get(before);
		assertEquals("10114", sent.getString("touchpointid"));
		assertEquals("1", sent.getString("arrivalairlineid"));
		assertEquals("2", sent.getString("departureairlineid"));
		services.resume();
		assertEquals(View.VISIBLE, row(services.get(), "Check-in").findViewById(R.id.isSubmit).getVisibility());
	}

	@Test
	public void twoSurveysSentOneRightAfterTheOtherAreEachStoredOnce() throws Exception {
		synced(true);
		int before = server.records("survey").size();
		List<SurveyActivity> screens = new ArrayList<SurveyActivity>();
		// Each entry gives the touchpointid, the type id and then the question ids to answer yes.
		// Both screens are built and answered before either is sent, so the two sends go out back
		// to back.
		for (String[] survey : new String[][] { { "10101", "1", "101", "102", "103" }, { "10102", "2", "201", "202" } }) {
			screens.add(surveyScreen(survey[0], survey[1]));
			for (int i = 2; i < survey.length; i++)
				answer(screens.get(screens.size() - 1), survey[i], R.id.yes);
		}
		for (SurveyActivity screen : screens)
			shadowOf(screen).clickMenuItem(SurveyActivity.SEND);
		waitFor("both sent", () -> SurveyQueueItem.getAll(app).isEmpty());
		Thread.sleep(500); // a second send of the first survey would arrive by now
		// Exactly two new records: neither survey may be stored twice.
		assertEquals(before + 2, server.records("survey").size());
	}

	@Test
	public void incompleteSurveyIsNotSentAndOnlyNoOnShowmessageAsksForNote() throws Exception {
		synced(true);
		SurveyActivity survey = surveyScreen("10101", "1");

		answer(survey, "101", R.id.no); // showmessage 0
		answer(survey, "102", R.id.yes); // showmessage 1, answered yes
		// No showmessage question was answered no, so no note screen may have been started.
		assertNull(shadowOf(survey).getNextStartedActivity());
		shadowOf(survey).clickMenuItem(SurveyActivity.SEND);
		// An incomplete survey keeps the screen open, shows the localized toast, queues nothing
		// and ticks nothing.
		assertFalse(survey.isFinishing());
		assertEquals(Localization.getText(app, "Please_answer_all_questions", R.string.Please_answer_all_questions),
				ShadowToast.getTextOfLatestToast());
		assertTrue(SurveyQueueItem.getAll(app).isEmpty());
		// The empty string and "1" are the airline pair of surveyScreen's intent: no arrival
		// airline, departure airline 1.
		assertFalse(SurveySubmission.isSubmitted(app, "10101", "", "1"));

		answer(survey, "102", R.id.no);
		IntentForResult notes = shadowOf(survey).getNextStartedActivityForResult();
		assertEquals(NoteActivity.class.getName(), notes.intent.getComponent().getClassName());
		// The survey_id extra equals the type id "1" that surveyScreen passed.
		assertEquals("1", notes.intent.getStringExtra("survey_id"));
		assertEquals(SurveyActivity.REQUEST_NOTE, notes.requestCode);
	}

	@Test
	public void longPressOnNoteDeletesItAfterConfirmation() throws Exception {
		synced(false);
		SurveyNote.save(app, "2", "Lane closed");
		SurveyNote.save(app, "2", "Sign missing");
		ListView list = (ListView) surveyScreen("10102", "2").findViewById(android.R.id.list);

		// Position 0 is the list header; a long press there is not handled and returns false.
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0)); // the header
		// The note's position is found by scanning the adapter, so the test does not depend on how
		// the rows are ordered.
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof SurveyNote && ((SurveyNote) list.getAdapter().getItem(i)).text.equals("Lane closed"))
				position = i;
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0));
		// The dialog's positive button confirms the delete. Idling the main looper lets any work
		// it posted run before the database and list are checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		List<SurveyNote> left = SurveyNote.getAll(app, "2");
		assertEquals(1, left.size());
		assertEquals("Sign missing", left.get(0).text);
		assertEquals(0, notesShown(list, "Lane closed"));
		assertEquals(1, notesShown(list, "Sign missing"));
	}

	@Test
	public void getByIntentListsOneAirlineForArrivalAndMergesBothForTransfer() throws Exception {
		synced(false);
		List<Touchpoint> arrival = Touchpoint.getByIntent(app, new Intent().putExtra("airport_id", "1").putExtra("arrivalairlineid", "2"));
		// For arrival only the chosen airline's touchpoints come back: ten rows, every one of
		// airline 2.
		assertEquals(10, arrival.size());
		for (Touchpoint t : arrival)
			assertEquals("2", t.airline_id);

		List<Touchpoint> transfer = Touchpoint.getByIntent(app, new Intent().putExtra("airport_id", "1")
				.putExtra("arrivalairlineid", "1").putExtra("departureairlineid", "3"));
		Map<String, String> airlineByType = new HashMap<String, String>();
		for (Touchpoint t : transfer)
			assertNull("one row per type", airlineByType.put(t.touchpointtype_id, t.airline_id));
		assertEquals("1", airlineByType.get("5")); // arrival: baggage of the arrival airline
		assertEquals("3", airlineByType.get("2")); // departure: security of the departure airline
		assertEquals("1", airlineByType.get("6")); // transfer only: the arrival airline's
		assertFalse(airlineByType.containsKey("3")); // the departure airline has no lounge here
	}

	@Test
	public void submissionTicksOnlyItsAirlinePairForThreeHours() throws Exception {
		synced(false);
		SurveySubmission.addSubmission(app, "10102", "", "1");
		// Adding the same submission twice still counts as one.
		SurveySubmission.addSubmission(app, "10102", "", "1");
		assertTrue(SurveySubmission.isSubmitted(app, "10102", "", "1"));
		assertEquals(1, SurveySubmission.getSubmittedCount(app, "", "1"));
		// Swapping the pair to arrival "1" and no departure is a different pair and is not ticked.
		assertFalse(SurveySubmission.isSubmitted(app, "10102", "1", ""));

		ContentValues older = new ContentValues();
		// The date is stored in seconds. Moving it to now minus 10,860 s (3 h plus 60 s) puts it
		// just outside the three-hour window.
		older.put("date", System.currentTimeMillis() / 1000 - 3 * 60 * 60 - 60);
		Database.getInstance(app).update("SurveySubmissions", older, "touchpointid = ?", new String[] { "10102" });
		assertFalse(SurveySubmission.isSubmitted(app, "10102", "", "1"));
	}

	@Test
	public void queueKeepsASurveyTheServerRefusesAndSendsItLater() throws Exception {
		synced(false);
		int before = server.records("survey").size();
		// A snapshot of the running threads lets the test find the request thread that addToQueue
		// starts. Unnamed Java threads get names beginning with "Thread-".
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		RequestQueue.getInstance(app).addToQueue(Survey.getByTouchpointtypeId(app, "2"), "10102", null, "1",
				"{\"questionanswers\":{\"201\":\"1\",\"202\":\"1\"}}");
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!running.contains(t) && t.getName().startsWith("Thread-"))
				t.join(10000); // the request, refused with 401 as nobody is logged in
		// Idling the main looper applies whatever the refused request posted back, before the
		// queue is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, SurveyQueueItem.getAll(app).size());
		assertEquals(before, server.records("survey").size());

		login();
		// After login a retry of the queue sends the kept survey, and the queue empties.
		RequestQueue.getInstance(app).attemptExecute();
		waitFor("kept survey sent", () -> server.records("survey").size() == before + 1 && SurveyQueueItem.getAll(app).isEmpty());
	}

	// ------------------------------------------------------------------------------

	private void login() throws Exception {
		// Same steps as AppJobTestBase's login; this class extends AppTestBase and so does not
		// inherit it.
		new UserRequest(app, null).login("anna", "skyteam1");
		waitFor("login", () -> User.getUser(app) != null);
	}

	/** Optionally logs in, then syncs the airports with their surveys and airport 1's touchpoints. */
	private void synced(boolean login) throws Exception {
		// The list request fills airports and surveys, and get("1") fills airport 1's touchpoint
		// types and touchpoints. Each wait polls a record of that request, survey type 14 and
		// touchpoint airline 3 type 14, as a sign its data has landed.
		if (login)
			login();
		new AirportRequest(app, null).list(null);
		waitFor("airports and surveys", () -> Survey.getByTouchpointtypeId(app, "14") != null);
		new AirportRequest(app, null).get("1");
		waitFor("touchpoints of airport 1", () -> TouchpointType.getById(app, "14") != null
				&& Touchpoint.getByAirportAirlineAndType(app, "1", "3", "14") != null);
	}

	/**
	 * Builds a departure survey screen for airport 1 and departure airline 1 directly, skipping
	 * the selection screens.
	 */
	private SurveyActivity surveyScreen(String touchpointid, String typeid) {
		return Robolectric.buildActivity(SurveyActivity.class, new Intent(app, SurveyActivity.class)
				.putExtra("airport_id", "1").putExtra("departureairlineid", "1").putExtra("flighttype", FlightType.Departure)
				.putExtra("touchpointid", touchpointid).putExtra("touchpointtype_id", typeid)).setup().get();
	}

	/**
	 * Throws a NullPointerException if the activity started nothing; otherwise it asserts the
	 * started class and returns the intent for building that screen.
	 */
	private static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Airlines load asynchronously, so the grid is polled until it has items. The matching airline
	 * is then clicked with a real cell view. If no id matches, nothing is clicked and the activity
	 * is still returned.
	 */
	private Activity pickAirline(Intent intent, String airlineid) throws Exception {
		Activity activity = Robolectric.buildActivity(AirportAirlineActivity.class, intent).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.grid);
		waitFor("airlines", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((Airline) grid.getAdapter().getItem(i)).id.equals(airlineid))
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 0);
		return activity;
	}

	/**
	 * Returns null when no row's text matches, so it can also be used as a waitFor condition.
	 */
	private static View row(Activity services, String name) {
		ViewGroup rows = (ViewGroup) services.findViewById(R.id.services);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(name))
				return rows.getChildAt(i);
		return null;
	}

	/**
	 * Clicks the button only inside the question whose key matches; an unknown question id clicks
	 * nothing.
	 */
	private static void answer(Activity survey, String questionid, int button) {
		ViewGroup questions = (ViewGroup) survey.findViewById(R.id.questions);
		for (int i = 0; i < questions.getChildCount(); i++)
			if (((SurveyQuestionView) questions.getChildAt(i)).getKey().equals(questionid))
				questions.getChildAt(i).findViewById(button).performClick();
	}

	/**
	 * Counts adapter items that are SurveyNotes with exactly this text, skipping the header and
	 * picture rows.
	 */
	private static int notesShown(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		int count = 0;
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof SurveyNote && ((SurveyNote) adapter.getItem(i)).text.equals(text))
				count++;
		return count;
	}
}
