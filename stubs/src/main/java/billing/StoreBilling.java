// Stand-in for the app store's billing service, which is not rebuilt: a purchase answers unpaid.
// Only a test's own call to setPaid makes it answer paid.
package billing;

import android.content.Context;
import android.util.Log;

public class StoreBilling {
    private static boolean paid = false;

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** True when the product was bought. */
    public static boolean purchase(Context context, String productId) {
        Log.i("StoreBilling", "purchase " + productId + (paid ? ": paid" : ": unpaid"));
        return paid;
    }
}
