/*
 * Builds one row per MessageQuestions entry in a reply form and keeps the user's answers in the
 * answers map, keyed by question number. getView inflates a fresh row for each question type and
 * seeds its widget from answers, enabledMap and disabledOptions. The listeners on those widgets
 * write back: text and dropdown edits go straight into answers, while radio taps go through
 * updateAnswer and image-button taps go to the attach-image fragment. updateAnswer applies the
 * unique-answer rule across questions sharing a uniqueIdentifier, recomputes which later questions
 * their dependencies enable, and then calls notifyDataSetChanged so every row is rebuilt from the
 * maps. answers and enabledMap need an entry for every question number before the first bind.
 */
package hk.ralteto.schoolinkdev.adapters;

import compat.HtmlTextHelper;

import app.wiring.ListStringHelper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.FragmentActivity;

import com.linearlistview.LinearListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions.QuestionType;
import hk.ralteto.schoolinkdev.models.message.MessageReplies;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.BadgeView;
import hk.ralteto.schoolinkdev.ui.MultipleChoiceListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.XMLReader;

public class QuestionAdapter extends BaseAdapter implements RadioGroup.OnCheckedChangeListener, MultipleChoiceListView.MultipleChoiceListener, View.OnClickListener {
	/**
	 * Stored replies keyed by questionID; an entry with a filePath makes an image question show
	 * the server copy instead of the picker button.
	 */
	public HashMap repliesMap;
	/**
	 * Current answer per question number; multiple-choice answers join the picked option texts
	 * with --;;--, and questions switched off by a dependency hold NA.
	 */
	public HashMap answers;
	public ArrayList questions;
	public LayoutInflater inflater;
	public FragmentActivity activity;
	/**
	 * Boolean per question number, read on every bind and in updateAnswer, so each question needs
	 * an entry; false greys the title and disables the inputs.
	 */
	public HashMap enabledMap;
	public HashMap pendingMap;
	/** The questionID of each question number, for the reply the form builds. */
	public HashMap questionIds;
	/**
	 * Options per question number for numberDropdown rows, as a String array handed straight to
	 * the spinner's ArrayAdapter.
	 */
	public HashMap dropdownOptions;
	/**
	 * Per question number, the option texts already taken by another question with the same
	 * uniqueIdentifier; single-choice rows disable these buttons.
	 */
	public HashMap disabledOptions;
	/**
	 * When true, single- and multiple-choice options that carry a payment item show their amount.
	 */
	public boolean paymentEnabled;
	/**
	 * Its enabled state is the value a dependent question gets when its dependency is met, so a
	 * disabled list keeps re-enabled questions disabled.
	 */
	public LinearListView listView;
	/**
	 * onClick casts this to FlexibleMessageDetailFragment, so it must be that fragment for image
	 * buttons to work.
	 */
	public AttachImageListener attachImageListener;
	/**
	 * Display options used only for images loaded from a stored server reply.
	 */
	public DisplayImageOptions imageOptions;

	public interface AttachImageListener {
	};

	/**
	 * Copies each edit of a text-like field into answers under the question held in the EditText's
	 * tag. It bypasses updateAnswer, so typing does not re-run dependency checks or call
	 * notifyDataSetChanged, which would rebuild the row being typed in.
	 */
	public class QuestionTextWatcher implements TextWatcher {
		public final EditText editText;

		public QuestionTextWatcher(EditText editText) {
			this.editText = editText;
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
			MessageQuestions item = (MessageQuestions) editText.getTag();
			answers.put(item.questionNumber, s.toString());
		}
	}

	/**
	 * Records the spinner's picked option text in answers under the question held in the spinner's
	 * tag; like the text watcher, it skips updateAnswer and the redraw.
	 */
	public class SpinnerSelectWatcher implements AdapterView.OnItemSelectedListener {
		public final Spinner spinner;

		public SpinnerSelectWatcher(Spinner spinner) {
			this.spinner = spinner;
		}

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			MessageQuestions item = (MessageQuestions) spinner.getTag();
			answers.put(item.questionNumber, parent.getItemAtPosition(position).toString());
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	/**
	 * Swaps in a new answers map and re-applies the first question's stored answer through
	 * updateAnswer, which recomputes the dependency state of the questions after it and redraws.
	 * Expects at least one question.
	 */
	public final void setAnswers(HashMap answers) {

		this.answers = answers;
		MessageQuestions question = (MessageQuestions) questions.get(0);
		String storedAnswer = (String) this.answers.get(question.questionNumber);
		// Clear the stored value first so re-applying it is not taken as a repeat pick.
		this.answers.put(question.questionNumber, "");
		// With a stored answer of A on a unique-answer question, updateAnswer now compares A with
		// the cleared empty value and keeps A rather than clearing it.
		updateAnswer(question, storedAnswer);
	}

