package hk.ralteto.schoolinkdev.models.message;

/**
 * The amount a payment question charges for one answer.
 */
public class PaymentConfig {
    public String answer;
    public float amount;
}
