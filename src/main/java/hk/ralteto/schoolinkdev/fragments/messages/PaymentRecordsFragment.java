package hk.ralteto.schoolinkdev.fragments.messages;

/**
 * The payments made for the message's payment replies (see ViewResultFragment).
 */
public class PaymentRecordsFragment extends ViewResultFragment {

    @Override
    public String getPagePath() {
        // Same token, user and message query as ViewResultFragment; only this path differs.
        return "/message/paymentRecords";
    }
}
