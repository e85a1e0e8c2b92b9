package com.melvovio.skypriority.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelrilor.skypriority.R;
import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.database.model.SurveyQuestion;

/**
 * One survey question, answered yes or no. Tapping the question opens or closes its answer
 * buttons; answering opens the next question in the same parent.
 */
public class SurveyQuestionView extends FrameLayout implements View.OnClickListener {

    /**
     * Told of every answer, and asked for a note when a question with showmessage set is
     * answered no.
     */
    public interface SurveyClickListener {
        void onClick();
        void openNotes();
    }

    private static final String YES = "1";
    private static final String NO = "0";

    private SurveyClickListener listener;
    private SurveyQuestion question;
    /**
     * "1" for yes, "0" for no, null while unanswered.
     */
    private String value;

    private TextView text;
    private TextView answer;
    private View answers;
    private Button yes;
    private Button no;

    public SurveyQuestionView(Context context, SurveyClickListener listener) {
        super(context);
        this.listener = listener;
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_survey_question, this);

        text = (TextView) findViewById(R.id.question);
        answer = (TextView) findViewById(R.id.answer);
        answers = findViewById(R.id.answers);
        yes = (Button) findViewById(R.id.yes);
        no = (Button) findViewById(R.id.no);

        Localization.setText(yes, "YES", R.string.YES);
        Localization.setText(no, "NO", R.string.NO);

        findViewById(R.id.header).setOnClickListener(this);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);

        showValue();
    }

    public void setQuestion(SurveyQuestion question) {
        this.question = question;
        text.setText(question.name);
    }

    /**
     * Shows the yes and no buttons.
     */
    public void expand() {
        answers.setVisibility(VISIBLE);
    }

    public boolean isAnswered() {
        return value != null;
    }

    /**
     * The question id, the key in the questionanswers JSON.
     */
    public String getKey() {
        return question.id;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.header) {
            answers.setVisibility(answers.getVisibility() == VISIBLE ? GONE : VISIBLE);
        } else if (id == R.id.yes || id == R.id.no) {
            value = id == R.id.yes ? YES : NO;
            showValue();
            answers.setVisibility(GONE);
            expandNext();

            listener.onClick();
            if (value.equals(NO) && question.showmessage == 1)
                listener.openNotes();
        }
    }

    /**
     * Opens the next question in the parent, if it is one and still unanswered.
     */
    private void expandNext() {
        if (!(getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) getParent();
        int index = parent.indexOfChild(this);
        if (index + 1 < parent.getChildCount()) {
            View next = parent.getChildAt(index + 1);
            if (next instanceof SurveyQuestionView && !((SurveyQuestionView) next).isAnswered())
                ((SurveyQuestionView) next).expand();
        }
    }

    /**
     * Colours the chosen button and repeats the answer beside the question.
     */
    private void showValue() {
        int plain = ContextCompat.getColor(getContext(), R.color.observation_answer_plain);
        int plainText = ContextCompat.getColor(getContext(), R.color.observation_answer_plain_text);
        int chosenText = ContextCompat.getColor(getContext(), R.color.observation_answer_chosen_text);
        int yesColor = ContextCompat.getColor(getContext(), R.color.observation_answer_yes);
        int noColor = ContextCompat.getColor(getContext(), R.color.observation_answer_no);

        yes.setBackgroundColor(YES.equals(value) ? yesColor : plain);
        yes.setTextColor(YES.equals(value) ? chosenText : plainText);
        no.setBackgroundColor(NO.equals(value) ? noColor : plain);
        no.setTextColor(NO.equals(value) ? chosenText : plainText);

        if (value == null) {
            answer.setVisibility(GONE);
        } else {
            answer.setVisibility(VISIBLE);
            answer.setText(value.equals(YES) ? yes.getText() : no.getText());
            answer.setTextColor(value.equals(YES) ? yesColor : noColor);
        }
    }
}
