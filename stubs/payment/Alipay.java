package payment;

/**
 * Stand-in for the Alipay payment service, which can't be had here. It is billing, so it
 * answers unpaid (the user left the payment) unless a test's own call has set it paid.
 */
public class Alipay {

    private static boolean paid;

    /** For tests only: whether the next payments succeed. */
    public static void setPaid(boolean paid) {
        Alipay.paid = paid;
    }

    /** Pays the order described by orderInfo; the answer is in the form Alipay gives. */
    public static String pay(String orderInfo) {
        return paid ? "resultStatus={9000};memo={};result={" + orderInfo + "}"
                : "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
