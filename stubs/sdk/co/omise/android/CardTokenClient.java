// Stand-in for the card-token service (Omise), which is billing and can't be had here. It is no
// client of the real service: the token call answers asynchronously, on the main thread, with a
// declined (unpaid) error, unless a test has set it to paid; then the token is derived from the card.
package co.omise.android;

import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;

public class CardTokenClient {

    /**
     * Answer of a token request.
     */
    public interface TokenRequestListener {
        void onTokenRequestSucceed(String token);

        void onTokenRequestFailed(Exception e);
    }

    private static boolean paid = false;

    /**
     * Only tests call this.
     */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public void requestToken(final String name, final String number, final int expirationMonth,
            final int expirationYear, final String securityCode, final TokenRequestListener listener) {
        final boolean answerPaid = paid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!answerPaid) {
                    listener.onTokenRequestFailed(new Exception("Card declined: no payment service here"));
                    return;
                }
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] hash = digest.digest((number + "|" + expirationMonth + "|" + expirationYear + "|" + name)
                            .getBytes("UTF-8"));
                    StringBuilder token = new StringBuilder("tokn_");
                    for (int i = 0; i < 12; i++) {
                        token.append(String.format("%02x", hash[i]));
                    }
                    listener.onTokenRequestSucceed(token.toString());
                } catch (Exception e) {
                    listener.onTokenRequestFailed(e);
                }
            }
        });
    }
}
