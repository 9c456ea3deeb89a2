package hk.ralteto.schoolinkdev.fragments.messages;

/**
 * How many replies chose each answer of the message's questions (see ViewResultFragment).
 */
public class ReplyStatisticsFragment extends ViewResultFragment {

    @Override
    public String getPagePath() {
        // Same query as ViewResultFragment; only this path differs.
        return "/message/replyStatistics";
    }
}
