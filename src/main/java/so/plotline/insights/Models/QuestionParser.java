/*
 * Turns a JSON array of survey questions into Question objects, skipping entries that are not
 * objects or fail validation, and keeping array order.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses survey questions: {"questionId", "text", "type": "SINGLE_CHOICE" | "TEXT", "options"}.
 */
public class QuestionParser {

    public static class Question {
        public String questionId;
        public String text;
        public String type;
        public List<String> options = new ArrayList<>();
    }

    /**
     * Questions without an id or text, of another type, or single choice without options are
     * dropped.
     */
    public static List<Question> parse(JSONArray questions) {
        List<Question> parsed = new ArrayList<>();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject json = questions.optJSONObject(i);
            if (json == null) continue;
            Question question = new Question();
            question.questionId = json.optString("questionId", "");
            question.text = json.optString("text", "");
            question.type = json.optString("type", "");
            JSONArray options = json.optJSONArray("options");
            // Options are gathered before validation because a single choice question needs at
            // least one; a TEXT question keeps any options it lists.
            for (int j = 0; options != null && j < options.length(); j++) {
                question.options.add(options.optString(j));
            }
            // Type matching is exact and case sensitive: "text" fails, as does SINGLE_CHOICE with
            // an empty or missing options array.
            boolean validType = question.type.equals("TEXT")
                    || (question.type.equals("SINGLE_CHOICE") && !question.options.isEmpty());
            // For example, {"questionId":"q1","text":"","type":"TEXT"} is dropped for its empty
            // text.
            if (question.questionId.isEmpty() || question.text.isEmpty() || !validType) continue;
            parsed.add(question);
        }
        return parsed;
    }
}
