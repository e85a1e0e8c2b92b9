/*
 * Lists a survey's notes and pictures in a single ListView. setup builds a mixed item list and
 * PictureNoteAdapter picks a cell layout for each item by its runtime type. A String becomes a
 * section header, a SurveyNote becomes a note row, and the single Pictures wrapper becomes a
 * three-column image grid. setup is called from onActivityCreated, onResume and after a note is
 * deleted; it stores the survey but builds the list only once the activity, survey and view all
 * exist. Tapping a note opens NoteActivity for editing, and a long press offers to delete it.
 */
package com.melvovio.skypriority.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrilor.skypriority.R;
import com.squareup.picasso.Picasso;
import com.melvovio.skypriority.NoteActivity;
import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.database.model.Survey;
import com.melvovio.skypriority.database.model.SurveyNote;
import com.melvovio.skypriority.database.model.SurveyPicture;
import com.melvovio.skypriority.database.model.TouchpointType;
import com.melvovio.skypriority.views.SquareImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureNoteFragment extends ListFragment {

	/**
	 * The last survey passed to setup, kept so lifecycle callbacks and the delete handler can
	 * rebuild the list.
	 */
	private Survey survey;

	public static PictureNoteFragment newInstance() {
		PictureNoteFragment fr = new PictureNoteFragment();
		return fr;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_picture_note, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setup(survey);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Headers and the picture grid are ignored here; only SurveyNote items open the editor,
		// with the note's id passed as the "id" extra.
		Object obj = l.getItemAtPosition(position);
		if (obj instanceof SurveyNote) {
			Intent intent = new Intent(getActivity(), NoteActivity.class);
			intent.putExtra("id", ((SurveyNote) obj).id);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on resume picks up notes added or edited in NoteActivity.
		setup(survey);
	}

	public void setup(Survey survey) {
		// The survey is stored before the guards, so a call made before the view exists is
		// replayed by onActivityCreated or onResume.
		this.survey = survey;
		if (getActivity() == null)
			return;
		if (survey == null)
			return;
		if (getView() == null)
			return;

		TouchpointType tt = TouchpointType.getById(getActivity(), survey.touchpointtype_id);

		// Item order defines the screen: a Notes header, each note, an optional Pictures header,
		// then one grid item holding every picture.
		List<Object> items = new ArrayList<Object>();
		items.add(Localization.getText(getActivity(), "Notes", R.string.Notes));
		items.addAll(SurveyNote.getAll(getActivity(), survey.id));
		// The Pictures header is added only when the touchpoint type allows pictures, but the
		// Pictures grid item on the next line is added in every case.
		if (tt.allow_picture)
			items.add(Localization.getText(getActivity(), "Pictures", R.string.Pictures));
		items.add(new Pictures(SurveyPicture.getBySurveyid(getActivity(), survey.id)));
		setListAdapter(new PictureNoteAdapter(getActivity(), items));

		// The listener is replaced on each setup call. It consumes the long press only for notes,
		// returning false otherwise.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				if (obj instanceof SurveyNote) {
					final SurveyNote note = (SurveyNote) obj;
					new AlertDialog.Builder(getActivity())
							.setMessage(
									Localization.getText(getActivity(), "Are_you_sure_delete_note",
											R.string.Are_you_sure_delete_note))
							.setPositiveButton(
									Localization.getText(getActivity(), "YES", R.string.YES),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// After deletion the whole list is rebuilt from the
											// database using the stored survey.
											note.delete(getActivity());
											setup(PictureNoteFragment.this.survey);
										}
									})
							.setNegativeButton(Localization.getText(getActivity(), "NO", R.string.NO), null)
							.show();
					return true;
				}
				return false;
			}
		});
	}

	private class PictureNoteAdapter extends ArrayAdapter<Object> {

		public PictureNoteAdapter(Context context, List<Object> objects) {
			super(context, 0, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final Object object = getItem(position);

			// Each recognised item type gets a freshly built view. convertView is returned only
			// for an item that matches none of the checks.
			View view = convertView;

			if (object instanceof String)
				view = inflateSeparator(parent, (String) object);

			if (object instanceof SurveyNote)
				view = inflateNote(parent, (SurveyNote) object);

			if (object instanceof Pictures)
				view = inflatePictures(((Pictures) object).pics);

			return view;
		}

		private View inflateSeparator(ViewGroup parent, String text) {
			View v = LayoutInflater.from(getContext()).inflate(R.layout.cell_separator, parent, false);
			TextView tv = (TextView) v.findViewById(R.id.text);
			tv.setText(text);
			return v;
		}

		private View inflateNote(ViewGroup parent, SurveyNote note) {
			View v = LayoutInflater.from(getContext()).inflate(R.layout.cell_note, parent, false);
			TextView tv = (TextView) v.findViewById(R.id.note);
			tv.setText(note.text);
			return v;
		}

		private View inflatePictures(List<SurveyPicture> pics) {
			LinearLayout top = new LinearLayout(getContext());
			top.setOrientation(LinearLayout.VERTICAL);

			// One shared LayoutParams with weight 1 makes the cells in a row split its width
			// equally.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

			// Rows run from 0 through pics.size() / 3 inclusive, three cells each. For example, 4
			// pictures give len 1, so there are 2 rows covering indices 0 to 5: four images and
			// two empty placeholder views.
			int len = pics.size() / 3;
			for (int i = 0; i <= len; i++) {
				LinearLayout row = new LinearLayout(getContext());
				int jlen = 3;
				for (int j = 0; j < jlen; j++) {
					int index = (i * 3) + (j);
					View v;
					if (index < pics.size()) {
						SquareImageView iv = new SquareImageView(getContext());
						iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

						// Picasso loads each picture from its local file path, scaled to fit and
						// centre-cropped into the square view.
						Picasso.with(getContext()).load(new File(pics.get(index).filepath)).fit()
								.centerCrop().into(iv);
						v = iv;
					} else {
						// An empty view fills the slot so the remaining images keep one-third
						// width.
						v = new View(getContext());
					}
					v.setLayoutParams(lp);
					row.addView(v);
				}
				top.addView(row);
			}
			return top;
		}

	}

	/**
	 * Wraps the picture list so the adapter can tell the grid item apart from headers and notes
	 * with instanceof.
	 */
	private class Pictures {
		public ArrayList<SurveyPicture> pics;

		public Pictures(ArrayList<SurveyPicture> pics) {
			this.pics = pics;
		}
	}

}
