package myorder.listeners;

/**
 * Listener of the app for the verification of a payment order; MyOrder only
 * keeps it.
 */
public interface VerifyPaymentOrderListener {
}
