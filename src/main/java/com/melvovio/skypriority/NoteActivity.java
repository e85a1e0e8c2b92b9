/*
 * Note editor for an observation. With an "id" extra it loads and later updates that note;
 * otherwise saving creates a note for the "survey_id" extra. The SAVE menu item ends the screen
 * with RESULT_OK after saving, or with RESULT_CANCELED when the text is empty.
 */
package com.melvovio.skypriority;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.pelrilor.skypriority.R;
import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.database.model.SurveyNote;

public class NoteActivity extends SkyActivity {
	/**
	 * Menu item id that onOptionsItemSelected checks to recognize the save action.
	 */
	private final int SAVE = 484;

	private EditText note;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_note);
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Localization.setPageTitle(this, "Observation", R.string.Observation);
		note = (EditText) findViewById(R.id.note);

		if(getIntent().hasExtra("id")){
			SurveyNote surveynote = SurveyNote.getById(this, getIntent().getStringExtra("id"));
			note.setText(surveynote.text);
		}

		Localization.setHint(this, R.id.note, "Note", R.string.Note);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(0, SAVE, 0, Localization.getText(this, "SAVE", R.string.SAVE));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Empty text cancels without saving, so an existing note that is cleared keeps its old
		// text.
		if(item.getItemId() == SAVE && note.getText().length() == 0){
			setResult(RESULT_CANCELED);
			finish();
		}else if (item.getItemId() == SAVE && note.getText().length() != 0) {
			save();
			setResult(RESULT_OK);
			finish();
		}
		// Still reached after finish, so items other than SAVE, such as the up button, are handled
		// by the base class.
		return super.onOptionsItemSelected(item);
	}

	// Updates the existing note when an id was passed, otherwise creates one for the survey
	private void save(){
		// The note is fetched again by id rather than reused from onCreate, and only its text is
		// changed before saving.
		if(getIntent().hasExtra("id")){
			SurveyNote surveynote = SurveyNote.getById(this, getIntent().getStringExtra("id"));
			surveynote.text = note.getText().toString();
			surveynote.save(this);
		}else{
			SurveyNote.save(this, getIntent().getStringExtra("survey_id"), note.getText().toString());
		}
	}
}