	public int getCount() {
		return questions.size();
	}

	public Object getItem(int position) {
		return questions.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Sets one question's answer and updates every state that depends on it. A unique-answer
	 * question first handles a repeat pick and updates its sibling questions. The answer is then
	 * stored, later questions are enabled or set to NA for single- and multiple-choice questions,
	 * and all rows are redrawn. Expects answers to hold a non-null value for the question.
	 */
	public final void updateAnswer(MessageQuestions question, String value) {
		HashMap enabledMap = QuestionAdapter.this.enabledMap;
		ArrayList questions = QuestionAdapter.this.questions;

		if (question.isUniqueAnswerChecking()) {
			// Get the original answer
			String orignalAnswer = (String) answers.get(question.questionNumber);

			// If the user selected the current selected answer again, clear it
			if (orignalAnswer.equals(value) && !orignalAnswer.equals("")) {
				value = "";
			}

			// A null value skips the sibling updates but is still stored below.
			if (value != null) {
				for (int i = 0; i < questions.size(); i++) {
					// Looping through the array of questions, extracting the
					// current selected value, and
					// disabled answers
					MessageQuestions dependQuestion = (MessageQuestions) questions.get(i);

					if (dependQuestion.questionNumber != question.questionNumber) {
						// Siblings are the other unique-answer questions with the same
						// uniqueIdentifier. Example: Q1 and Q2 share one, Q2 holds B, and Q1
						// changes from A to B. Q2's answer is cleared, and Q2's disabled list
						// drops A and gains B, so A becomes pickable in Q2 again.
						if (dependQuestion.isUniqueAnswerChecking()
								&& question.uniqueIdentifier.equals(dependQuestion.uniqueIdentifier)) {
							// Clear a matching answer, then move the disabled
							// option from the old answer to the new one
							String selectedAnswer = (String) answers.get(dependQuestion.questionNumber);

							if (value.equals(selectedAnswer)) {
								answers.put(dependQuestion.questionNumber, "");
							}

							ArrayList items = (ArrayList) disabledOptions
									.get(dependQuestion.questionNumber);

							items.remove(orignalAnswer);

							if (!items.contains(value)) {
								items.add(value);
							}
						}
					}
				}
			}
		}

		// Finally replace the answer to what the user chose
		answers.put(question.questionNumber, value);

		if (question.getQuestionType() == QuestionType.singleChoice
				|| question.getQuestionType() == QuestionType.multipleChoice) {
			// Check for depends
			for (int i = question.questionNumber; i < questions.size(); i++) {
				MessageQuestions dependQuestion = (MessageQuestions) questions.get(i);
				if (dependQuestion.hasDependency()) {
					boolean enabled = false;
					MessageQuestions dependOnQuestion = (MessageQuestions) questions
							.get((int) dependQuestion.getDependQuestion() - 1);
					// A dependent starts from the enabled state of the question it depends on, so
					// chains cascade: disabling Q2 also disables a Q3 that depends on Q2, because
					// Q2 is visited first.
					enabled = (Boolean) enabledMap.get(dependQuestion
							.getDependQuestion());
					if (enabled) {
						String answer = (String) answers.get(dependQuestion.getDependQuestion());
						ArrayList dependValues = dependQuestion.getDependValue();
						// With no dependValues set, the dependent simply follows its parent's
						// enabled state.
						if (dependValues != null) {
							if (dependOnQuestion.getQuestionType() == QuestionType.multipleChoice) {
								// For a multiple-choice parent any shared option counts: an answer
								// of A--;;--C checked against dependValues of C alone enables the
								// dependent.
								enabled = enabled
										& !Collections.disjoint(Arrays.asList(answer.split("--;;--")), dependValues);
							} else {
								enabled = enabled & dependValues.contains(answer);
							}
						}
					}

					if (enabled) {
						// Taking listView.isEnabled() rather than true keeps every question
						// disabled while the whole list is disabled.
						enabledMap.put(dependQuestion.questionNumber, listView.isEnabled());
						// Reset the value of the question if it was previously
						// NA.
						if (answers.get(dependQuestion.questionNumber).equals("NA")) {
							answers.put(dependQuestion.questionNumber, "");
						}
					} else {
						// A disabled dependent gets NA in place of an answer, and re-enabling it
						// later resets that NA to an empty answer.
						enabledMap.put(dependQuestion.questionNumber, false);
						answers.put(dependQuestion.questionNumber, "NA");
					}
				}
			}
		}

		// Rebuilds every row, since getView reads all its state from the maps changed above.
		notifyDataSetChanged();

	}

	/**
	 * Inflates a new row on each call and never reuses v, so the listeners attached below never
	 * pile up on one widget.
	 */
	public View getView(int position, View v, ViewGroup parent) {
		boolean paymentEnabled = this.paymentEnabled;
		HashMap repliesMap = this.repliesMap;
		FragmentActivity activity = this.activity;
		HashMap enabledMap = this.enabledMap;

		final MessageQuestions question = (MessageQuestions) questions.get(position);
		QuestionType type = question.getQuestionType();

		View view = null;

		switch (type) {
			case singleChoice:
				view = inflater.inflate(R.layout.view_question_single_choice, parent, false);
				break;
			case multipleChoice:
				view = inflater.inflate(R.layout.view_question_multiple_choice, parent, false);
				break;
			case dateInput:
				view = inflater.inflate(R.layout.view_question_freetext, parent, false);
				break;
			case timeInput:
				view = inflater.inflate(R.layout.view_question_freetext, parent, false);
				break;
			case freeText:
				view = inflater.inflate(R.layout.view_question_freetext, parent, false);
				break;
			case textArea:
				view = inflater.inflate(R.layout.view_question_textarea, parent, false);
				break;
			case imageUpload:
				view = inflater.inflate(R.layout.view_question_image_upload, parent, false);
				break;
			case numberInput:
				view = inflater.inflate(R.layout.view_question_freetext, parent, false);
				break;
			case numberDropdown:
				view = inflater.inflate(R.layout.view_question_dropdown, parent, false);
				break;
			default:
				view = inflater.inflate(R.layout.view_question_freetext, parent, false);
				break;

		}

		TextView questionTitle = (TextView) view.findViewById(R.id.questionTitle);
		// For question 3 titled Name, qText is the message_question string, then 3 and a colon, a
		// line break, and Name in bold.
		String qText = activity.getString(R.string.message_question) + question.questionNumber + ": <br/><b>"
				+ question.questionTitle + "</b>";
		// Heading tags of levels 1 to 6 become strong tags, opening and closing alike.
		qText = qText.replaceAll("h[1-6]>", "strong>");

		// Number questions show their allowed range after the title; for example, minValue 1 and
		// maxValue 10 add (1-10).
		if (question.getQuestionType() == QuestionType.numberInput) {
			qText = ListStringHelper.builderOf(qText, " (")
					.append(question.minValue)
					.append("-")
					.append(question.maxValue)
					.append(")")
					.toString();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// A new TitleTagHandler for each title keeps its list stack and numbering from
			// carrying over from another title.
			questionTitle.setText(HtmlTextHelper.fromHtmlText(qText, new TitleTagHandler()));
		} else {
			questionTitle.setText(Html.fromHtml(qText, null, new TitleTagHandler()));
		}
		if ((Boolean) enabledMap.get(question.questionNumber)) {
			questionTitle.setTextColor(Color.BLACK);
		} else {
			questionTitle.setTextColor(Color.GRAY);
		}

		switch (type) {
			case singleChoice:
				RadioGroup singleSelect = (RadioGroup) view.findViewById(R.id.singleSelect);
				singleSelect.setTag(question);
				// The group keeps no change listener, so check() below does not report back.
				// Answers come from each button's onClick instead, which also fires when the
				// checked button is tapped again and lets updateAnswer clear a repeat pick.
				singleSelect.setOnCheckedChangeListener(null);

				String[] items = question.getQuestionData();

				ArrayList disabledItems = (ArrayList) disabledOptions.get(question.questionNumber);

				// Inflate the radio buttons into the RadioGroup
				for (int i = 0; i < items.length; i++) {
					AppCompatRadioButton rb = new AppCompatRadioButton(activity);
					rb.setText((items[i]));
					rb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					rb.setPadding(0, UIHelpers.dpToPixels(activity, 5), 0, 0);
					rb.setLayoutParams(new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					rb.setOnClickListener(this);
					rb.setGravity(Gravity.TOP);
					singleSelect.addView(rb);
				}

				// Set the enabled and selected value of the radio button
				for (int i = 0; i < singleSelect.getChildCount(); i++) {
					AppCompatRadioButton rb = (AppCompatRadioButton) singleSelect.getChildAt(i);
					rb.setEnabled((Boolean) enabledMap.get(question.questionNumber));
					if (rb.getText().toString().equals(answers.get(question.questionNumber))) {
						singleSelect.check(rb.getId());
					}

					// Options taken by a sibling unique-answer question stay disabled even while
					// the question itself is enabled.
					if (disabledItems.contains(rb.getText().toString())) {
						rb.setEnabled(false);
					}

					// check if we need to show fees
					if (paymentEnabled && question.hasPaymentItem(rb.getText().toString())) {
						float amount = question.getPaymentAmount(rb.getText().toString());
						BadgeView rb_payment = BadgeView.attach(activity, rb,
								rb.getCompoundPaddingLeft());
						rb_payment.setPaymentAmount(amount);
						// A zero amount keeps the badge hidden.
						if (amount > 0) {
							rb_payment.show();
						} else {
							rb_payment.hide();
						}
					}
				}

				singleSelect.setEnabled((Boolean) enabledMap.get(question.questionNumber));
				break;
			case multipleChoice:
				MultipleChoiceListView multipleChoiceListView = (MultipleChoiceListView) view
						.findViewById(R.id.multipleChoiceListView);
				multipleChoiceListView.setQuestion(question);
				multipleChoiceListView.setEnablePayment(paymentEnabled);
				multipleChoiceListView.reset();

				// The stored answer is split on the --;;-- separator back into option texts.
				List<String> selectedItems = Arrays.asList(((String) answers
						.get(question.questionNumber)).split("--;;--"));

				List<String> dropdownItems = Arrays.asList(question.getQuestionData());

				// The listener is detached while checked states are seeded and reattached at the
				// end, so the seeding is not reported as user picks.
				multipleChoiceListView.setMultipleChoiceListener(null);
				multipleChoiceListView.setTag(question);
				multipleChoiceListView.setEnabled((Boolean) enabledMap.get(question.questionNumber));

				SparseBooleanArray checked = multipleChoiceListView.checkedStates;
				ArrayList items1 = multipleChoiceListView.items;
				items1.clear();

				items1.addAll(dropdownItems);

				for (int i = 0; i < dropdownItems.size(); i++) {
					checked.put(i, false);
				}

				for (String selectedItem : selectedItems) {
					// Each stored option is matched back to its position in the option list by its
					// text.
					int pos = ((ArrayList<String>) items1).indexOf(selectedItem);
					checked.put(pos, true);
				}

				multipleChoiceListView.adapter.notifyDataSetChanged();

				multipleChoiceListView.setMultipleChoiceListener(this);
				break;
			case dateInput:

				EditText editText = (EditText) view.findViewById(R.id.textField);
				editText.setTag(question);
				editText.setText((CharSequence) this.answers.get(question.questionNumber));
				editText.setEnabled((Boolean) enabledMap.get(question.questionNumber));

				// The watcher is added after setText, so filling in the stored answer is not
				// reported as an edit.
				editText.addTextChangedListener(new QuestionTextWatcher(editText));

				break;
			case timeInput:
				editText = (EditText) view.findViewById(R.id.textField);
				editText.setTag(question);
				editText.setText((CharSequence) this.answers.get(question.questionNumber));
				editText.setEnabled((Boolean) enabledMap.get(question.questionNumber));

				editText.addTextChangedListener(new QuestionTextWatcher(editText));

				break;
			case freeText:
				editText = (EditText) view.findViewById(R.id.textField);
				editText.setTag(question);
				editText.setText((CharSequence) this.answers.get(question.questionNumber));
				editText.setEnabled((Boolean) enabledMap.get(question.questionNumber));

				editText.addTextChangedListener(new QuestionTextWatcher(editText));

				break;
			case textArea:
				editText = (EditText) view.findViewById(R.id.textField);
				editText.setTag(question);
				editText.setText((CharSequence) this.answers.get(Integer.valueOf(question.questionNumber)));

				editText.setEnabled((Boolean) enabledMap.get(question.questionNumber));

				editText.addTextChangedListener(new QuestionTextWatcher(editText));
				break;
			case imageUpload:

				Button chooseImage = (Button) view.findViewById(R.id.chooseImage);
				chooseImage.setTag(question);
				// The button's id is set to the question number, which onClick reads to tell the
				// fragment which question the picked image belongs to.
				chooseImage.setId(question.questionNumber);
				chooseImage.setOnClickListener(this);
				chooseImage.setEnabled((Boolean) enabledMap.get(question.questionNumber));

				ImageLoader imageLoader = ImageLoader.getInstance();

				ImageView displayImage = (ImageView) view.findViewById(R.id.attachedImage);
				displayImage.setVisibility(View.VISIBLE);

				// load the image from server, when the question has a stored reply
				if (repliesMap.containsKey(question.questionID) && ((MessageReplies) repliesMap.get(question.questionID)).filePath != null) {
					chooseImage.setVisibility(View.GONE);
					imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(((MessageReplies) repliesMap
							.get(question.questionID)).filePath), displayImage, imageOptions);

				} else {
					// load the image from cache
					String image = "file://" + (String) answers.get(question.questionNumber);
					imageLoader.displayImage(image, new ImageViewAware(displayImage), null, new SimpleImageLoadingListener() {

						// Load results are only printed to standard output.
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							System.out.println("the image fails: ");
							System.out.println(failReason.getType());
							System.out.println(failReason.getCause());
						}

						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							System.out.println("it completed loaded");
						}
					});
				}

				break;
			case numberInput:

				editText = (EditText) view.findViewById(R.id.textField);
				editText.setTag(question);
				editText.setText((CharSequence) this.answers.get(question.questionNumber));
				editText.setEnabled((Boolean) enabledMap.get(question.questionNumber));

				editText.addTextChangedListener(new QuestionTextWatcher(editText));
				// Allows digits with an optional decimal point.
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case numberDropdown:
				String value = (String) answers.get(question.questionNumber);

				Spinner dropdown = (Spinner) view.findViewById(R.id.dropdown);
				dropdown.setTag(question);
				dropdown.setEnabled((Boolean) enabledMap.get(question.questionNumber));

				// The options come from dropdownOptions, not from the question data.
				String[] dropdownItems1 = (String[]) dropdownOptions.get(question.questionNumber);
				ArrayAdapter adapter = new ArrayAdapter<String>(
						QuestionAdapter.this.activity.getApplicationContext(),
						android.R.layout.simple_list_item_1, dropdownItems1);
				dropdown.setAdapter(adapter);

				// If the question has been answered before, pre populate the
				// answer; either way listen for the selection, as the row is rebuilt on each answer
				if (value != null && !value.equals("")) {
					// getPosition finds the stored answer among the options by its text.
					int selection = adapter.getPosition(value);
					dropdown.setSelection(selection);
				}
				dropdown.setOnItemSelectedListener(new SpinnerSelectWatcher(dropdown));

				break;
		}

