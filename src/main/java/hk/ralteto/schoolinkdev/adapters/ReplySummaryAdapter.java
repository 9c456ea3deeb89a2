/*
 * Shows a read-only summary of submitted replies, one row per question, with the title and a
 * nested list of the reply values. getView finds each question's reply in the JSON replies array
 * by questionID and hands the values to a ReplySummaryItemAdapter, together with the question and
 * the paymentEnabled flag. Missing replies and replies of NA show as ----, and multiple-choice
 * replies are split on the --;;-- separator into one item per option. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package hk.ralteto.schoolinkdev.adapters;

import compat.HtmlTextHelper;

import app.wiring.ListStringHelper;

import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions.QuestionType;
import hk.ralteto.schoolinkdev.ui.NoScrollListView;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class ReplySummaryAdapter extends BaseAdapter {
	public ArrayList questions;
	/**
	 * Reply objects with questionID and replyValue fields, searched from the start on every bind.
	 */
	public JsonArray replies;
	public LayoutInflater inflater;
	public FragmentActivity activity;
	/**
	 * Passed through unchanged to each ReplySummaryItemAdapter.
	 */
	public boolean paymentEnabled;

	/**
	 * The inflater is taken from the activity once and used for every row.
	 */
	public ReplySummaryAdapter(FragmentActivity activity, ArrayList questions, JsonArray replies, boolean paymentEnabled) {
		this.activity = activity;
		this.questions = questions;
		this.replies = replies;
		this.paymentEnabled = paymentEnabled;
		this.inflater = LayoutInflater.from(activity);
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
	 * Reuses a recycled row when one is given, then rebinds its title and sets a new item adapter
	 * on the nested list each time.
	 */
	public View getView(int position, View view, ViewGroup parent) {
		final boolean paymentEnabled = this.paymentEnabled;
		FragmentActivity activity = this.activity;
		final MessageQuestions question = (MessageQuestions) questions
				.get(position);
		QuestionType type = question.getQuestionType();
		ViewHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.view_reply_question_summary,
					parent, false);
			holder = new ViewHolder();

			holder.questionTitle = (TextView) view
					.findViewById(R.id.questionTitle);
			holder.replyValueList = (NoScrollListView) view
					.findViewById(R.id.replyValueListView);

			// The holder stored in the tag lets recycled rows skip the findViewById lookups.
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Unlike the form, the title here carries no question-number prefix.
		String qText = question.questionTitle;
		qText = qText.replaceAll("h[1-6]>", "strong>");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// A fresh handler for each title keeps list numbering from carrying over between rows.
			holder.questionTitle.setText(HtmlTextHelper.fromHtmlText(qText, new TitleTagHandler()));
		} else {
			holder.questionTitle.setText(Html.fromHtml(qText, null, new TitleTagHandler()));
		}

		// Locate the answer based on the question ID.
		JsonObject reply;

		int questionID = question.questionID;
		String replyValue = null;

		// The first reply with a matching questionID wins, and entries without a questionID are
		// skipped; the matched replyValue must be a JSON string.
		for (int i = 0; i < replies.size(); i++) {
			reply = replies.get(i).getAsJsonObject();

			if (reply.has("questionID")) {
				if (reply.get("questionID").getAsInt() == questionID) {
					replyValue = reply.get("replyValue").getAsString();
					break;
				}
			}
		}

		if (replyValue != null) {
			// NA is shown as ---- just like a missing reply.
			if (replyValue.equals("NA")) {
				holder.replyValueList
						.setAdapter(new ReplySummaryItemAdapter(activity,
								question, new String[] { "----" },
								paymentEnabled));
			} else {
				switch (type) {
				case singleChoice:
					holder.replyValueList
							.setAdapter(new ReplySummaryItemAdapter(activity,
									question, new String[] { replyValue },
									paymentEnabled));
					break;
				case multipleChoice:
					// A reply of A--;;--B becomes two items, A and B.
					String[] items = replyValue.split("--;;--");
					holder.replyValueList
							.setAdapter(new ReplySummaryItemAdapter(activity,
									question, items, paymentEnabled));
					break;
				case dateInput:
					holder.replyValueList
							.setAdapter(new ReplySummaryItemAdapter(activity,
									question, new String[] { replyValue },
									paymentEnabled));
					break;
				case timeInput:
					holder.replyValueList
							.setAdapter(new ReplySummaryItemAdapter(activity,
									question, new String[] { replyValue },
									paymentEnabled));
					break;
				case freeText:
					holder.replyValueList
							.setAdapter(new ReplySummaryItemAdapter(activity,
									question, new String[] { replyValue },
									paymentEnabled));
					break;
				case textArea:
					holder.replyValueList
							.setAdapter(new ReplySummaryItemAdapter(activity,
									question, new String[] { replyValue },
									paymentEnabled));
					break;
				case imageUpload:
					holder.replyValueList
							.setAdapter(new ReplySummaryItemAdapter(activity,
									question, new String[] { replyValue },
									paymentEnabled));
					break;
				case numberInput:
					holder.replyValueList
							.setAdapter(new ReplySummaryItemAdapter(activity,
									question, new String[] { replyValue },
									paymentEnabled));
					break;
				case numberDropdown:
					holder.replyValueList
							.setAdapter(new ReplySummaryItemAdapter(activity,
									question, new String[] { replyValue },
									paymentEnabled));
					break;

				}
			}
		} else {
			holder.replyValueList.setAdapter(new ReplySummaryItemAdapter(
					activity, question, new String[] { "----" }, paymentEnabled));
		}

		return view;
	}

	public static class ViewHolder {
		public TextView questionTitle;
		public NoScrollListView replyValueList;
	}

	/**
	 * Applies the same conversion as the form's title handler: a line break for each strong tag,
	 * numbered items under ol, and bullets otherwise.
	 */
	public static class TitleTagHandler implements Html.TagHandler {

		public int listItemIndex = 0;

		/**
		 * Keeps track of lists (ol, ul). On bottom of Stack is the outermost
		 * list and on top of Stack is the most nested list.
		 */
		public final ArrayList listTags = new ArrayList<String>();

		@Override
		public void handleTag(boolean opening, String tag, Editable output,
				XMLReader xmlReader) {

			if (tag.equals("strong")) {
				output.append("\n");
			}

			if (tag.equals("ul") || tag.equals("ol")) {
				if (opening) {
					// new list found
					listTags.add(tag);
					// Each list opened restarts numbering at 1, so an ol with items x and y
					// numbers x as 1 and y as 2.
					listItemIndex = 1;
				} else {
					// end of list found
					listTags.remove(listTags.size() - 1);
					listItemIndex = 0;
				}
			}

			if (tag.equals("li") && opening) {

				String lastTag = (String) ListStringHelper.getFromEnd(listTags,
						1);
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
