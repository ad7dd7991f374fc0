/*
 * One adapter serves the Play Billing Library callbacks and MainActivity's function-key callback,
 * and forwards each to a static method with the stored owner. The owner is untyped and is cast in
 * each callback: billing callbacks cast it to TinyIab and onFkeyUp casts it to Billing. An
 * instance therefore works only for the callbacks that match its owner's type. Mode matters only
 * for SKU details responses.
 */
package jp.velretra.sd_navi;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

public final class TinyIabListener
        implements PurchasesUpdatedListener, SkuDetailsResponseListener, AcknowledgePurchaseResponseListener,
                    ConsumeResponseListener, MainActivity.OnFkeyUp {

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        TinyIab.onAcknowledgeResponse((TinyIab) owner, billingResult);
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        TinyIab.onConsumeResponse((TinyIab) owner, billingResult, purchaseToken);
    }

    @Override
    public void onFkeyUp(int fKeyCode) {
        Billing.handleFkeyUp((Billing) owner, fKeyCode);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        TinyIab.onPurchasesUpdated((TinyIab) owner, billingResult, list);
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        // Mode 1 sends SKU details down the purchase path; every other mode, including 0, goes to
        // onChangeSkuDetails.
        switch(mode) {
            case 1:
                TinyIab.onPurchaseSkuDetails((TinyIab) owner, billingResult, list);
                break;

            default:
            	TinyIab.onChangeSkuDetails((TinyIab) owner, billingResult, list);
        }
    }

    public TinyIabListener(Object a_owner, int a_mode) {
        mode = a_mode;
        owner = a_owner;
    }

    public final Object owner;
	public final int mode;
}
