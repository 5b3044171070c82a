package com.calravo.mobile.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the Play store's in-app billing (v3) service, for runs and tests where there is no Play
 * store. It prices the SKUs it is asked about (from the amount in the SKU name; a SKU without one is unknown),
 * and its buy screen takes no payment: the purchase ends cancelled, so nothing is ever owned.
 * Only test code may set {@link #paid}: the buy screen then returns a purchase, signed with
 * {@link #signingKey} when a test supplies its own key, else with an empty signature that the app refuses.
 */
public class BillingServiceStub extends Service {

    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_ITEM_UNAVAILABLE = 4;
    private static final int RESPONSE_ITEM_NOT_OWNED = 8;

    /** Test-only: the buy screen returns a purchase instead of cancelling. */
    public static boolean paid;
    /** Test-only: the private key of a test's own key pair, to sign paid purchases with. */
    public static PrivateKey signingKey;

    /** Prices in micros of the SKUs whose name carries no amount. */
    /** An amount at the end of a SKU name: "credit_5" is 5.00, "credit_4_99" is 4.99. */
    private static final Pattern AMOUNT = Pattern.compile("(\\d+)(?:[._](\\d\\d))?$");

    /** Paid purchases not yet consumed: purchase token -> {sku, purchase data, signature}. */
    static final Map<String, String[]> owned = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());

    private final IBinder mBinder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion == 3 && "inapp".equals(type) ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                Long micros = priceMicros(sku);
                if (micros == null) continue;
                String price = String.format(Locale.US, "$%.2f", micros / 1e6);
                details.add(json("productId", sku, "type", "inapp", "price", price, "price_amount_micros", micros,
                        "price_currency_code", "USD", "title", sku, "description", price + " of credit"));
            }
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", RESPONSE_OK);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            Bundle reply = new Bundle();
            if (priceMicros(sku) == null) {
                reply.putInt("RESPONSE_CODE", RESPONSE_ITEM_UNAVAILABLE);
                return reply;
            }
            Intent buy = new Intent(BillingServiceStub.this, BuyActivity.class).putExtra("packageName", packageName)
                    .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
            reply.putInt("RESPONSE_CODE", RESPONSE_OK);
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingServiceStub.this, 0, buy,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (owned) {
                for (String[] p : owned.values()) {
                    items.add(p[0]);
                    data.add(p[1]);
                    signatures.add(p[2]);
                }
            }
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", RESPONSE_OK);
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return reply;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return owned.remove(purchaseToken) != null ? RESPONSE_OK : RESPONSE_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private static Long priceMicros(String sku) {
        Matcher m = AMOUNT.matcher(sku);
        if (!m.find()) return null;
        return Long.parseLong(m.group(1)) * 1000000L + (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 10000L);
    }

    /** A JSON object string from key, value pairs. */
    private static String json(Object... keyValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The stand-in's buy screen. It takes no payment: the purchase ends cancelled unless a test set paid. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (!paid) {
                setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED));
            } else {
                Intent in = getIntent();
                String sku = in.getStringExtra("productId");
                String token = UUID.randomUUID().toString();
                String data = json("orderId", "stub." + token, "packageName", in.getStringExtra("packageName"),
                        "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseToken", token,
                        "developerPayload", in.getStringExtra("developerPayload"));
                String signature = sign(data);
                owned.put(token, new String[]{sku, data, signature});
                setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", RESPONSE_OK)
                        .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
            }
            finish();
        }

        private static String sign(String data) {
            if (signingKey == null) return "";
            try {
                Signature s = Signature.getInstance("SHA1withRSA");
                s.initSign(signingKey);
                s.update(data.getBytes(StandardCharsets.UTF_8));
                return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
