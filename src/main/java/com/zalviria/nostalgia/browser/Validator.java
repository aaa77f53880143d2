package com.zalviria.nostalgia.browser;

import android.os.Bundle;
import android.provider.Settings;

import com.android.vending.billing.IInAppBillingService;
import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

/**
 * The licence check. The app is unlocked only by a purchase of nostalgia_unlock that the store
 * confirmed and that was recorded on this device; there is no other way in.
 */
public class Validator {

    private static final NostalgiaLogger LOGGER = new NostalgiaLogger("Validator", false);
    private static final String SKU = "nostalgia_unlock";

    private final boolean online;

    public Validator() {
        this(false);
    }

    public Validator(boolean online) {
        this.online = online;
    }

    private File tokenFile() {
        return new File(Nostalgia.getAppContext().getFilesDir(), "UNLOCK.DAT");
    }

    /**
     * @return true only when the recorded purchase is of nostalgia_unlock, completed, and made with
     *         this device's developer payload
     */
    public boolean validateOfflineToken() {
        try {
            JSONObject purchase = new JSONObject(new String(Files.readAllBytes(tokenFile().toPath()), StandardCharsets.UTF_8));
            return SKU.equals(purchase.getString("productId")) && purchase.getInt("purchaseState") == 0
                    && getEx().equals(purchase.getString("developerPayload"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks the store whether nostalgia_unlock is owned: records the purchase when it is and clears
     * the record when it is not. Offline, or without the store, the record stays as it was.
     */
    public void validatePurchase() {
        IInAppBillingService store = NostalgiaActivity.getBillingService();
        if (online && store != null) {
            try {
                Bundle owned = store.getPurchases(3, Nostalgia.getAppContext().getPackageName(), "inapp", null);
                if (owned.getInt("RESPONSE_CODE") == 0) {
                    ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    int index = items == null ? -1 : items.indexOf(SKU);
                    if (index >= 0) {
                        FileOutputStream out = new FileOutputStream(tokenFile());
                        out.write(purchases.get(index).getBytes(StandardCharsets.UTF_8));
                        out.close();
                    } else {
                        tokenFile().delete();
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Unable to ask the store for purchases");
                LOGGER.error(e);
            }
        }
        Nostalgia.setPurchasedValue(validateOfflineToken());
    }

    /**
     * @return the developer payload of a purchase from this device
     */
    public String getEx() {
        String device = Settings.Secure.getString(Nostalgia.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return new String(Hex.encodeHex(DigestUtils.sha256(Nostalgia.getAppContext().getPackageName() + ":" + device)));
    }
}
