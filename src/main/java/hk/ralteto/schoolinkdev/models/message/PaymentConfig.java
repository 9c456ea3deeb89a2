package hk.ralteto.schoolinkdev.models.message;

import java.io.Serializable;

/**
 * The amount a payment question charges for one answer.
 */
public class PaymentConfig implements Serializable {
    public String answer;
    /**
     * A float, so amounts with cents may not be exact.
     */
    public float amount;
}
