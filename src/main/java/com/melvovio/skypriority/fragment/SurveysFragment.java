/*
 * Renders a survey as a column of SurveyQuestionView rows and collects their answers. setup can be
 * called before or after the view exists: it stores the survey and builds the rows only when a
 * view is present, otherwise onActivityCreated builds them. After building, isComplete and
 * getQuestionAnswers read from the sqvs list. Question views call back into onClick and openNotes.
 */
package com.melvovio.skypriority.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrilor.skypriority.R;
import com.melvovio.skypriority.NoteActivity;
import com.melvovio.skypriority.SurveyActivity;
import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.database.model.Survey;
import com.melvovio.skypriority.database.model.SurveyQuestion;
import com.melvovio.skypriority.views.SurveyQuestionView;
import com.melvovio.taptarget.TapTarget;

import java.util.ArrayList;

import org.json.JSONObject;

public class SurveysFragment extends Fragment implements SurveyQuestionView.SurveyClickListener {

	public static SurveysFragment newInstance() {
		SurveysFragment fr = new SurveysFragment();
		return fr;
	}

	/**
	 * Holds the question views in display order; it is replaced on each setSurvey call and read by
	 * isComplete and getQuestionAnswers.
	 */
	private ArrayList<SurveyQuestionView> sqvs = new ArrayList<SurveyQuestionView>();
	private Survey survey;
	/**
	 * Ensures the survey start event is logged at most once per fragment instance.
	 */
	private boolean started;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_survey, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (survey != null)
			setSurvey();
		Localization.setText(getView(), R.id.in_place, "WERE_THESE_ITEMS_IN_PLACE", R.string.WERE_THESE_ITEMS_IN_PLACE);
	}
	
	public void setup(Survey survey) {
		this.survey = survey;
		if (getView() != null)
			setSurvey();
	}

	/**
	 * Requires both survey and the view to be set, which the callers check first. The first
	 * question is expanded so the user starts there.
	 */
	public void setSurvey() {
		ViewGroup questionscont = (ViewGroup) getView().findViewById(R.id.questions);
		sqvs = new ArrayList<SurveyQuestionView>();
		ArrayList<SurveyQuestion> questions = survey.questions;
		for (SurveyQuestion question : questions) {
			SurveyQuestionView sqv = new SurveyQuestionView(getActivity(), this);
			sqv.setQuestion(question);
			questionscont.addView(sqv);
			sqvs.add(sqv);
		}
		if(sqvs.size() > 0)
			sqvs.get(0).expand();
	}
	
	/**
	 * Returns true when every question view reports an answer, and also when there are no
	 * questions.
	 */
	public boolean isComplete() {
		for (SurveyQuestionView sqv : sqvs)
			if (!sqv.isAnswered())
				return false;
		return true;
	}

	public String getQuestionAnswers() {
		// Produces {"questionanswers": {key: value, ...}}, with one entry per question view. If a
		// put throws, the error is printed and whatever was built so far is returned.
		JSONObject json = new JSONObject();
		try {
			JSONObject questionanswers = new JSONObject();
			for (SurveyQuestionView sqv : sqvs)
				questionanswers.put(sqv.getKey(), sqv.getValue());
			json.put("questionanswers", questionanswers);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public void onClick() {
		// The first interaction with any question logs the "start" event for "/survey"; later
		// clicks do nothing.
		if (!started) {
			started = true;
			TapTarget.getInstance(getActivity()).log("/survey", "start");
		}
	}

	@Override
	public void openNotes() {
		Intent intent = new Intent(getActivity(), NoteActivity.class);
		intent.putExtra("survey_id", survey.id);
		// Launched from the activity, so REQUEST_NOTE arrives in the activity's
		// onActivityResult.
		getActivity().startActivityForResult(intent, SurveyActivity.REQUEST_NOTE);
	}
	
}
