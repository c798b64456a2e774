/*
 * Dialog that runs a survey owned by an activity. The constructor builds a question line, an
 * answer area and a footer, then shows the first question. Each answer is sent as a "Study
 * Question Answered" internal event with the study's labels. The survey then moves to the next
 * question, to a thank-you screen that closes itself after two seconds, or closes at once. The
 * dismiss listener clears the active study only if it is still this one and resets the shown flag,
 * while dismiss(...) can first send a "Study Dismissed" event.
 */
package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.EventUtils;
import so.plotline.insights.Helpers.Strings;
import so.plotline.insights.InsightsManager;
import so.plotline.insights.Models.QuestionParser.Question;
import so.plotline.insights.Models.StudyCampaign;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.Track;

/**
 * A survey: one question at a time, then the thank-you screen when asked for. Closing it in any
 * way clears the active study and the shown flag.
 */
public class StudyModal extends Dialog {
    /**
     * How long the thank-you screen stays up before closing, in milliseconds.
     */
    public static final int THANK_YOU_MS = 2000;

    public final String studyId;
    public final List<Question> questions;
    public final boolean showThankYou;
    public final String thankYouText;
    public final String imageUrl;
    public final int imageWidth;
    public int questionIndex = 0;
    public final TextView questionText;
    public final LinearLayout answers;
    public final TextView footer;

    /**
     * Takes boxed Booleans and unboxes them into the constructor, so a null showThankYou or
     * hidePlotline throws NullPointerException.
     */
    public static StudyModal create(Activity activity, String studyId, List questions, Boolean showThankYou,
                                    String thankYouText, Boolean hidePlotline, String imageUrl, int imageWidth) {
        return new StudyModal(activity, studyId, questions, showThankYou, thankYouText, hidePlotline,
                imageUrl, imageWidth);
    }

    /**
     * The raw questions list is treated as a list of Question, so a wrong element type only fails
     * when that question is read.
     */
    @SuppressWarnings("unchecked")
    private StudyModal(Activity activity, String studyId, List questions, boolean showThankYou,
                       String thankYouText, boolean hidePlotline, String imageUrl, int imageWidth) {
        super(activity);
        // Lets InsightsManager find and close this survey when its activity is destroyed.
        setOwnerActivity(activity);
        this.studyId = studyId;
        this.questions = questions;
        this.showThankYou = showThankYou;
        this.thankYouText = thankYouText;
        this.imageUrl = imageUrl;
        this.imageWidth = imageWidth;

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) DimensionUtils.dpToPx(16);
        layout.setPadding(padding, padding, padding, padding);
        questionText = new TextView(activity);
        answers = new LinearLayout(activity);
        answers.setOrientation(LinearLayout.VERTICAL);
        footer = new TextView(activity);
        footer.setText(R.string.plotline_study_footer);
        // GONE rather than INVISIBLE, so a hidden footer takes no space.
        footer.setVisibility(hidePlotline ? TextView.GONE : TextView.VISIBLE);
        layout.addView(questionText);
        layout.addView(answers, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(footer);
        setContentView(layout);

        setOnDismissListener(d -> {
            // Checked so that closing an older survey does not clear a newer one already set as
            // active.
            if (InsightsManager.getInstance().activeStudy == this) {
                InsightsManager.getInstance().activeStudy = null;
            }
            Track.clearStudyShown();
        });
        // Called last because showQuestion needs the views above; a survey with no questions fails
        // here.
        showQuestion(0);
    }

    /**
     * Options become buttons; a text question gets a field and a submit button.
     */
    public void showQuestion(int index) {
        questionIndex = index;
        Question question = questions.get(index);
        questionText.setText(question.text);
        // Cleared so the previous question's buttons or field do not remain.
        answers.removeAllViews();
        // Only "SINGLE_CHOICE" gets option buttons; every other type, unknown ones included, gets
        // a free-text field.
        if (question.type.equals("SINGLE_CHOICE")) {
            for (String option : question.options) {
                Button button = new Button(getContext());
                button.setText(option);
                button.setOnClickListener(v -> answer(question, option));
                answers.addView(button);
            }
        } else {
            EditText input = new EditText(getContext());
            Button submit = new Button(getContext());
            submit.setText(R.string.plotline_study_submit);
            // The text is read at tap time, so an empty field sends an empty response.
            submit.setOnClickListener(v -> answer(question, input.getText().toString()));
            answers.addView(input);
            answers.addView(submit);
        }
    }

    /**
     * Sends the answer, then goes to the next question, or after the last one to the thank-you
     * screen when asked for, else closes.
     */
    public void answer(Question question, String response) {
        try {
            // Sent before moving on; a JSON failure is only logged, and the survey still advances.
            JSONObject data = new JSONObject().put("studyId", studyId)
                    .put("questionId", question.questionId).put("response", response);
            EventUtils.logInternalEvent("Study Question Answered", data, labels());
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
        // For example, with 3 questions, answering index 1 shows index 2, and answering index 2
        // ends the survey.
        if (questionIndex + 1 < questions.size()) {
            showQuestion(questionIndex + 1);
        } else if (showThankYou) {
            showThankYouScreen();
        } else {
            dismiss();
        }
    }

    public void showThankYouScreen() {
        questionText.setText(thankYouText);
        answers.removeAllViews();
        if (Strings.isValid(imageUrl)) {
            ImageView image = new ImageView(getContext());
            // A positive width in dp is converted to pixels; zero or less lets the image size
            // itself.
            int width = imageWidth > 0 ? (int) DimensionUtils.dpToPx(imageWidth) : ViewGroup.LayoutParams.WRAP_CONTENT;
            answers.addView(image, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            Glide.with(getContext()).load(imageUrl).into(image);
        }
        // Closes after THANK_YOU_MS, 2000 ms, through the same dismiss path, so the listener still
        // resets state.
        new Handler(Looper.getMainLooper()).postDelayed(this::dismiss, THANK_YOU_MS);
    }

    private JSONObject labels() {
        // Looks up the study's campaign only for its labels; an unknown id gives null labels.
        StudyCampaign campaign = Plotline.getInstance().getStudyStore().studiesById.get(studyId);
        return campaign != null ? campaign.labels : null;
    }

    /**
     * Closes the survey; when logEvent is set, first sends that it was closed, on which question
     * (the one on screen when questionId is null) and with which response, properties and labels
     * (the study's when null).
     */
    public void dismiss(String studyId, String questionId, String response, JSONObject properties,
                        JSONObject labels, boolean dismissedByUser, boolean logEvent) {
        if (logEvent) {
            try {
                // Copied through its JSON text, so the puts below leave the caller's properties
                // object unchanged.
                JSONObject data = properties != null ? new JSONObject(properties.toString()) : new JSONObject();
                data.put("studyId", studyId)
                        .put("questionId", questionId != null ? questionId : questions.get(questionIndex).questionId)
                        .put("response", response)
                        .put("dismissedByUser", dismissedByUser);
                EventUtils.logInternalEvent("Study Dismissed", data, labels != null ? labels : labels());
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        // Closes whether or not the event was sent, so the usual dismiss listener runs as for any
        // other close.
        dismiss();
    }
}
