/*
 * Describes one question of a message form: its dependency on an earlier answer, its option list,
 * its numeric range and its per-answer payment amounts. dependsOn comes in two formats,
 * "key::value" or a JSON object such as {"2":["A","B"]}. hasDependency and isDependsOnJson detect
 * the format, and getDependData splits it into a key and a raw value. getDependQuestion and
 * getDependValue turn those into a question number and a list of accepted answers.
 */
package hk.ralteto.schoolinkdev.models.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageQuestions implements Serializable {
    public static final String DEPEND_SEPARATOR = "::";

    public int questionID;
    public int questionNumber;
    public String questionTitle;
    public String questionType;
    public String uniqueIdentifier;
    public int uniqueAnswerChecking;
    public String dependsOn;
    public String questionOptions;
    public ArrayList<PaymentConfig> paymentConfig;
    public double minValue;
    public double maxValue;

    public boolean isPaymentQuestion;

    public ArrayList<String> getDependData() {
        if (this.hasDependency()) {
            // The JSON form keeps only the object's first key. Its value is kept as text and
            // parsed as an array later in getDependValue. A parse failure returns null.
            if (this.isDependsOnJson()) {
                try {
                    JSONObject dependObject = new JSONObject(this.dependsOn);
                    ArrayList<String> jsonDependList = new ArrayList<>();
                    String dependKey = dependObject.keys().next();
                    jsonDependList.add(dependKey);
                    jsonDependList.add(dependObject.getString(dependKey));
                    return jsonDependList;
                } catch (JSONException e) {
                    return null;
                }
            } else {
                // Splitting "2::Yes" gives ["2", "Yes"]. Only the first two elements are used
                // afterwards.
                String[] dependArray = this.dependsOn.split(DEPEND_SEPARATOR);
                return new ArrayList<>(Arrays.asList(dependArray));
            }
        }
        return null;
    }

    public int getDependQuestion() {
        if (this.hasDependency()) {
            // Throws NumberFormatException if the key is not an integer. The value -1 means there
            // is no dependency.
            return Integer.parseInt(this.getDependData().get(0));
        }
        return -1;
    }

    public ArrayList<String> getDependValue() {
        if (this.hasDependency()) {
            final ArrayList<String> depends = this.getDependData();
            // For example, "2::Yes" yields ["Yes"] and {"2":["A","B"]} yields ["A","B"]. Missing
            // data or bad JSON gives null.
            if (depends.size() >= 2) {

                if (this.isDependsOnJson()) {
                    try {
                        JSONArray dependArray = new JSONArray(depends.get(1));
                        ArrayList<String> dependValues = new ArrayList<>();
                        for (int i=0; i<dependArray.length(); i++) {
                            dependValues.add(dependArray.optString(i));
                        }
                        return dependValues;
                    } catch (JSONException e) {
                        return null;
                    }
                } else {
                    final ArrayList<String> dependencies = new ArrayList<>();
                    dependencies.add(depends.get(1));
                    return dependencies;
                }
            }
        }
        return null;
    }

    public boolean hasDependency() {
        // True only when dependsOn is set and either contains "::" or parses as a JSON object. The
        // null check comes first, so isDependsOnJson never receives null from here.
        return !(this.dependsOn == null || (!this.dependsOn.contains(DEPEND_SEPARATOR) && !isDependsOnJson()));
    }

    public boolean isDependsOnJson() {
        try {
            new JSONObject(this.dependsOn);
            return true;
        } catch (JSONException ex) {
            return false;
        }
    }

    public String[] getQuestionData() {
        // Options are stored one per line, with either \n or \r\n endings.
        return questionOptions.split("\\r?\\n");
    }

    public String[] getQuestionNumberDropdownOptions() {
        ArrayList<String> options = new ArrayList<>();
        // Both bounds must be above zero. The range is inclusive and fractions are truncated, so a
        // min of 1.5 and a max of 3 give "1","2","3". Any other type or bound yields an empty
        // array.
        if (this.questionType.equals(QuestionType.numberDropdown.name()) && this.maxValue > 0 && this.minValue > 0) {

            for (int i = (int) this.minValue; i < (int) this.maxValue+1; i++) {
                options.add(Integer.toString(i));
            }

        }
        String[] optionsArray = new String[options.size()];
        optionsArray = options.toArray(optionsArray);
        return optionsArray;
    }

    public enum QuestionType {
        freeText, textArea, singleChoice, multipleChoice, dateInput, timeInput, number, imageUpload, numberInput, numberDropdown
    }

    public QuestionType getQuestionType() {
        // Enum.valueOf throws IllegalArgumentException for a name that is not in QuestionType.
        return QuestionType.valueOf(this.questionType);
    }

    public boolean isUniqueAnswerChecking () {
        return this.uniqueAnswerChecking == 1;
    }

    public float getPaymentAmount(String answer) {
        if (this.paymentConfig != null) {
            for (PaymentConfig paymentConfigItem : this.paymentConfig) {
                // The first entry whose answer matches wins, and -1 signals that no payment is
                // configured.
                if (paymentConfigItem.answer.equals(answer)) {
                    return paymentConfigItem.amount;
                }
            }
        }
        return -1;
    }

    public boolean hasPaymentItem(String answer) {
        if (this.paymentConfig != null) {
            for (PaymentConfig paymentConfigItem : this.paymentConfig) {
                if (paymentConfigItem.answer.equals(answer)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isMustAnswer() {
        // Required only for questions numbered above 1 that have no dependency, so question 1 and
        // dependent questions are optional.
        return this.questionNumber > 1 && (this.dependsOn == null || this.dependsOn.isEmpty());
    }
}
