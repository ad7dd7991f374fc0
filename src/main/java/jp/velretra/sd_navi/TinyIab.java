/*
 * Wraps the Play Billing client for three fixed products, one one-time item and two subscriptions,
 * and mirrors their purchase state into a private SharedPreferences file named "Billing". onCreate
 * builds the client and connects. Setup, purchase updates, acknowledgements and consumes all lead
 * to kickUpdate, which after 100 ms runs checkPurchase: it re-queries both product types, saves
 * each product's state, reports newly purchased products and acknowledges unacknowledged ones.
 * Purchase, consume, acknowledge and subscription-change requests first check the product against
 * the table, then continue asynchronously, keeping the product IDs in public fields so listener
 * errors can name them. Completions and errors go to an optional PurchaseCallback, and a toast is
 * shown when it is absent or returns false.
 */
package jp.velretra.sd_navi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TinyIab{
    /**
     * One entry in the product table. bValid false marks the placeholder that getItemInfo returns
     * for an unknown ID, and bSubs selects the SUBS query type instead of INAPP.
     */
    public static class BillingItem{
        public boolean bValid;
        public boolean bSubs;
        public String strSku;
        public BillingItem(boolean bValid, boolean bSubs, String strSku){
            this.bValid=bValid;
            this.bSubs=bSubs;
            this.strSku=strSku;
        }
    }
    private final String TAG="@"+this.getClass().getSimpleName();
    /**
     * These are the only products this class accepts. getItemInfo, checkPurchase and the dump
     * methods all walk this array, and each strSku is the prefix of its SharedPreferences keys:
     * ".PurchaseState", ".OrderId", ".PurchaseTime" and ".isAutoRenewing".
     */
    private final BillingItem billingItems[]={
            new BillingItem(true,false,"sd_navi.royalty.infinite"),
            new BillingItem(true,true,"sd_navi.royalty.1year"),
            new BillingItem(true,true,"sd_navi.royalty.1week"),
    };

    private BillingClient billingClient;
    private SharedPreferences sharedPreferences;

    /**
     * bConnected gates onResume and stopBC. bDestoroyed keeps the disconnect listener from
     * reconnecting once onDestroy has run.
     */
    private boolean bConnected=false;
    private boolean bDestoroyed=false;

    /**
     * Each method returns true when it has handled the event itself, which suppresses the default
     * toast.
     */
    public interface PurchaseCallback{
        boolean onPurchaseComplete(String strSku);
        boolean onPurchaseError(String strMsg);
    }


    public void setPurchaseCallback(PurchaseCallback purchaseCallback) {
        this.purchaseCallback = purchaseCallback;
    }

    private PurchaseCallback purchaseCallback=null;

    /**
     * The result code is not inspected here: any completed setup marks the client connected and
     * schedules a state check.
     */
    private final BillingClientStateListener billingClientStateListener =new  BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            bConnected=true;
            MyLog.d(TAG,"onBillingSetupFinished()");

            kickUpdate();
        }
        @Override
        public void onBillingServiceDisconnected() {
            bConnected=false;
            MyLog.d(TAG,"onBillingServiceDisconnected()");
            if(!bDestoroyed){
                hStartBC.post(restartBC);
            }
        }
    };

    private final Handler hStartBC=new Handler(Looper.getMainLooper());
    private final Runnable restartBC=new Runnable(){
        @Override
        public void run() {
            MyLog.d(TAG,"restartBC()\n");
            startBC();
        }
    };

    /**
     * The result code and the purchase list passed in are ignored. A fresh full query through
     * kickUpdate decides what changed, so a cancelled or failed flow only leads to a re-check.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener =new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            MyLog.d(TAG,"PurchasesUpdatedListener()\n");
            kickUpdate();
        }
    };


    /**
     * Product ID of the latest purchaseItem call, read by the listener below to label errors. A
     * second call made before the response arrives overwrites it.
     */
    public String strSku_purchaseItem="???";

    /**
     * Second step of purchaseItem. Only the first SkuDetails entry is used, because the query
     * asked for exactly one ID, and the billing flow is launched with G.Act.
     */
    private final SkuDetailsResponseListener skuDetailsResponseListener =new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                onBillingError("E101(%s)\n%s", strSku_purchaseItem,billingResult.getDebugMessage());
                return;
            }
            if(null==skuDetailsList || skuDetailsList.isEmpty()){
                onBillingError("E102(%s)\nアイテムの情報無し",strSku_purchaseItem);
                return;
            }
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
            BillingResult launchResult = billingClient.launchBillingFlow(G.Act, flowParams);
            if(launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                onBillingError("E103(%s)\n%s",strSku_purchaseItem,launchResult.getDebugMessage());
            }
        }
    };

    /**
     * Unknown IDs stop here after getItemInfo has already reported E001. Subscriptions are refused
     * with E100 when the device lacks the SUBSCRIPTIONS feature. Otherwise
     * skuDetailsResponseListener continues the purchase. Example: "sd_navi.royalty.1year" has
     * bSubs true, so its details are queried as SUBS.
     */
    public void purchaseItem(String strSku) {
        MyLog.d(TAG,"purchaseItem(%s)",strSku);
        strSku_purchaseItem=strSku;
        BillingItem billingItem=getItemInfo(strSku);
        if(!billingItem.bValid)return;
        if(billingItem.bSubs){
            if(!isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)){
                onBillingError("E100\nこの端末は定期購入をサポートしていません。");
                return;
            }
        }
        List<String> skuList = Collections.singletonList(strSku);
        SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
        paramsBuilder.setSkusList(skuList).setType(billingItem.bSubs ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(paramsBuilder.build(), skuDetailsResponseListener);
    }

    /**
     * Product ID used for acknowledgement errors. It is overwritten on every acknowledgePurchase
     * call, including the calls checkPurchase makes in a loop.
     */
    public String strSku_acknowledgePurchase="???";

    /**
     * A successful acknowledgement schedules another checkPurchase so the saved state catches up.
     * A failure reports E204.
     */
    private final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener =new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                MyLog.d(TAG,"承認完了\n");
                kickUpdate();
            }else{
                onBillingError("E204(%s)\n%s",strSku_acknowledgePurchase,billingResult.getDebugMessage());
            }
        }
    };

    /**
     * Queries the product's own type synchronously through _queryPurchases, so the call blocks
     * until the result arrives or times out. E201 covers a failed or timed-out query, E202 means
     * no matching purchase and E203 means the purchase is already acknowledged.
     */
    public void acknowledgePurchase(String strSku) {
        MyLog.d(TAG,"acknowledgePurchase(%s)\n",strSku);
        strSku_acknowledgePurchase=strSku;
        BillingItem billingItem=getItemInfo(strSku);
        if(!billingItem.bValid)return;
        Purchase.PurchasesResult purchasesResult=_queryPurchases(billingItem.bSubs ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
        int responseCode=purchasesResult.getResponseCode();
        if(responseCode!=BillingClient.BillingResponseCode.OK){
            onBillingError("E201(%s)\n%s",strSku_acknowledgePurchase, resCodeToString(responseCode));
            return;
        }
        Purchase purchaseAck =null;
        List<Purchase> purchases=purchasesResult.getPurchasesList();
        if(purchases!=null) {
            // Only the first product ID of each purchase is compared. If several purchases match,
            // the last one in the list is used.
            for(Purchase purchase:purchases){
                String strSkus=purchase.getSkus().get(0);
                if(strSkus.equals(strSku)){
                    purchaseAck=purchase;
                }
            }
        }
        if(null==purchaseAck){
            onBillingError("E202(%s)\nアイテムは未購入",strSku_acknowledgePurchase);
            return;
        }
        if(purchaseAck.isAcknowledged()){
            onBillingError("E203(%s)\nアイテムは承認済",strSku_acknowledgePurchase);
            return;
        }
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseAck.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams,acknowledgePurchaseResponseListener);

    }

    public String strSku_consumeItem="???";

    /**
     * A successful consume schedules a state check, which saves -1 for the product once the
     * purchase is no longer returned. A failure reports E303.
     */
    private final ConsumeResponseListener consumeResponseListener=new ConsumeResponseListener(){
        @Override
        public void onConsumeResponse(BillingResult billingResult, String s) {
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                MyLog.d(TAG,"消費完了\n");
                kickUpdate();
            }else{
                onBillingError("E303(%s)\n%s",strSku_consumeItem,billingResult.getDebugMessage());
            }
        }
    };

    /**
     * Always queries INAPP purchases, so a subscription ID is looked up only among one-time
     * purchases. Unlike acknowledgePurchase, this method does not check the acknowledged flag
     * before consuming.
     */
    public void consumeItem(String strSku) {
        MyLog.d(TAG,"consumeItem(%s)\n",strSku);
        strSku_consumeItem=strSku;
        BillingItem billingItem=getItemInfo(strSku);
        if(!billingItem.bValid)return;
        Purchase.PurchasesResult purchasesResult=_queryPurchases(BillingClient.SkuType.INAPP);
        int responseCode=purchasesResult.getResponseCode();
        if(responseCode!=BillingClient.BillingResponseCode.OK){
            onBillingError("E301(%s)\n%s",strSku_consumeItem, resCodeToString(responseCode));
            return;
        }
        Purchase purchaseConsume=null;
        List<Purchase> purchases=purchasesResult.getPurchasesList();
        if(purchases!=null) {
            for(Purchase purchase:purchases){
                String strSkus=purchase.getSkus().get(0);
                if(strSkus.equals(strSku)){
                    purchaseConsume=purchase;
                }
            }
        }
        if(null==purchaseConsume){
            onBillingError("E302(%s)\nアイテムは未購入",strSku_consumeItem);
            return;
        }
        ConsumeParams consumeParams=ConsumeParams.newBuilder().setPurchaseToken(purchaseConsume.getPurchaseToken()).build();
        billingClient.consumeAsync(consumeParams,consumeResponseListener);
    }

    /**
     * Old and new IDs of the latest changeSubs call, used only to label errors.
     */
    public String strSku_changeSubs1="???";
    public String strSku_changeSubs2="???";

    /**
     * Second step of changeSubs. It pairs the new subscription's details with the purchase token
     * of purchaseToChange, which changeSubs set before starting the query. The proration mode
     * makes the switch take effect immediately.
     */
    private final SkuDetailsResponseListener skuDetailsResponseListener2=new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                onBillingError("E405(%s)\n%s",strSku_changeSubs1,billingResult.getDebugMessage());
                return;
            }
            if(null==skuDetailsList || skuDetailsList.isEmpty()){
                onBillingError("E406(%s)\n移行先アイテムの情報無し",strSku_changeSubs2);
                return;
            }
            BillingFlowParams.SubscriptionUpdateParams params = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldSkuPurchaseToken(purchaseToChange.getPurchaseToken())
                    .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                    .build();
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSubscriptionUpdateParams(params)
                    .setSkuDetails(skuDetailsList.get(0))
                    .build();
            BillingResult launchResult = billingClient.launchBillingFlow(G.Act, flowParams);
            if(launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                onBillingError("E407(%s->%s)\n%s",strSku_changeSubs1,strSku_changeSubs2,launchResult.getDebugMessage());
            }
        }
    };

    /**
     * Shared between changeSubs and skuDetailsResponseListener2. changeSubs resets it to null
     * before each search, so a token from an earlier call is never reused.
     */
    private Purchase purchaseToChange=null;
    /**
     * The feature check runs before the IDs are recorded, so the E400 message carries no IDs. Both
     * products must be known and both must be subscriptions (E401, E402), and the old one must be
     * owned (E404). Example: doTest(5) moves from "sd_navi.royalty.1year" to
     * "sd_navi.royalty.1week".
     */
    public void changeSubs(String strSkuOld,String strSkuNew) {
        MyLog.d(TAG,"changeSubs(%s->%s)\n",strSkuOld,strSkuNew);
        if(!isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE)){
            onBillingError("E400\nこの端末は定期購入の移行をサポートしていません。");
            return;
        }
        strSku_changeSubs1=strSkuOld;
        strSku_changeSubs2=strSkuNew;
        BillingItem billingItemOld=getItemInfo(strSkuOld);
        if(!billingItemOld.bValid)return;
        BillingItem billingItemNew=getItemInfo(strSkuNew);
        if(!billingItemNew.bValid)return;
        if(!billingItemOld.bSubs){
            onBillingError("E401(%s->%s)\n %sは定期購入アイテムではない",strSkuOld,strSkuNew,strSkuOld);
            return;
        }
        if(!billingItemNew.bSubs){
            onBillingError("E402(%s->%s)\n %sは定期購入アイテムではない",strSkuOld,strSkuNew,strSkuNew);
            return;
        }

        Purchase.PurchasesResult purchasesResult=_queryPurchases(BillingClient.SkuType.SUBS);
        int responseCode=purchasesResult.getResponseCode();
        if(responseCode!=BillingClient.BillingResponseCode.OK){
            onBillingError("E403(%s->%s)\n%s",strSku_changeSubs1,strSku_changeSubs2, resCodeToString(responseCode));
            return;
        }
        purchaseToChange=null;
        List<Purchase> purchases=purchasesResult.getPurchasesList();
        if(purchases!=null) {
            for(Purchase purchase:purchases){
                String strSkus=purchase.getSkus().get(0);
                if(strSkus.equals(strSkuOld)){
                    purchaseToChange=purchase;
                }
            }
        }
        if(null==purchaseToChange){
            onBillingError("E404(%s)\n移行元アイテムは未購入",strSkuOld);
            return;
        }
        List<String> skuList = Collections.singletonList(strSkuNew);
        SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
        paramsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(paramsBuilder.build(), skuDetailsResponseListener2);

    }

    private final Handler hKickUpdateStatus=new Handler(Looper.getMainLooper());
    private boolean bUpdateSceduled=false;

    /**
     * Coalesces bursts of requests. While a check is pending, further calls do nothing, so setup
     * finishing and a purchase update within the same 100 ms produce a single checkPurchase.
     */
    private void kickUpdate(){
        if(bUpdateSceduled){
            return;
        }
        bUpdateSceduled=true;
        hKickUpdateStatus.postDelayed(startUpdateStatus,100);
    }

    /**
     * The flag is cleared before checkPurchase runs, so kickUpdate calls made during the check,
     * such as acknowledgement completions, schedule a new check.
     */
    private final Runnable startUpdateStatus=new Runnable(){
        @Override
        public void run() {
            bUpdateSceduled=false;
            checkPurchase();
        }
    };


    /**
     * Stores the asynchronous answer in _purchasesResult, where the polling loop in
     * _queryPurchases picks it up.
     */
    private final PurchasesResponseListener qpListener=new PurchasesResponseListener(){
        @Override
        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
            _purchasesResult=new Purchase.PurchasesResult(billingResult,list);
        }
    };
    @Nullable
    private Purchase.PurchasesResult _purchasesResult =null;

    /**
     * Turns the asynchronous query into a blocking call by sleeping on the calling thread for up
     * to about five seconds. The field is cleared before the query is issued so that an earlier
     * answer is not mistaken for this one. On timeout it returns a SERVICE_TIMEOUT result with a
     * null list, so callers must check the response code before using the list.
     */
    private Purchase.PurchasesResult _queryPurchases(String strSkuType) {
        MyLog.d(TAG,"_queryPurchases(%s) is called",strSkuType);

        _purchasesResult =null;
        billingClient.queryPurchasesAsync(strSkuType,qpListener);

        // Poll for the async result, giving up after 50 waits of 100ms
        int nTimeOut=0;
        while(true){
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignore) {}
            // The result is checked only after a sleep, so even an immediate answer costs at least
            // 100 ms.
            if(_purchasesResult !=null)break;
            nTimeOut++;
            if(nTimeOut>=50)break;
        }
        if(_purchasesResult !=null)
            return _purchasesResult;
        MyLog.e(TAG,"_queryPurchases : Timeout");
        BillingResult errResult = BillingResult.newBuilder().setDebugMessage("_queryPurchases Timed out").setResponseCode(BillingClient.BillingResponseCode.SERVICE_TIMEOUT).build();
        return new Purchase.PurchasesResult(errResult,null);
    }

    /**
     * Both INAPP and SUBS queries must succeed. Any failure returns before anything is saved, so
     * the stored state stays as of the last complete check.
     */
    @SuppressLint("ApplySharedPref")
    private void checkPurchase(){

        ArrayList<Purchase> tmpPurchaseList=new ArrayList<>();
        for(int i=0;i<2;++i){
            Purchase.PurchasesResult purchasesResult=_queryPurchases((i==0?BillingClient.SkuType.INAPP:BillingClient.SkuType.SUBS));
            if(purchasesResult.getResponseCode()!=BillingClient.BillingResponseCode.OK){
                MyLog.e(TAG,"ERROR in checkPurchase() : %s\n",purchasesResult.getBillingResult().getDebugMessage());
                return;
            }
            List<Purchase> purchases=purchasesResult.getPurchasesList();
            if(purchases!=null) tmpPurchaseList.addAll(purchases);
        }

        // Every known product starts at -1, meaning no purchase was found. Purchases then
        // overwrite that value with their state, including PENDING. IDs not in the table are also
        // added to the map but are never saved.
        Map<String,Integer> mapSkuStatus=new HashMap<>();
        for(BillingItem billingItem:billingItems){
            mapSkuStatus.put(billingItem.strSku,-1);
        }
        for(Purchase purchase : tmpPurchaseList) {
            int purchaseState=purchase.getPurchaseState();
            mapSkuStatus.put(purchase.getSkus().get(0),purchaseState);
        }
        // Items that became purchased since the last saved state
        ArrayList<String> arrayListCallback=new ArrayList<>();

        // A product is reported only when it moves into PURCHASED. Example:
        // "sd_navi.royalty.1week" saved as -1 and now returned as PURCHASED triggers the callback.
        // On the next check, both values are PURCHASED, so nothing is reported.
        for(BillingItem billingItem:billingItems){
            if(sharedPreferences.getInt(billingItem.strSku+".PurchaseState",-1)!=Purchase.PurchaseState.PURCHASED){
                if(null!=mapSkuStatus.get(billingItem.strSku)){
                    if(mapSkuStatus.get(billingItem.strSku)==Purchase.PurchaseState.PURCHASED){
                        arrayListCallback.add(billingItem.strSku);
                    }
                }
            }
        }
        // Collects every purchase not yet acknowledged, whatever its purchase state.
        ArrayList<String> arrayListAck=new ArrayList<>();
        for(Purchase purchase : tmpPurchaseList) {
            if(!purchase.isAcknowledged()){
                arrayListAck.add(purchase.getSkus().get(0));
            }
        }

        // State is written for every product on each check, so a product that is no longer
        // returned drops back to -1. Order details are written only for returned purchases, so
        // older values for other products remain. commit writes synchronously, which is why the
        // lint warning is suppressed.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for(BillingItem billingItem:billingItems){
            Integer nTemp=mapSkuStatus.get(billingItem.strSku);
            if(null==nTemp)nTemp=-1;
            editor.putInt(billingItem.strSku+".PurchaseState",nTemp);
        }

        for(Purchase purchase : tmpPurchaseList) {
            String strSku=purchase.getSkus().get(0);
            editor.putString(strSku+".OrderId",purchase.getOrderId());
            editor.putLong(strSku+".PurchaseTime",purchase.getPurchaseTime());
            editor.putBoolean(strSku+".isAutoRenewing",purchase.isAutoRenewing());
        }
        editor.commit();

        // Callbacks and acknowledgements run only after the commit, so a callback that reads the
        // preferences sees the new state. Each acknowledgePurchase call re-queries and blocks
        // again.
        for(String strSku:arrayListCallback){
            onPurchaseComplete(strSku);
        }

        for(String strSku:arrayListAck){
            acknowledgePurchase(strSku);
        }
    }

    /**
     * Package-private static entry points that call the private listeners and runnables of a given
     * instance directly, bypassing the billing client and the handlers.
     */
    static void onAcknowledgeResponse(TinyIab iab, BillingResult billingResult) {
        iab.acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(billingResult);
    }

    static void onConsumeResponse(TinyIab iab, BillingResult billingResult, String purchaseToken) {
        iab.consumeResponseListener.onConsumeResponse(billingResult, purchaseToken);
    }

    static void onPurchasesUpdated(TinyIab iab, BillingResult billingResult, List<Purchase> purchases) {
        iab.purchasesUpdatedListener.onPurchasesUpdated(billingResult, purchases);
    }

    static void onPurchaseSkuDetails(TinyIab iab, BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        iab.skuDetailsResponseListener.onSkuDetailsResponse(billingResult, skuDetailsList);
    }

    static void onChangeSkuDetails(TinyIab iab, BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        iab.skuDetailsResponseListener2.onSkuDetailsResponse(billingResult, skuDetailsList);
    }

    static void restartConnection(TinyIab iab) {
        iab.restartBC.run();
    }

    static void runScheduledUpdate(TinyIab iab) {
        iab.startUpdateStatus.run();
    }

    /**
     * Debug dispatcher. Case 0 breaks out of the switch, and numbers without a case do nothing.
     */
    public void doTest(int nTestCase){
        switch(nTestCase){
            case 0:dumpQueryPurchases();break;
            case 1:purchaseItem("sd_navi.royalty.infinite");return;
            case 2:purchaseItem("sd_navi.royalty.1year");return;
            case 3:purchaseItem("sd_navi.royalty.1week");return;
            case 4:consumeItem("sd_navi.royalty.infinite");return;
            case 5:changeSubs("sd_navi.royalty.1year","sd_navi.royalty.1week");return;
            // falls through to dump the saved state afterwards
            case 6:checkPurchase();
            case 7:dumpSharedPreference();return;
        }

    }

    /**
     * Logs the saved fields of each product, showing the defaults -1, "???", 0 and false when a
     * key is absent.
     */
    private void dumpSharedPreference(){
        for(BillingItem billingItem:billingItems){
            MyLog.d(TAG,"SharedPreference(%s)\n",billingItem.strSku);
            MyLog.d(TAG,"    PurchaseState=%d\n",sharedPreferences.getInt(billingItem.strSku+".PurchaseState",-1));
            MyLog.d(TAG,"    OrderId=%s\n",sharedPreferences.getString(billingItem.strSku+".OrderId","???"));
            MyLog.d(TAG,"    PurchaseTime=%s\n",G.formatDate(sharedPreferences.getLong(billingItem.strSku+".PurchaseTime",0)));
            MyLog.d(TAG,"    isAutoRenewing=%s\n",sharedPreferences.getBoolean(billingItem.strSku+".isAutoRenewing",false)?"true":"false");
        }
    }

    /**
     * Must be called before any other method, because billingClient and sharedPreferences stay
     * null until this runs. Connecting completes asynchronously, and the first state check comes
     * from onBillingSetupFinished.
     */
    public void onCreate(Bundle savedInstanceState) {
        MyLog.d(TAG,"onCreate()\n");
        sharedPreferences = G.App.getSharedPreferences("Billing", Context.MODE_PRIVATE);

        billingClient = BillingClient.newBuilder(G.Act)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        startBC();
    }

    /**
     * Re-checks purchases on resume, but only when connected. Before setup finishes, the setup
     * listener triggers the check instead.
     */
    public void onResume() {
        MyLog.d(TAG,"onResume()\n");
        if(bConnected)kickUpdate();
    }


    /**
     * The flag is set before stopBC so that the resulting disconnect callback does not start a
     * reconnect.
     */
    public void onDestroy() {
        MyLog.d(TAG,"onDestroy()\n");
        bDestoroyed=true;
        stopBC();
    }


    private void startBC() {
        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * endConnection is called only when connected, but the flag is cleared in every case.
     */
    private void stopBC() {
        if(bConnected)billingClient.endConnection();
        bConnected=false;
    }


    private void onPurchaseComplete(String strSku) {
        if(purchaseCallback!=null){
            if(purchaseCallback.onPurchaseComplete(strSku))return;
        }
        G.toast("＜＜購入が完了＞＞\n%s",strSku);
    }

    /**
     * The message is always logged, even when the callback handles it and the toast is suppressed.
     */
    private void onBillingError(String strMsg){
        MyLog.e(TAG,strMsg);
        if(purchaseCallback!=null){
            if(purchaseCallback.onPurchaseError(strMsg))return;
        }
        G.toast("＜＜アプリ内購入でエラー＞＞\n%s",strMsg);
    }

    /**
     * If formatting throws, the raw pattern with "??" appended is reported instead, so the error
     * still reaches the log and the user.
     */
    private void onBillingError(String fmt, Object... arg){
        String strMsg;
        try{
            strMsg=String.format(fmt, arg);
        }catch(Exception unused){
            strMsg=fmt+"??";
        }
        onBillingError(strMsg);
    }

    private boolean isFeatureSupported(String strFeature) {
        BillingResult billingResult=billingClient.isFeatureSupported(strFeature);
        return (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
    }

    /**
     * Unknown IDs report E001 here and return an invalid placeholder. Callers therefore only check
     * bValid and return without a second message.
     */
    private BillingItem getItemInfo(String strSku){
        for(BillingItem billingItem:billingItems){
            if(billingItem.strSku.equals(strSku))return billingItem;
        }
        onBillingError("E001:不明なSKU\n%s",strSku);
        return new BillingItem(false,false,"不明なSKU");
    }

    /**
     * Logs live SUBS purchases first and then INAPP purchases, continuing to the next type after a
     * failed query. It then logs the saved state of each product as purchased or not.
     */
    public void dumpQueryPurchases(){
        for(int i=0;i<2;++i) {
            Purchase.PurchasesResult purchasesResult;
            if (i == 0) {
                purchasesResult = _queryPurchases(BillingClient.SkuType.SUBS);
                MyLog.d(TAG, "定期購入\n");
            } else {
                purchasesResult = _queryPurchases(BillingClient.SkuType.INAPP);
                MyLog.d(TAG, "管理アイテム\n");
            }
            int responseCode = purchasesResult.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                MyLog.e(TAG, "ERR:%s\n", resCodeToString(responseCode));
                continue;
            }
            List<Purchase> purchases = purchasesResult.getPurchasesList();
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    MyLog.d(TAG, "Sku=%s\n", purchase.getSkus().get(0));
                    MyLog.d(TAG, "OrdID=%s\n", purchase.getOrderId());
                    switch (purchase.getPurchaseState()) {
                        case Purchase.PurchaseState.PURCHASED:
                            MyLog.d(TAG, "State.PURCHASED\n");
                            break;
                        case Purchase.PurchaseState.PENDING:
                            MyLog.d(TAG, "State.PENDING\n");
                            break;
                        default:
                            MyLog.d(TAG, "State.UNSPECIFIED_STATE\n");
                            break;
                    }
                    MyLog.d(TAG, "Date:%s\n", G.formatDate(purchase.getPurchaseTime()));
                    MyLog.d(TAG, "Acknowledged:%s\n", (purchase.isAcknowledged() ? "YES" : "NO"));
                    MyLog.d(TAG, "AutoRenewing:%s\n", (purchase.isAutoRenewing() ? "YES" : "NO"));
                }
            }
        }
        for(BillingItem billingItem:billingItems){
            int nPurchaseState=sharedPreferences.getInt(billingItem.strSku+".PurchaseState",-1);
            MyLog.d(TAG,"%s:%s\n",billingItem.strSku,(nPurchaseState==Purchase.PurchaseState.PURCHASED?"購入済":"未購入"));
        }
    }

    /**
     * Codes not listed here map to "?????".
     */
    public String resCodeToString(int nCode) {
        switch (nCode) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR: return "ERROR";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.OK: return "OK";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: return "SERVICE_TIMEOUT";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.USER_CANCELED: return "USER_CANCELED";
        }
        return "?????";
    }



}
