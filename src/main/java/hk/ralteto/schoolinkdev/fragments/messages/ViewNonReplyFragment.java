package hk.ralteto.schoolinkdev.fragments.messages;

/**
 * The recipients who have not replied to the message (see ViewResultFragment).
 */
public class ViewNonReplyFragment extends ViewResultFragment {

    @Override
    public String getPagePath() {
        // Same query as ViewResultFragment; only this path differs.
        return "/message/viewNonReply";
    }
}