		return view;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		AppCompatRadioButton radioButton = (AppCompatRadioButton) group.findViewById(checkedId);
		MessageQuestions tag = (MessageQuestions) group.getTag();
		String value = radioButton.getText().toString();
		updateAnswer(tag, value);
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() == null) {
			RadioGroup radioGroup = null;

			// Check if the radio button is in a frame
			if (v.getParent() instanceof FrameLayout) {
				radioGroup = (RadioGroup) v.getParent().getParent();
			} else {
				radioGroup = (RadioGroup) v.getParent();
			}

			AppCompatRadioButton radioButton = (AppCompatRadioButton) v;
			MessageQuestions tag = (MessageQuestions) radioGroup.getTag();
			String value = radioButton.getText().toString();
			updateAnswer(tag, value);
		} else {
			// The button id is the question number set in getView; the fragment stores it as the
			// pending image index before showing its picture dialog.
			if (this.attachImageListener != null) {
				int questionNumber = v.getId();
				FlexibleMessageDetailFragment fragment = (FlexibleMessageDetailFragment) attachImageListener;

				fragment.pendingImageIndex = questionNumber;
				fragment.showChoosePictureDialog();

			}
		}

	}

	public static class TitleTagHandler implements Html.TagHandler {
		public int listItemIndex = 0;

		/**
		 * Keeps track of lists (ol, ul). On bottom of Stack is the outermost
		 * list and on top of Stack is the most nested list.
		 */
		public final ArrayList listTags = new ArrayList<String>();

		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			if (tag.equals("strong")) {
				output.append("\n");
			}

			if (tag.equals("ul") || tag.equals("ol")) {
				if (opening) {
					// new list found
					listTags.add(tag);
					// Numbering restarts at 1 for every list opened, and closing any list sets it
					// to 0.
					listItemIndex = 1;
				} else {
					// end of list found
					listTags.remove(listTags.size() - 1);
					listItemIndex = 0;
				}
			}

			if (tag.equals("li") && opening) {

				// The tag from ListStringHelper.getFromEnd on the list stack decides between a
				// number and a bullet.
				String lastTag = (String) ListStringHelper.getFromEnd(listTags, 1);
				if (lastTag.equals("ol")) {
					output.append("\n\t\t" + listItemIndex + ". ");
					listItemIndex++;
				} else {
					output.append("\n\t\t\u2022");
				}
			}
		}
	}

}
